/*
 * Defines the constants that describe a chat-message provider (authority, content URI, MIME types,
 * table and column names) so that the provider and its callers agree on them without creating an
 * instance.
 */
package net.bridario.core.v1.commons.components.provider;

import android.net.Uri;
import android.provider.BaseColumns;

public class SupportContract {
    public static final String AUTHORITY = "net.bridario.provider.demoja5291id4767.chatMessages";

    // para evitar que alguien crea una instancia de esta clase
    private SupportContract() {
    }

    public static final class ChatMessages implements BaseColumns {

        public static final String TABLE_NAME = "tbl_chatMessages";

        public static final Uri CONTENT_URI = Uri.parse("content://"
                + AUTHORITY + "/chatMessages");

        public static final String CONTENT_TYPE = "vnd.android.cursor.dir/vnd.publiapp.chatMessages";

        public static final String CONTENT_ITEM_TYPE = "vnd.android.cursor.item/vnd.publiapp.chatMessages";

        // Columnas
        public static final String ID = "id_chatMessage";

        public static final String TIMESTAMP = "timestamp";

        public static final String FROM = "fromIdUserDevice";

        public static final String TO = "toIdUserDevice";

        public static final String TYPE = "type";

        public static final String MSG = "msg";

        public static final String ISREAD = "is_read";

    }
}
