/*
 * Holds the six text fields of a place and carries them across processes in a Parcel.
 * writeToParcel and the private Parcel constructor use the same field order, so the two must
 * change together. CREATOR is how Android rebuilds instances. Coordinates are kept as strings, as
 * received.
 */
package net.bridario.core.v1.commons.model;

import android.os.Parcel;
import android.os.Parcelable;

/**
 * A place where a notification applies, as the server sends it and tbl_locations keeps it.
 */
public class NotificationLocation implements Parcelable {

	/**
	 * Parcelable requires this field; Android calls it to rebuild single objects and arrays from a
	 * Parcel.
	 */
	public static final Parcelable.Creator<NotificationLocation> CREATOR = new Parcelable.Creator<NotificationLocation>() {

		public NotificationLocation createFromParcel(Parcel in) {
			return new NotificationLocation(in);
		}

		public NotificationLocation[] newArray(int size) {
			return new NotificationLocation[size];
		}
	};
	private String country;
	private String city;
	private String address;
	private String alias;
	private String latitude;
	private String longitude;

	public NotificationLocation() {
	}

	/**
	 * Reads in exactly the order writeToParcel writes; any mismatch would shift values into the
	 * wrong fields.
	 */
	private NotificationLocation(Parcel in) {
		country = in.readString();
		city = in.readString();
		address = in.readString();
		alias = in.readString();
		latitude = in.readString();
		longitude = in.readString();
	}

	/**
	 * No file descriptors are carried, so 0.
	 */
	public int describeContents() {
		return 0;
	}

	public void writeToParcel(Parcel dest, int flags) {
		dest.writeString(country);
		dest.writeString(city);
		dest.writeString(address);
		dest.writeString(alias);
		dest.writeString(latitude);
		dest.writeString(longitude);
	}

	public String getCountry() {
		return country;
	}

	public String getCity() {
		return city;
	}

	public String getAddress() {
		return address;
	}

	public String getAlias() {
		return alias;
	}

	public String getLatitude() {
		return latitude;
	}

	public String getLongitude() {
		return longitude;
	}

	/** "latitude,longitude", as a maps query takes it. */
	public String getStringLatLon() {
		// Joins the strings as stored: "40.4" and "-3.7" give "40.4,-3.7". A null field appears as
		// the text "null".
		return latitude + "," + longitude;
	}

	public void setCountry(String country) {
		this.country = country;
	}

	public void setCity(String city) {
		this.city = city;
	}

	public void setAddress(String address) {
		this.address = address;
	}

	public void setAlias(String alias) {
		this.alias = alias;
	}

	public void setLatitude(String latitude) {
		this.latitude = latitude;
	}

	public void setLongitude(String longitude) {
		this.longitude = longitude;
	}
}
