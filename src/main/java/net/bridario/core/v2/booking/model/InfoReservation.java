package net.bridario.core.v2.booking.model;

/**
 * One entry of a reservation as the server lists it back: the label of the booking form's field
 * (key) and what the user filled in (value).
 */
public class InfoReservation {
    private String key;
    private String value;

    public String getKey() {
        return key;
    }

    public void setKey(String key) {
        this.key = key;
    }

    public String getValue() {
        return value;
    }

    public void setValue(String value) {
        this.value = value;
    }
}
