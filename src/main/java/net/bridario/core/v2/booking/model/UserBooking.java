/*
 * Plain data holder for one user reservation, filled and read only through its setters and
 * getters. Every field starts at its Java default, so the strings and the reservation list are
 * null and the numbers are zero until set. No method checks the values or links them to each
 * other.
 */
package net.bridario.core.v2.booking.model;

import java.util.ArrayList;

/**
 * Modelo de una reserva de usuario con su estado, fecha, hora
 * e información asociada
 *
 */
public class UserBooking {
    private int codeStatus;
    private String date;
    /**
     * Kept as a long beside the string date; setting one does not update the other.
     */
    private long dateUnix;
    private String id;
    private String idUser;
    /**
     * Stored next to codeStatus as a separate value; neither setter touches the other.
     */
    private int oldCodeStatus;
    private String status;
    private String time;
    private String userBooking;

    /**
     * The getter hands back this same list object, so changes callers make to it show up here.
     */
    private ArrayList<InfoReservation> mInfoReservation;

    public int getCodeStatus() {
        return codeStatus;
    }

    public String getDate() {
        return date;
    }

    public long getDateUnix() {
        return dateUnix;
    }

    public String getId() {
        return id;
    }

    public String getIdUser() {
        return idUser;
    }

    public int getOldCodeStatus() {
        return oldCodeStatus;
    }

    public String getStatus() {
        return status;
    }

    public String getTime() {
        return time;
    }

    public String getUserBooking() {
        return userBooking;
    }

    public ArrayList<InfoReservation> getmInfoReservation() {
        return mInfoReservation;
    }

    public void setCodeStatus(int codeStatus) {
        this.codeStatus = codeStatus;
    }

    public void setDate(String date) {
        this.date = date;
    }

    public void setDateUnix(long dateUnix) {
        this.dateUnix = dateUnix;
    }

    public void setId(String id) {
        this.id = id;
    }

    public void setIdUser(String idUser) {
        this.idUser = idUser;
    }

    public void setOldCodeStatus(int oldCodeStatus) {
        this.oldCodeStatus = oldCodeStatus;
    }

    public void setStatus(String status) {
        this.status = status;
    }

    public void setTime(String time) {
        this.time = time;
    }

    public void setUserBooking(String userBooking) {
        this.userBooking = userBooking;
    }

    public void setmInfoReservation(ArrayList<InfoReservation> mInfoReservation) {
        this.mInfoReservation = mInfoReservation;
    }
}
