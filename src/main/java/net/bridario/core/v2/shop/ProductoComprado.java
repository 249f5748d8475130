/*
 * Persists a purchased product as one row of ProductosCompradosContract.Productos through a
 * ContentResolver, overriding the persistence methods of ProductoCompradoBase. Rows are addressed
 * in two ways. alreadyExist, delete and update append mId to CONTENT_URI. alreadyExistPs, deletePS
 * and updatePs instead select on id_producto and _id, using strings passed in by the caller. All
 * of them read the Context stored by this class's own setContext, so it must be called first.
 * Instances also sort by id through compareTo.
 */
package net.bridario.core.v2.shop;

import android.content.ContentResolver;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.net.Uri;

import net.bridario.core.v1.commons.components.provider.ProductosCompradosContract;
import net.bridario.core.v1.commons.util.Debug;

public class ProductoComprado extends ProductoCompradoBase implements Comparable<ProductoComprado> {

    /**
     * Set only through the overriding setContext below, so this class's methods see just the
     * context passed that way.
     */
    private Context mContext;

    @Override
    public void setContext(Context context) {
        mContext = context;
    }

    @Override
    public boolean alreadyExist() {
        if (mContext == null) {
            throw new IllegalStateException(
                    "Antes de invocar al metodo debe asociar un contexto a la instancia de Producto a traves del metodo setContext(Context)");
        }
        String[] proyeccion = new String[]{"_id"};

        Uri uri = ContentUris.withAppendedId(
                ProductosCompradosContract.Productos.CONTENT_URI,
                Long.parseLong(String.valueOf(this.getmId()))
        );

        Cursor cursor = mContext.getContentResolver().query(uri, proyeccion, null, null, null);

        boolean existe = (cursor != null && cursor.getCount() > 0);

        if (cursor != null) {
            cursor.close();
        }

        return existe;
    }

    /**
     * The id_producto argument is matched against the id_producto column and attributo against the
     * _id column, both as bound arguments. Any matching row makes the result true, and only the
     * row count is used.
     */
    @Override
    public boolean alreadyExistPs(String attributo, String id_producto) {
        if (mContext == null) {
            throw new IllegalStateException(
                    "Antes de invocar al metodo debe asociar un contexto a la instancia de Producto a traves del metodo setContext(Context)");
        }

        new ProductoFilter().setSelection("_id");

        String[] projection = new String[]{
                "_id",
                "id_producto",
                "quantity",
                "title",
                "sku",
                "description",
                "price",
                "saleprice",
                "stock",
                "link",
                "thumbnail",
                "options"
        };
        ContentResolver cr = mContext.getContentResolver();
        // With id_producto "17" and attributo "3", this selects rows where id_producto = 17 and
        // _id = 3.
        Cursor c = cr.query(ProductosCompradosContract.Productos.CONTENT_URI, projection,
                "id_producto = ? AND _id = ?",
                new String[]{id_producto, attributo}, null);

        boolean existe = (c != null && c.getCount() > 0);

        if (c != null) {
            c.close();
        }

        return existe;
    }

    /**
     * Inserts all twelve columns, including quantity, thumbnail and options, with id_producto
     * taken from getmIdPrestashop. The row id is parsed from the last segment of the returned URI.
     * There is no mContext check, so setContext must have been called.
     */
    @Override
    public long save() {
        ContentResolver cr = mContext.getContentResolver();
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

        long rowID = Long.parseLong(cr.insert(ProductosCompradosContract.Productos.CONTENT_URI, values).getLastPathSegment());

        Debug.Log("Registro insertado en la tabla tbl_ProductosComprados con id " + rowID);

        return rowID;
    }

    /**
     * Removes the row whose _id is mId; true only when the provider reports at least one deleted
     * row.
     */
    @Override
    public boolean delete() {
        if (mContext == null) {
            throw new IllegalStateException(
                    "Antes de invocar al metodo debe asociar un contexto a la instancia de Producto a traves del metodo setContext(Context)");
        }
        Uri uri = ContentUris.withAppendedId(
                ProductosCompradosContract.Productos.CONTENT_URI,
                Long.parseLong(String.valueOf(this.getmId()))
        );

        return mContext.getContentResolver().delete(uri, null, null) > 0;
    }

    /**
     * Selects by the same id_producto and _id pair as alreadyExistPs and returns true when at
     * least one row matching both was removed.
     */
    @Override
    public boolean deletePS(String attributo, String id_ps) {
        if (mContext == null) {
            throw new IllegalStateException(
                    "Antes de invocar al metodo debe asociar un contexto a la instancia de Producto a traves del metodo setContext(Context)");
        }

        int resultado = mContext.getContentResolver().delete(ProductosCompradosContract.Productos.CONTENT_URI,
                "id_producto = ? AND _id = ?",
                new String[]{id_ps, attributo});

        return resultado > 0;
    }

    /**
     * The row is chosen by the URI built from mId, so _id is not written. id_producto, quantity
     * and stock are passed as strings here, while updatePs passes them as numbers.
     */
    @Override
    public boolean update() {
        if (mContext == null) {
            throw new IllegalStateException(
                    "Antes de invocar al metodo debe asociar un contexto a la instancia de Producto a traves del metodo setContext(Context)");
        }

        ContentResolver cr = mContext.getContentResolver();
        Uri uri = ContentUris.withAppendedId(
                ProductosCompradosContract.Productos.CONTENT_URI,
                Long.parseLong(String.valueOf(this.getmId()))
        );

        ContentValues values = new ContentValues();
        values.put("id_producto", String.valueOf(getmIdPrestashop()));
        values.put("quantity", String.valueOf(getQuantity()));
        values.put("title", getmNombre());
        values.put("sku", getmSku());
        values.put("description", getmDescripcion());
        values.put("price", getmPrecio());
        values.put("saleprice", getmPrecioOferta());
        values.put("stock", String.valueOf(getmStock()));
        values.put("link", getLink_img());
        values.put("thumbnail", getThumbnail());
        values.put("options", getOptions());

        int registrosModificados = cr.update(uri, values, null, null);
        Debug.Log("Registro actualizado: " + (registrosModificados > 0));

        return (registrosModificados > 0);
    }

    /**
     * Orders by product id.
     */
    public int compareTo(ProductoComprado pCom) {
        int secondVal;
        // Subtracts the ids: with ids 5 and 3 the result is 2, so this sorts after the other;
        // equal ids give 0.
        secondVal = (Integer.valueOf(getmId()) - Integer.valueOf(pCom.getmId()));
        if (secondVal != 0) {
            return secondVal;
        } else {
            return 0;
        }
    }

    /**
     * Returns the name in lower case, so a name of "Camisa Azul" prints as "camisa azul".
     */
    @Override
    public String toString() {
        return getmNombre().toLowerCase();
    }

    /**
     * Writes every column except _id to the rows matching the id_producto and _id pair. Because
     * id_producto is among the values, a matched row takes on this object's getmIdPrestashop
     * value. The result is true when at least one row changed.
     */
    @Override
    public boolean updatePs(String attributo, String id_ps) {
        if (mContext == null) {
            throw new IllegalStateException("Antes de invocar al metodo debe asociar un contexto a la instancia de Producto a traves del metodo setContext(Context)");
        }

        ContentResolver cr = mContext.getContentResolver();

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

        int registrosModificados = cr.update(ProductosCompradosContract.Productos.CONTENT_URI, values,
                "id_producto = ? AND _id = ?", new String[]{id_ps, attributo});

        Debug.Log("Registro actualizado: " + (registrosModificados > 0));

        return (registrosModificados > 0);
    }

}
