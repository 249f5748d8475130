package net.bridario.core.v2.model;

/**
 * One field of the registration and profile forms, as the configuration's "registrationField"
 * array gives it: the label shown (name), the kind of input (type: email, password, text, phone,
 * date, sex, number), the form parameter that carries it (post) and whether it must be filled.
 * The value is what the user typed, set when the form is checked.
 */
public class RegistrationField {
    private String name;
    private String type;
    private String post;
    private boolean required;
    private String value;

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public String getType() {
        return type;
    }

    public void setType(String type) {
        this.type = type;
    }

    public String getPost() {
        return post;
    }

    public void setPost(String post) {
        this.post = post;
    }

    public boolean isRequired() {
        return required;
    }

    public void setRequired(boolean required) {
        this.required = required;
    }

    public void setValue(String value) {
        this.value = value;
    }
}
