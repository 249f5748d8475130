/*
 * A plain holder for a titled point with id, group, description and string coordinates. It has no
 * validation or parsing, and every field starts null until its setter is called.
 */
package net.bridario.core.v2.geomarketing;

public class Posicion {
    private String mDescription;
    private String mGroup;
    private String mId;
    /**
     * The coordinates stay as text with no range check, so callers must parse them and handle
     * malformed values.
     */
    private String mLatitude;
    private String mLongitud;
    private String mTitle;

    public String getmDescription() {
        return mDescription;
    }

    /**
     * The group is a plain string, and nothing here checks that it refers to an existing record.
     */
    public String getmGroup() {
        return mGroup;
    }

    public String getmId() {
        return mId;
    }

    public String getmLatitude() {
        return mLatitude;
    }

    public String getmLongitud() {
        return mLongitud;
    }

    public String getmTitle() {
        return mTitle;
    }

    public void setmDescription(String mDescription) {
        this.mDescription = mDescription;
    }

    public void setmGroup(String mGroup) {
        this.mGroup = mGroup;
    }

    public void setmId(String mId) {
        this.mId = mId;
    }

    public void setmLatitude(String mLatitude) {
        this.mLatitude = mLatitude;
    }

    public void setmLongitud(String mLongitud) {
        this.mLongitud = mLongitud;
    }

    public void setmTitle(String mTitle) {
        this.mTitle = mTitle;
    }
}
