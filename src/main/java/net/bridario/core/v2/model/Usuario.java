/*
 * Mutable holder for one user's id, name, surname, email, phone and points, all kept as strings.
 * The empty constructor leaves every field null, and setters store values as given without
 * trimming or format checks, so points such as "120" must be parsed by the caller before any
 * arithmetic.
 */
package net.bridario.core.v2.model;

public class Usuario {
    private String mEmail;
    private String mIdUser;
    private String mName;
    private String mPhone;
    private String mPoints;
    private String mSurname;

    public Usuario() {
    }

    public String getmEmail() {
        return this.mEmail;
    }

    public String getmIdUser() {
        return this.mIdUser;
    }

    public String getmName() {
        return this.mName;
    }

    public String getmPhone() {
        return this.mPhone;
    }

    public String getmPoints() {
        return this.mPoints;
    }

    public String getmSurname() {
        return this.mSurname;
    }

    public void setmEmail(String mEmail) {
        this.mEmail = mEmail;
    }

    public void setmIdUser(String mIdUser) {
        this.mIdUser = mIdUser;
    }

    public void setmName(String mName) {
        this.mName = mName;
    }

    public void setmPhone(String mPhone) {
        this.mPhone = mPhone;
    }

    public void setmPoints(String mPoints) {
        this.mPoints = mPoints;
    }

    public void setmSurname(String mSurname) {
        this.mSurname = mSurname;
    }
}
