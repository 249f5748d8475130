/*
 * Holds one shop product's data and stores it through a ContentResolver in three lists exposed by
 * ProductosContract: plain products (Productos), wished products (ProductosDeseados) and top
 * products (ProductosTop). Each list has its own save and delete methods, and two of them also
 * have update and existence checks. Every one of these addresses a row by appending mId to that
 * list's CONTENT_URI. All of them read the Context given to setContext, so setContext must run
 * first; the guarded methods throw IllegalStateException without it. The object can also pass
 * between components as a Parcelable, carrying the nine scalar fields but not the context,
 * options, thumbnail or option list.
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

import net.bridario.core.v1.commons.components.provider.ProductosContract;
import net.bridario.core.v1.commons.util.Debug;

public class ProductoBase implements Parcelable {

    private int mId;
    private String mNombre;
    private String mSku;
    private String mDescripcion;
    private float mPrecio;
    private float mPrecioOferta;
    private int mStock;

    /**
     * Persisted under the "link" column in every list.
     */
    private String link_img;
    /**
     * Neither written by any persistence method here nor parceled; it only travels through
     * getOptions and setOptions.
     */
    private String options;
    /**
     * Written to Productos and ProductosTop only; the wish list methods leave it out.
     */
    private String id_category;

    /**
     * Kept only in memory: it is not parceled or persisted, and only toString reads it.
     */
    private ArrayList<Opcion> listOpciones;

    private String thumbnail;

    /**
     * Source of the ContentResolver for every persistence method. It is not parceled, so an
     * instance rebuilt by CREATOR needs setContext again before it can save, update, delete or
     * check anything.
     */
    private Context mContext;

    /*Constructor*/
    public ProductoBase() {

    }

    /**
     * Used only by CREATOR; it fills the fields in the same order writeToParcel wrote them.
     */
    private ProductoBase(Parcel parcel) {
        readFromParcel(parcel);
    }

    /**
     * Inserts the product into ProductosDeseados with eight columns, leaving out id_category, and
     * returns the new row id. It has no null check, so calling it before setContext fails on
     * mContext.
     */
    public long saveWish() {
        ContentResolver cr = mContext.getContentResolver();
        ContentValues values = new ContentValues();
        values.put("_id", getmId());
        values.put("title", getmNombre());
        values.put("sku", getmSku());
        values.put("description", getmDescripcion());
        values.put("price", getmPrecio());
        values.put("saleprice", getmPrecioOferta());
        values.put("stock", getmStock());
        values.put("link", getLink_img());

        // The provider answers with the new row's URI and its last segment is parsed as the id: a
        // URI ending in /42 yields 42.
        long rowID = Long.parseLong(cr.insert(
                ProductosContract.ProductosDeseados.CONTENT_URI, values).getLastPathSegment());

        Debug.Log("Registro insertado en la tabla tbl_Productos con id "
                + rowID);

        return rowID;
    }

    /**
     * The reads must follow writeToParcel exactly (int, three strings, two floats, int, two
     * strings); swapping any pair would shift every later field into the wrong member.
     */
    private void readFromParcel(Parcel parcel) {
        mId = parcel.readInt();
        mNombre = parcel.readString();
        mSku = parcel.readString();
        mDescripcion = parcel.readString();
        mPrecio = parcel.readFloat();
        mPrecioOferta = parcel.readFloat();
        mStock = parcel.readInt();
        link_img = parcel.readString();
        id_category = parcel.readString();

    }

    /**
     * Returns true when the wish list has a row whose _id equals mId. Only _id is projected
     * because just the row count matters, and a null cursor counts as absent.
     */
    public boolean wishAlreadyExist() {
        if (mContext == null) {
            throw new IllegalStateException(
                    "Antes de invocar al metodo debe asociar un contexto a la instancia de Producto a traves del metodo setContext(Context)");
        }
        String[] proyeccion = new String[]{"_id"};

        // String.valueOf then Long.parseLong widen the int id to the long that withAppendedId
        // needs; mId 42 gives CONTENT_URI/42.
        Uri uri = ContentUris.withAppendedId(
                ProductosContract.ProductosDeseados.CONTENT_URI,
                Long.parseLong(String.valueOf(this.getmId()))
        );

        Cursor cursor = mContext.getContentResolver().query(uri, proyeccion, null, null, null);

        boolean existe = (cursor != null && cursor.getCount() > 0);

        // Closed before returning so the cursor is not leaked; the result has already been taken
        // from it.
        if (cursor != null) {
            cursor.close();
        }

        return existe;
    }

    /**
     * Same columns as saveWish plus id_category, inserted into Productos; the returned id is
     * parsed from the last segment of the inserted row's URI.
     */
    public long save() {
        ContentResolver cr = mContext.getContentResolver();
        ContentValues values = new ContentValues();
        values.put("_id", getmId());
        values.put("title", getmNombre());
        values.put("sku", getmSku());
        values.put("description", getmDescripcion());
        values.put("price", getmPrecio());
        values.put("saleprice", getmPrecioOferta());
        values.put("stock", getmStock());
        values.put("link", getLink_img());
        values.put("id_category", getId_category());

        long rowID = Long.parseLong(cr.insert(
                ProductosContract.Productos.CONTENT_URI, values).getLastPathSegment());

        Debug.Log("Registro insertado en la tabla tbl_Productos con id "
                + rowID);

        return rowID;
    }

    /**
     * Returns true only when the provider reports at least one removed row, so deleting a product
     * that was never saved gives false.
     */
    public boolean delete() {
        if (mContext == null) {
            throw new IllegalStateException(
                    "Antes de invocar al metodo debe asociar un contexto a la instancia de Producto a traves del metodo setContext(Context)");
        }
        Uri uri = ContentUris.withAppendedId(
                ProductosContract.Productos.CONTENT_URI,
                Long.parseLong(String.valueOf(this.getmId()))
        );

        return mContext.getContentResolver().delete(uri, null, null) > 0;
    }

    /**
     * Same check as wishAlreadyExist, but against the Productos list, so update and delete on this
     * list address the row it checks.
     */
    public boolean alreadyExist() {
        if (mContext == null) {
            throw new IllegalStateException(
                    "Antes de invocar al metodo debe asociar un contexto a la instancia de Producto a traves del metodo setContext(Context)");
        }
        String[] proyeccion = new String[]{"_id"};

        Uri uri = ContentUris.withAppendedId(
                ProductosContract.Productos.CONTENT_URI,
                Long.parseLong(String.valueOf(this.getmId()))
        );

        Cursor cursor = mContext.getContentResolver().query(uri, proyeccion, null, null, null);

        boolean existe = (cursor != null && cursor.getCount() > 0);

        if (cursor != null) {
            cursor.close();
        }

        return existe;
    }

    public boolean deleteWish() {
        if (mContext == null) {
            throw new IllegalStateException(
                    "Antes de invocar al metodo debe asociar un contexto a la instancia de Producto a traves del metodo setContext(Context)");
        }
        Uri uri = ContentUris.withAppendedId(
                ProductosContract.ProductosDeseados.CONTENT_URI,
                Long.parseLong(String.valueOf(this.getmId()))
        );

        return mContext.getContentResolver().delete(uri, null, null) > 0;
    }

    /**
     * The _id column is not in the values: the row is selected by the URI built from mId, so
     * changing mId before calling makes this target a different row.
     */
    public boolean update() {
        if (mContext == null) {
            throw new IllegalStateException(
                    "Antes de invocar al metodo debe asociar un contexto a la instancia de Producto a traves del metodo setContext(Context)");
        }

        ContentResolver cr = mContext.getContentResolver();
        Uri uri = ContentUris.withAppendedId(
                ProductosContract.Productos.CONTENT_URI,
                Long.parseLong(String.valueOf(this.getmId()))
        );

        ContentValues values = new ContentValues();
        values.put("title", getmNombre());
        values.put("sku", getmSku());
        values.put("description", getmDescripcion());
        values.put("price", getmPrecio());
        values.put("saleprice", getmPrecioOferta());
        values.put("stock", getmStock());
        values.put("link", getLink_img());
        values.put("id_category", getId_category());

        // A count of zero means no row with this id existed, which is reported as false rather
        // than inserting one.
        int regsUpd = cr.update(uri, values, null, null);
        Debug.Log("Registro actualizado: " + (regsUpd > 0));

        return (regsUpd > 0);
    }

    /**
     * Writes the same columns as saveWish, minus _id, so id_category is never touched in the wish
     * list.
     */
    public boolean updateWish() {
        if (mContext == null) {
            throw new IllegalStateException(
                    "Antes de invocar al metodo debe asociar un contexto a la instancia de Producto a traves del metodo setContext(Context)");
        }

        ContentResolver cr = mContext.getContentResolver();
        Uri uri = ContentUris.withAppendedId(
                ProductosContract.ProductosDeseados.CONTENT_URI,
                Long.parseLong(String.valueOf(this.getmId()))
        );

        ContentValues values = new ContentValues();
        values.put("title", getmNombre());
        values.put("sku", getmSku());
        values.put("description", getmDescripcion());
        values.put("price", getmPrecio());
        values.put("saleprice", getmPrecioOferta());
        values.put("stock", getmStock());
        values.put("link", getLink_img());

        int regsUpd = cr.update(uri, values, null, null);
        Debug.Log("Registro actualizado: " + (regsUpd > 0));

        return (regsUpd > 0);
    }

    /**
     * Removes the ProductosTop row whose _id is mId; true when at least one row went away.
     */
    public boolean deleteTop() {
        if (mContext == null) {
            throw new IllegalStateException(
                    "Antes de invocar al metodo debe asociar un contexto a la instancia de Producto a traves del metodo setContext(Context)");
        }
        Uri uri = ContentUris.withAppendedId(
                ProductosContract.ProductosTop.CONTENT_URI,
                Long.parseLong(String.valueOf(this.getmId()))
        );

        return mContext.getContentResolver().delete(uri, null, null) > 0;
    }

    /**
     * Same columns as save, including id_category, but inserted into ProductosTop; unlike
     * deleteTop it has no null check on mContext.
     */
    public long saveTop() {
        ContentResolver cr = mContext.getContentResolver();
        ContentValues values = new ContentValues();
        values.put("_id", getmId());
        values.put("title", getmNombre());
        values.put("sku", getmSku());
        values.put("description", getmDescripcion());
        values.put("price", getmPrecio());
        values.put("saleprice", getmPrecioOferta());
        values.put("stock", getmStock());
        values.put("link", getLink_img());
        values.put("id_category", getId_category());

        long rowID = Long.parseLong(cr.insert(
                ProductosContract.ProductosTop.CONTENT_URI, values).getLastPathSegment());

        Debug.Log("Registro insertado en la tabla tbl_Productos_Top con id "
                + rowID);

        return rowID;
    }

    /**
     * Must be called before any persistence method; it only stores the reference.
     */
    public void setContext(Context context) {
        mContext = context;
    }

    public int getmId() {
        return mId;
    }

    public void setmId(int mId) {
        this.mId = mId;
    }

    public String getmNombre() {
        return mNombre;
    }

    public void setmNombre(String mNombre) {
        this.mNombre = mNombre;
    }

    public String getmSku() {
        return mSku;
    }

    public void setmSku(String mSku) {
        this.mSku = mSku;
    }

    public String getmDescripcion() {
        return mDescripcion;
    }

    public void setmDescripcion(String mDescripcion) {
        this.mDescripcion = mDescripcion;
    }

    public float getmPrecio() {
        return mPrecio;
    }

    public void setmPrecio(float mPrecio) {
        this.mPrecio = mPrecio;
    }

    public float getmPrecioOferta() {
        return mPrecioOferta;
    }

    public void setmPrecioOferta(float mPrecioOferta) {
        this.mPrecioOferta = mPrecioOferta;
    }

    public int getmStock() {
        return mStock;
    }

    public void setmStock(int mStock) {
        this.mStock = mStock;
    }


    public String getLink_img() {
        return link_img;
    }

    public void setLink_img(String link) {
        this.link_img = link;
    }

    public String getThumbnail() {
        return thumbnail;
    }

    public void setListOpciones(ArrayList<Opcion> lstOpciones) {
        this.listOpciones = lstOpciones;
    }

    public ArrayList<Opcion> getListOpciones() {
        return listOpciones;
    }

    public String getOptions() {
        return options;
    }

    public void setOptions(String options) {
        this.options = options;
    }

    public void setThumbnail(String thumbnail) {
        this.thumbnail = thumbnail;
    }

    /**
     * Returns 0 because the parcel holds no special objects such as file descriptors.
     */
    @Override
    public int describeContents() {
        return 0;
    }

    /**
     * The flags are ignored. Options, thumbnail, listOpciones and mContext are not written, so
     * they come back null after a round trip.
     */
    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeInt(mId);
        dest.writeString(mNombre);
        dest.writeString(mSku);
        dest.writeString(mDescripcion);
        dest.writeFloat(mPrecio);
        dest.writeFloat(mPrecioOferta);
        dest.writeInt(mStock);
        dest.writeString(link_img);
        dest.writeString(id_category);
    }

    /**
     * Parcelable requires this public static field named CREATOR to rebuild instances and typed
     * arrays from a Parcel.
     */
    public static final Parcelable.Creator<ProductoBase> CREATOR = new Parcelable.Creator<ProductoBase>() {

        @Override
        public ProductoBase createFromParcel(Parcel source) {
            return new ProductoBase(source);
        }

        @Override
        public ProductoBase[] newArray(int size) {
            return new ProductoBase[size];
        }
    };

    public String getId_category() {
        return id_category;
    }

    public void setId_category(String id_category) {
        this.id_category = id_category;
    }

    /**
     * Also shows thumbnail and listOpciones, which a parceled copy loses, but it leaves out
     * options.
     */
    @Override
    public String toString() {
        return "ProductoBase [mId=" + mId + ", mNombre=" + mNombre + ", mSku="
                + mSku + ", mDescripcion=" + mDescripcion + ", mPrecio="
                + mPrecio + ", mPrecioOferta=" + mPrecioOferta + ", mStock="
                + mStock + ", link_img=" + link_img + ", id_category="
                + id_category + ", thumbnail=" + thumbnail + ", listOpciones="
                + listOpciones + "]";
    }

}
