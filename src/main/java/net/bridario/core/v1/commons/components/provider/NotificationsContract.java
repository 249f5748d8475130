/*
 * Defines the names shared by the notifications provider and its clients: one authority and, for
 * each table, its SQLite table name, content URI, MIME types, default sort order and column names.
 * Notifications is the parent table. Images, Videos and Locations rows point at a notification
 * through their id_notification column, and the provider's delete triggers rely on that link.
 */
package net.bridario.core.v1.commons.components.provider;

import android.net.Uri;
import android.provider.BaseColumns;

public final class NotificationsContract {

    /**
     * Each CONTENT_URI below is built from this value, and the provider registers its URI patterns
     * under it, so the two must stay equal or no URI will match.
     */
    public static final String AUTHORITY = "net.bridario.provider.demoja5291id4767";

    /**
     * Private so the class only holds constants and is never instantiated.
     */
    private NotificationsContract() {

    }

    public static final class Notifications implements BaseColumns{

        public static final String TABLE_NAME = "tbl_notifications";

        public static final Uri CONTENT_URI = Uri.parse("content://" + AUTHORITY + "/notifications");

        public static final String CONTENT_TYPE = "vnd.android.cursor.dir/vnd.publiapp.notifications";

        public static final String CONTENT_ITEM_TYPE = "vnd.android.cursor.item/vnd.publiapp.notifications";

        /**
         * Expands to "is_new, created_at DESC": rows are sorted by is_new ascending, and within
         * each is_new value the latest created_at comes first.
         */
        public static final String DEFAULT_SORT_ORDER = String.format("%s, %s DESC", Notifications.IS_NEW, Notifications.CREATED_AT);

        public static final String VERSION_CODE = "version";

        public static final String CATEGORY = "id_category";

        public static final String CREATED_AT = "created_at";

        public static final String START_DATE = "start_date";

        public static final String END_DATE = "end_date";

        public static final String TITLE = "title";

        public static final String DESCRIPTION = "description";

        public static final String COVER_IMAGE = "cover_image";

        public static final String DATE_CALENDAR = "dateCalendar";

        /**
         * The first sort key, so its stored integer value decides which group of rows is listed
         * first.
         */
        public static final String IS_NEW = "is_new";

    }

    public static final class Images implements BaseColumns{

        public static final String TABLE_NAME = "tbl_images";

        public static final Uri CONTENT_URI = Uri.parse("content://" + AUTHORITY + "/images");

        public static final String CONTENT_TYPE = "vnd.android.cursor.dir/vnd.publiapp.images";

        public static final String CONTENT_ITEM_TYPE = "vnd.android.cursor.item/vnd.publiapp.images";

        public static final String DEFAULT_SORT_ORDER = String.format("%s DESC", Images.IMAGE_URL);

        /**
         * Holds the TEXT _id of the parent notification; deleting that notification deletes this
         * row through a provider trigger.
         */
        public static final String ID_NOTIFICATION = "id_notification";

        public static final String IMAGE_URL = "image_url";

    }

    public static final class Videos implements BaseColumns{

        public static final String TABLE_NAME = "tbl_videos";

        public static final Uri CONTENT_URI = Uri.parse("content://" + AUTHORITY + "/videos");

        public static final String CONTENT_TYPE = "vnd.android.cursor.dir/vnd.publiapp.videos";

        public static final String CONTENT_ITEM_TYPE = "vnd.android.cursor.item/vnd.publiapp.videos";

        public static final String DEFAULT_SORT_ORDER = String.format("%s DESC", Videos.URL_VIDEO);

        public static final String ID_NOTIFICATION = "id_notification";

        public static final String URL_VIDEO = "url_video";

    }

    public static final class Locations implements BaseColumns{

        public static final String TABLE_NAME = "tbl_locations";

        public static final Uri CONTENT_URI = Uri.parse("content://" + AUTHORITY + "/locations");

        public static final String CONTENT_TYPE = "vnd.android.cursor.dir/vnd" + ".publiapp.locations";

        public static final String CONTENT_ITEM_TYPE = "vnd.android.cursor.item/vnd.publiapp.locations";

        public static final String DEFAULT_SORT_ORDER = String.format("%s DESC", Locations.COUNTRY);

        public static final String ID_NOTIFICATION = "id_notification";

        public static final String COUNTRY = "country";

        public static final String CITY = "city";

        public static final String ADDRESS = "address";

        public static final String ALIAS = "alias";

        /**
         * The provider's schema stores this as TEXT, as it does longitude, so readers must parse
         * the number themselves.
         */
        public static final String LATITUDE = "latitude";

        public static final String LONGITUDE = "longitude";

    }
}
