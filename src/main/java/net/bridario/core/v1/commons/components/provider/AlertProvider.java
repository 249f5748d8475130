/*
 * Exposes four SQLite tables, holding alerts and their images, videos and locations, through
 * Android's ContentProvider interface. A static UriMatcher turns each content URI into an integer
 * code, and every public method switches on that code to pick a table and, for the "/#" forms, to
 * limit the work to the row whose id is the second path segment. The provider's onCreate must run
 * first: it settles the database file name and builds the nested helper, which query, insert,
 * update and delete then use to open the database lazily. The helper creates the tables and the
 * delete triggers that remove an alert's child rows. On a version bump it stores a version code
 * derived from the data in default shared preferences, then drops and recreates everything. Writes
 * are announced with notifyChange, and each query cursor is registered on the URI it was built
 * for.
 */
package net.bridario.core.v1.commons.components.provider;

import android.content.ContentProvider;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Context;
import android.content.SharedPreferences;
import android.content.UriMatcher;
import android.database.Cursor;
import android.database.SQLException;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.database.sqlite.SQLiteQueryBuilder;
import android.net.Uri;
import android.preference.PreferenceManager;
import android.text.TextUtils;

import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;

import net.bridario.core.v1.commons.util.Debug;
import net.bridario.core.v1.commons.util.SharedPreferencesCompat;

public class AlertProvider extends ContentProvider {
    /**
     * Not final because the provider's onCreate may rewrite it before the helper reads it; being
     * static, the value is shared by every provider instance in the process.
     */
    private static String DATABASE_NAME = "bridario_alerts.db";
    /**
     * Handed to SQLiteOpenHelper; raising it makes the helper run onUpgrade on existing databases,
     * which drops all four tables and their data.
     */
    private static final int DATABASE_VERSION = 5;

    // Creates a UriMatcher object.
    private static final UriMatcher sUriMatcher;

    static {
        // With NO_MATCH, match() returns -1 for any URI not registered below, so every switch in
        // this class falls to its default branch and throws IllegalArgumentException. The codes
        // are compile-time constants, so using them before their declarations further down is
        // legal.
        sUriMatcher = new UriMatcher(UriMatcher.NO_MATCH);
        sUriMatcher.addURI(AlertContract.AUTHORITY, "alerts", AlertProvider.ALERTS);
        sUriMatcher.addURI(AlertContract.AUTHORITY, "alerts/#", AlertProvider.ALERTS_ID);
        sUriMatcher.addURI(AlertContract.AUTHORITY, "alertsimages", AlertProvider.IMAGES);
        sUriMatcher.addURI(AlertContract.AUTHORITY, "alertsimages/#", AlertProvider.IMAGE_ID);
        sUriMatcher.addURI(AlertContract.AUTHORITY, "alertsvideos", AlertProvider.VIDEOS);
        sUriMatcher.addURI(AlertContract.AUTHORITY, "alertsvideos/#", AlertProvider.VIDEO_ID);
        sUriMatcher.addURI(AlertContract.AUTHORITY, "alertslocations", AlertProvider.LOCATIONS);
        sUriMatcher.addURI(AlertContract.AUTHORITY, "alertslocations/#", AlertProvider.LOCATION_ID);
    }

    /**
     * Assigned only in onCreate; every CRUD method dereferences it, so the provider must be
     * created before any call reaches them.
     */
    private AlertsDBHelper mDBHeper;

    // Maps "public projection" column names from the tables to "real" names
    private static HashMap<String, String> sAlertsProjectionMap;
    /**
     * query hands these maps to SQLiteQueryBuilder, which translates each requested column through
     * them; checkColumns rejects names outside the same column sets, so adding a column means
     * updating the contract, the map, checkColumns and the CREATE TABLE together.
     */
    private static HashMap<String, String> sImagesProjectionMap;
    private static HashMap<String, String> sVideosProjectionMap;
    private static HashMap<String, String> sLocationsProjectionMap;

    // URI variations per table
    private static final int ALERTS = 1;
    private static final int ALERTS_ID = 2;
    private static final int IMAGES = 3;
    private static final int IMAGE_ID = 4;
    private static final int VIDEOS = 5;
    private static final int VIDEO_ID = 6;
    private static final int LOCATIONS = 7;
    private static final int LOCATION_ID = 8;

    static {
        /*
 * Creates and initializes a projection map that returns all columns
 */

        // Creates a new projection map instance. The map returns a column name
        // given a string. The two are usually equal.
        sAlertsProjectionMap = new HashMap<>();

        // Maps the string "_id" to the column name "_id". A "projection" defines
        // the columns that will be returned for each row
        sAlertsProjectionMap.put(AlertContract.Alerts._ID, AlertContract.Alerts._ID);

        // Maps "version" to "version"
        sAlertsProjectionMap.put(AlertContract.Alerts.VERSION_CODE, AlertContract.Alerts.VERSION_CODE);

        // Maps "title" to "title"
        sAlertsProjectionMap.put(AlertContract.Alerts.TITLE, AlertContract.Alerts.TITLE);

        sAlertsProjectionMap.put(AlertContract.Alerts.DESCRIPTION, AlertContract.Alerts.DESCRIPTION);
        sAlertsProjectionMap.put(AlertContract.Alerts.IS_NEW, AlertContract.Alerts.IS_NEW);
        sAlertsProjectionMap.put(AlertContract.Alerts.RANGE, AlertContract.Alerts.RANGE);
        sAlertsProjectionMap.put(AlertContract.Alerts.INSERT_DATE_DB, AlertContract.Alerts.INSERT_DATE_DB);


        // Images
        sImagesProjectionMap = new HashMap<>();
        sImagesProjectionMap.put(AlertContract.Images._ID, AlertContract.Images._ID);
        sImagesProjectionMap.put(AlertContract.Images.ID_ALERT, AlertContract.Images.ID_ALERT);
        sImagesProjectionMap.put(AlertContract.Images.IMAGE_URL, AlertContract.Images.IMAGE_URL);

        // Videos
        sVideosProjectionMap = new HashMap<>();
        sVideosProjectionMap.put(AlertContract.Videos._ID, AlertContract.Videos._ID);
        sVideosProjectionMap.put(AlertContract.Videos.ID_ALERT, AlertContract.Videos.ID_ALERT);
        sVideosProjectionMap.put(AlertContract.Videos.URL_VIDEO, AlertContract.Videos.URL_VIDEO);

        // Locations
        sLocationsProjectionMap = new HashMap<>();
        sLocationsProjectionMap.put(AlertContract.Locations._ID, AlertContract.Locations._ID);
        sLocationsProjectionMap.put(AlertContract.Locations.ID_ALERT, AlertContract.Locations.ID_ALERT);
        sLocationsProjectionMap.put(AlertContract.Locations.LATITUDE, AlertContract.Locations.LATITUDE);
        sLocationsProjectionMap.put(AlertContract.Locations.LONGITUDE, AlertContract.Locations.LONGITUDE);
    }

    /**
     * Rejects the request before any SQL is built when the URI is unknown or the projection names
     * a column the matched table lacks. For example, projection {"title", "image_url"} on an
     * alerts URI throws, because image_url belongs only to the images table.
     */
    private void checkColumns(Uri uri, String[] projection) {
        String[] available;

        switch (sUriMatcher.match(uri)) {
            case AlertProvider.ALERTS:
            case AlertProvider.ALERTS_ID:
                available = new String[]{
                        AlertContract.Alerts._ID,
                        AlertContract.Alerts.VERSION_CODE,
                        AlertContract.Alerts.TITLE,
                        AlertContract.Alerts.DESCRIPTION,
                        AlertContract.Alerts.RANGE,
                        AlertContract.Alerts.INSERT_DATE_DB,
                        AlertContract.Alerts.IS_NEW
                };
                break;
            case AlertProvider.IMAGES:
            case AlertProvider.IMAGE_ID:
                available = new String[]{
                        AlertContract.Images._ID,
                        AlertContract.Images.ID_ALERT,
                        AlertContract.Images.IMAGE_URL
                };
                break;

            case AlertProvider.VIDEOS:
            case AlertProvider.VIDEO_ID:
                available = new String[]{
                        AlertContract.Videos._ID,
                        AlertContract.Videos.ID_ALERT,
                        AlertContract.Videos.URL_VIDEO
                };
                break;
            case AlertProvider.LOCATIONS:
            case AlertProvider.LOCATION_ID:
                available = new String[]{
                        AlertContract.Locations._ID,
                        AlertContract.Locations.ID_ALERT,
                        AlertContract.Locations.LATITUDE,
                        AlertContract.Locations.LONGITUDE
                };
                break;
            default:
                // If the URI doesn't match any of the known patterns, throw an exception.
                throw new IllegalArgumentException("URI desconocida: " + uri);
        }

        // A null projection means all columns and passes unchecked. Requested names go into a set,
        // so a duplicate such as {"title", "title"} is accepted.
        if (projection != null) {
            HashSet<String> requestedColumns = new HashSet<>(Arrays.asList(projection));
            HashSet<String> availableColumns = new HashSet<>(Arrays.asList(available));

            // Check if all columns which are requested are available
            if (!availableColumns.containsAll(requestedColumns)) {
                throw new IllegalArgumentException("Columnas desconocidas en la proyeccion de " + uri);
            }
        }
    }

    /**
     * Deletes rows from the table picked by the URI and returns how many the database reports
     * removed; for single-row URIs the id from the path is combined with the caller's where
     * clause.
     */
    @Override
    public int delete(Uri uri, String where, String[] whereArgs) {
        SQLiteDatabase db = mDBHeper.getWritableDatabase();
        String table;
        int count, uriType = sUriMatcher.match(uri);
        boolean useAuthorityUri = false, completeUri = false;
        String rowId = "";
        // Each whole-table case sets completeUri and then falls through into its "/#" case, which
        // picks the table and either marks the delete as table-wide or records the id column to
        // filter on.
        switch (uriType) {
            case ALERTS:
                completeUri = true;
            case ALERTS_ID:
                table = AlertContract.Alerts.TABLE_NAME;
                if (completeUri)
                    useAuthorityUri = true;
                else
                    rowId = AlertContract.Alerts._ID;
                break;
            case IMAGES:
                completeUri = true;
            case IMAGE_ID:
                table = AlertContract.Images.TABLE_NAME;
                if (completeUri)
                    useAuthorityUri = true;
                else
                    rowId = AlertContract.Images._ID;
                break;
            case VIDEOS:
                completeUri = true;
            case VIDEO_ID:
                table = AlertContract.Videos.TABLE_NAME;
                if (completeUri)
                    useAuthorityUri = true;
                else
                    rowId = AlertContract.Videos._ID;
                break;
            case LOCATIONS:
                completeUri = true;
            case LOCATION_ID:
                table = AlertContract.Locations.TABLE_NAME;
                if (completeUri)
                    useAuthorityUri = true;
                else
                    rowId = AlertContract.Locations._ID;
                break;
            default:
                throw new IllegalArgumentException("URI desconocida: " + uri);
        }
        // Builds the single-row filter from the path. For example, .../alertsimages/7 with where
        // "id_alert=?" becomes "_id=7 AND (id_alert=?)", and with an empty where it is just
        // "_id=7"; whereArgs still bind to the caller's placeholders.
        if (!useAuthorityUri) {

            String id = uri.getPathSegments().get(1);

            where = rowId + "=" + id + (!TextUtils.isEmpty(where) ? " AND (" + where + ')' : "");


        }
        // Passing a null where to SQLiteDatabase.delete removes every row of the table. Deleting
        // alert rows also fires the helper's triggers, so their images, videos and locations go
        // too.
        count = db.delete(table, where, whereArgs);

        // The URI given by the caller is notified even when no row was deleted.
        getContext().getContentResolver().notifyChange(uri, null);

        return count;
    }

    /**
     * Reports the directory MIME type for whole-table codes and the single-item type for "/#"
     * codes, both taken from the contract.
     */
    @Override
    public String getType(Uri uri) {
        String mimeType;
        switch (sUriMatcher.match(uri)) {
            case ALERTS:
                mimeType = AlertContract.Alerts.CONTENT_TYPE;
                break;
            case ALERTS_ID:
                mimeType = AlertContract.Alerts.CONTENT_ITEM_TYPE;
                break;
            case IMAGES:
                mimeType = AlertContract.Images.CONTENT_TYPE;
                break;
            case IMAGE_ID:
                mimeType = AlertContract.Images.CONTENT_ITEM_TYPE;
                break;
            case VIDEOS:
                mimeType = AlertContract.Videos.CONTENT_TYPE;
                break;
            case VIDEO_ID:
                mimeType = AlertContract.Videos.CONTENT_ITEM_TYPE;
                break;
            case LOCATIONS:
                mimeType = AlertContract.Locations.CONTENT_TYPE;
                break;
            case LOCATION_ID:
                mimeType = AlertContract.Locations.CONTENT_ITEM_TYPE;
                break;
            default:
                throw new IllegalArgumentException("URI desconocida: " + uri);
        }
        return mimeType;
    }

    /**
     * Only whole-table URIs are accepted here; a "/#" URI lands in default and throws.
     */
    @Override
    public Uri insert(Uri uri, ContentValues values) {
        SQLiteDatabase db = mDBHeper.getWritableDatabase();
        long rowId;

        String table;
        switch (sUriMatcher.match(uri)) {
            case ALERTS:
                table = AlertContract.Alerts.TABLE_NAME;
                break;
            case IMAGES:
                table = AlertContract.Images.TABLE_NAME;

                break;
            case VIDEOS:
                table = AlertContract.Videos.TABLE_NAME;

                break;
            case AlertProvider.LOCATIONS:
                table = AlertContract.Locations.TABLE_NAME;
                break;
            default:
                // If the URI doesn't match any of the known patterns, throw an exception.
                throw new IllegalArgumentException("URI desconocida: " + uri);
        }
        // SQLiteDatabase.insert returns -1 when the row cannot be written, for example when an
        // alert arrives without its NOT NULL text _id or with an _id already present.
        rowId = db.insert(table, null, values);

        // Alerts are keyed by a text _id supplied in values, so that value is appended instead of
        // the SQLite rowid: inserting _id "A12" into .../alerts returns .../alerts/A12, while an
        // image insert returns the autoincrement id, e.g. .../alertsimages/15.
        if (rowId > 0) {
            // Creates a URI with the new row ID, or the alert's own id, appended to it.
            Uri rowUri = AlertContract.Alerts.TABLE_NAME.equals(table)
                    ? Uri.withAppendedPath(uri, values.getAsString(AlertContract.Alerts._ID))
                    : ContentUris.withAppendedId(uri, rowId);

            // Notifies observers registered against this provider that the data changed.
            getContext().getContentResolver().notifyChange(rowUri, null);
            return rowUri;
        }

        // If the insert didn't succeed, then the rowID is <= 0. Throws an exception.
        throw new SQLException("Error al insertar fila en " + uri);
    }

    /**
     * Returns true at once; the database file is only opened by the first getReadableDatabase or
     * getWritableDatabase call from the CRUD methods.
     */
    @Override
    public boolean onCreate() {
        // This must run before the helper is created, because the helper's constructor reads
        // DATABASE_NAME. For some package names, the "bridario" part of the file name is replaced.
        if (getContext().getPackageName().contains("bluumi"))
            DATABASE_NAME = DATABASE_NAME.replace("bridario", "bluumi");


        /*
         * Creates a new helper object. Note that the database itself isn't opened until
         * something tries to access it, and it's only created if it doesn't already exist.
         */
        mDBHeper = new AlertsDBHelper(getContext());

        return true;

    }

    @Override
    public Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs, String sortOrder) {
        // Runs first so that an unknown URI or column is rejected before the builder and database
        // are touched.
        checkColumns(uri, projection);

        Cursor c;
        SQLiteQueryBuilder qb = new SQLiteQueryBuilder();
        int uriType = sUriMatcher.match(uri);
        String defaultSortOrder;

        switch (uriType) {
            case ALERTS:
            case ALERTS_ID:
                qb.setTables(AlertContract.Alerts.TABLE_NAME);
                defaultSortOrder = AlertContract.Alerts.DEFAULT_SORT_ORDER;
                qb.setProjectionMap(sAlertsProjectionMap);
                // SQLiteQueryBuilder joins appended where text with the caller's selection using
                // AND, so .../alerts/42 with selection "is_new=1" reads rows with _id=42 and
                // is_new=1.
                if (uriType == ALERTS_ID) {
                    // If the URI is for a single row, sets the WHERE clause to that row.
                    qb.appendWhere(AlertContract.Alerts._ID + "=" + uri.getPathSegments().get(1));
                }
                break;

            case IMAGES:
            case IMAGE_ID:
                qb.setTables(AlertContract.Images.TABLE_NAME);
                defaultSortOrder = AlertContract.Images.DEFAULT_SORT_ORDER;
                qb.setProjectionMap(sImagesProjectionMap);
                if (uriType == IMAGE_ID) {
                    // If the URI is for a single row, sets the WHERE clause to that row.
                    qb.appendWhere(AlertContract.Images._ID + "=" + uri.getPathSegments().get(1));
                }
                break;

            case VIDEOS:
            case VIDEO_ID:
                qb.setTables(AlertContract.Videos.TABLE_NAME);
                defaultSortOrder = AlertContract.Videos.DEFAULT_SORT_ORDER;
                qb.setProjectionMap(sVideosProjectionMap);
                if (uriType == VIDEO_ID) {
                    // If the URI is for a single row, sets the WHERE clause to that row.
                    qb.appendWhere(AlertContract.Videos._ID + "=" + uri.getPathSegments().get(1));
                }
                break;

            case LOCATIONS:
            case LOCATION_ID:
                qb.setTables(AlertContract.Locations.TABLE_NAME);
                defaultSortOrder = AlertContract.Locations.DEFAULT_SORT_ORDER;
                qb.setProjectionMap(sLocationsProjectionMap);
                if (uriType == LOCATION_ID) {
                    // If the URI is for a single row, sets the WHERE clause to that row.
                    qb.appendWhere(AlertContract.Locations._ID + "=" + uri.getPathSegments().get(1));
                }
                break;

            default:
                // If the URI doesn't match any of the known patterns, throw an exception.
                throw new IllegalArgumentException("URI desconocida " + uri);
        }
        // If no sort order is specified, uses the default
        if (TextUtils.isEmpty(sortOrder)) {
            sortOrder = defaultSortOrder;
        }

        // Get the database and run the query
        SQLiteDatabase db = mDBHeper.getReadableDatabase();
        // No groupBy or having clause is used; the projection is translated through the map set
        // above.
        c = qb.query(db, projection, selection, selectionArgs, null, null, sortOrder);

        // Tells the Cursor what URI to watch, so it knows when its source data changes
        c.setNotificationUri(getContext().getContentResolver(), uri);
        return c;
    }

    /**
     * Only the alerts table can be updated; URIs for images, videos or locations fall to default
     * and throw.
     */
    @Override
    public int update(Uri uri, ContentValues values, String where, String[] whereArgs) {
        SQLiteDatabase db = mDBHeper.getWritableDatabase();
        int count;
        switch (sUriMatcher.match(uri)) {
            case ALERTS:
                count = db.update(AlertContract.Alerts.TABLE_NAME, values, where, whereArgs);
                break;
            case ALERTS_ID:
                // For .../alerts/A12 with where "is_new=1" the clause becomes "_id=A12 AND
                // (is_new=1)"; the segment is concatenated as it stands, without quotes.
                String rowId = uri.getPathSegments().get(1);
                count = db.update(AlertContract.Alerts.TABLE_NAME, values, AlertContract.Alerts._ID + "=" + rowId
                        + (!TextUtils.isEmpty(where) ? " AND (" + where + ')' : ""), whereArgs);
                break;
            default:
                // If the URI doesn't match any of the known patterns, throw an exception.
                throw new IllegalArgumentException("URI desconocida: " + uri);
        }
        // Observers of the caller's URI are notified whether or not any row changed.
        getContext().getContentResolver().notifyChange(uri, null);
        return count;
    }

    /**
     * A non-static inner class, so refreshVersionCode can reach the provider's Context through
     * AlertProvider.this.
     */
    class AlertsDBHelper extends SQLiteOpenHelper {

        public AlertsDBHelper(Context context) {
            // The file name is read here, which is why the provider's onCreate adjusts
            // DATABASE_NAME before constructing this helper.
            super(context, AlertProvider.DATABASE_NAME, null, AlertProvider.DATABASE_VERSION);
        }

        /**
         * Reads the smallest version across all alerts, subtracts one and saves the result as a
         * string under "last_version_code_alert". For stored versions 7, 9 and 12 the minimum is
         * 7, so "6" is written. The value stays 0 only when the query returns no cursor or no row.
         */
        private void refreshVersionCode(SQLiteDatabase db) {
            Debug.Log("Reestableciendo version_code...");
            Cursor c;
            int versionCode = 0;
            // An aggregate without GROUP BY returns one row even on an empty table, with a NULL
            // value in it.
            c = db.query(AlertContract.Alerts.TABLE_NAME, new String[]{"min(" + AlertContract.Alerts.VERSION_CODE + ")"}, null, null, null, null, null,
                    null);
            if (c != null && c.getCount() > 0) {
                c.moveToFirst();
                versionCode = c.getInt(0) - 1;
                c.close();
            }

            Debug.Log("version_code actualizado a " + versionCode);
            SharedPreferences pref = PreferenceManager.getDefaultSharedPreferences(AlertProvider.this.getContext());
            SharedPreferences.Editor edit = pref.edit();
            edit.putString("last_version_code_alert", String.valueOf(versionCode));
            SharedPreferencesCompat.apply(edit);
        }

        /**
         * Alerts use a caller-supplied text primary key, while the child tables get integer
         * autoincrement keys and point back to an alert through the text column id_alert.
         */
        @Override
        public void onCreate(SQLiteDatabase db) {

            Debug.Log("Creando base de datos...");
            StringBuilder sb = new StringBuilder();

            sb.append("CREATE TABLE ").append(AlertContract.Alerts.TABLE_NAME).append(" (");
            sb.append(AlertContract.Alerts._ID).append(" TEXT NOT NULL PRIMARY KEY,");
            sb.append(AlertContract.Alerts.VERSION_CODE).append(" INTEGER,");
            sb.append(AlertContract.Alerts.TITLE).append(" TEXT,");
            sb.append(AlertContract.Alerts.DESCRIPTION).append(" TEXT,");
            sb.append(AlertContract.Alerts.RANGE).append(" TEXT,");
            sb.append(AlertContract.Alerts.INSERT_DATE_DB).append(" TEXT,");
            sb.append(AlertContract.Alerts.IS_NEW).append(" INTEGER);");
            db.execSQL(sb.toString());
            Debug.Log(sb.toString());

            sb.setLength(0);
            sb.append("CREATE TABLE ").append(AlertContract.Images.TABLE_NAME).append(" (");
            sb.append(AlertContract.Images._ID).append(" INTEGER PRIMARY KEY AUTOINCREMENT,");
            sb.append(AlertContract.Images.ID_ALERT).append(" TEXT,");
            sb.append(AlertContract.Images.IMAGE_URL).append(" TEXT);");
            db.execSQL(sb.toString());
            Debug.Log(sb.toString());

            sb.setLength(0);
            sb.append("CREATE TABLE ").append(AlertContract.Videos.TABLE_NAME).append(" (");
            sb.append(AlertContract.Videos._ID).append(" INTEGER PRIMARY KEY AUTOINCREMENT,");
            sb.append(AlertContract.Videos.ID_ALERT).append(" TEXT,");
            sb.append(AlertContract.Videos.URL_VIDEO).append(" TEXT);");
            db.execSQL(sb.toString());
            Debug.Log(sb.toString());

            sb.setLength(0);
            sb.append("CREATE TABLE ").append(AlertContract.Locations.TABLE_NAME).append(" (");
            sb.append(AlertContract.Locations._ID).append(" INTEGER PRIMARY KEY AUTOINCREMENT,");
            sb.append(AlertContract.Locations.ID_ALERT).append(" TEXT,");
            sb.append(AlertContract.Locations.LATITUDE).append(" TEXT,");
            sb.append(AlertContract.Locations.LONGITUDE).append(" TEXT);");
            db.execSQL(sb.toString());
            Debug.Log(sb.toString());

            // Each trigger fires before every alert row is deleted and removes the child rows
            // whose id_alert equals that alert's _id, which gives cascading deletes without
            // declaring foreign keys.
            sb.setLength(0);
            sb.append("CREATE TRIGGER delete_records_from_").append(AlertContract.Images.TABLE_NAME);
            sb.append(" BEFORE DELETE ON ").append(AlertContract.Alerts.TABLE_NAME);
            sb.append(" FOR EACH ROW BEGIN DELETE FROM ").append(AlertContract.Images.TABLE_NAME);
            sb.append(" WHERE ").append(AlertContract.Images.TABLE_NAME);
            sb.append('.').append(AlertContract.Images.ID_ALERT).append(" = OLD.").append(AlertContract.Alerts._ID).append("; END;");
            db.execSQL(sb.toString());
            Debug.Log(sb.toString());

            sb.setLength(0);
            sb.append("CREATE TRIGGER delete_records_from_").append(AlertContract.Videos.TABLE_NAME);
            sb.append(" BEFORE DELETE ON ").append(AlertContract.Alerts.TABLE_NAME);
            sb.append(" FOR EACH ROW BEGIN DELETE FROM ").append(AlertContract.Videos.TABLE_NAME);
            sb.append(" WHERE ").append(AlertContract.Videos.TABLE_NAME);
            sb.append('.').append(AlertContract.Videos.ID_ALERT).append(" = OLD.").append(AlertContract.Alerts._ID).append("; END;");
            db.execSQL(sb.toString());
            Debug.Log(sb.toString());

            sb.setLength(0);
            sb.append("CREATE TRIGGER delete_records_from_").append(AlertContract.Locations.TABLE_NAME);
            sb.append(" BEFORE DELETE ON ").append(AlertContract.Alerts.TABLE_NAME);
            sb.append(" FOR EACH ROW BEGIN DELETE FROM ").append(AlertContract.Locations.TABLE_NAME);
            sb.append(" WHERE ").append(AlertContract.Locations.TABLE_NAME);
            sb.append('.').append(AlertContract.Locations.ID_ALERT).append(" = OLD.").append(AlertContract.Alerts._ID).append("; END;");
            db.execSQL(sb.toString());
            Debug.Log(sb.toString());

            sb.setLength(0);
            Debug.Log("Base de datos creada correctamente.");
        }

        /**
         * The order matters: refreshVersionCode reads the alerts table, so it must run before the
         * drops below destroy that data.
         */
        @Override
        public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
            /*
             * Hay que reestablecer el version code de la aplicacion.
			 */
            refreshVersionCode(db);

            Debug.Log("Ejecutar actualizacion de la base de datos...");
            StringBuilder sb = new StringBuilder();
            // In SQLite, dropping a table also drops the triggers defined on it, so this statement
            // removes the three delete triggers together with the alerts.
            sb.append("DROP TABLE IF EXISTS ").append(AlertContract.Alerts.TABLE_NAME);
            db.execSQL(sb.toString());
            Debug.Log(sb.toString());

            sb.setLength(0);
            sb.append("DROP TABLE IF EXISTS ").append(AlertContract.Images.TABLE_NAME).append(';');
            sb.append("DROP TRIGGER IF EXIST ").append(AlertContract.Images.TABLE_NAME).append(".delete_records_from_").append(AlertContract.Images.TABLE_NAME).append(';');
            db.execSQL(sb.toString());
            Debug.Log(sb.toString());

            sb.setLength(0);
            sb.append("DROP TABLE IF EXISTS ").append(AlertContract.Videos.TABLE_NAME).append(';');
            sb.append("DROP TRIGGER IF EXIST ").append(AlertContract.Videos.TABLE_NAME).append(".delete_records_from_").append(AlertContract.Videos.TABLE_NAME).append(';');
            db.execSQL(sb.toString());
            Debug.Log(sb.toString());

            sb.setLength(0);
            sb.append("DROP TABLE IF EXISTS ").append(AlertContract.Locations.TABLE_NAME).append(';');
            sb.append("DROP TRIGGER IF EXIST ").append(AlertContract.Locations.TABLE_NAME).append(".delete_records_from_").append(AlertContract.Locations.TABLE_NAME).append(';');
            db.execSQL(sb.toString());
            Debug.Log(sb.toString());

            sb.setLength(0);

            // Recreates the empty tables and triggers with the current schema; every alert and
            // attachment stored under the old version is gone after this call.
            onCreate(db);
        }
    }

}
