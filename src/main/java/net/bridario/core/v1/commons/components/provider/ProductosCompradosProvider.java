/*
 * Exposes one SQLite table of cart rows, tbl_products_carrito, through a ContentProvider that
 * understands two URI shapes: the whole collection and a single row addressed by a trailing
 * number. Every public operation first runs the URI through the shared static UriMatcher, picks
 * the table-wide or single-row branch, and rejects anything else with IllegalArgumentException.
 * The database is reached through the inner SQLiteOpenHelper created in onCreate, so onCreate must
 * run before query, insert, update or delete touch mDBHeper. Writes notify the ContentResolver on
 * the affected URI, and query registers its cursor on that same URI so observers see those
 * changes.
 */
package net.bridario.core.v1.commons.components.provider;

import android.content.ContentProvider;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Context;
import android.content.UriMatcher;
import android.database.Cursor;
import android.database.SQLException;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.database.sqlite.SQLiteQueryBuilder;
import android.net.Uri;
import android.text.TextUtils;

import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;

import net.bridario.core.v1.commons.util.Debug;

public class ProductosCompradosProvider extends ContentProvider {

    /**
     * When DATABASE_VERSION is higher than the version stored on the device, SQLiteOpenHelper
     * calls onUpgrade instead of onCreate, so the CREATE TABLE in onCreate only runs against a
     * fresh database file.
     */
    private static final String DATABASE_NAME = "bridario_productscarrito.db";
    private static final int DATABASE_VERSION = 5;
    /**
     * Identity map from requested column to table column, handed to SQLiteQueryBuilder in query; a
     * projection column missing from it makes the builder reject the query, and a null projection
     * selects every column listed in the map.
     */
    private static HashMap<String, String> sproductscompradosProjectionMap;

    /**
     * Codes returned by sUriMatcher: PRODUCTS for the bare collection path, PRODUCT_ID for that
     * path followed by a number.
     */
    private static final int PRODUCTS = 1;
    private static final int PRODUCT_ID = 2;

    private static final UriMatcher sUriMatcher;

    private productscompradosDBHelper mDBHeper;

    static {
        // NO_MATCH is what match returns for unregistered URIs; the '#' wildcard accepts digits
        // only, so 'productscarrito/abc' matches neither pattern and every operation rejects it.
        sUriMatcher = new UriMatcher(UriMatcher.NO_MATCH);
        sUriMatcher.addURI("net.bridario.provider.demoja5291id4767.productscarrito", "productscarrito",
                PRODUCTS);
        sUriMatcher.addURI("net.bridario.provider.demoja5291id4767.productscarrito", "productscarrito/#",
                PRODUCT_ID);

        sproductscompradosProjectionMap = new HashMap<>();
        sproductscompradosProjectionMap.put("_id", "_id");
        sproductscompradosProjectionMap.put("id_producto", "id_producto");
        sproductscompradosProjectionMap.put("sku", "sku");
        sproductscompradosProjectionMap.put("quantity", "quantity");
        sproductscompradosProjectionMap.put("title", "title");
        sproductscompradosProjectionMap.put("description", "description");
        sproductscompradosProjectionMap.put("price", "price");
        sproductscompradosProjectionMap.put("saleprice", "saleprice");
        sproductscompradosProjectionMap.put("stock", "stock");
        sproductscompradosProjectionMap.put("link", "link");
        sproductscompradosProjectionMap.put("thumbnail", "thumbnail");
        sproductscompradosProjectionMap.put("options", "options");
    }

    /*
    * Verifica que no se permita el acceso
    * a columnas que no se deseen
    */
    private void checkColumns(Uri uri, String[] projection) {
        // Categorizar el URI
        switch (sUriMatcher.match(uri)) {

            case PRODUCTS:
            case PRODUCT_ID:
                // These are the same twelve names as the table built in onCreate and the
                // projection map; a column added to the schema has to appear in all three lists,
                // or queries that name it fail here.
                String[] available = {"_id", "id_producto",
                        "quantity", "title",
                        "sku", "description",
                        "price", "saleprice",
                        "stock", "link",
                        "thumbnail", "options"};
                // A null projection means all columns and skips the check; duplicate names
                // collapse in the set, so a request for title twice still passes.
                if (projection != null) {
                    HashSet<String> requestedColumns = new HashSet<String>(
                            Arrays.asList(projection));
                    HashSet<String> availableColumns = new HashSet<String>(
                            Arrays.asList(available));
                    // Verifica que las columnas pedidas esten
                    // disponibles
                    if (!availableColumns.containsAll(requestedColumns)) {
                        throw new IllegalArgumentException(
                                "Columnas desconocidas en la "
                                        + "proyeccion de " + uri);
                    }
                }
                break;
            // An unmatched URI is rejected here, before query builds anything.
            case UriMatcher.NO_MATCH:
            default:
                throw new IllegalArgumentException("URI desconocida: " + uri);
        }
    }

    /**
     * Non-static inner class, so each instance keeps a reference to the provider; SQLiteOpenHelper
     * opens or creates bridario_productscarrito.db on the first getWritableDatabase or
     * getReadableDatabase call, not in this constructor.
     */
    class productscompradosDBHelper extends SQLiteOpenHelper {

        public productscompradosDBHelper(Context context) {
            super(context, DATABASE_NAME, null, DATABASE_VERSION);
        }

        @Override
        public void onCreate(SQLiteDatabase db) {
            // Aqui es donde se crea la base de datos por
            // primera vez
            Debug.Log("Creando base de datos...");
            // The statement declares no PRIMARY KEY: _id is a TEXT value the caller supplies,
            // separate from the implicit SQLite rowid that insert returns.
            StringBuilder builder = new StringBuilder();
            builder.append("CREATE TABLE ");
            builder.append("tbl_products_carrito");
            builder.append(" (");
            builder.append("_id");
            builder.append(" TEXT NOT NULL,");
            builder.append("id_producto");
            builder.append(" TEXT,");
            builder.append("quantity");
            builder.append(" INTEGER,");
            builder.append("sku");
            builder.append(" TEXT,");
            builder.append("title");
            builder.append(" TEXT,");
            builder.append("description");
            builder.append(" TEXT,");
            builder.append("price");
            builder.append(" DECIMAL,");
            builder.append("saleprice");
            builder.append(" DECIMAL,");
            builder.append("stock");
            builder.append(" INTEGER,");
            builder.append("link");
            builder.append(" TEXT,");
            builder.append("thumbnail");
            builder.append(" TEXT,");
            builder.append("options");
            builder.append(" TEXT);");
            db.execSQL(builder.toString());
            Debug.Log(builder.toString());
            builder.setLength(0);
            Debug.Log("Base de datos creada correctamente.");
        }

        @Override
        public void onUpgrade(SQLiteDatabase db, int oldVersion,
                              int newVersion) {
            // Aqui se hacen las actualizaciones cuando
            // se actualiza la version de base de datos
        }

    }

    /**
     * Deletes across the collection or from one row and returns the count SQLite reports;
     * whereArgs pass through unchanged in both branches, so placeholders in the caller's where
     * still bind in order after the id prefix is added.
     */
    @Override
    public int delete(Uri uri, String where, String[] whereArgs) {
        SQLiteDatabase db = mDBHeper.getWritableDatabase();
        int count;
        String finalWhere = "";
        // Categorizar el Uri
        int categorial = sUriMatcher.match(uri);
        switch (categorial) {

            // Si afecta toda la coleccion
            case PRODUCTS:
                // A null where deletes every row of the table, as SQLiteDatabase.delete does.
                count = db.delete(
                        "tbl_products_carrito",
                        where, whereArgs);
                break;

            // Si afecta una sola fila
            case PRODUCT_ID:
                // For 'productscarrito/7' with where 'quantity=?' the clause becomes _id=7 AND
                // (quantity=?); path segment 0 is the collection name, so get(1) is the number,
                // and the parentheses keep an OR in the caller's clause from escaping the id test.
                finalWhere = "_id";
                // Obtener el segmento que se desea afectar
                String rowID = uri.getPathSegments().get(1);
                // Modificar el WHERE para que solo se
                // afecte la fila que se proporciono
                where = finalWhere
                        + "="
                        + rowID
                        + (!TextUtils.isEmpty(where) ? " AND ("
                        + where + ')' : "");
                count = db.delete(
                        "tbl_products_carrito", where, whereArgs);
                break;

            // URI invalido
            case UriMatcher.NO_MATCH:
            default:
                throw new IllegalArgumentException(
                        "URI desconocida: " + uri);
        }
        // Notificar al resolver de contenido que el
        // contenido se ha modificado
        getContext().getContentResolver().notifyChange(uri, null);
        // The notification above is sent even when count is 0.
        return count;
    }

    /**
     * Returns a directory MIME type for the collection and an item MIME type for a single row; an
     * unmatched URI throws rather than returning null.
     */
    @Override
    public String getType(Uri uri) {

        switch (sUriMatcher.match(uri)) {
            case PRODUCTS:
                return "vnd.android.cursor.dir/vnd.publiapp.productscarrito";
            case PRODUCT_ID:
                return "vnd.android.cursor.item/vnd.publiapp.productscarrito";
        }
        throw new IllegalArgumentException("URI desconocida: " + uri);
    }

    /**
     * Only the collection URI accepts inserts; a single-row URI is rejected along with unmatched
     * ones.
     */
    @Override
    public Uri insert(Uri uri, ContentValues initialValues) {
        SQLiteDatabase db = mDBHeper.getWritableDatabase();

        switch (sUriMatcher.match(uri)) {

            case PRODUCTS:

                long rowID = 0;

                // insert returns the new rowid, or -1 when SQLite reports an error, which the
                // check below turns into SQLException.
                rowID = db.insert(
                                "tbl_products_carrito",
                        null,
                        initialValues);

                if (rowID > 0) {
                    // Si se inserto con exito, se obtiene el URI de
                    // la fila insertada
                    Uri productos = ContentUris.withAppendedId(
                            uri,
                            rowID);

                    // Se notifica al Resolver de contenido que la fila
                    // fue insertada
                    getContext().getContentResolver().notifyChange(
                            productos,
                            null);

                    return productos;
                }

                throw new SQLException(
                        "Error al insertar fila en "
                                + uri);

            case UriMatcher.NO_MATCH:
            case PRODUCT_ID:
            default:
                throw new IllegalArgumentException(
                        "URI desconocida: " + uri);
        }

    }

    /**
     * Only builds the helper; the database file is opened on first access, so returning true here
     * does not mean the table exists yet.
     */
    @Override
    public boolean onCreate() {
        mDBHeper = new productscompradosDBHelper(getContext());

        return true;
    }

    /**
     * Validates the projection, limits the query to the table and, for a single row, to its _id,
     * then lets SQLiteQueryBuilder combine that limit with the caller's where.
     */
    @Override
    public Cursor query(Uri uri, String[] projection, String where, String[] whereArgs,
                        String sortOrder) {
        // Verifica que solo se acceda a columnas validas
        checkColumns(uri, projection);

        SQLiteQueryBuilder builder = new SQLiteQueryBuilder();

        switch (sUriMatcher.match(uri)) {

            case PRODUCTS:
                builder.setTables("tbl_products_carrito");
                builder.setProjectionMap(sproductscompradosProjectionMap);
                break;
            case PRODUCT_ID:
                // Si el URI es para un solo producto
                // agregar su ID al WHERE
                builder.setTables("tbl_products_carrito");
                builder.setProjectionMap(sproductscompradosProjectionMap);
                // For 'productscarrito/7' this adds _id=7, which SQLiteQueryBuilder joins to the
                // caller's where with AND.
                builder.appendWhere("_id" + "="
                        + uri.getPathSegments().get(1));
                break;
            case UriMatcher.NO_MATCH:
            default:
                // Si el URI no es valido
                throw new IllegalArgumentException(
                        "URI desconocida " + uri);
        }

        // groupBy and having stay null; sortOrder passes through, and a null sortOrder leaves row
        // order to SQLite.
        Cursor cursor = builder.query(mDBHeper.getReadableDatabase(), projection, where, whereArgs, null,
                null, sortOrder);

        // Hace que el cursor sea notificado
        cursor.setNotificationUri(getContext().getContentResolver(), uri);

        return cursor;
    }

    /**
     * Mirrors delete: one row through an _id prefix on the where, or the whole table through the
     * caller's where; returns the affected count and notifies the URI.
     */
    @Override
    public int update(Uri uri, ContentValues values, String where, String[] whereArgs) {
        SQLiteDatabase db = mDBHeper.getWritableDatabase();

        int count;
        switch (sUriMatcher.match(uri)) {

            case PRODUCT_ID:
                // For 'productscarrito/3' with a null where the clause is just _id=3; with where
                // 'sku=?' it becomes _id=3 AND (sku=?).
                String rowID = uri.getPathSegments().get(1);
                // Modifica el WHERE agregando el ID de la
                // fila a modificar
                count = db.update(
                        "tbl_products_carrito",
                        values,

                        "_id"
                                + "="
                                + rowID
                                + (!TextUtils.isEmpty(where) ? " AND ("
                                + where + ')' : ""), whereArgs);
                break;

            case PRODUCTS:
                // Si es para toda la coleccion
                // Simplemente reenviar el WHERE recibido
                count = db.update(
                        "tbl_products_carrito",
                        values, where,
                        whereArgs);
                break;
            case UriMatcher.NO_MATCH:
            default:

                // Si el URI es invalido
                throw new IllegalArgumentException(
                        "URI desconocida: " + uri);
        }

        // Notificar al Resolver de contenido el cambio
        // mediante el URI proporcionado
        getContext().getContentResolver().notifyChange(uri, null);
        return count;
    }
}
