package net.bridario.core.v2.booking.model;

/**
 * Modelo para Administrador donde se envia el
 * Nombre del campo y el valor del mismo para los mensajes
 *
 */
public class BookingFieldToSend {
    private String label;
    private String value;

    public BookingFieldToSend(String label, String value){
        this.label=label;
        this.value=value;
    }

    //geter and seter
    public String getValue() {
        return value;
    }

    public String getlabel() { return label;   }

    public void setValue(String value) {
        this.value = value;
    }

    public void setlabel(String label) { this.label= label;   }

    @Override
    public String toString() {
        return "BookingFieldToSend [label=" + label + ", value=" +
                value + "]";
    }
}
