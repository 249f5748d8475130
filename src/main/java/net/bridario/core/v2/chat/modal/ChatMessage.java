/*
 * Maps one message between its fields and a content-provider row keyed by the message's numeric
 * id. values builds the full row, uri addresses a single row, save tries update before insert, and
 * read builds a fresh copy from the row. All four IActiveRecord methods go through the context's
 * ContentResolver.
 */
package net.bridario.core.v2.chat.modal;

import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.net.Uri;

import net.bridario.core.v1.commons.components.provider.SupportContract;
import net.bridario.core.v1.commons.model.IActiveRecord;

/**
 * A chat message, kept in SupportProvider's table under the service's message id (_id). The
 * database methods need the context given by setContext.
 */
public class ChatMessage implements IActiveRecord {

    private Context mContext;
    /**
     * A numeric string: uri, values and save parse it with Long.parseLong, so a non-numeric id
     * throws NumberFormatException.
     */
    private String id;
    private String from;
    private String to;
    private String type;
    private String msg;
    private String timestamp;
    /**
     * Kept as a string in the row, like every other field except the id.
     */
    private String isRead;

    public void setContext(Context context) {
        mContext = context;
    }

    private Uri uri() {
        // Appends the id to the table URI, so id "42" addresses the row ending in /42.
        return ContentUris.withAppendedId(SupportContract.ChatMessages.CONTENT_URI, Long.parseLong(id));
    }

    private ContentValues values() {
        ContentValues values = new ContentValues();
        // _ID is written explicitly, so a row keeps the service's id instead of a generated one.
        values.put(SupportContract.ChatMessages._ID, Long.parseLong(id));
        values.put(SupportContract.ChatMessages.FROM, from);
        values.put(SupportContract.ChatMessages.TO, to);
        values.put(SupportContract.ChatMessages.TYPE, type);
        values.put(SupportContract.ChatMessages.MSG, msg);
        values.put(SupportContract.ChatMessages.TIMESTAMP, timestamp);
        values.put(SupportContract.ChatMessages.ISREAD, isRead);
        return values;
    }

    /** Stores the message; one already stored under its id is updated instead. */
    @Override
    public long save() {
        // An update that matches a row returns its own id without inserting, so a second save
        // rewrites the row instead of adding one.
        if (update()) {
            return Long.parseLong(id);
        }
        // Otherwise the id is read back from the URI the provider returns for the insert.
        return ContentUris.parseId(mContext.getContentResolver()
                .insert(SupportContract.ChatMessages.CONTENT_URI, values()));
    }

    @Override
    public Object read() {
        Cursor c = mContext.getContentResolver().query(uri(), null, null, null, null);
        if (c == null) {
            return null;
        }
        try {
            // No stored row gives null, as does a null cursor.
            if (!c.moveToFirst()) {
                return null;
            }
            ChatMessage stored = new ChatMessage();
            stored.setContext(mContext);
            // The copy reuses this object's id and context; the other fields come from the row.
            stored.setId(id);
            stored.setFrom(c.getString(c.getColumnIndex(SupportContract.ChatMessages.FROM)));
            stored.setTo(c.getString(c.getColumnIndex(SupportContract.ChatMessages.TO)));
            stored.setType(c.getString(c.getColumnIndex(SupportContract.ChatMessages.TYPE)));
            stored.setMsg(c.getString(c.getColumnIndex(SupportContract.ChatMessages.MSG)));
            stored.setTimestamp(c.getString(c.getColumnIndex(SupportContract.ChatMessages.TIMESTAMP)));
            stored.setIsRead(c.getString(c.getColumnIndex(SupportContract.ChatMessages.ISREAD)));
            return stored;
        } finally {
            // Closed on every path, including the early null return.
            c.close();
        }
    }

    @Override
    public boolean update() {
        // Matched by a bound _ID argument; true when at least one row changed.
        return mContext.getContentResolver().update(SupportContract.ChatMessages.CONTENT_URI, values(),
                SupportContract.ChatMessages._ID + "=?", new String[]{id}) > 0;
    }

    @Override
    public boolean delete() {
        // Deletes through the row URI; true when at least one row was removed.
        return mContext.getContentResolver().delete(uri(), null, null) > 0;
    }

    public String getId() {
        return id;
    }

    public void setId(String id) {
        this.id = id;
    }

    public String getFrom() {
        return from;
    }

    public void setFrom(String from) {
        this.from = from;
    }

    public String getTo() {
        return to;
    }

    public void setTo(String to) {
        this.to = to;
    }

    public String getType() {
        return type;
    }

    public void setType(String type) {
        this.type = type;
    }

    public String getMsg() {
        return msg;
    }

    public void setMsg(String msg) {
        this.msg = msg;
    }

    public String getTimestamp() {
        return timestamp;
    }

    public void setTimestamp(String timestamp) {
        this.timestamp = timestamp;
    }

    public String getIsRead() {
        return isRead;
    }

    public void setIsRead(String isRead) {
        this.isRead = isRead;
    }
}
