package net.bridario.core.v2.shop;

import android.content.ContentResolver;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.net.Uri;

import net.bridario.core.v1.commons.components.provider.ProductosContract;
import net.bridario.core.v1.commons.util.Debug;

/**
 * Representa una instancia de ProductoBase que es parte del negocio.
 * 
 */
public class Producto extends ProductoBase implements Comparable<Producto>{

	/**
	 * Every query, update and delete below throws IllegalStateException while this is null, so
	 * setContext must be called first.
	 */
	private Context mContext;
	
	/**
	 * Returns true when the products table has a row whose _id is the numeric product id.
	 */
	public boolean alreadyExist(){
		//Verificamos que ya se haya inicializado el contexto
		if(mContext == null)
			throw new IllegalStateException("Antes de invocar al metodo debe asociar un contexto a la instancia de Producto a traves " +
		    		"del metodo setContext(Context)");
				
		//Proyeccion a consultar
		String[] projection = new String[] { "_id" };
		
		// The id must be all digits, e.g. "42" looks up row 42. Any other text throws
		// NumberFormatException before the query runs.
		long idProducto = Long.parseLong(String.valueOf(getmId()));
		//Obtenemos Uri del registro a consultar
		Uri uri = ContentUris.withAppendedId(ProductosContract.Productos.CONTENT_URI, idProducto);
		Cursor cursor = mContext.getContentResolver().query(uri,projection,null,null,null);
			
		//Ya existe?
		boolean alreadyExists = cursor != null && cursor.getCount() > 0;
		
		if(cursor!=null) cursor.close();
		
		
		return alreadyExists;
	}
	
	/**
	 * Same check as alreadyExist, but against the top products table.
	 */
	public boolean alreadyTopExist(){
		//Verificamos que ya se haya inicializado el contexto
		if(mContext == null)
			throw new IllegalStateException("Antes de invocar al metodo debe asociar un contexto a la instancia de Producto a traves " +
		    		"del metodo setContext(Context)");
				
		//Proyeccion a consultar
		String[] projection = new String[] { "_id" };
		
		long idProducto = Long.parseLong(String.valueOf(getmId()));
		//Obtenemos Uri del registro a consultar
		Uri uri = ContentUris.withAppendedId(ProductosContract.ProductosTop.CONTENT_URI, idProducto);
		Cursor cursor = mContext.getContentResolver().query(uri,projection,null,null,null);
			
		//Ya existe?
		boolean alreadyExists = cursor != null && cursor.getCount() > 0;
		
		if(cursor!=null) cursor.close();
		return alreadyExists;
	}
	
	/**
	 * Compares ids as numbers, so "3" sorts before "10", where string order would put "10" first.
	 * Ids that are not numeric throw NumberFormatException.
	 */
	@Override
	public int compareTo(Producto another) {
		Integer a = Integer.valueOf((getmId()));
		Integer b = Integer.valueOf((another.getmId()));
		Integer res = a-b;
	    if(res != 0){
	         return res;
	    }else{
	         return 0;
	    }
	}

	/**
	 * Deletes from the products table by numeric id. Returns true only if at least one row was
	 * removed.
	 */
	public boolean delete(){
		//Verificamos que ya se haya inicializado el contexto
		if(mContext == null)
			throw new IllegalStateException("Antes de invocar al metodo debe asociar un contexto a la instancia de Producto a traves " +
		    		"del metodo setContext(Context)");
		
		//Idproducto a eliminar
		long idProducto = Long.parseLong(String.valueOf(getmId()));
		//Obtenemos Uri del registro a consultar
		Uri uri = ContentUris.withAppendedId(ProductosContract.Productos.CONTENT_URI, idProducto);
		int rowDeleted = mContext.getContentResolver().delete(uri, null, null);
		
		//Se elimino alguno?
		return rowDeleted > 0;
	}
	
	/**
	 * Elimina el elemento de tbl_Productos_Top.
	 */
	public boolean deleteTop(){
		//Verificamos que ya se haya inicializado el contexto
		if(mContext == null)
			throw new IllegalStateException("Antes de invocar al metodo debe asociar un contexto a la instancia de Producto a traves " +
		    		"del metodo setContext(Context)");
		
		//Idproducto a eliminar
		long idProducto = Long.parseLong(String.valueOf(getmId()));
		//Obtenemos Uri del registro a consultar
		Uri uri = ContentUris.withAppendedId(ProductosContract.ProductosTop.CONTENT_URI, idProducto);
		int rowDeleted = mContext.getContentResolver().delete(uri, null, null);
		
		//Se elimino alguno?
		return rowDeleted > 0;
	}

	/**
	 * Elimina el elemento de la lista de deseados.
	 */
	public boolean deleteWish(){
		//Verificamos que ya se haya inicializado el contexto
		if(mContext == null)
			throw new IllegalStateException("Antes de invocar al metodo debe asociar un contexto a la instancia de Producto a traves " +
		    		"del metodo setContext(Context)");
		
		//Idproducto a eliminar
		long idProducto = Long.parseLong(String.valueOf(getmId()));
		//Obtenemos Uri del registro a consultar
		Uri uri = ContentUris.withAppendedId(ProductosContract.ProductosDeseados.CONTENT_URI, idProducto);
		int rowDeleted = mContext.getContentResolver().delete(uri, null, null);
		
		//Se elimino alguno?
		return rowDeleted > 0;
	}
	
	/**
	 * Guarda el elemento en tbl_Productos.
	 */
	public long save(){
		//Obtenemos el resolver del contexto
		ContentResolver cr = mContext.getContentResolver();
		//Objeto a Insertar
		ContentValues values = new ContentValues();
		
		//"_id"
		values.put("_id", Integer.valueOf(getmId()));
		//title
		values.put("title", getmNombre());
		// Price and sale price are parsed as floats, and stock and _id as integers, so each must
		// hold a valid number or nothing is inserted.
		values.put("sku", getmSku());
		//description
		values.put("description", getmDescripcion());
		//price
		values.put("price", Float.valueOf(getmPrecio()));
		//saleprice
		values.put("saleprice", Float.valueOf(getmPrecioOferta()));
		//stock
		values.put("stock", Integer.valueOf(getmStock()));
		//link
		values.put("link", getLink_img());
		//id_category
		values.put("id_category", getId_category());
		
				
		//Insertamos el registro
		Uri uri = cr.insert(ProductosContract.Productos.CONTENT_URI, values);
		//Recuperamos el contentUri del ultimo segment
		long idRow = Long.parseLong(uri.getLastPathSegment());
		// The row id comes from the last segment of the Uri returned by insert, e.g. a Uri ending
		// in /42 gives 42.
		Debug.Log("Registro insertado en la tabla tbl_Productos con id " + idRow);
		
		return idRow;
	}

	/**
	 * Guarda el elemento en tbl_Productos_Top.
	 */
	public long saveTop(){
		//Obtenemos el resolver del contexto
		ContentResolver cr = mContext.getContentResolver();
		//Objeto a Insertar
		ContentValues values = new ContentValues();
		
		//"_id"
		values.put("_id", Integer.valueOf(getmId()));
		//title
		values.put("title", getmNombre());
		// Writes the same columns as save, including id_category, but into the top products table.
		values.put("sku", getmSku());
		//description
		values.put("description", getmDescripcion());
		//price
		values.put("price", Float.valueOf(getmPrecio()));
		//saleprice
		values.put("saleprice", Float.valueOf(getmPrecioOferta()));
		//stock
		values.put("stock", Integer.valueOf(getmStock()));
		//link
		values.put("link", getLink_img());
		//id_category
		values.put("id_category", getId_category());
		
				
		//Insertamos el registro
		Uri uri = cr.insert(ProductosContract.ProductosTop.CONTENT_URI, values);
		//Recuperamos el contentUri del ultimo segment
		long idRow = Long.parseLong(uri.getLastPathSegment());
		Debug.Log("Registro insertado en la tabla tbl_Productos_Top con id " + idRow);
		
		return idRow;
	}

	/**
	 * Guarda el elemento en la lista de deseados.
	 */
	public long saveWish(){
		//Obtenemos el resolver del contexto
		ContentResolver cr = mContext.getContentResolver();
		//Objeto a Insertar
		ContentValues values = new ContentValues();
		
		//"_id"
		values.put("_id", Integer.valueOf(getmId()));
		//title
		values.put("title", getmNombre());
		// Unlike save and saveTop, the wish list row gets no id_category.
		values.put("sku", getmSku());
		//description
		values.put("description", getmDescripcion());
		//price
		values.put("price", Float.valueOf(getmPrecio()));
		//saleprice
		values.put("saleprice", Float.valueOf(getmPrecioOferta()));
		//stock
		values.put("stock", Integer.valueOf(getmStock()));
		//link
		values.put("link", getLink_img());
		
				
		//Insertamos el registro
		Uri uri = cr.insert(ProductosContract.ProductosDeseados.CONTENT_URI, values);
		//Recuperamos el contentUri del ultimo segment
		long idRow = Long.parseLong(uri.getLastPathSegment());
		Debug.Log("Registro insertado en la tabla tbl_Productos con id " + idRow);
		
		return idRow;
	}

	/**
	 * Must be called before alreadyExist, delete, update and their Top and Wish variants.
	 */
	public void setContext(Context context) {
		mContext = context;
	}
	
	/**
	 * Actualiza el registro.
	 */
	public boolean update(){
		//Verificamos que ya se haya inicializado el contexto
		if(mContext == null)
			throw new IllegalStateException("Antes de invocar al metodo debe asociar un contexto a la instancia de Producto a traves " +
		    		"del metodo setContext(Context)");
		
		//Obtenemos el resolver del contexto
		ContentResolver cr = mContext.getContentResolver();
		// Rewrites every column except _id, including id_category, in the products table.
		long idProducto = Long.parseLong(String.valueOf(getmId()));
		//Obtenemos Uri del registro a actualizar
		Uri uri = ContentUris.withAppendedId(ProductosContract.Productos.CONTENT_URI, idProducto);
		//Objeto a Actualizar
		ContentValues values = new ContentValues();
		//title
		values.put("title", getmNombre());
		values.put("sku", getmSku());
		//description
		values.put("description", getmDescripcion());
		//price
		values.put("price", Float.valueOf(getmPrecio()));
		//saleprice
		values.put("saleprice", Float.valueOf(getmPrecioOferta()));
		//stock
		values.put("stock", Integer.valueOf(getmStock()));
		//link
		values.put("link", getLink_img());
		//id_category
		values.put("id_category", getId_category());
				
		// A result of zero means no row has this id. The method then returns false and does not
		// insert anything.
		int numFilas = cr.update(uri, values, null, null);
		//Si es mayor que cero retornamos true 
		boolean updated = numFilas > 0;
		Debug.Log("Registro actualizado: " +  updated);
		return updated;
	}

	/**
	 * Actualiza el registro.
	 */
	public boolean updateTop(){
		//Verificamos que ya se haya inicializado el contexto
		if(mContext == null)
			throw new IllegalStateException("Antes de invocar al metodo debe asociar un contexto a la instancia de Producto a traves " +
		    		"del metodo setContext(Context)");
		
		//Obtenemos el resolver del contexto
		ContentResolver cr = mContext.getContentResolver();
		long idProducto = Long.parseLong(String.valueOf(getmId()));
		//Obtenemos Uri del registro a actualizar
		Uri uri = ContentUris.withAppendedId(ProductosContract.ProductosTop.CONTENT_URI, idProducto);
		//Objeto a Actualizar
		ContentValues values = new ContentValues();
		//title
		values.put("title", getmNombre());
		// Unlike update, this leaves id_category unchanged, even though saveTop stores it.
		values.put("sku", getmSku());
		//description
		values.put("description", getmDescripcion());
		//price
		values.put("price", Float.valueOf(getmPrecio()));
		//saleprice
		values.put("saleprice", Float.valueOf(getmPrecioOferta()));
		//stock
		values.put("stock", Integer.valueOf(getmStock()));
		//link
		values.put("link", getLink_img());
				
		int numFilas = cr.update(uri, values, null, null);
		//Si es mayor que cero retornamos true 
		boolean updated = numFilas > 0;
		Debug.Log("Registro actualizado: " +  updated);
		return updated;
	}

	/**
	 * Actualiza el registro.
	 */
	public boolean updateWish(){
		//Verificamos que ya se haya inicializado el contexto
		if(mContext == null)
			throw new IllegalStateException("Antes de invocar al metodo debe asociar un contexto a la instancia de Producto a traves " +
		    		"del metodo setContext(Context)");
		
		//Obtenemos el resolver del contexto
		ContentResolver cr = mContext.getContentResolver();
		long idProducto = Long.parseLong(String.valueOf(getmId()));
		//Obtenemos Uri del registro a actualizar
		Uri uri = ContentUris.withAppendedId(ProductosContract.ProductosDeseados.CONTENT_URI, idProducto);
		//Objeto a Actualizar
		ContentValues values = new ContentValues();
		//title
		values.put("title", getmNombre());
		// Rewrites the same columns that saveWish stores, except _id.
		values.put("sku", getmSku());
		//description
		values.put("description", getmDescripcion());
		//price
		values.put("price", Float.valueOf(getmPrecio()));
		//saleprice
		values.put("saleprice", Float.valueOf(getmPrecioOferta()));
		//stock
		values.put("stock", Integer.valueOf(getmStock()));
		//link
		values.put("link", getLink_img());
				
		int numFilas = cr.update(uri, values, null, null);
		//Si es mayor que cero retornamos true 
		boolean updated = numFilas > 0;
		Debug.Log("Registro actualizado: " +  updated);
		return updated;
	}

	/**
	 * Returns true when the wish list already has a row whose _id is the numeric product id.
	 */
	public boolean wishAlreadyExist(){
		//Verificamos que ya se haya inicializado el contexto
		if(mContext == null)
			throw new IllegalStateException("Antes de invocar al metodo debe asociar un contexto a la instancia de Producto a traves " +
		    		"del metodo setContext(Context)");
				
		//Proyeccion a consultar
		String[] projection = new String[] { "_id" };
		
		long idProducto = Long.parseLong(String.valueOf(getmId()));
		//Obtenemos Uri del registro a consultar
		Uri uri = ContentUris.withAppendedId(ProductosContract.ProductosDeseados.CONTENT_URI, idProducto);
		Cursor cursor = mContext.getContentResolver().query(uri,projection,null,null,null);
			
		//Ya existe?
		boolean alreadyExists = cursor != null && cursor.getCount() > 0;
		
		if(cursor!=null) cursor.close();
		return alreadyExists;
	}
}
