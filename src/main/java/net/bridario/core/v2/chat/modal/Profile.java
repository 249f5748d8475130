package net.bridario.core.v2.chat.modal;

import java.util.LinkedHashMap;
import java.util.Map;

/**
 * A chat contact's profile: its entries (title to value) in the order the service gives them.
 */
public class Profile {

    private final Map<String, String> fields = new LinkedHashMap<String, String>();

    public void addField(String title, String value) {
        fields.put(title, value);
    }

    public Map<String, String> getFields() {
        return fields;
    }
}
