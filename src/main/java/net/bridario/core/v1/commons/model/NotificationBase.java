/*
 * Holds a notification's fields and converts endDate into milliseconds or a locale-formatted date
 * string. Instances are passed between components as a Parcelable: writeToParcel writes seven
 * fields in a fixed order, and the private Parcel constructor, reached through CREATOR, reads them
 * back in that same order. Only _id, title, description, coverImage, versionCode, dateCalendar and
 * idCategory travel this way. Dates, lists, is_new and silentScheduled come back with their
 * defaults, so a rebuilt instance has zero dates, null lists and is_new set to true.
 */
package net.bridario.core.v1.commons.model;

import android.os.Parcel;
import android.os.Parcelable;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.List;
import java.util.Locale;

/**
 * Modelo base de una notificacion, parcelable
 */
public class NotificationBase implements Parcelable {
	
	/**
	 * Selects what getEndDate returns: the raw millisecond value, or a short or long date string.
	 */
	public enum DATE_FORMAT {MILISECONDS, SHORT_REPRESENTATION, LONG_REPRESENTATION};
	private List<String> images;
	private String _id;
	private int idCategory;
    private int versionCode;

    // Fechas en milisegundos
    private long startDate;
    private long endDate;
    
    private String title;
    private String coverImage;
    private String description;
    /**
     * New instances count as new until isNew(false) is called.
     */
    private boolean is_new = true;
    private List<NotificationLocation> locations;
    private List<String> videos;
    
    /**
     * Kept only in memory; Notification.compareTo orders instances by this value.
     */
    private long creationDate;
    private String dateCalendar;
    private String silentScheduled;
    
	public NotificationBase() {
		
	}
	
	
    // Constructor usado por CREATOR
    private NotificationBase(Parcel in) {
		// Reads fields in the exact order writeToParcel writes them; reordering either side shifts
		// every later value into the wrong field.
		readFromParcel(in);
    	
    }
    
	/**
	 * 0 means no file descriptors are written into the parcel.
	 */
	@Override
	public int describeContents() {
		return 0;
	}
	
	public int getCategory() {
		return idCategory;
	}
	
	public String getCoverImage() {
		return coverImage;
	}
	
	public long getCreationDate() {
		return creationDate;
	}
	
	public String getDateCalendar() {
		return dateCalendar;
	}
	
	
	public String getDescription() {
		return description;
	}


	// Devuelve la fecha de fin en el formato indicado (Long o String)
	public Object getEndDate(DATE_FORMAT format) {
		
		// MILISECONDS returns the long boxed as a Long. The other two formats build a Date from
		// endDate and format it with the default locale, so an endDate of 0 formats as the epoch
		// instant in that locale's style. A null format matches no branch and returns null.
		if(format==DATE_FORMAT.MILISECONDS)
			return endDate;
		
		Date _endDate = new Date(endDate);
		
		if(format==DATE_FORMAT.SHORT_REPRESENTATION)
			return new String(SimpleDateFormat.getDateInstance(SimpleDateFormat.SHORT, Locale.getDefault()).format(_endDate));
		
		if(format==DATE_FORMAT.LONG_REPRESENTATION)
			return new String(SimpleDateFormat.getDateInstance(SimpleDateFormat.LONG, Locale.getDefault()).format(_endDate));
		
		return null;
		
	}
	
	public List<NotificationLocation> getLocations() {
		return locations;
	}
	
	public String getSilentScheduled() {
		return silentScheduled;
	}
	
	public long getStartDate() {
		return startDate;
	}
	
	public String getTitle() {
		return title;
	}

	/**
	 * Devuelve las URIs de las imágenes asociadas a la notificacion
	 */
	public List<String> getURIImages() {
		return images;
	}



	public int getVersionCode() {
		return versionCode;
	}

	public List<String> getVideos() {
		return videos;
	}
	
	public String get_id() {
		return _id;
	}

	/**
	 * Setter named like the getter; it is the only way to clear the in-memory new flag.
	 */
	public void isNew(boolean isNew) {
		this.is_new = isNew;
	}

	public boolean isNew() {
		return is_new;
	}

	private void readFromParcel(Parcel in) {
		
		// Mismo orden que en writeToParcel
		this._id 			= in.readString();
		this.title 			= in.readString();
		this.description 	= in.readString();
		this.coverImage 	= in.readString();
		this.versionCode	= in.readInt();
		this.dateCalendar 	= in.readString();
		this.idCategory 	= in.readInt();

	}
	

	public void setCategory(int idCategory) {
		this.idCategory = idCategory;
	}
	
	public void setCoverImage(String coverImage) {
		this.coverImage = coverImage;
	}

	public void setCreationDate(long creationDate) {
		this.creationDate = creationDate;
	}
	public void setDateCalendar(String dateCalendar) {
		this.dateCalendar = dateCalendar;
	}
	
	public void setDescription(String description) {
		this.description = description;
	}

	public void setEndDate(long endDate) {
		this.endDate = endDate;
	}
	
	/**
	 * Almacena un array de URIs en representación de texto 
	 */
	public void setImages(List<String> images) {
		this.images = images;
	}

	public void setLocations(List<NotificationLocation> locations) {
		this.locations = locations;
	}
	public void setSilentScheduled(String silentScheduled) {
		this.silentScheduled = silentScheduled;
	}
	public void setStartDate(long startDate) {
		this.startDate = startDate;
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
		return "NotificationBase [_id=" + _id + ", versionCode=" + versionCode
				+ ", startDate=" + startDate + ", endDate=" + endDate
				+ ", title=" + title + ", description=" + description
				+ ", coverImage=" + coverImage + ", locations=" + locations
				+ ", images=" + images + ", videos=" + videos + ", is_new="
				+ is_new + ", dateCalendar=" + dateCalendar + "]";
	}
	


	/**
	 * Lets Android rebuild instances from a Parcel: createFromParcel delegates to the private
	 * constructor, and newArray returns an array of nulls of the requested size.
	 */
	public static final Parcelable.Creator<NotificationBase> CREATOR
	    = new Parcelable.Creator<NotificationBase>() {
	
		public NotificationBase createFromParcel(Parcel in) {
			return new NotificationBase(in);
		}
		
		public NotificationBase[] newArray(int size) {
			return new NotificationBase[size];
		}
	};

	@Override
	public void writeToParcel(Parcel dest, int flags) {
 
		// This write order is the contract readFromParcel depends on; each string and int is read
		// back in exactly this position.
		dest.writeString(_id);
		dest.writeString(title);
		dest.writeString(description);
		dest.writeString(coverImage);
		dest.writeInt(versionCode);
		dest.writeString(dateCalendar);
		dest.writeInt(idCategory);
		
	}
	

}
