/*
 * Models one purchased-product row and moves it between a Parcel and the content provider table at
 * ProductosCompradosContract.Productos.CONTENT_URI. Callers fill the fields through the setters
 * and call setContext, then use the persistence methods, which map each field to a fixed column
 * name (title, sku, price, saleprice, link and so on). Two keying schemes sit side by side.
 * alreadyExist, delete and update address one row by appending mId to the content URI.
 * alreadyExistPs, deletePS and updatePs match a selection on both id_producto and _id.
 * writeToParcel and readFromParcel share one field order, so transfer through a Parcel depends on
 * the two staying in step.
 */
package net.bridario.core.v2.shop;

import android.content.ContentResolver;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.net.Uri;
import android.os.Parcel;
import android.os.Parcelable;

import java.util.ArrayList;

import net.bridario.core.v1.commons.components.provider.ProductosCompradosContract;
import net.bridario.core.v1.commons.util.Debug;
import net.bridario.core.v2.shop.magento.model.Opcion;

/**
 * Instances are mutable and carry no validation, and every persistence method reads the field
 * values as they are at call time.
 */
public class ProductoCompradoBase implements Parcelable {
	/**
	 * The provider methods use this to reach a ContentResolver. It is neither parceled nor printed
	 * by toString, so an instance rebuilt from a Parcel needs setContext again. Until then,
	 * alreadyExist, delete, update and the Ps variants throw IllegalStateException.
	 */
	private Context mContext;
	/**
	 * Row key, stored in the _id column. The URI-based methods parse it with Long.parseLong, so it
	 * must hold a decimal long; a null value becomes the text "null" and fails with
	 * NumberFormatException.
	 */
	private String mId;
	/**
	 * Stored in the id_producto column, and matched together with _id by alreadyExistPs, deletePS
	 * and updatePs.
	 */
	private String mIdPrestashop;
	private String mNombre;
	private String mSku;
	private String mDescripcion;
	private float mPrecio;
	private float mPrecioOferta;
	private int mStock;
    private String link_img;
    private int quantity;
    private String thumbnail;

    /**
     * Structured options kept only in memory. Unlike the options string, this list is not written
     * to the Parcel or to any column, so it is lost on both round trips.
     */
    private ArrayList<Opcion> mListOpciones;
	private String options;

    public ProductoCompradoBase() {

    }

    @Override
    public int describeContents() {
        return 0;
    }

    /**
     * The write order here must match readFromParcel field for field, with quantity third. Parcel
     * values carry no names, so swapping two writes would shift every later value.
     */
    @Override
	public void writeToParcel(Parcel dest, int flags) {
		dest.writeString(this.mId);
		dest.writeString(this.mIdPrestashop);
        dest.writeInt(this.quantity);
		dest.writeString(this.mNombre);
		dest.writeString(this.mSku);
		dest.writeString(this.mDescripcion);
		dest.writeFloat(this.mPrecio);
		dest.writeFloat(this.mPrecioOferta);
		dest.writeInt(this.mStock);
        dest.writeString(this.link_img);
        dest.writeString(this.thumbnail);
        dest.writeString(this.options);

	}

    /**
     * Required by the Parcelable contract; createFromParcel delegates to the private Parcel
     * constructor, and newArray only allocates an empty array.
     */
    public static final Parcelable.Creator<ProductoCompradoBase> CREATOR = new Parcelable.Creator<ProductoCompradoBase>() {
        @Override
        public ProductoCompradoBase createFromParcel(Parcel source) {
            return new ProductoCompradoBase(source);
        }

        @Override
        public ProductoCompradoBase[] newArray(int size) {
            return new ProductoCompradoBase[size];
        }
    };

    private ProductoCompradoBase(Parcel in) {
        readFromParcel(in);
    }

    private void readFromParcel(Parcel in) {
        this.mId = in.readString();

        this.mIdPrestashop = in.readString();
        this.quantity = in.readInt();
        this.mNombre = in.readString();
        this.mSku = in.readString();
        this.mDescripcion= in.readString();

        this.mPrecio = in.readFloat();
        this.mPrecioOferta= in.readFloat();
        this.mStock= in.readInt();
        this.link_img= in.readString();
        this.thumbnail= in.readString();

        this.options= in.readString();
    }

	/**
	 * Queries the provider for the row at CONTENT_URI/mId, fetching only _id, and returns true
	 * when the cursor has at least one row; a null cursor counts as absent. Example: mId "42"
	 * queries CONTENT_URI/42.
	 */
	public boolean alreadyExist() {
        if (mContext == null)
            throw new IllegalStateException("Antes de invocar al metodo debe asociar un contexto a la instancia de Producto a traves del metodo setContext(Context)");

        String[] projection = { "_id" };
        Uri uri = ContentUris.withAppendedId(ProductosCompradosContract.Productos.CONTENT_URI, Long.parseLong(String.valueOf(getmId())));

        boolean result = false;

        Cursor cursor = mContext.getContentResolver().query(uri, projection, null, null, null);

        if (cursor != null && cursor.getCount() > 0)
            result = true;

        // The cursor is closed on both outcomes, so it is released before the method returns.
        if (cursor != null)
            cursor.close();

        return result;
    }

    /**
     * Checks for a row whose id_producto equals idProducto and whose _id equals id. The argument
     * array lists idProducto first to match the placeholder order in the selection. Only the row
     * count decides the result; no column values are read.
     */
    public boolean alreadyExistPs(String id, String idProducto) {
        if (mContext == null)
            throw new IllegalStateException("Antes de invocar al metodo debe asociar un contexto a la instancia de Producto a traves del metodo setContext(Context)");

        ProductoFilter filter = new ProductoFilter();
        filter.setSelection("_id");

        String[] projection = { "_id", "id_producto", "quantity", "title", "sku", "description", "price", "saleprice", "stock", "link", "thumbnail", "options"};

        boolean result = false;

        Cursor cursor = mContext.getContentResolver().query(ProductosCompradosContract.Productos.CONTENT_URI, projection, "id_producto = ? AND _id = ?", new String[]{idProducto, id}, null);

        if (cursor != null && cursor.getCount() > 0)

            result = true;
        if (cursor != null)

            cursor.close();

        return result;
    }
	
	/**
	 * Removes the row addressed by CONTENT_URI/mId. It returns true when the provider reports at
	 * least one deleted row, and false when none matched.
	 */
	public boolean delete() {
		if (mContext == null)
    		throw new IllegalStateException("Antes de invocar al metodo debe asociar un contexto a la instancia de Producto a traves del metodo setContext(Context)");
		
		Uri uri = ContentUris.withAppendedId(ProductosCompradosContract.Productos.CONTENT_URI, Long.parseLong(String.valueOf(getmId())));
		
		int deletedRows = mContext.getContentResolver().delete(uri, null, null);
		
		return deletedRows > 0;
	}

    /**
     * Same as delete, but keyed by the selection on both id_producto and _id, with the arguments
     * ordered idProducto then id.
     */
    public boolean deletePS(String id, String idProducto) {
        if (mContext == null)
            throw new IllegalStateException("Antes de invocar al metodo debe asociar un contexto a la instancia de Producto a traves del metodo setContext(Context)");

        int deletedRows = mContext.getContentResolver().delete(ProductosCompradosContract.Productos.CONTENT_URI, "id_producto = ? AND _id = ?", new String[]{idProducto, id});

        return deletedRows > 0;
    }
	
	/**
	 * Inserts every column, including _id taken from mId. It then takes the new row id from the
	 * last path segment of the Uri the provider returns; a returned Uri ending in /42 yields 42.
	 */
	public long save() {
		ContentResolver contentResolver = mContext.getContentResolver();
		ContentValues values = new ContentValues();        
        values.put("_id", getmId());
        values.put("id_producto", getmIdPrestashop());
        values.put("quantity", getQuantity());
        values.put("title", getmNombre());
        values.put("sku", getmSku());
        values.put("description", getmDescripcion());
        values.put("price", getmPrecio());
        values.put("saleprice", getmPrecioOferta());
        values.put("stock", getmStock());
        values.put("link", getLink_img());
        values.put("thumbnail", getThumbnail());
        values.put("options", getOptions());
        // Long.parseLong throws NumberFormatException if that last segment is not numeric.
        long id = Long.parseLong(contentResolver.insert(ProductosCompradosContract.Productos.CONTENT_URI, values).getLastPathSegment());
        Debug.Log("Registro insertado en la tabla tbl_Productos con id " + id);
        return id;
	}
	
	public void setContext(Context context) {
		mContext = context;
	}
	
	/**
	 * Writes every column except _id, because the URI already selects the row. It returns true
	 * when at least one row changed.
	 */
	public boolean update() {
		if (mContext == null)
    		throw new IllegalStateException("Antes de invocar al metodo " +
    				"debe asociar un contexto a la instancia de Producto " +
    				"a traves del metodo setContext(Context)");
		
		ContentResolver contentResolver = mContext.getContentResolver();

		Uri uri = ContentUris.withAppendedId(ProductosCompradosContract.Productos.CONTENT_URI, Long.parseLong(String.valueOf(getmId())));

		ContentValues values = new ContentValues();
        values.put("quantity", getQuantity());
        values.put("id_producto", getmIdPrestashop());
        values.put("title", getmNombre());
        values.put("sku", getmSku());
        values.put("description", getmDescripcion());
        values.put("price", getmPrecio());
        values.put("saleprice", getmPrecioOferta());
        values.put("stock", getmStock());
        values.put("link", getLink_img());
        values.put("thumbnail", getThumbnail());
        values.put("options", getOptions());

		int updatedRows = contentResolver.update(uri, values, null, null);
		Debug.Log("Registro actualizado: "+(updatedRows > 0));
		
		return updatedRows > 0;
	}

    /**
     * Also rewrites id_producto from mIdPrestashop. If that field differs from the idProducto
     * argument, the matched row ends up with the new id_producto value.
     */
    public boolean updatePs(String id, String idProducto) {
        if (mContext == null)
            throw new IllegalStateException("Antes de invocar al metodo " +
                    "debe asociar un contexto a la instancia de Producto " +
                    "a traves del metodo setContext(Context)");

        ContentResolver contentResolver = mContext.getContentResolver();

        ContentValues values = new ContentValues();
        values.put("quantity", getQuantity());
        values.put("id_producto", getmIdPrestashop());
        values.put("title", getmNombre());
        values.put("sku", getmSku());
        values.put("description", getmDescripcion());
        values.put("price", getmPrecio());
        values.put("saleprice", getmPrecioOferta());
        values.put("stock", getmStock());
        values.put("link", getLink_img());
        values.put("thumbnail", getThumbnail());
        values.put("options", getOptions());

        int updatedRows = contentResolver.update(ProductosCompradosContract.Productos.CONTENT_URI, values, "id_producto = ? AND _id = ?", new String[]{idProducto, id});
        Debug.Log("Registro actualizado: " + (updatedRows > 0));

        return updatedRows > 0;
    }

    public String getLink_img() {
        return link_img;
    }

    public void setLink_img(String link_img) {
        this.link_img = link_img;
    }

    public void setThumbnail(String thumbnail) {
        this.thumbnail = thumbnail;
    }

    public String getThumbnail() {
        return thumbnail;
    }

    public int getQuantity() {
        return quantity;
    }

    public void setQuantity(int quantity) {
        this.quantity = quantity;
    }

    public String getmDescripcion() {
		return mDescripcion;
	}
	public String getmId() {
		return mId;
	}
	public String getmIdPrestashop() {
		return mIdPrestashop;
	}

	public String getmNombre() {
		return mNombre;
	}
	public float getmPrecio() {
		return mPrecio;
	}
	public float getmPrecioOferta() {
		return mPrecioOferta;
	}
	public String getmSku() {
		return mSku;
	}
	public int getmStock() {
		return mStock;
	}
	public void setmDescripcion(String mDescripcion) {
		this.mDescripcion = mDescripcion;
	}
	public void setmId(String mId) {
		this.mId = mId;
	}
	public void setmIdPrestashop(String mIdPrestashop) {
		this.mIdPrestashop = mIdPrestashop;
	}
	public void setmNombre(String mNombre) {
		this.mNombre = mNombre;
	}
	public void setmPrecio(float mPrecio) {
		this.mPrecio = mPrecio;
	}
	public void setmPrecioOferta(float mPrecioOferta) {
		this.mPrecioOferta = mPrecioOferta;
	}
	public void setmSku(String mSku) {
		this.mSku = mSku;
	}
	public void setmStock(int mStock) {
		this.mStock = mStock;
	}

	/**
	 * Returns the stored list itself, so changes made through it affect this instance.
	 */
	public ArrayList<Opcion> getmListOpciones() {
		return mListOpciones;
	}

	public void setmListOpciones(ArrayList<Opcion> mListOpciones) {
		this.mListOpciones = mListOpciones;
	}

    /**
     * Options as a single string; this is the form that is parceled and stored in the options
     * column.
     */
    public String getOptions() {
        return options;
    }

    public void setOptions(String options) {
        this.options = options;
    }

    /**
     * Prints every field except mContext, including the in-memory option list.
     */
    @Override
    public String toString() {
        return "ProductoCompradoBase [mId=" + mId + ", mIdPrestashop="
                + mIdPrestashop + ", mNombre=" + mNombre + ", mSku=" + mSku
                + ", mDescripcion=" + mDescripcion + ", mPrecio=" + mPrecio
                + ", mPrecioOferta=" + mPrecioOferta + ", mStock=" + mStock
                + ", link_img=" + link_img + ", quantity=" + quantity
                + ", thumbnail=" + thumbnail + ", mListOpciones="
                + mListOpciones + ", options=" + options + "]";
    }

}
