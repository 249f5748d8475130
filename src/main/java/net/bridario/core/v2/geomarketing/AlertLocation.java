/*
 * A latitude and longitude pair kept as strings and parcelable in lat-then-lon order.
 * Alert.saveLocations reads it through getLatitude and getLongitude to write location rows.
 */
package net.bridario.core.v2.geomarketing;

import android.os.Parcel;
import android.os.Parcelable;

public class AlertLocation implements Parcelable {
	public static final Parcelable.Creator<AlertLocation> CREATOR = new Parcelable.Creator<AlertLocation>() {

		public AlertLocation createFromParcel(Parcel in) {
			return new AlertLocation(in);
		}

		public AlertLocation[] newArray(int size) {
			return new AlertLocation[size];
		}
	};
	private String lat;
	private String lon;

	public AlertLocation() {
	}

	private AlertLocation(Parcel in) {
		readFromParcel(in);
	}

	/**
	 * Only lat and lon are kept; title, content, range and date are accepted but discarded.
	 */
	public AlertLocation(String title, String content, String range, String lat, String lon, String date) {

		this.lat = lat;
		this.lon = lon;
	}

	/**
	 * Must read in the same order writeToParcel writes, lat then lon.
	 */
	private void readFromParcel(Parcel source) {
		this.lat = source.readString();
		this.lon = source.readString();
	}

	public int describeContents() {
		return 0;
	}

	public String getLatitude() {
		return this.lat;
	}

	public String getLongitude() {
		return this.lon;
	}

	/**
	 * For example, lat "40.4" and lon "-3.7" give "40.4,-3.7". A null field appears as "null".
	 */
	public String getStringLatLon() {
		return this.lat + "," + this.lon;
	}

	public void setLatitude(String lat) {
		this.lat = lat;
	}

	public void setLongitude(String lon) {
		this.lon = lon;
	}

	@Override
	public String toString() {
		return "LocationInfo [lat=" + lat + ", lon=" + lon + "]";
	}

	public void writeToParcel(Parcel dest, int flags) {
		dest.writeString(lat);
		dest.writeString(lon);
	}
}
