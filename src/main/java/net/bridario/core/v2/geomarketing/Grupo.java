/*
 * A plain holder of five string fields with m-prefixed getters and setters. It does no validation,
 * and every field starts null.
 */
package net.bridario.core.v2.geomarketing;

public class Grupo {

    /**
     * Kept as raw text and never parsed here, so any format check is left to whoever reads it.
     */
    private String mColor;
    private String mDescription;
    private String mId;
    /**
     * Stored as a string like mId, with no link to another object enforced here.
     */
    private String mIdAdvertiser;
    private String mTitle;


    public String getmColor() {
        return mColor;
    }

    public String getmDescription() {
        return mDescription;
    }

    public String getmId() {
        return mId;
    }

    public String getmIdAdvertiser() {
        return mIdAdvertiser;
    }

    public String getmTitle() {
        return mTitle;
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
