package net.bridario.core.v2.model;

/**
 * One content language the advertiser offers (an entry of the "language_list" preference): its id
 * for the configuration request, its code, its name and the path of its flag image.
 */
public class Language {
    private final String id;
    private final String lang;
    private final String name;
    private final String flag;

    public Language(String id, String lang, String name, String flag) {
        this.id = id;
        this.lang = lang;
        this.name = name;
        this.flag = flag;
    }

    public String getId() {
        return id;
    }

    public String getLang() {
        return lang;
    }

    public String getName() {
        return name;
    }

    public String getFlag() {
        return flag;
    }
}
