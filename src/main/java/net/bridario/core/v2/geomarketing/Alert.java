/*
 * Persists an alert and its child rows through a content provider. save inserts the alert row and,
 * when the id parsed from the returned URI is not -1, inserts one image row per URL, one video row
 * per URL and one location row per coordinate pair, each keyed by id_alert. update rewrites the
 * alert row, deletes every child row for the id, and reinserts the children from the current
 * lists. setContext must be called first: alreadyExist, delete, markAsRead and update throw
 * IllegalStateException without it, and save throws NullPointerException.
 */
package net.bridario.core.v2.geomarketing;

import android.content.ContentResolver;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.net.Uri;

import java.util.List;

import net.bridario.core.v1.commons.components.provider.AlertContract;
import net.bridario.core.v1.commons.model.IActiveRecord;
import net.bridario.core.v1.commons.util.Debug;

public class Alert extends AlertBase implements IActiveRecord {

	private String mTag;
	private Context mContext;
	private boolean mSelected;

	/**
	 * Does nothing for a null or empty list. Each URL becomes its own row linked by the alert's
	 * string id.
	 */
	private void saveImages(final ContentResolver contentResolver) {

		List<String> list = getURIImages();

		if (list != null && list.size() > 0) {
			for (final String image : list) {
				ContentValues values = new ContentValues();
				values.put("id_alert", get_id() );
				values.put("image_url", image);

				Uri uri = contentResolver.insert(AlertContract.Images.CONTENT_URI, values);
				Debug.Log("Registro insertado en la tabla tbl_images con id " + uri.getLastPathSegment() + ": " + image);
			}
		}
	}
	
	/**
	 * Latitude and longitude are stored as the strings AlertLocation holds, without parsing.
	 */
	private void saveLocations(final ContentResolver contentResolver) {

		List<AlertLocation> list = getLocations();

		if (list != null) {
			for (AlertLocation currentLocation : list) {
				ContentValues values = new ContentValues();
				values.put("id_alert", get_id() );
				values.put("latitude", currentLocation.getLatitude());
				values.put("longitude", currentLocation.getLongitude());

				Uri uri = contentResolver.insert(AlertContract.Locations.CONTENT_URI, values);
				Debug.Log("Registro insertado en la tabla tbl_locations con id " + uri.getLastPathSegment());
			}
		}
	}

	/**
	 * Video URLs go to the url_video column, and a null list is skipped.
	 */
	private void saveVideos(final ContentResolver contentResolver) {

		List<String> list = getVideos();

		if (list != null) {
			for (String url : list) {
				ContentValues values = new ContentValues();
				values.put("id_alert", get_id() );
				values.put("url_video", url);

				Uri uri = contentResolver.insert(AlertContract.Videos.CONTENT_URI, values);
				Debug.Log("Registro insertado en la tabla tbl_videos con id " + uri.getLastPathSegment());
			}
		}
	}

	// API
	
	public boolean alreadyExist() {

		if (mContext == null)
			throw new IllegalStateException("Antes de invocar al metodo debe asociar un contexto a la instancia de Notification a traves del metodo setContext(Context)");

		boolean result = false;

		String[] PROJECTION = { "_id" };

		// Long.parseLong throws NumberFormatException when _id is null or not numeric. An id of
		// "42" yields the alert URI with "/42" appended.
		Uri uri = ContentUris.withAppendedId( AlertContract.Alerts.CONTENT_URI , Long.parseLong(get_id()) );

		Cursor cursor = mContext.getContentResolver().query(uri, PROJECTION, null, null, null);

		// The alert exists when the query on its id URI returns at least one row; a null cursor
		// counts as not existing.
		if (cursor != null) {
			result = cursor.getCount() > 0;
			cursor.close();
		}

		return result;
	}
	
	@Override
	public boolean delete() {
		// Verificar si el contexto exite
		if (mContext == null)
			throw new IllegalStateException("Antes de invocar al metodo debe asociar un contexto a la instancia de Notification a traves del metodo setContext(Context)");

		// Construir uri
		Uri uri = ContentUris.withAppendedId( AlertContract.Alerts.CONTENT_URI , Long.parseLong(get_id()) );

		// Realizar la accion
		int affected = mContext.getContentResolver().delete(uri, null, null);

		// Deletes only through the alert's URI, and returns true when the provider reports at
		// least one removed row.
		return affected > 0;
	}

	public String getTag() {
		return mTag;
	}
	
	public boolean markAsRead() {

		// Verificar si el contexto exite
		if (mContext == null)
			throw new IllegalStateException("Antes de invocar al metodo debe asociar un contexto a la instancia de Notification a traves del metodo setContext(Context)");

		// Definir uri
		Uri uri = ContentUris.withAppendedId( AlertContract.Alerts.CONTENT_URI , Long.parseLong(get_id()) );

		// Definir nuevo estado
		ContentValues values = new ContentValues();
		// 0 marks the alert as read, while save always writes 1.
		values.put("is_new", 0);

		// Realizar la acción
		int affected = mContext.getContentResolver().update(uri, values, null, null);

		return affected > 0;
	}
	
	@Override
	public Object read() {
		throw new UnsupportedOperationException("Metodo no implementado");
	}

	@Override
	public long save() {

		// Unlike the other API methods, this has no context check.
		ContentResolver contentResolver = mContext.getContentResolver();
		ContentValues values = new ContentValues();
		
		// Mapeo del objeto y generacion de recurso
		values.put("_id", get_id());
		values.put("version", getVersionCode());
		values.put("title", getTitle());
		values.put("description", getDescription());
		values.put("range", getRange());
		// The value is milliseconds since the epoch, stored as text. update overwrites it, so it
		// records the last write rather than the first insert.
		values.put("insert_date_db", String.valueOf(System.currentTimeMillis()));
		values.put("is_new", 1);
		

		Uri uri = contentResolver.insert(AlertContract.Alerts.CONTENT_URI, values);
		// The children are written only after the alert row exists. They are keyed by get_id(),
		// not by this parsed id.
		long id = Long.parseLong(uri.getLastPathSegment());
		
		Debug.Log("Registro insertado en la tabla tbl_notifications con id " + id);

		if (id != -1) {
			// Guardar los links a las imagenes de esta alerta
			saveImages(contentResolver);

			// Guardar los links a los videos de esta alerta
			saveVideos(contentResolver);

			// Guardar las coordenadas de esta alerta
			saveLocations(contentResolver);
		}

		return id;
	}

	public void setContext(Context context) {
		this.mContext = context;
	}
 
	public void setTag(String tag) {
		this.mTag = tag;
	}
	
	@Override
	public String toString() {
		// Throws NullPointerException when the title is null.
		return super.getTitle().toLowerCase();
	}
	
	@Override
	public boolean update() {
		
		// Verificar si el contexto exite
		if (mContext == null)
			throw new IllegalStateException("Antes de invocar al metodo debe asociar un contexto a la instancia de Notification a traves del metodo setContext(Context)");

		ContentResolver contentResolver = mContext.getContentResolver();

		// ------------------------------------------------------ ACTUALIZO LA ALERTA

		// Construir uri
		Uri uri = ContentUris.withAppendedId(AlertContract.Alerts.CONTENT_URI, Long.parseLong(get_id()));

		// Mapeo del objeto y generacion de recurso
		ContentValues values = new ContentValues();
		values.put("version", getVersionCode());
		values.put("title", getTitle());
		values.put("description", getDescription());
		values.put("range", getRange());
		values.put("insert_date_db", String.valueOf(System.currentTimeMillis()));
		// Keeps the object's current read state, whereas save forces 1.
		values.put("is_new", isNew() ? 1 : 0);

		// Realizar operacion
		int affected = contentResolver.update(uri, values, null, null);
		
		// Borrar imagenes, localizaciones y videos con id_alerta
		contentResolver.delete(AlertContract.Images.CONTENT_URI, "id_alert = ?", new String[] { get_id() }); 
		// The child tables are replaced wholesale, so URLs or points removed from the lists do not
		// linger. The deletes must come before the saves below, or they would wipe the rows just
		// reinserted.
		contentResolver.delete(AlertContract.Videos.CONTENT_URI, "id_alert = ?", new String[] { get_id() });
		contentResolver.delete(AlertContract.Locations.CONTENT_URI, "id_alert = ?", new String[] { get_id() });
		
		// Guardar de nuevo las imagenes
		saveImages(mContext.getContentResolver());

		// Guardar de nuevo los videos
		saveVideos(mContext.getContentResolver());

		// Guardar las posiciones geo
		saveLocations(mContext.getContentResolver());
		
		Debug.Log("Registro actualizado: " + (affected > 0));

		// Reflects only the alert row update; the child rows are deleted and reinserted even when
		// affected is 0.
		return affected > 0;
	}
}
