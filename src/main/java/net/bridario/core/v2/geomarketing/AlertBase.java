/*
 * Holds the fields of an alert and makes part of them parcelable. writeToParcel and readFromParcel
 * carry only _id, title, description, range and versionCode, in that order. The locations, images,
 * videos, insert date and is_new are not carried, so an unparcelled copy has null lists, a null
 * date and is_new set to true.
 */
package net.bridario.core.v2.geomarketing;

import android.os.Parcel;
import android.os.Parcelable;

import java.util.List;

public class AlertBase implements Parcelable {
	
	/**
	 * Builds instances through the private Parcel constructor, which reads the fields in write
	 * order.
	 */
	public static final Parcelable.Creator<AlertBase> CREATOR = new Parcelable.Creator<AlertBase>() {

		public AlertBase createFromParcel(Parcel in) {
			return new AlertBase(in);
		}

		public AlertBase[] newArray(int size) {
			return new AlertBase[size];
		}
	};
	private String _id;
	private int versionCode;
	private String title;
	private String description;
	private String range;
	private List<AlertLocation> locations;
	private List<String> images;

	private List<String> videos;
	private String date_insert_bd;
	/**
	 * Defaults to true, so an alert counts as new until isNew(false) is called.
	 */
	private boolean is_new = true;

	public AlertBase() {
	}

	private AlertBase(Parcel in) {
		readFromParcel(in);
	}

	/**
	 * Parcel reads are positional, so this order must match writeToParcel exactly or the values
	 * land in the wrong fields.
	 */
	private void readFromParcel(Parcel source) {
		this._id = source.readString();
		this.title = source.readString();
		this.description = source.readString();
		this.range = source.readString();
		this.versionCode = source.readInt();
	}

	public int describeContents() {
		return 0;
	}

	public String getDate_insert_bd() {
		return this.date_insert_bd;
	}

	public String getDescription() {
		return this.description;
	}

	public List<AlertLocation> getLocations() {
		return this.locations;
	}

	public String getRange() {
		return this.range;
	}

	public String getTitle() {
		return this.title;
	}
	
	public List<String> getURIImages() {
		return this.images;
	}

	public int getVersionCode() {
		return this.versionCode;
	}

	public List<String> getVideos() {
		return this.videos;
	}

	public String get_id() {
		return this._id;
	}

	/**
	 * This overload acts as the setter for is_new.
	 */
	public void isNew(boolean is_new) {
		this.is_new = is_new;
	}

	public boolean isNew() {
		return this.is_new;
	}

	public void setDate_insert_bd(String date_insert_bd) {
		this.date_insert_bd = date_insert_bd;
	}

	public void setDescription(String description) {
		this.description = description;
	}

	public void setImages(List<String> images) {
		this.images = images;
	}

	public void setLocations(List<AlertLocation> locations) {
		this.locations = locations;
	}

	public void setRange(String range) {
		this.range = range;
	}

	public void setTitle(String title) {
		this.title = title;
	}

	public void setVersionCode(int versionCode) {
		this.versionCode = versionCode;
	}

	public void setVideos(List<String> videos) {
		this.videos = videos;
	}

	public void set_id(String _id) {
		this._id = _id;
	}

	@Override
	public String toString() {
		// Includes the lists and is_new but leaves out date_insert_bd.
		return "AlertBase [_id=" + _id + ", versionCode=" + versionCode + ", title=" + title + ", description=" + description + ", range=" + range + ", locations=" + locations + ", images=" + images
				+ ", videos=" + videos + ", is_new=" + is_new + "]";
	}

	public void writeToParcel(Parcel dest, int flags) {
		dest.writeString(_id);
		dest.writeString(title);
		dest.writeString(description);
		dest.writeString(range);
		dest.writeInt(versionCode);
	}	
}
