/*
 * Mutable holder for one gift item with id, advertiser id, name, description, image, points and
 * stock. Every field starts null from the empty constructor and is set only through setters.
 * Points and stock are held as text rather than numbers, so any arithmetic or comparison on them
 * needs parsing elsewhere.
 */
package net.bridario.core.v2.model;

public class Regalo {

    private String mId;
    private String mIdAdvertiser;
    private String mName;
    private String mDescription;
    private String mImage;
    private String mPoints;
    private String mStock;

    public Regalo() {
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

    public String getmImage() {
        return this.mImage;
    }

    public String getmName() {
        return this.mName;
    }

    public String getmPoints() {
        return this.mPoints;
    }

    public String getmStock() {
        return this.mStock;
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

    public void setmImage(String mImage) {
        this.mImage = mImage;
    }

    public void setmName(String mName) {
        this.mName = mName;
    }

    public void setmPoints(String mPoints) {
        this.mPoints = mPoints;
    }

    public void setmStock(String mStock) {
        this.mStock = mStock;
    }
}
