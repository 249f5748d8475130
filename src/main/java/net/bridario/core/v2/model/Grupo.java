/*
 * Mutable string holder for one group: id, title, description, color and an advertiser id. Every
 * field starts null and is filled only through setters; nothing here validates the color text or
 * resolves the advertiser id to another object.
 */
package net.bridario.core.v2.model;

public class Grupo {
    private String mColor;
    private String mDescription;
    private String mId;
    private String mIdAdvertiser;
    private String mTitle;

    public Grupo() {
    }

    public String getmColor() {
        return this.mColor;
    }

    public String getmDescription() {
        return this.mDescription;
    }

    public String getmId() {
        return this.mId;
    }

    public String getmIdAdvertiser() {
        return this.mIdAdvertiser;
    }

    public String getmTitle() {
        return this.mTitle;
    }

    public void setmColor(String mColor) {
        this.mColor = mColor;
    }

    public void setmDescription(String mDescription) {
        this.mDescription = mDescription;
    }

    public void setmId(String mId) {
        this.mId = mId;
    }

    public void setmIdAdvertiser(String mIdAdvertiser) {
        this.mIdAdvertiser = mIdAdvertiser;
    }

    public void setmTitle(String mTitle) {
        this.mTitle = mTitle;
    }
}
