/*
 * Holds one map point and its contact details as strings, and hands it to the clustering code as a
 * ClusterItem. Coordinates are stored as text and turned into a LatLng only when getPosition is
 * called, so a bad value surfaces there rather than when it is set. Color, group and image strings
 * are stored without interpretation.
 */
package net.bridario.core.v2.model;

import com.google.android.gms.maps.model.LatLng;

import net.bridario.core.v2.clustering.ClusterItem;

public class Posicion implements ClusterItem {

    private String mColor;
    private String mDescription;
    private String mEmail;
    private String mGroup;
    private String mId;
    private String mImage;
    private String mLatitude;
    private String mLongitud;
    private String mPhone;
    private String mTitle;
    private String mWeb;

    /**
     * The position of this marker.
     */
    @Override
    public LatLng getPosition() {
        // Parses both strings on each call and builds a new LatLng; "40.4" and "-3.7" give
        // latitude 40.4 and longitude -3.7. A null value throws NullPointerException and
        // non-numeric text throws NumberFormatException, so both coordinate setters must have been
        // given decimal text first.
        return new LatLng(Double.parseDouble(getmLatitude()), Double.parseDouble(getmLongitud()));
    }

    public String getmColor() {
        return this.mColor;
    }

    public String getmDescription() {
        return this.mDescription;
    }

    public String getmEmail() {
        return this.mEmail;
    }

    public String getmGroup() {
        return this.mGroup;
    }

    public String getmId() {
        return this.mId;
    }

    public String getmImage() {
        return this.mImage;
    }

    public String getmLatitude() {
        return this.mLatitude;
    }

    public String getmLongitud() {
        return this.mLongitud;
    }

    public String getmPhone() {
        return this.mPhone;
    }

    public String getmTitle() {
        return this.mTitle;
    }

    public String getmWeb() {
        return this.mWeb;
    }

    public void setmColor(String mColor) {
        this.mColor = mColor;
    }

    public void setmDescription(String mDescription) {
        this.mDescription = mDescription;
    }

    public void setmEmail(String mEmail) {
        this.mEmail = mEmail;
    }

    public void setmGroup(String mGroup) {
        this.mGroup = mGroup;
    }

    public void setmId(String mId) {
        this.mId = mId;
    }

    public void setmImage(String mImage) {
        this.mImage = mImage;
    }

    public void setmLatitude(String mLatitude) {
        this.mLatitude = mLatitude;
    }

    public void setmLongitud(String mLongitud) {
        this.mLongitud = mLongitud;
    }

    public void setmPhone(String mPhone) {
        this.mPhone = mPhone;
    }

    public void setmTitle(String mTitle) {
        this.mTitle = mTitle;
    }

    public void setmWeb(String mWeb) {
        this.mWeb = mWeb;
    }
}
