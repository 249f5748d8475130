/*
 * Exposes a local SQLite database of products, top products, wish-list products, categories and
 * brands through Android's ContentProvider interface. Each incoming URI is matched against one
 * authority and turned into a numeric code, and every operation switches on that code to pick a
 * table. Item URIs, which end in a number, add an "_id=<n>" condition ahead of any caller
 * selection. query validates the requested columns first and then builds the query with a
 * per-table projection map. insert, update and delete write to the database and then notify the
 * content resolver so observing cursors refresh. The helper built in onCreate must exist before
 * any other call, and the tables are created the first time the database is opened.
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

public class ProductosProvider extends ContentProvider {
    private static final String DATABASE_NAME = "bridario_products.db";
    private static final int DATABASE_VERSION = 5;
    /**
     * Shared by every method. A pattern like "products/#" matches only when the second segment is
     * digits, so "products/abc" yields NO_MATCH (-1) and reaches each switch's default branch.
     */
    private static final UriMatcher sUriMatcher = new UriMatcher(UriMatcher.NO_MATCH);
    /**
     * Only distinctness matters for these codes; they need not be contiguous (the brand codes are
     * 9 and 10).
     */
    private static final int PRODUCTS = 1;
    private static final int PRODUCT_ID = 2;
    private static final int CATEGORIAS = 3;
    private static final int CATEGORIAS_ID = 4;
    private static final int MARCAS = 9;
    private static final int MARCAS_ID = 10;
    private static final int PRODUCTS_WISH = 5;
    private static final int PRODUCT_WISH_ID = 6;
    private static final int PRODUCTS_TOP = 7;
    private static final int PRODUCT_TOP_ID = 8;

    /**
     * Identity maps (each key maps to the same column name) handed to SQLiteQueryBuilder in query;
     * the wish map omits id_category because tbl_wish has no such column.
     */
    private static HashMap<String, String> sProductsProjectionMap;
    private static HashMap<String, String> sProductsWishProjectionMap;
    private static HashMap<String, String> sProductsTopProjectionMap;
    private static HashMap<String, String> sCategoriasProjectionMap;
    private static HashMap<String, String> sMarcasProjectionMap;

    static {
        sUriMatcher.addURI("net.bridario.provider.demoja5291id4767.products", "products", PRODUCTS);
        sUriMatcher.addURI("net.bridario.provider.demoja5291id4767.products", "products/#", PRODUCT_ID);
        sUriMatcher.addURI("net.bridario.provider.demoja5291id4767.products", "categorias", CATEGORIAS);
        sUriMatcher.addURI("net.bridario.provider.demoja5291id4767.products", "categorias/#", CATEGORIAS_ID);
        sUriMatcher.addURI("net.bridario.provider.demoja5291id4767.products", "marcas", MARCAS);
        sUriMatcher.addURI("net.bridario.provider.demoja5291id4767.products", "marcas/#", MARCAS_ID);
        sUriMatcher.addURI("net.bridario.provider.demoja5291id4767.products", "productswish", PRODUCTS_WISH);
        sUriMatcher.addURI("net.bridario.provider.demoja5291id4767.products", "productswish/#", PRODUCT_WISH_ID);
        sUriMatcher.addURI("net.bridario.provider.demoja5291id4767.products", "productstop", PRODUCTS_TOP);
        sUriMatcher.addURI("net.bridario.provider.demoja5291id4767.products", "productstop/#", PRODUCT_TOP_ID);

        sProductsProjectionMap = new HashMap<String, String>();
        sProductsProjectionMap.put("_id", "_id");
        sProductsProjectionMap.put("sku", "sku");
        sProductsProjectionMap.put("title", "title");
        sProductsProjectionMap.put("description", "description");
        sProductsProjectionMap.put("price", "price");
        sProductsProjectionMap.put("saleprice", "saleprice");
        sProductsProjectionMap.put("stock", "stock");
        sProductsProjectionMap.put("link", "link");
        sProductsProjectionMap.put("id_category", "id_category");

        sProductsTopProjectionMap = new HashMap<String, String>();
        sProductsTopProjectionMap.put("_id", "_id");
        sProductsTopProjectionMap.put("sku", "sku");
        sProductsTopProjectionMap.put("title", "title");
        sProductsTopProjectionMap.put("description", "description");
        sProductsTopProjectionMap.put("price", "price");
        sProductsTopProjectionMap.put("saleprice", "saleprice");
        sProductsTopProjectionMap.put("stock", "stock");
        sProductsTopProjectionMap.put("link", "link");
        sProductsTopProjectionMap.put("id_category", "id_category");

        sProductsWishProjectionMap = new HashMap<String, String>();
        sProductsWishProjectionMap.put("_id", "_id");
        sProductsWishProjectionMap.put("sku", "sku");
        sProductsWishProjectionMap.put("title", "title");
        sProductsWishProjectionMap.put("description", "description");
        sProductsWishProjectionMap.put("price", "price");
        sProductsWishProjectionMap.put("saleprice", "saleprice");
        sProductsWishProjectionMap.put("stock", "stock");
        sProductsWishProjectionMap.put("link", "link");

        sCategoriasProjectionMap = new HashMap<String, String>();
        sCategoriasProjectionMap.put("_id", "_id");
        sCategoriasProjectionMap.put("id_categoria", "id_categoria");
        sCategoriasProjectionMap.put("name", "name");

        sMarcasProjectionMap = new HashMap<String, String>();
        sMarcasProjectionMap.put("_id", "_id");
        sMarcasProjectionMap.put("id_marca", "id_marca");
        sMarcasProjectionMap.put("name", "name");
    }

    /**
     * Assigned in onCreate and read by every CRUD method, so it is null until the framework calls
     * onCreate.
     */
    private productsDBHelper mDBHeper;

    /**
     * Rejects projections that name columns outside the chosen table's list; the lists mirror the
     * CREATE TABLE statements in productsDBHelper, so a schema change needs both updated. An
     * unmatched URI throws before the projection is examined, and a null projection passes because
     * it means all columns. Example: a query on productswish asking for {"_id","id_category"}
     * throws, since tbl_wish has no id_category.
     */
    private void checkColumns(Uri uri, String[] projection) {
        String[] validColumns;
        switch (sUriMatcher.match(uri)) {
            case PRODUCTS:
            case PRODUCT_ID:
                validColumns = new String[]{"_id", "sku",
                        "title", "description", "price",
                        "saleprice", "stock", "link", "id_category"};
                break;
            case CATEGORIAS:
            case CATEGORIAS_ID:
                validColumns = new String[]{"_id", "id_categoria",
                        "name"};
                break;
            case MARCAS:
            case MARCAS_ID:
                validColumns = new String[]{"_id", "id_marca",
                        "name"};
                break;
            case PRODUCTS_WISH:
            case PRODUCT_WISH_ID:
                validColumns = new String[]{"_id", "sku",
                        "title", "description", "price",
                        "saleprice", "stock", "link"};
                break;
            case PRODUCTS_TOP:
            case PRODUCT_TOP_ID:
                validColumns = new String[]{"_id", "sku",
                        "title", "description", "price",
                        "saleprice", "stock", "link", "id_category"};
                break;
            default:
                throw new IllegalArgumentException("URI desconocida: " + uri);
        }
        if (projection != null) {
            // Sets ignore order and duplicates, so a projection of {"title","title"} is checked as
            // one column.
            HashSet<String> requestedColumns = new HashSet<String>(Arrays.asList(projection));
            HashSet<String> availableColumns
                    = new HashSet<String>(Arrays.asList(validColumns));
            // Revisa si las columnas que se pidieron estan disponibles
            if (!availableColumns.containsAll(requestedColumns)) {
                throw new IllegalArgumentException("Columnas desconocidas en la proyeccion de " + uri);
            }
        }
    }

    /**
     * Resolves the table from the URI, narrows item URIs to one _id, deletes, and notifies
     * observers of the URI. On a collection URI a null selection goes straight to
     * SQLiteDatabase.delete, which then removes every row of the table.
     */
    @Override
    public int delete(Uri uri, String selection, String[] selectionArgs) {
        SQLiteDatabase db = mDBHeper.getWritableDatabase();
        int count;
        String orderBy = "";
        // isBlk marks item URIs; orderBy holds the column the id from the path is compared against
        // in the WHERE clause.
        boolean isBlk = false;
        String table = "";
        switch (sUriMatcher.match(uri)) {
            case PRODUCTS:
                table = "tbl_products";
                break;

            case PRODUCT_ID:
                isBlk = true;
                table = "tbl_products";
                orderBy = "_id";
                break;

            case CATEGORIAS:
                table = "tbl_categorias";
                break;

            case CATEGORIAS_ID:
                isBlk = true;
                table = "tbl_categorias";
                orderBy = "_id";
                break;

            case MARCAS:
                table = "tbl_marcas";
                break;

            case MARCAS_ID:
                isBlk = true;
                table = "tbl_marcas";
                orderBy = "_id";
                break;

            case PRODUCTS_WISH:
                table = "tbl_wish";
                break;

            case PRODUCT_WISH_ID:
                isBlk = true;
                table = "tbl_wish";
                orderBy = "_id";
                break;

            case PRODUCTS_TOP:
                table = "tbl_products_top";
                break;

            case PRODUCT_TOP_ID:
                isBlk = true;
                table = "tbl_products_top";
                orderBy = "_id";
                break;
            default:
                throw new IllegalArgumentException("URI desconocida: " + uri);
        }

        if (isBlk) {
            // Segment 1 is the numeric id: "categorias/7" gives segments ["categorias","7"], and
            // with selection "name=?" the clause becomes "_id=7 AND (name=?)". The parentheses
            // keep an OR inside the caller's selection from escaping the id condition.
            String id = uri.getPathSegments().get(1);
            selection = orderBy + "=" + id + (!TextUtils.isEmpty(selection) ? " AND (" + selection + ')' : "");
        }

        count = db.delete(table, selection, selectionArgs);

        // Observers are notified even when count is 0.
        getContext().getContentResolver().notifyChange(uri, null);
        return count;
    }

    /**
     * Returns a dir MIME type for collection URIs and an item type with the same subtype for item
     * URIs; unmatched URIs throw instead of returning null.
     */
    @Override
    public String getType(Uri uri) {
        /*
         * se elige el tipo de mime basado en el patron URI
         */

        switch (sUriMatcher.match(uri)) {
            case PRODUCTS:
                return "vnd.android.cursor.dir/vnd.publiapp.products";

            case PRODUCT_ID:
                return "vnd.android.cursor.item/vnd.publiapp.products";

            case CATEGORIAS:
                return "vnd.android.cursor.dir/vnd.publiapp.categorias";

            case CATEGORIAS_ID:
                return "vnd.android.cursor.item/vnd.publiapp.categorias";

            case MARCAS:
                return "vnd.android.cursor.dir/vnd.publiapp.marcas";

            case MARCAS_ID:
                return "vnd.android.cursor.item/vnd.publiapp.marcas";

            case PRODUCT_WISH_ID:
                return "vnd.android.cursor.item/vnd.publiapp.productswish";

            case PRODUCTS_WISH:
                return "vnd.android.cursor.dir/vnd.publiapp.productswish";

            case PRODUCT_TOP_ID:
                return "vnd.android.cursor.item/vnd.publiapp.productstop";

            case PRODUCTS_TOP:
                return "vnd.android.cursor.dir/vnd.publiapp.productstop";

            default:
                throw new IllegalArgumentException("URI desconocida: " + uri);
        }
    }

    /**
     * Only collection URIs are accepted; an item URI such as "products/5" falls to the default
     * branch and throws.
     */
    @Override
    public Uri insert(Uri uri, ContentValues values) {
        SQLiteDatabase db = mDBHeper.getWritableDatabase();
        long rowId;
        String table;
        switch (sUriMatcher.match(uri)) {
            case PRODUCTS:
                table = "tbl_products";
                break;
            case CATEGORIAS:
                table = "tbl_categorias";
                break;
            case MARCAS:
                table = "tbl_marcas";
                break;
            case PRODUCTS_WISH:
                table = "tbl_wish";
                break;
            case PRODUCTS_TOP:
                table = "tbl_products_top";
                break;
            default:
                throw new IllegalArgumentException("URI desconocida: " + uri);

        }
        // SQLiteDatabase.insert returns -1 on failure, for example when values lack the NOT NULL
        // _id required by the product tables, and that fails the rowId > 0 test below. The number
        // returned is SQLite's rowid; for the TEXT-keyed product tables it is not the _id column's
        // value.
        rowId = db.insert(table, null, values);
        if (rowId > 0) {
            // Observers are notified on the new row's URI. Cursors from query still refresh,
            // because a cursor's notification URI also observes its descendants.
            Uri chatUri = ContentUris.withAppendedId(uri, rowId);
            getContext().getContentResolver().notifyChange(chatUri, null);

            return chatUri;
        }

        throw new SQLException("Error al insertar fila en " + uri);
    }

    /**
     * Only builds the helper. The database file is opened lazily on the first getReadableDatabase
     * or getWritableDatabase call, which creates it through productsDBHelper.onCreate if needed.
     * Returning true reports a successful load.
     */
    @Override
    public boolean onCreate() {
        mDBHeper = new productsDBHelper(getContext());
        return true;
    }

    @Override
    public Cursor query(Uri uri, String[] projection, String selection,
                        String[] selectionArgs, String sortOrder) {
        // Runs before the switch so an unknown URI or column fails before any database access.
        checkColumns(uri, projection);
        SQLiteQueryBuilder qb = new SQLiteQueryBuilder();

        switch (sUriMatcher.match(uri)) {
            case PRODUCTS:
                qb.setTables("tbl_products");
                qb.setProjectionMap(sProductsProjectionMap);
                break;
            case PRODUCT_ID:
                qb.setTables("tbl_products");
                qb.setProjectionMap(sProductsProjectionMap);
                // appendWhere text is joined with AND to the caller's selection, so "products/12"
                // with selection "stock>0" returns the row only if both conditions hold.
                qb.appendWhere("_id" + "=" + uri.getPathSegments().get(1));
                break;
            case CATEGORIAS:
                qb.setTables("tbl_categorias");
                qb.setProjectionMap(sCategoriasProjectionMap);
                break;
            case CATEGORIAS_ID:
                qb.setTables("tbl_categorias");
                qb.setProjectionMap(sCategoriasProjectionMap);
                qb.appendWhere("_id" + "=" + uri.getPathSegments().get(1));
                break;
            case MARCAS:
                qb.setTables("tbl_marcas");
                qb.setProjectionMap(sMarcasProjectionMap);
                break;
            case MARCAS_ID:
                qb.setTables("tbl_marcas");
                qb.setProjectionMap(sMarcasProjectionMap);
                qb.appendWhere("_id" + "=" + uri.getPathSegments().get(1));
                break;
            case PRODUCTS_WISH:
                qb.setTables("tbl_wish");
                qb.setProjectionMap(sProductsWishProjectionMap);
                break;
            case PRODUCT_WISH_ID:
                qb.setTables("tbl_wish");
                qb.setProjectionMap(sProductsWishProjectionMap);
                qb.appendWhere("_id" + "=" + uri.getPathSegments().get(1));
                break;
            case PRODUCTS_TOP:
                qb.setTables("tbl_products_top");
                qb.setProjectionMap(sProductsTopProjectionMap);
                break;
            case PRODUCT_TOP_ID:
                qb.setTables("tbl_products_top");
                qb.setProjectionMap(sProductsTopProjectionMap);
                qb.appendWhere("_id" + "=" + uri.getPathSegments().get(1));
                break;
            default:
                throw new IllegalArgumentException("URI desconocida " + uri);
        }

        // Realiza la consulta
        SQLiteDatabase db = mDBHeper.getReadableDatabase();

        // sortOrder is passed on as given; when it is null, rows come back in whatever order SQLite yields.
        Cursor c = qb.query(
                db,            // La base de datos.
                projection,    // Las columnas a regresar por cada registro.
                selection,     // Selection criteria
                selectionArgs, // Seleccion argumentos.
                null,          // don't group the rows
                null,          // don't filter by row groups
                sortOrder      // The sort order
        );

        // Le dice al cursor que uri escuchar para los cambios de contenido
        c.setNotificationUri(getContext().getContentResolver(), uri);

        // regresa el cursor
        return c;
    }

    /**
     * Collection URIs update the rows matching the caller's selection, or all rows if it is null.
     * Item URIs prepend "_id=<id>" exactly as delete does, and selectionArgs then bind only the
     * caller's '?' placeholders, since the id is written into the clause as text. The URI is
     * notified whatever the count.
     */
    @Override
    public int update(Uri uri, ContentValues values, String selection,
                      String[] selectionArgs) {

        SQLiteDatabase db = mDBHeper.getWritableDatabase();
        int count;
        String nId;

        switch (sUriMatcher.match(uri)) {
            case PRODUCTS:
                count = db.update("tbl_products", values, selection, selectionArgs);
                break;
            case PRODUCT_ID:
                nId = uri.getPathSegments().get(1);
                count = db.update("tbl_products", values, "_id" + "="
                        + nId + (!TextUtils.isEmpty(selection) ? " AND (" + selection + ')' : ""), selectionArgs);
                break;
            case CATEGORIAS:
                count = db.update("tbl_categorias", values, selection, selectionArgs);
                break;
            case CATEGORIAS_ID:
                nId = uri.getPathSegments().get(1);
                count = db.update("tbl_categorias", values, "_id" + "="
                        + nId + (!TextUtils.isEmpty(selection) ? " AND (" + selection + ')' : ""), selectionArgs);
                break;
            case PRODUCTS_WISH:
                count = db.update("tbl_wish", values, selection, selectionArgs);
                break;
            case PRODUCT_WISH_ID:
                nId = uri.getPathSegments().get(1);
                count = db.update("tbl_wish", values, "_id" + "="
                        + nId + (!TextUtils.isEmpty(selection) ? " AND (" + selection + ')' : ""), selectionArgs);
                break;
            case MARCAS:
                count = db.update("tbl_marcas", values, selection, selectionArgs);
                break;
            case MARCAS_ID:
                nId = uri.getPathSegments().get(1);
                count = db.update("tbl_marcas", values, "_id" + "="
                        + nId + (!TextUtils.isEmpty(selection) ? " AND (" + selection + ')' : ""), selectionArgs);
                break;
            case PRODUCTS_TOP:
                count = db.update("tbl_products_top", values, selection, selectionArgs);
                break;
            case PRODUCT_TOP_ID:
                nId = uri.getPathSegments().get(1);
                count = db.update("tbl_products_top", values, "_id" + "="
                        + nId + (!TextUtils.isEmpty(selection) ? " AND (" + selection + ')' : ""), selectionArgs);
                break;
            default:
                throw new IllegalArgumentException("URI desconocida: " + uri);
        }

        getContext().getContentResolver().notifyChange(uri, null);

        return count;
    }

    /**
     * Inner (non-static) helper built with the provider's context. SQLiteOpenHelper compares
     * DATABASE_VERSION with the version stored in the file to choose between onCreate and
     * onUpgrade.
     */
    class productsDBHelper extends SQLiteOpenHelper {
        public productsDBHelper(Context context) {
            super(context, DATABASE_NAME, null, DATABASE_VERSION);
        }

        @Override
        public void onCreate(SQLiteDatabase db) {
            Debug.Log("Creando base de datos...");
            // One builder is reused for all five statements. The setLength(0) after each execSQL
            // clears it; without it, each CREATE TABLE would be appended to the previous
            // statement's text.
            StringBuilder sqlTb = new StringBuilder();

            // Primera Tabla Products
            sqlTb.append("CREATE TABLE ").append("tbl_products").append(" (");
            // _id is TEXT and NOT NULL, so inserts must supply it; SQLite does not generate it.
            sqlTb.append("_id").append(" TEXT NOT NULL PRIMARY KEY,");
            sqlTb.append("sku").append(" TEXT,");
            sqlTb.append("title").append(" TEXT,");
            sqlTb.append("description").append(" TEXT,");
            sqlTb.append("price").append(" DECIMAL,");
            sqlTb.append("saleprice").append(" DECIMAL,");
            sqlTb.append("stock").append(" INTEGER,");
            sqlTb.append("link").append(" TEXT,");
            sqlTb.append("id_category").append(" TEXT);");

            db.execSQL(sqlTb.toString());
            Debug.Log(sqlTb.toString());
            sqlTb.setLength(0);

            // Segunda Tabla Productos Top
            sqlTb.append("CREATE TABLE ").append("tbl_products_top").append(" (");
            sqlTb.append("_id").append(" TEXT NOT NULL PRIMARY KEY,");
            sqlTb.append("sku").append(" TEXT,");
            sqlTb.append("title").append(" TEXT,");
            sqlTb.append("description").append(" TEXT,");
            sqlTb.append("price").append(" DECIMAL,");
            sqlTb.append("saleprice").append(" DECIMAL,");
            sqlTb.append("stock").append(" INTEGER,");
            sqlTb.append("link").append(" TEXT,");
            sqlTb.append("id_category").append(" TEXT);");

            db.execSQL(sqlTb.toString());
            Debug.Log(sqlTb.toString());
            sqlTb.setLength(0);

            // tercera Tabla Productos Lista de Deseos
            sqlTb.append("CREATE TABLE ").append("tbl_wish").append(" (");
            sqlTb.append("_id").append(" TEXT NOT NULL PRIMARY KEY,");
            sqlTb.append("sku").append(" TEXT,");
            sqlTb.append("title").append(" TEXT,");
            sqlTb.append("description").append(" TEXT,");
            sqlTb.append("price").append(" DECIMAL,");
            sqlTb.append("saleprice").append(" DECIMAL,");
            sqlTb.append("stock").append(" INTEGER,");
            // tbl_wish ends at link with no id_category, matching its column list in checkColumns.
            sqlTb.append("link").append(" TEXT);");

            db.execSQL(sqlTb.toString());
            Debug.Log(sqlTb.toString());
            sqlTb.setLength(0);


            // Cuarta Tabla Categorias
            sqlTb.append("CREATE TABLE ").append("tbl_categorias").append(" (");
            // Unlike in the product tables, _id here is an INTEGER alias for the rowid and is
            // generated on insert, so the URI returned by insert carries the real _id.
            sqlTb.append("_id").append(" INTEGER PRIMARY KEY AUTOINCREMENT,");
            sqlTb.append("id_categoria").append(" TEXT,");
            sqlTb.append("name").append(" TEXT);");

            db.execSQL(sqlTb.toString());
            Debug.Log(sqlTb.toString());
            sqlTb.setLength(0);

            // Quinta Tabla Marcas
            sqlTb.append("CREATE TABLE ").append("tbl_marcas").append(" (");
            sqlTb.append("_id").append(" INTEGER PRIMARY KEY AUTOINCREMENT,");
            sqlTb.append("id_marca").append(" TEXT,");
            sqlTb.append("name").append(" TEXT);");

            db.execSQL(sqlTb.toString());
            Debug.Log(sqlTb.toString());
            sqlTb.setLength(0);
            Debug.Log("Base de datos creada correctamente.");

        }

        @Override
        public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {

        }
    }

}
