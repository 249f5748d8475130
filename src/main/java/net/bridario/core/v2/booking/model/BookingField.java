package net.bridario.core.v2.booking.model;

import java.util.ArrayList;

/**
 * One field of a booking form, as /api/booking/index gives it: label (name), kind of input
 * (type: textbox, textarea, combobox, datepicker, timepicker, datetimepicker), whether it must be
 * filled, whether its date may not lie before today (fixed), the choices of a combobox (params)
 * and the value the user gave.
 */
public class BookingField {
    private String name;
    private String type;
    private boolean required;
    private boolean fixed;
    private ArrayList<String> mParams;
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

    public boolean isRequired() {
        return required;
    }

    public void setRequired(boolean required) {
        this.required = required;
    }

    public boolean isFixed() {
        return fixed;
    }

    public void setFixed(boolean fixed) {
        this.fixed = fixed;
    }

    public ArrayList<String> getmParams() {
        return mParams;
    }

    public void setmParams(ArrayList<String> mParams) {
        this.mParams = mParams;
    }

    public void setValue(String value) {
        this.value = value;
    }
}
