package net.bridario.core.v1.commons.components.provider;

import android.content.ContentResolver;
import android.net.Uri;
import android.provider.BaseColumns;

/**
 * Column names, URIs and MIME types shared by AlertProvider and its clients. Each nested class is
 * one table, and its _ID column comes from BaseColumns. Each CONTENT_URI path is one that
 * AlertProvider's UriMatcher accepts, and adding "/#" to it addresses a single row.
 */
public final class AlertContract {
    /**
     * Must equal the authority the provider is registered under, because every CONTENT_URI here
     * and every UriMatcher pattern in AlertProvider is built from it.
     */
    public static final String AUTHORITY = "net.bridario.provider.demoja5291id4767.alerts";

    /**
     * Holds constants only and is never instantiated.
     */
    private AlertContract() {

    }

    /**
     * Tabla de alertas
     */
    public static final class Alerts implements BaseColumns {

        /*
        * The table name offered by this provider
        */
        public static final String TABLE_NAME = "tbl_alerts";
        /**
         * Stored as INTEGER. Before an upgrade, AlertProvider saves the minimum of this column
         * minus one to preferences.
         */
        public static final String VERSION_CODE = "version";
        public static final String TITLE = "title";
        public static final String DESCRIPTION = "description";
        /**
         * Stored as INTEGER. DEFAULT_SORT_ORDER sorts by this column first, ascending, because its
         * DESC applies to the title alone.
         */
        public static final String IS_NEW = "is_new";
        public static final String RANGE = "range";
        public static final String INSERT_DATE_DB = "insert_date_db";


        /**
         * The content:// style URL for this table
         */
        public static final Uri CONTENT_URI = Uri.parse("content://" + AUTHORITY + "/alerts");

        /**
         * The MIME type of {@link #CONTENT_URI} providing a directory of alerts.
         */
        public static final String CONTENT_TYPE = ContentResolver.CURSOR_DIR_BASE_TYPE + "/vnd.publiapp.alerts";

        /**
         * The MIME type of a {@link #CONTENT_URI} sub-directory of a single alert.
         */
        public static final String CONTENT_ITEM_TYPE = ContentResolver.CURSOR_ITEM_BASE_TYPE + "/vnd.publiapp.alerts";

        /**
         * The default sort order for this table
         */
        public static final String DEFAULT_SORT_ORDER = IS_NEW + ", " + TITLE + " DESC";
    }

    /**
     * Tabla de imagenes de las alertas
     */
    public static final class Images implements BaseColumns {

        /*
        * The table name offered by this provider
        */
        public static final String TABLE_NAME = "tbl_alert_images";
        public static final String IMAGE_URL = "image_url";
        /**
         * Holds the _ID of the owning alert, which is TEXT in both tables. A trigger deletes these
         * rows when that alert is deleted.
         */
        public static final String ID_ALERT = "id_alert";

        /**
         * The content:// style URL for this table
         */
        public static final Uri CONTENT_URI = Uri.parse("content://" + AUTHORITY + "/alertsimages");

        /**
         * The MIME type of {@link #CONTENT_URI} providing a directory of images.
         */
        public static final String CONTENT_TYPE = ContentResolver.CURSOR_DIR_BASE_TYPE + "/vnd.publiapp.alertsimages";

        /**
         * The MIME type of a {@link #CONTENT_URI} sub-directory of a single image.
         */
        public static final String CONTENT_ITEM_TYPE = ContentResolver.CURSOR_ITEM_BASE_TYPE + "/vnd.publiapp.alertsimages";

        /**
         * The default sort order for this table
         */
        public static final String DEFAULT_SORT_ORDER = IMAGE_URL + " DESC";
    }

    /**
     * Tabla de videos de las alertas
     */
    public static final class Videos implements BaseColumns {

        /*
        * The table name offered by this provider
        */
        public static final String TABLE_NAME = "tbl_alert_videos";
        public static final String URL_VIDEO = "url_video";
        /**
         * Same link to Alerts._ID and the same cascading delete as Images.ID_ALERT.
         */
        public static final String ID_ALERT = "id_alert";

        /**
         * The content:// style URL for this table
         */
        public static final Uri CONTENT_URI = Uri.parse("content://" + AUTHORITY + "/alertsvideos");

        /**
         * The MIME type of {@link #CONTENT_URI} providing a directory of videos.
         */
        public static final String CONTENT_TYPE = ContentResolver.CURSOR_DIR_BASE_TYPE + "/vnd.publiapp.alertsvideos";

        /**
         * The MIME type of a {@link #CONTENT_URI} sub-directory of a single video.
         */
        public static final String CONTENT_ITEM_TYPE = ContentResolver.CURSOR_ITEM_BASE_TYPE + "/vnd.publiapp.alertsvideos";

        /**
         * The default sort order for this table
         */
        public static final String DEFAULT_SORT_ORDER = URL_VIDEO + " DESC";
    }

    /**
     * Tabla de ubicaciones de las alertas
     */
    public static final class Locations implements BaseColumns {

        /*
        * The table name offered by this provider
        */
        public static final String TABLE_NAME = "tbl_alert_locations";
        public static final String LONGITUDE = "longitude";
        public static final String LATITUDE = "latitude";
        /**
         * Same link to Alerts._ID and the same cascading delete as Images.ID_ALERT. Latitude and
         * longitude are stored as TEXT.
         */
        public static final String ID_ALERT = "id_alert";

        /**
         * The content:// style URL for this table
         */
        public static final Uri CONTENT_URI = Uri.parse("content://" + AUTHORITY + "/alertslocations");

        /**
         * The MIME type of {@link #CONTENT_URI} providing a directory of locations.
         */
        public static final String CONTENT_TYPE = ContentResolver.CURSOR_DIR_BASE_TYPE + "/vnd.publiapp.alertslocations";

        /**
         * The MIME type of a {@link #CONTENT_URI} sub-directory of a single location.
         */
        public static final String CONTENT_ITEM_TYPE = ContentResolver.CURSOR_ITEM_BASE_TYPE + "/vnd.publiapp.alertslocations";

        /**
         * The default sort order for this table
         */
        public static final String DEFAULT_SORT_ORDER = ID_ALERT + " DESC";
    }
}
