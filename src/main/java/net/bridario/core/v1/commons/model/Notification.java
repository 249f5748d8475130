/*
 * Persists a notification and its image, video and location lists through a ContentResolver, and
 * also marks, deletes or checks for its stored row. Every operation on a stored row builds its Uri
 * by appending the numeric form of get_id() to the notifications content Uri. The Context given
 * via setContext is shared state that every persisting method depends on, so it must be set first;
 * alreadyExist, delete, markAsRead and update throw IllegalStateException without it. save inserts
 * the main row and then the child rows keyed by id_notification, while update rewrites the main
 * row and replaces all child rows. Instances sort newest creation date first.
 */
package net.bridario.core.v1.commons.model;

import android.content.ContentResolver;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.net.Uri;

import java.util.List;

import net.bridario.core.v1.commons.components.provider.NotificationsContract;
import net.bridario.core.v1.commons.util.Debug;

public class Notification extends NotificationBase implements Comparable<Notification>, IActiveRecord {
	
	/**
	 * Selection flag kept only in memory; neither save nor update writes it.
	 */
	private boolean mSelected;
    /**
     * Tag asociado a la notificacion
     */
	private String mTag;
	/**
	 * Source of the ContentResolver for every database call here; null until setContext is called.
	 */
	private Context mContext;
	
	
	/**
	 * Inserts one images row per URL, each tied to this notification through id_notification, then
	 * makes the last URL the cover. For [a, b, c] this does three inserts and sets cover_image to
	 * c; a null or empty list does nothing and leaves the stored cover untouched.
	 */
	private void saveImages(ContentResolver cr) {
		
		List<String> listImages = getURIImages();
		
		if(listImages!=null && listImages.size()>0) {
			
			/*
			 * Guarda la url de la ultima imagen de la lista
			 */ 
			String coverImage = null;  
			
			for(int i=0; i<listImages.size(); i++) {

				/*
				 * La última imagen insertada en la BD
				 * será usada como portada
				 */
				String urlImg = listImages.get(i);
				
				if(i==listImages.size()-1) {
					coverImage = urlImg;
				}
				
				ContentValues values = new ContentValues();
				
				values.put("id_notification", get_id());
				values.put("image_url", urlImg);


			    Uri ins = cr.insert(NotificationsContract.Images.CONTENT_URI, values);
			    // The last path segment of the returned Uri is logged as the new row's id.
			    Debug.Log("Registro insertado en la tabla tbl_images con id " + ins.getLastPathSegment() + ": " + urlImg);				
			    
				
			}
			
			// coverImage stays null only if the list's last entry is itself null, in which case no
			// cover update is made.
			if(coverImage!=null) {
				
				/*
				 * Setea una imagen de portada  
				 */
				updateCoverImage(coverImage);
				
			}
		}	
		
	}
	
	/**
	 * Inserts one locations row per entry, copying country, city, address, alias and coordinates;
	 * a null list is skipped and an empty one inserts nothing.
	 */
	private void saveLocations(ContentResolver cr) {
		
		List<NotificationLocation> listaLocalizaciones = getLocations();
		
		if(listaLocalizaciones!=null) {

			for(NotificationLocation locations: listaLocalizaciones) {

				ContentValues values = new ContentValues();
				
				values.put("id_notification", get_id());
				values.put("country", locations.getCountry());
				values.put("city", locations.getCity());
				values.put("address", locations.getAddress());
				values.put("alias", locations.getAlias());
				values.put("latitude", locations.getLatitude());
				values.put("longitude", locations.getLongitude());


			    Uri ins = cr.insert(NotificationsContract.Locations.CONTENT_URI, values);
			    Debug.Log("Registro insertado en la tabla tbl_locations con id " + ins.getLastPathSegment());				
			    
				
			}
			
			
		}
		
	}

	
	/**
	 * Inserts one videos row per URL in list order; a null list is skipped.
	 */
	private void saveVideos(ContentResolver cr) {

		List<String> listVideos = getVideos();
		
		if(listVideos!=null) {
			
			for(String video: listVideos) {

				ContentValues values = new ContentValues();
				
				values.put("id_notification", get_id());
				values.put("url_video", video);


			    Uri ins = cr.insert(NotificationsContract.Videos.CONTENT_URI, values);
			    Debug.Log("Registro insertado en la tabla tbl_videos con id " + ins.getLastPathSegment());				
			    
				
			}
			
		}
		
	}
	
	
	
	/**
	 * Writes only cover_image on this notification's row, using mContext's resolver rather than
	 * the one passed to saveImages, so mContext must be set.
	 */
	private void updateCoverImage(String coverUrlImage) {
		
		Uri uri = ContentUris.withAppendedId(NotificationsContract.Notifications.CONTENT_URI, Long.parseLong(get_id()));
		
		ContentValues values = new ContentValues();
		values.put("cover_image", coverUrlImage);
		
		int resCoverUpdated = mContext.getContentResolver().update(uri, values, null, null);
		
	}
	
	
	/**
	 * Queries only the _id column of the row addressed by get_id() and reports whether the cursor
	 * holds any rows. get_id() must parse as a long or Long.parseLong throws
	 * NumberFormatException.
	 */
	public boolean alreadyExist() {
		
		if(mContext==null){
			throw new IllegalStateException("Antes de invocar al metodo" +
					" debe asociar un contexto a la instancia de Notification" +
					" a traves del metodo setContext(Context)");
		}
		
		String[] proyeccion = new String[]{"_id"};
		
		Uri uri = ContentUris.withAppendedId(NotificationsContract.Notifications.CONTENT_URI, Long.parseLong(get_id()));
		
		Cursor cUpdate = mContext.getContentResolver().query(uri, proyeccion, null, null, null);
		int totalRegistrosModificados = cUpdate.getCount();		
		
		if(cUpdate!=null) cUpdate.close();
		
		
		return	totalRegistrosModificados>0 ? true : false;
		
	}

	@Override
	public int compareTo(Notification another) {
		
		// Computes another minus this: with this at 100 and another at 200 the result is 1, so the
		// later-created notification sorts first; equal dates give 0. Long.signum keeps the int
		// result in the range -1 to 1 however large the gap.
		long diference = another.getCreationDate() - this.getCreationDate();
		
		if (diference != 0)
		    return Long.signum(diference);
		
		return 0;
		
	}

	
	/**
	 * Issues a delete only on this notification's Uri and returns true when at least one row was
	 * removed.
	 */
	@Override
	public boolean delete() {
		
		if(mContext==null){
			throw new IllegalStateException("Antes de invocar al metodo" +
					" debe asociar un contexto a la instancia de Notification" +
					" a traves del metodo setContext(Context)");
		}
		
		
		Uri uri = ContentUris.withAppendedId(NotificationsContract.Notifications.CONTENT_URI, Long.parseLong(get_id()));
		int totalRegistrosBorrados = mContext.getContentResolver().delete(uri, null, null);
		
		return totalRegistrosBorrados>0;
		
	}
	public String getTag() {
		return mTag;
	}
	public boolean isSelected() {
		return mSelected;
	}



	/**
	 * Sets is_new to 0 on the stored row only; the in-memory flag is left unchanged, so isNew()
	 * can still return true afterwards.
	 */
	public boolean markAsRead() {
		
		if(mContext==null){
			throw new IllegalStateException("Antes de invocar al metodo" +
					" debe asociar un contexto a la instancia de Notification" +
					" a traves del metodo setContext(Context)");
		}		
				
		
		Uri uri = ContentUris.withAppendedId(NotificationsContract.Notifications.CONTENT_URI, Long.parseLong(get_id()));
		
		ContentValues args = new ContentValues();
		args.put("is_new", 0);		
		
		int totalRegistrosActualizados = mContext.getContentResolver().update(uri, args, null, null);
		
		return totalRegistrosActualizados>0;
		
	}
	/**
	 * Always throws, so a notification cannot be loaded through this record interface.
	 */
	@Override
	public Object read() {
		throw new UnsupportedOperationException("Metodo no implementado");
	}


	/**
	 * Inserts the main row with the caller's _id, then the child rows, and returns the id parsed
	 * from the inserted Uri; mContext must already be set.
	 */
	@Override
	public long save() {
		
	    ContentResolver cr = mContext.getContentResolver();
	      
        ContentValues values = new ContentValues();
        
        values.put("_id", get_id());
        values.put("version", getVersionCode());
        values.put("id_category", getCategory());
        // Stores the time of saving rather than getCreationDate(), so the in-memory date used by
        // compareTo is not what gets written.
        values.put("created_at", System.currentTimeMillis());
        values.put("start_date", getStartDate());
        // The cast holds because getEndDate returns a Long for MILISECONDS.
        values.put("end_date", (Long) getEndDate(NotificationBase.DATE_FORMAT.MILISECONDS));
        values.put("title", getTitle());
        values.put("description", getDescription());
        // A freshly saved notification is always stored as new, whatever isNew() returns;
        // cover_image is not written here but comes from saveImages.
        values.put("is_new", 1);
        values.put("dateCalendar", getDateCalendar());
        
        /* 
         * Insert into and obtain the inserted row id
         */
        Uri ins = cr.insert(NotificationsContract.Notifications.CONTENT_URI, values);
        
  	    // The returned Uri must end in a numeric segment, otherwise parseLong throws
  	    // NumberFormatException.
  	    long lastInsertedId = Long.parseLong(ins.getLastPathSegment());
	    Debug.Log("Registro insertado en la tabla tbl_notifications con id " + lastInsertedId);

  	    // Child rows are written only after the main row so they can reference its id; a parsed id
  	    // of -1 skips them.
  	    if(lastInsertedId != -1) {
	 	      
        	//metodo para guardar un array de imagenes
        	saveImages(cr);
        	//metodo para guardar un array de videos
	  	    saveVideos(cr);
        	//metodo para guardar un array de localizaciones
            saveLocations(cr);
            
        }
	      
        return lastInsertedId;
        
	}
	
	
	/**
	 * Must be called before any persisting method; the Context is kept until replaced.
	 */
	public void setContext(Context context) {
		mContext = context;
	}
	public void setSelected(boolean selected) {
		mSelected = selected;
	}
	
	public void setTag(String tag) {
		mTag = tag;
	}

	/**
	 * Returns the lowercased title; a null title makes this throw NullPointerException.
	 */
	@Override
	public String toString() {

		return this.getTitle().toLowerCase();
		
		
	}


	/**
	 * Rewrites the main row, then deletes and re-inserts every image, video and location row for
	 * this id; the return value reflects only the main-row update.
	 */
	@Override
	public boolean update() {
		
		if(mContext==null){
			throw new IllegalStateException("Antes de invocar al metodo" +
					" debe asociar un contexto a la instancia de Notification" +
					" a traves del metodo setContext(Context)");
		}
		
		
		ContentResolver cr = mContext.getContentResolver();
		Uri uri = ContentUris.withAppendedId(NotificationsContract.Notifications.CONTENT_URI, Long.parseLong(get_id()));
	    
		ContentValues values = new ContentValues();
		
        values.put("version", getVersionCode());
        values.put("id_category", getCategory());
        // created_at is reset to the current time on every update.
        values.put("created_at", System.currentTimeMillis());
        values.put("start_date", getStartDate());
        values.put("end_date", (Long) getEndDate(NotificationBase.DATE_FORMAT.MILISECONDS));
        values.put("title", getTitle());
        values.put("description", getDescription());
        // When the image list is non-empty with a non-null last entry, saveImages below overwrites
        // this value with that last URL.
        values.put("cover_image", getCoverImage());
        // Unlike save, the stored flag here follows the in-memory isNew().
        values.put("is_new", isNew() ? 1 : 0);
        values.put("dateCalendar", getDateCalendar());
        
        /*
         * Primero actualizamos registro de tabla de 
         * notificaciones y luego el resto 
         */
        int totalRegModificados = cr.update(uri, values, null, null);
        
		
        /*
         * delete old images, videos and locations
         * linked to this notification
         */						
        cr.delete(NotificationsContract.Images.CONTENT_URI, "id_notification = ?", new String[]{get_id()});
        cr.delete(NotificationsContract.Videos.CONTENT_URI, "id_notification = ?", new String[]{get_id()});
        cr.delete(NotificationsContract.Locations.CONTENT_URI, "id_notification = ?", new String[]{get_id()});
        
        /*
         * Metodo para guardar un array de imagenes
         */
        saveImages(mContext.getContentResolver());
        /*
         * Metodo para guardar un array de videos
         */        
	    saveVideos(mContext.getContentResolver());
        /*
         * Metodo para guardar un array de localizaciones
         */ 
        saveLocations(mContext.getContentResolver());        
        Debug.Log("Registro actualizado: " + (totalRegModificados>0));
        
		return totalRegModificados > 0;
		
	}

}
