package net.bridario.core.v2.shop;

import android.content.ContentResolver;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.net.Uri;
import android.os.Parcel;
import android.os.Parcelable;

import net.bridario.core.v1.commons.components.provider.ProductosContract;
import net.bridario.core.v1.commons.util.Debug;

/**
 * Clase base para representar una instancia de categoria del negocio
 * 
 */
public class CategoriaBase implements Parcelable{
	
	//Propiedades privadas
	private String mId;	//Id de la categoria
	private String mNombre; //Nombre de la categoria
	private String idParent;
	
	private Context mContext; //Contexto de la applicacion
	
	public CategoriaBase() {}
	
	/**
	 * Used only by CREATOR. Fields are read in the order writeToParcel writes them, id then name,
	 * so the two methods must change together.
	 */
	private CategoriaBase(Parcel in) {
		readFromParcel(in);
	}
	
	/**
	 * idParent and the context are not parcelled, so they come back null after unparcelling.
	 */
	private void readFromParcel(Parcel in) {
		this.mId = in.readString();
		this.mNombre = in.readString();
	}
	
	/**
	 * setContext must be called first. Returns true when the categories provider has a row whose
	 * _id is the numeric id, e.g. "c7" looks up row 7.
	 */
	public boolean alreadyExist(){
		//Verificamos que ya se haya inicializado el contexto
		if(mContext == null)
			throw new IllegalStateException("Antes de invocar al metodo debe asociar un contexto a la instancia de Producto a traves " +
		    		"del metodo setContext(Context)");
		
		//Proyeccion a consultar
		String[] projection = new String[] { "_id" };
		// Every "c" is removed before parsing, so "c7" becomes 7. Anything else left in the id
		// throws NumberFormatException.
		long idCategoria = Long.parseLong(String.valueOf((getmId().replace("c", ""))));
		//Obtenemos Uri del registro a consultar
		Uri uri = ContentUris.withAppendedId(ProductosContract.Categorias.CONTENT_URI, idCategoria);
		Cursor cursor = mContext.getContentResolver().query(uri,projection,null,null,null);
		//Ya existe?
		boolean alreadyExists = cursor != null && cursor.getCount() > 0;
		if(cursor!=null) cursor.close();
		return alreadyExists;
	}

	/**
	 * Deletes by the same numeric id as alreadyExist and returns true only if at least one row was
	 * removed.
	 */
	public boolean delete(){
		//Verificamos que ya se haya inicializado el contexto
		if(mContext == null)
			throw new IllegalStateException("Antes de invocar al metodo debe asociar un contexto a la instancia de Producto a traves " +
		    		"del metodo setContext(Context)");
		
		//Obtenemos Uri del registro a consultar
		long idCategoria = Long.parseLong(String.valueOf((getmId().replace("c", ""))));
		Uri uri = ContentUris.withAppendedId(ProductosContract.Categorias.CONTENT_URI, idCategoria);		
		int registrosEliminados = mContext.getContentResolver().delete(uri, null, null);
		//Se elimino alguno?
		return registrosEliminados > 0; 
	}

	/**
	 * The parcel holds only strings and no file descriptors, so no content flags are reported.
	 */
	@Override
	public int describeContents() {
		return 0;
	}
	
	public String getIdParent() {
		return idParent;
	}

	public String getmId() {
		return mId;
	}

	public String getmNombre() {
		return mNombre;
	}
	
	/**
	 * Inserts the category with the numeric id as _id. The row id is read from the last segment of
	 * the returned Uri, e.g. a Uri ending in /7 gives 7.
	 */
	public long save(){
		//Obtenemos el resolver del contexto
		ContentResolver cr = mContext.getContentResolver();
		//Objeto a Insertar
		ContentValues values = new ContentValues();	
		
		//_id, id_categoria
		values.put("_id", Integer.valueOf((getmId().replace("c", ""))));
		// For id "c7", _id gets the Integer 7 and id_categoria gets the text "7".
		values.put("id_categoria", getmId().replace("c", ""));
		//name,
		values.put("name", getmNombre());
				
		//Insertamos el registro
		Uri uri = cr.insert(ProductosContract.Categorias.CONTENT_URI, values);
		//Recuperamos el contentUri del ultimo segment
		long idRow = Long.parseLong(uri.getLastPathSegment());
		Debug.Log("Registro insertado en la tabla tbl_Categorias con id " + idRow);
		
		return idRow;
	}

	public void setContext(Context mContext) {
		this.mContext = mContext;
	}
	
	public void setIdParent(String idParent) {
		this.idParent = idParent;
	}

	public void setmId(String mId) {
		this.mId = mId;
	}

	public void setmNombre(String mNombre) {
		this.mNombre = mNombre;
	}
	
	/**
	 * Only the name column is rewritten. Returns true when the provider reports at least one
	 * changed row.
	 */
	public boolean update(){
		//Verificamos que ya se haya inicializado el contexto
		if(mContext == null)
			throw new IllegalStateException("Antes de invocar al metodo debe asociar un contexto a la instancia de Producto a traves " +
		    		"del metodo setContext(Context)");
		
		//Obtenemos el resolver del contexto
		ContentResolver cr = mContext.getContentResolver();
		long idCategoria = Long.parseLong(String.valueOf((getmId().replace("c", ""))));
		//Obtenemos Uri del registro a actualizar
		Uri uri = ContentUris.withAppendedId(ProductosContract.Categorias.CONTENT_URI, idCategoria);
		//Objeto a Actualizar
		ContentValues values = new ContentValues();
		//name,
		values.put("name", getmNombre());
				
		int numFilas = cr.update(uri, values, null, null);
		//Si es mayor que cero retornamos true 
		boolean updated = numFilas > 0;
		Debug.Log("Registro actualizado: " +  updated);
		return updated;
	}

	@Override
	public void writeToParcel(Parcel dest, int flags) {
		dest.writeString(mId);
		dest.writeString(mNombre);
	}
	
	/**
	 * Parcelable requires a public static field named CREATOR to rebuild instances from a Parcel.
	 */
	public static final Parcelable.Creator<CategoriaBase> CREATOR = new Parcelable.Creator<CategoriaBase>() {
	    public CategoriaBase createFromParcel(Parcel in) {
	        return new CategoriaBase(in); 
	    }
	 
	    public CategoriaBase[] newArray(int size) {
	        return new CategoriaBase[size];
	    }
	};
	

}
