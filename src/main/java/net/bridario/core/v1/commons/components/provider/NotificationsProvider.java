/*
 * Serves four SQLite tables, notifications and the images, videos and locations that belong to
 * them, through the ContentProvider interface. Each call maps the URI through sUriMatcher to a
 * code and picks the table from that code. For URIs that end in a numeric id, delete, query and
 * update also add an _id condition. The database comes from the inner SQLiteOpenHelper built in
 * onCreate. Queries are checked against a per-table column list and return cursors registered for
 * change notifications, which insert, update and delete raise through the ContentResolver.
 * Deleting a notification removes its child rows through triggers, and a schema version change
 * saves a version value to shared preferences before rebuilding the tables.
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

public class NotificationsProvider extends ContentProvider {

    /**
     * Match codes from sUriMatcher: each odd value is a whole-table URI and the next even value is
     * the same table with a trailing numeric id.
     */
    private static final int NOTIFICATIONS = 1;

    private static final int NOTIFICATION_ID = 2;

    private static final int IMAGES = 3;

    private static final int IMAGE_ID = 4;

    private static final int VIDEOS = 5;

    private static final int VIDEO_ID = 6;

    private static final int LOCATIONS = 7;

    private static final int LOCATION_ID = 8;

    /**
     * Returns NO_MATCH for any URI not registered in the static block, and every method turns that
     * into an IllegalArgumentException.
     */
    private static final UriMatcher sUriMatcher = new UriMatcher(UriMatcher.NO_MATCH);

    /**
     * Raising this number makes SQLiteOpenHelper call onUpgrade on existing databases, which
     * rebuilds the tables instead of migrating them.
     */
    private static final int DATABASE_VERSION = 5;

    /**
     * Not final because onCreate may rewrite it before the helper is built; being static, the
     * rewritten name lasts for the whole process.
     */
    private static String DATABASE_NAME = "bridario_notifications.db";

    /**
     * Identity maps handed to SQLiteQueryBuilder, where each key equals its value. A column must
     * appear both here and in checkColumns to be queryable.
     */
    private static HashMap<String, String> sNotificationsProjectionMap;

    private static HashMap<String, String> sImagesProjectionMap;

    private static HashMap<String, String> sVideosProjectionMap;

    private static HashMap<String, String> sLocationsProjectionMap;

    static {
        // "#" matches a path segment made only of digits, so notifications/42 maps to
        // NOTIFICATION_ID but notifications/abc matches nothing.
        sUriMatcher.addURI(NotificationsContract.AUTHORITY, "notifications", NOTIFICATIONS);

        sUriMatcher.addURI(NotificationsContract.AUTHORITY, "notifications/#", NOTIFICATION_ID);

        sUriMatcher.addURI(NotificationsContract.AUTHORITY, "images", IMAGES);

        sUriMatcher.addURI(NotificationsContract.AUTHORITY, "images/#", IMAGE_ID);

        sUriMatcher.addURI(NotificationsContract.AUTHORITY, "videos", VIDEOS);

        sUriMatcher.addURI(NotificationsContract.AUTHORITY, "videos/#", VIDEO_ID);

        sUriMatcher.addURI(NotificationsContract.AUTHORITY, "locations", LOCATIONS);

        sUriMatcher.addURI(NotificationsContract.AUTHORITY, "locations/#", LOCATION_ID);

        sNotificationsProjectionMap = new HashMap<String, String>();

        sNotificationsProjectionMap.put(NotificationsContract.Notifications._ID, NotificationsContract.Notifications._ID);
        sNotificationsProjectionMap.put(NotificationsContract.Notifications.VERSION_CODE, NotificationsContract.Notifications.VERSION_CODE);
        sNotificationsProjectionMap.put(NotificationsContract.Notifications.CATEGORY, NotificationsContract.Notifications.CATEGORY);
        sNotificationsProjectionMap.put(NotificationsContract.Notifications.CREATED_AT, NotificationsContract.Notifications.CREATED_AT);
        sNotificationsProjectionMap.put(NotificationsContract.Notifications.START_DATE, NotificationsContract.Notifications.START_DATE);
        sNotificationsProjectionMap.put(NotificationsContract.Notifications.END_DATE, NotificationsContract.Notifications.END_DATE);
        sNotificationsProjectionMap.put(NotificationsContract.Notifications.TITLE, NotificationsContract.Notifications.TITLE);
        sNotificationsProjectionMap.put(NotificationsContract.Notifications.DESCRIPTION, NotificationsContract.Notifications.DESCRIPTION);
        sNotificationsProjectionMap.put(NotificationsContract.Notifications.COVER_IMAGE, NotificationsContract.Notifications.COVER_IMAGE);
        sNotificationsProjectionMap.put(NotificationsContract.Notifications.IS_NEW, NotificationsContract.Notifications.IS_NEW);
        sNotificationsProjectionMap.put(NotificationsContract.Notifications.DATE_CALENDAR, NotificationsContract.Notifications.DATE_CALENDAR);


        sImagesProjectionMap = new HashMap<String, String>();

        sImagesProjectionMap.put(NotificationsContract.Images._ID, NotificationsContract.Images._ID);
        sImagesProjectionMap.put(NotificationsContract.Images.ID_NOTIFICATION, NotificationsContract.Images.ID_NOTIFICATION);
        sImagesProjectionMap.put(NotificationsContract.Images.IMAGE_URL, NotificationsContract.Images.IMAGE_URL);


        sVideosProjectionMap = new HashMap<String, String>();

        sVideosProjectionMap.put(NotificationsContract.Videos._ID, NotificationsContract.Videos._ID);
        sVideosProjectionMap.put(NotificationsContract.Videos.ID_NOTIFICATION, NotificationsContract.Videos.ID_NOTIFICATION);
        sVideosProjectionMap.put(NotificationsContract.Videos.URL_VIDEO, NotificationsContract.Videos.URL_VIDEO);


        sLocationsProjectionMap = new HashMap<String, String>();

        sLocationsProjectionMap.put(NotificationsContract.Locations._ID, NotificationsContract.Locations._ID);
        sLocationsProjectionMap.put(NotificationsContract.Locations.ID_NOTIFICATION, NotificationsContract.Locations.ID_NOTIFICATION);
        sLocationsProjectionMap.put(NotificationsContract.Locations.COUNTRY, NotificationsContract.Locations.COUNTRY);
        sLocationsProjectionMap.put(NotificationsContract.Locations.CITY, NotificationsContract.Locations.CITY);
        sLocationsProjectionMap.put(NotificationsContract.Locations.ADDRESS, NotificationsContract.Locations.ADDRESS);
        sLocationsProjectionMap.put(NotificationsContract.Locations.ALIAS, NotificationsContract.Locations.ALIAS);
        sLocationsProjectionMap.put(NotificationsContract.Locations.LATITUDE, NotificationsContract.Locations.LATITUDE);
        sLocationsProjectionMap.put(NotificationsContract.Locations.LONGITUDE, NotificationsContract.Locations.LONGITUDE);

    }

    /**
     * Created in onCreate and shared by every CRUD method. SQLiteOpenHelper opens the file lazily
     * on the first getReadableDatabase or getWritableDatabase call.
     */
    private NotificationsDBHelper mDBHeper;

    /**
     * Kept as an inner, non-static class so refreshVersionCode can reach the provider's
     * getContext(). It creates the schema on first open and rebuilds it when DATABASE_VERSION
     * rises.
     */
    class NotificationsDBHelper extends SQLiteOpenHelper {

        public NotificationsDBHelper(Context context) {

            super(context, DATABASE_NAME, null, DATABASE_VERSION);

        }

        /**
         * Saves one less than the smallest version value in the notifications table as a string
         * under "last_version_code" in the default shared preferences. For stored versions 7, 9
         * and 12 it saves "6".
         */
        private void refreshVersionCode(SQLiteDatabase db) {

            Debug.Log("Reestableciendo version_code...");

            // An aggregate with no GROUP BY always yields exactly one row, even on an empty table,
            // so the count check below passes whenever the query runs.
            Cursor cursor = db.query(NotificationsContract.Notifications.TABLE_NAME, new String[] {
                    "min(" + NotificationsContract.Notifications.VERSION_CODE + ")"
            }, null, null, null, null, null, null);

            int lastVersionCode = 0;

            if(cursor != null && cursor.getCount() > 0) {

                cursor.moveToFirst();

                // Subtracting one puts the saved value strictly below every version still stored.
                lastVersionCode = cursor.getInt(0) - 1;

                cursor.close();

            }

            Debug.Log("version_code actualizado a " + lastVersionCode);

            final SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(getContext());

            final SharedPreferences.Editor editor = prefs.edit();

            editor.putString("last_version_code", String.valueOf(lastVersionCode));

            SharedPreferencesCompat.apply(editor);

        }

        /**
         * Runs when the database file has no schema yet, and again from onUpgrade after the drops.
         * It creates four tables and then three triggers, reusing one StringBuilder for every
         * statement.
         */
        @Override
        public void onCreate(SQLiteDatabase db) {

            Debug.Log("Creando base de datos...");

            StringBuilder builder = new StringBuilder();

            builder.append("CREATE TABLE ");
            builder.append(NotificationsContract.Notifications.TABLE_NAME);
            builder.append(" (");
            // Notifications take a TEXT primary key that the caller supplies, while the child
            // tables get INTEGER AUTOINCREMENT keys from SQLite. insert relies on this difference
            // when it builds the returned URI.
            builder.append(NotificationsContract.Notifications._ID).append(" TEXT NOT NULL PRIMARY KEY,");
            builder.append(NotificationsContract.Notifications.VERSION_CODE).append(" INTEGER,");
            builder.append(NotificationsContract.Notifications.CATEGORY).append(" INTEGER,");
            builder.append(NotificationsContract.Notifications.CREATED_AT).append(" INTEGER,");
            builder.append(NotificationsContract.Notifications.START_DATE).append(" INTEGER,");
            builder.append(NotificationsContract.Notifications.END_DATE).append(" INTEGER,");
            builder.append(NotificationsContract.Notifications.TITLE).append(" TEXT,");
            builder.append(NotificationsContract.Notifications.DESCRIPTION).append(" TEXT,");
            builder.append(NotificationsContract.Notifications.DATE_CALENDAR).append(" TEXT,");
            builder.append(NotificationsContract.Notifications.COVER_IMAGE).append(" TEXT,");
            builder.append(NotificationsContract.Notifications.IS_NEW).append(" INTEGER);");

            db.execSQL(builder.toString());

            Debug.Log(builder.toString());

            // The builder must be cleared before the next statement, or the SQL texts would run
            // together into one invalid string.
            builder.delete(0, builder.length());

            builder.append("CREATE TABLE ");
            builder.append(NotificationsContract.Images.TABLE_NAME);
            builder.append(" (");
            builder.append(NotificationsContract.Images._ID).append(" INTEGER PRIMARY KEY AUTOINCREMENT,");
            // Holds the parent's TEXT _id. No foreign key is declared, so the triggers below are
            // what remove these rows when their notification is deleted.
            builder.append(NotificationsContract.Images.ID_NOTIFICATION).append(" TEXT,");
            builder.append(NotificationsContract.Images.IMAGE_URL).append(" TEXT);");

            db.execSQL(builder.toString());

            Debug.Log(builder.toString());

            builder.delete(0, builder.length());

            builder.append("CREATE TABLE ");
            builder.append(NotificationsContract.Videos.TABLE_NAME);
            builder.append(" (");
            builder.append(NotificationsContract.Videos._ID).append(" INTEGER PRIMARY KEY AUTOINCREMENT,");
            builder.append(NotificationsContract.Videos.ID_NOTIFICATION).append(" TEXT,");
            builder.append(NotificationsContract.Videos.URL_VIDEO).append(" TEXT);");

            db.execSQL(builder.toString());

            Debug.Log(builder.toString());

            builder.delete(0, builder.length());

            builder.append("CREATE TABLE ");
            builder.append(NotificationsContract.Locations.TABLE_NAME);
            builder.append(" (");
            builder.append(NotificationsContract.Locations._ID).append(" INTEGER PRIMARY KEY AUTOINCREMENT,");
            builder.append(NotificationsContract.Locations.ID_NOTIFICATION).append(" TEXT,");
            builder.append(NotificationsContract.Locations.COUNTRY).append(" TEXT,");
            builder.append(NotificationsContract.Locations.CITY).append(" TEXT,");
            builder.append(NotificationsContract.Locations.ADDRESS).append(" TEXT,");
            builder.append(NotificationsContract.Locations.ALIAS).append(" TEXT,");
            builder.append(NotificationsContract.Locations.LATITUDE).append(" TEXT,");
            builder.append(NotificationsContract.Locations.LONGITUDE).append(" TEXT);");

            db.execSQL(builder.toString());

            Debug.Log(builder.toString());

            builder.delete(0, builder.length());

            //Trigger para eliminar las imagenes correspondientes a las notificaciones borradas
            builder.append("CREATE TRIGGER delete_records_from_").append(NotificationsContract.Images.TABLE_NAME).append(" BEFORE DELETE ON ").
                    append(NotificationsContract.Notifications.TABLE_NAME).append(" FOR EACH ROW BEGIN ").
                    append("DELETE FROM ").append(NotificationsContract.Images.TABLE_NAME).
                    append(" WHERE ").append(NotificationsContract.Images.TABLE_NAME).append('.').
                    append(NotificationsContract.Images.ID_NOTIFICATION).append(" = OLD.").
                    append(NotificationsContract.Notifications._ID).append("; END;");

            // FOR EACH ROW fires once per deleted notification, so a single delete matching many
            // notifications clears the children of each one, before the parent row itself is
            // removed.
            db.execSQL(builder.toString());

            Debug.Log(builder.toString());

            builder.delete(0, builder.length());

            //Trigger para eliminar los videos correspondientes a las notificaciones borradas
            builder.append("CREATE TRIGGER delete_records_from_").append(NotificationsContract.Videos.TABLE_NAME).append(" BEFORE DELETE ON ").
                    append(NotificationsContract.Notifications.TABLE_NAME).append(" FOR EACH ROW BEGIN ").
                    append("DELETE FROM ").append(NotificationsContract.Videos.TABLE_NAME).
                    append(" WHERE ").append(NotificationsContract.Videos.TABLE_NAME).append('.').
                    append(NotificationsContract.Videos.ID_NOTIFICATION).append(" = OLD.").
                    append(NotificationsContract.Notifications._ID).append("; END;");

            // Same per-row cleanup for videos, keyed on OLD._id of the notification being deleted.
            db.execSQL(builder.toString());

            Debug.Log(builder.toString());

            builder.delete(0, builder.length());

            //Trigger para eliminar los locations correspondientes a las notificaciones borradas
            builder.append("CREATE TRIGGER delete_records_from_").append(NotificationsContract.Locations.TABLE_NAME).append(" BEFORE DELETE ON ").
                    append(NotificationsContract.Notifications.TABLE_NAME).append(" FOR EACH ROW BEGIN ").
                    append("DELETE FROM ").append(NotificationsContract.Locations.TABLE_NAME).
                    append(" WHERE ").append(NotificationsContract.Locations.TABLE_NAME).append('.').
                    append(NotificationsContract.Locations.ID_NOTIFICATION).append(" = OLD.").
                    append(NotificationsContract.Notifications._ID).append("; END;");

            // Same per-row cleanup for locations, which completes the set of three child tables.
            db.execSQL(builder.toString());

            Debug.Log(builder.toString());

            builder.delete(0, builder.length());

            Debug.Log("Base de datos creada correctamente.");

        }

        /**
         * Rebuilds the schema rather than migrating it, and takes the same path for every version
         * change without looking at oldVersion or newVersion. refreshVersionCode must run first
         * because it reads the notifications table that the next statement drops. onCreate then
         * recreates the empty schema.
         */
        @Override
        public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {

            refreshVersionCode(db);

            Debug.Log("Ejecutar actualizacion de la base de datos...");

            StringBuilder builder = new StringBuilder();

            builder.append("DROP TABLE IF EXISTS ");
            builder.append(NotificationsContract.Notifications.TABLE_NAME);

            // In SQLite, dropping a table also drops the triggers defined on it, so the three
            // delete triggers go away with this statement.
            db.execSQL(builder.toString());

            Debug.Log(builder.toString());

            builder.delete(0, builder.length());

            builder.append("DROP TABLE IF EXISTS ");
            builder.append(NotificationsContract.Images.TABLE_NAME).append(';');
            builder.append("DROP TRIGGER IF EXIST ");
            builder.append(NotificationsContract.Images.TABLE_NAME).append(".delete_records_from_").
                    append(NotificationsContract.Images.TABLE_NAME).append(';');

            db.execSQL(builder.toString());

            Debug.Log(builder.toString());

            builder.delete(0, builder.length());

            builder.append("DROP TABLE IF EXISTS ");
            builder.append(NotificationsContract.Videos.TABLE_NAME).append(';');
            builder.append("DROP TRIGGER IF EXIST ");
            builder.append(NotificationsContract.Videos.TABLE_NAME).append(".delete_records_from_").
                    append(NotificationsContract.Videos.TABLE_NAME).append(';');

            db.execSQL(builder.toString());

            Debug.Log(builder.toString());

            builder.delete(0, builder.length());

            builder.append("DROP TABLE IF EXISTS ");
            builder.append(NotificationsContract.Locations.TABLE_NAME).append(';');
            builder.append("DROP TRIGGER IF EXIST ");
            builder.append(NotificationsContract.Locations.TABLE_NAME).append(".delete_records_from_").
                    append(NotificationsContract.Locations.TABLE_NAME).append(';');

            db.execSQL(builder.toString());

            Debug.Log(builder.toString());

            builder.delete(0, builder.length());

            onCreate(db);

        }
    }

    /**
     * Throws IllegalArgumentException when the projection names a column outside the matched
     * table's list, for example {"title", "foo"} on notifications. A null projection passes with
     * no check. An unknown URI is rejected here, before query touches the database.
     */
    private void checkColumns(Uri uri, String[] projection) {

        String[] available;

        switch (sUriMatcher.match(uri)) {

            case NOTIFICATIONS:
            case NOTIFICATION_ID:
                available = new String[] {
                        NotificationsContract.Notifications._ID,
                        NotificationsContract.Notifications.VERSION_CODE,
                        NotificationsContract.Notifications.CATEGORY,
                        NotificationsContract.Notifications.CREATED_AT,
                        NotificationsContract.Notifications.START_DATE,
                        NotificationsContract.Notifications.END_DATE,
                        NotificationsContract.Notifications.TITLE,
                        NotificationsContract.Notifications.DESCRIPTION,
                        NotificationsContract.Notifications.COVER_IMAGE,
                        NotificationsContract.Notifications.IS_NEW,
                        NotificationsContract.Notifications.DATE_CALENDAR
                };
                break;

            case IMAGES:
            case IMAGE_ID:
                available = new String[] {
                    NotificationsContract.Images._ID,
                    NotificationsContract.Images.ID_NOTIFICATION,
                    NotificationsContract.Images.IMAGE_URL
                };
                break;

            case VIDEOS:
            case VIDEO_ID:
                available = new String[] {
                    NotificationsContract.Videos._ID,
                    NotificationsContract.Videos.ID_NOTIFICATION,
                    NotificationsContract.Videos.URL_VIDEO
                };
                break;

            case LOCATIONS:
            case LOCATION_ID:
                available = new String[] {
                    NotificationsContract.Locations._ID,
                    NotificationsContract.Locations.ID_NOTIFICATION,
                    NotificationsContract.Locations.COUNTRY,
                    NotificationsContract.Locations.CITY,
                    NotificationsContract.Locations.ADDRESS,
                    NotificationsContract.Locations.ALIAS,
                    NotificationsContract.Locations.LATITUDE,
                    NotificationsContract.Locations.LONGITUDE
                };
                break;

            default:
                throw new IllegalArgumentException("URI desconocida: " + uri);

        }

        if (projection != null) {

            // Comparing sets ignores order and duplicates, so a projection like {"title", "title"}
            // is accepted.
            HashSet<String> requestedColumns = new HashSet<String>(Arrays.asList(projection));

            HashSet<String> availableColumns = new HashSet<String>(Arrays.asList(available));

            if (!availableColumns.containsAll(requestedColumns)) {
                throw new IllegalArgumentException("Columnas desconocidas en la proyeccion de " + uri);
            }

        }

    }

    /**
     * Deletes from the matched table and returns the row count from SQLiteDatabase.delete. An id
     * URI narrows the caller's where: for notifications/5 with where "is_new=1" the statement uses
     * "_id=5 AND (is_new=1)". Deleting notifications also removes their images, videos and
     * locations through the triggers.
     */
    @Override
    public int delete(Uri uri, String where, String[] whereArgs) {

        SQLiteDatabase db = mDBHeper.getWritableDatabase();

        // idCol stays empty except for id URIs, and hasID guards every use of it.
        String table, idCol = "";

        boolean hasID = false;

        int match = sUriMatcher.match(uri);

        switch(match) {

            case NOTIFICATIONS:
            case NOTIFICATION_ID:
                table = NotificationsContract.Notifications.TABLE_NAME;
                if (match == NOTIFICATION_ID) {
                    hasID = true;
                    idCol = NotificationsContract.Notifications._ID;
                }
                break;

            case IMAGES:
            case IMAGE_ID:
                table = NotificationsContract.Images.TABLE_NAME;
                if (match == IMAGE_ID) {
                    hasID = true;
                    idCol = NotificationsContract.Images._ID;
                }
                break;

            case VIDEOS:
            case VIDEO_ID:
                table = NotificationsContract.Videos.TABLE_NAME;
                if (match == VIDEO_ID) {
                    hasID = true;
                    idCol = NotificationsContract.Videos._ID;
                }
                break;

            case LOCATIONS:
            case LOCATION_ID:
                table = NotificationsContract.Locations.TABLE_NAME;
                if (match == LOCATION_ID) {
                    hasID = true;
                    idCol = NotificationsContract.Locations._ID;
                }
                break;

            default:
                throw new IllegalArgumentException("URI desconocida: " + uri);

        }

        String finalWhere;

        if (hasID) {

            // Segment 1 is the digits matched by "#", since the path has the form <table>/<id>.
            final String id = uri.getPathSegments().get(1);

            finalWhere = idCol + "=" + id

                    + (!TextUtils.isEmpty(where) ? " AND (" + where + ')' : "");

        } else {

            // With no id, the caller's where is used as given, and a null where deletes every row
            // in the table.
            finalWhere = where;

        }

        int count = db.delete(table, finalWhere, whereArgs);

        // Observers of this URI are notified even when count is zero. That includes query cursors
        // registered on it or on an ancestor URI.
        getContext().getContentResolver().notifyChange(uri, null);

        return count;

    }

    /**
     * Returns the directory MIME type for whole-table URIs and the item type for id URIs, using
     * the contract constants.
     */
    @Override
    public String getType(Uri uri) {
        switch(sUriMatcher.match(uri)) {

            case NOTIFICATIONS:
                return NotificationsContract.Notifications.CONTENT_TYPE;

            case NOTIFICATION_ID:
                return NotificationsContract.Notifications.CONTENT_ITEM_TYPE;

            case IMAGES:
                return NotificationsContract.Images.CONTENT_TYPE;

            case IMAGE_ID:
                return NotificationsContract.Images.CONTENT_ITEM_TYPE;

            case VIDEOS:
                return NotificationsContract.Videos.CONTENT_TYPE;

            case VIDEO_ID:
                return NotificationsContract.Videos.CONTENT_ITEM_TYPE;

            case LOCATIONS:
                return NotificationsContract.Locations.CONTENT_TYPE;

            case LOCATION_ID:
                return NotificationsContract.Locations.CONTENT_ITEM_TYPE;

            default:
                throw new IllegalArgumentException("URI desconocida: " + uri);

        }
    }

    /**
     * Accepts only whole-table URIs; inserting at an id URI such as images/3 throws
     * IllegalArgumentException. It returns the new row's URI and notifies observers of it.
     * SQLiteDatabase.insert returns -1 on failure, which leads to the SQLException at the end.
     */
    @Override
    public Uri insert(Uri uri, ContentValues contentValues) {

        SQLiteDatabase db = mDBHeper.getWritableDatabase();

        String table;

        switch (sUriMatcher.match(uri)) {

            case NOTIFICATIONS:
                table = NotificationsContract.Notifications.TABLE_NAME;
                break;

            case IMAGES:
                table = NotificationsContract.Images.TABLE_NAME;
                break;

            case VIDEOS:
                table = NotificationsContract.Videos.TABLE_NAME;
                break;

            case LOCATIONS:
                table = NotificationsContract.Locations.TABLE_NAME;
                break;

            default:
                throw new IllegalArgumentException("URI desconocida: " + uri);

        }

        long rowId = db.insert(table, null, contentValues);

        if (rowId > 0) {

            // rowId is SQLite's rowid. For tbl_notifications, whose _id is TEXT, this is not the
            // _id value, so the inserted _id is appended instead.
            Uri uNotificaciones = NotificationsContract.Notifications.TABLE_NAME.equals(table)
                    ? Uri.withAppendedPath(uri, contentValues.getAsString(NotificationsContract.Notifications._ID))
                    : ContentUris.withAppendedId(uri, rowId);

            // Notification goes to the new row's URI, which reaches cursors registered on the
            // table URI because query registers them for descendants too.
            getContext().getContentResolver().notifyChange(uNotificaciones, null);

            // For example, an image stored at rowid 12 gives .../images/12, and a notification
            // whose _id is "a1" gives .../notifications/a1.
            return uNotificaciones;

        }

        throw new SQLException("Error al insertar fila en " + uri);

    }

    /**
     * Only prepares the helper; the database is opened by the first call that needs it. The name
     * rewrite has to happen first because the helper passes DATABASE_NAME to SQLiteOpenHelper in
     * its constructor.
     */
    @Override
    public boolean onCreate() {

        //Renombramos el nombre de la base de datos si el paquete contiene la palabra "bluumi"
        if(getContext().getPackageName().contains("bluumi")){

            // String.replace rewrites every occurrence in the static name. Once rewritten, the
            // original word no longer appears, so running this again changes nothing.
            DATABASE_NAME = DATABASE_NAME.replace("bridario", "bluumi");

        }

        mDBHeper = new NotificationsDBHelper(getContext());

        // Returning true reports that the provider loaded.
        return true;

    }

    /**
     * Validates the projection, sets up a SQLiteQueryBuilder for the matched table and runs it on
     * the readable database. With no sortOrder, the contract's default applies, such as "is_new,
     * created_at DESC" for notifications. For id URIs, appendWhere adds "_id=<id>" and the builder
     * ANDs it with the caller's where.
     */
    @Override
    public Cursor query(Uri uri, String[] projection, String where, String[] whereArgs, String sortOrder) {

        // Runs first so that an unknown URI or column fails before any database work.
        checkColumns(uri, projection);

        SQLiteQueryBuilder qb = new SQLiteQueryBuilder();

        String orderBy;

        switch (sUriMatcher.match(uri)) {

            case NOTIFICATIONS:
            case NOTIFICATION_ID:
                qb.setTables(NotificationsContract.Notifications.TABLE_NAME);
                orderBy = NotificationsContract.Notifications.DEFAULT_SORT_ORDER;
                qb.setProjectionMap(sNotificationsProjectionMap);
                // Matches the URI again to tell the id form apart from the table form, since both
                // share this case.
                if (sUriMatcher.match(uri) == NOTIFICATION_ID) {
                    qb.appendWhere(NotificationsContract.Notifications._ID + "=" +
                            uri.getPathSegments().get(1));
                }
                break;

            case IMAGES:
            case IMAGE_ID:
                qb.setTables(NotificationsContract.Images.TABLE_NAME);
                orderBy = NotificationsContract.Images.DEFAULT_SORT_ORDER;
                qb.setProjectionMap(sImagesProjectionMap);
                if(sUriMatcher.match(uri) == IMAGE_ID) {
                    qb.appendWhere(NotificationsContract.Images._ID + "=" +
                            uri.getPathSegments().get(1));
                }
                break;

            case VIDEOS:
            case VIDEO_ID:
                qb.setTables(NotificationsContract.Videos.TABLE_NAME);
                orderBy = NotificationsContract.Videos.DEFAULT_SORT_ORDER;
                qb.setProjectionMap(sVideosProjectionMap);
                if(sUriMatcher.match(uri) == VIDEO_ID) {
                    qb.appendWhere(NotificationsContract.Videos._ID + "=" +
                            uri.getPathSegments().get(1));
                }
                break;

            case LOCATIONS:
            case LOCATION_ID:
                qb.setTables(NotificationsContract.Locations.TABLE_NAME);
                orderBy = NotificationsContract.Locations.DEFAULT_SORT_ORDER;
                qb.setProjectionMap(sLocationsProjectionMap);
                if(sUriMatcher.match(uri) == LOCATION_ID) {
                    qb.appendWhere(NotificationsContract.Locations._ID + "=" +
                            uri.getPathSegments().get(1));
                }
                break;

            default:
                throw new IllegalArgumentException("URI desconocida " + uri);

        }

        if(!TextUtils.isEmpty(sortOrder)) {
            orderBy = sortOrder;
        }

        SQLiteDatabase db = mDBHeper.getReadableDatabase();

        // No GROUP BY or HAVING is used. When projection is null, the builder selects every column
        // listed in the projection map.
        Cursor c = qb.query(db, projection, where, whereArgs, null, null, orderBy);

        // setNotificationUri listens on this URI and its descendants, so a notifyChange on
        // notifications/5 from insert, update or delete also reaches a cursor opened on
        // notifications.
        c.setNotificationUri(getContext().getContentResolver(), uri);

        return c;

    }

    /**
     * Supports only the notifications table; images, videos and locations URIs all throw
     * IllegalArgumentException. For notifications/5 with where "is_new=1", the rows updated are
     * those matching "_id=5 AND (is_new=1)". The count comes from SQLiteDatabase.update.
     */
    @Override
    public int update(Uri uri, ContentValues values, String where, String[] whereArgs) {

        SQLiteDatabase db = mDBHeper.getWritableDatabase();

        int count;

        switch (sUriMatcher.match(uri)) {

            case NOTIFICATIONS:
                count = db.update(NotificationsContract.Notifications.TABLE_NAME, values, where, whereArgs);
                break;

            case NOTIFICATION_ID:
                final String id = uri.getPathSegments().get(1);
                count = db.update(NotificationsContract.Notifications.TABLE_NAME, values, NotificationsContract.Notifications._ID + "=" + id
                        + (!TextUtils.isEmpty(where) ? " AND (" + where + ')' : ""), whereArgs);
                break;

            default:
                throw new IllegalArgumentException("URI desconocida: " + uri);

        }

        // Observers are notified whatever the count, including when no row changed.
        getContext().getContentResolver().notifyChange(uri, null);

        return count;
    }
}
