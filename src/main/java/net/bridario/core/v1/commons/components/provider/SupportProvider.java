/*
 * Serves one SQLite table of chat messages through Android's ContentProvider API. A static
 * UriMatcher turns each URI into MESSAGES, the table, or MESSAGE_ID, the table plus a numeric id,
 * and every operation switches on that code. Any other URI throws IllegalArgumentException. The
 * inner SQLiteOpenHelper is built in onCreate, opens the database lazily and creates the table on
 * first use. Insert, delete and update notify the content resolver, and query cursors register for
 * those notifications, so observers learn when rows change.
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

public class SupportProvider extends ContentProvider { 
	
	 private static final String DATABASE_NAME = "puublix_chat.db";
     private static final int DATABASE_VERSION = 5;

    /**
     * Maps each exposed column to itself; query hands it to SQLiteQueryBuilder so a projection can
     * only name these seven columns.
     */
    private static HashMap<String, String> sMessagesProjectionMap;

    private static final int MESSAGES = 1;
    private static final int MESSAGE_ID = 2;

    private static final UriMatcher sUriMatcher;

    private messagesDBHelper mDBHeper;
	
    public SupportProvider() {
        
    }
    
    /**
     * Throws for a URI outside the two message patterns, or for a projection naming any column
     * outside the seven. A null projection passes and means all columns. The available list must
     * stay in step with sMessagesProjectionMap and the CREATE TABLE in messagesDBHelper.
     */
    private void checkColumns(Uri uri, String[] projection){
    	String[] available = null;
    	switch (this.sUriMatcher.match(uri)) {
        case MESSAGES:
        case MESSAGE_ID:
            available = new String[] {
                    "_id", 
                    "fromIdUserDevice", 
                    "toIdUserDevice", 
                    "type", 
                    "msg", 
                    "timestamp", 
                    "is_read"
                    };
            if (projection != null) {
                // The set comparison ignores order and duplicates: {"msg","msg","_id"} passes,
                // while {"msg","body"} fails on "body".
                HashSet<String> requestedColumns = new HashSet<String>(
                        Arrays.asList(projection));
                HashSet<String> availableColumns = new HashSet<String>(
                        Arrays.asList(available));
                if (!availableColumns.containsAll(requestedColumns))
                    throw new IllegalArgumentException(
                            "Columnas desconocidas en la proyeccion de " + uri);
            }
            break;
        default:
            throw new IllegalArgumentException("URI desconocida: " + uri);
    }
    }
    
    @Override
    public int delete(Uri uri, String selection, String[] selectionArgs) {
        SQLiteDatabase db = this.mDBHeper.getWritableDatabase();
        int i;
        // stays true for the collection URI; cleared for a single-row URI
        boolean disabled_invoiced = true;
        String pk = "";
        
        // MESSAGE_ID falls through into MESSAGES so both share one delete call; the flag and pk
        // set first decide whether the id filter is added.
        switch(this.sUriMatcher.match(uri)){
        	case MESSAGE_ID:
        		pk = "_id";
        		disabled_invoiced = false;
        		
        	case MESSAGES:
        		if(disabled_invoiced == false){
        			// For .../chatMessages/42 the path segments are ["chatMessages","42"], and the
        			// matcher's "#" makes index 1 all digits. A selection of "is_read=?" becomes
        			// "_id=42 AND (is_read=?)", and the parentheses keep an OR in it from escaping
        			// the id filter. An empty selection gives just "_id=42".
        			String id = uri.getPathSegments().get(1);
        			selection = pk + "=" + id + (!TextUtils.isEmpty(selection) ? " AND (" + selection + ')' : "");
        		}
        		// On the collection URI a null selection deletes every row; the result is the
        		// number of rows removed.
        		i = db.delete("tbl_chatMessages", selection, selectionArgs);
        		this.getContext().getContentResolver().notifyChange(uri, null);
        		return i;
        		
        	default:
        		throw new IllegalArgumentException("URI desconocida: " + uri);
        }
        
        
    }

    @Override
    public String getType(Uri uri) {
    	 // Follows the platform's dir/item MIME convention: many rows for the collection URI, one
    	 // row for the id URI.
    	 switch(this.sUriMatcher.match(uri)){
         case MESSAGES:
             return "vnd.android.cursor.dir/vnd.publiapp.chatMessages";
         case MESSAGE_ID:
             return "vnd.android.cursor.item/vnd.publiapp.chatMessages";
         default:
             throw new IllegalArgumentException("URI desconocida: "+uri);
     }
    }

    @Override
    public Uri insert(Uri uri, ContentValues values) {
    	SQLiteDatabase db = this.mDBHeper.getWritableDatabase();
        long id;
        switch(this.sUriMatcher.match(uri)){
        case MESSAGES:
        	// SQLiteDatabase.insert returns -1 rather than throwing when a row is rejected, for
        	// example when "_id" is missing (NOT NULL) or repeated (PRIMARY KEY). The check below
        	// turns that into SQLException.
        	id = db.insert("tbl_chatMessages", null, values);
            if (id > 0) {
                // The item URI is built from the caller's "_id" value, not from the rowid above.
                // It matches MESSAGE_ID only if that value is all digits.
                Uri mensajeUri = Uri.withAppendedPath(uri, values.getAsString("_id"));
                getContext().getContentResolver().notifyChange(mensajeUri, null);
                return mensajeUri;
            }
            throw new SQLException("Error al insertar fila en " + uri);
        default:
        	throw new IllegalArgumentException("URI desconocida: " + uri);
        }
    }

    @Override
    public boolean onCreate() {
    	this.mDBHeper = new messagesDBHelper(this.getContext());
        return true;
    }

    @Override
    public Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs, String sortOrder) {
    	// Runs before any builder setup, so an unknown URI or column fails before the database is
    	// opened.
    	checkColumns(uri, projection);
        SQLiteQueryBuilder queryBuilder = new SQLiteQueryBuilder();
        // stays true for the collection URI; cleared for a single-row URI
        boolean disabled_invoiced = true;
        int match = this.sUriMatcher.match(uri);
        
        switch(match){
        
        case MESSAGE_ID:
        	disabled_invoiced = false;
        case MESSAGES:
        	queryBuilder.setTables("tbl_chatMessages");
        	queryBuilder.setProjectionMap(sMessagesProjectionMap);
        	
        	if(disabled_invoiced == false){
        		// The builder ANDs this clause with the caller's selection, so .../chatMessages/7
        		// restricts the result to _id=7 on top of any selection given.
        		String invoiceId = uri.getPathSegments().get(1);
        		queryBuilder.appendWhere("_id" + "=" + invoiceId);
        	}
        	
        	 break;
        default:
        	throw new IllegalArgumentException("URI desconocida " + uri);
        }
        
        SQLiteDatabase db = this.mDBHeper.getReadableDatabase();
        Cursor c = queryBuilder.query(db, projection, selection, selectionArgs, null, null, null);
        // Registers the cursor on this URI and its descendants, so a change notified on an item
        // URI also reaches cursors over the collection URI.
        c.setNotificationUri(getContext().getContentResolver(), uri);
        return c;
    }

    @Override
    public int update(Uri uri, ContentValues values, String selection, String[] selectionArgs) {
    	SQLiteDatabase db = mDBHeper.getWritableDatabase();
        int i = 0;
        // Only the collection URI is accepted; to change one row, callers pass a selection such as
        // "_id=?", since an id URI throws here.
        switch (sUriMatcher.match(uri)) {
        case MESSAGES:
            i = db.update("tbl_chatMessages", values, selection, selectionArgs);
            break;
        default:
            throw new IllegalArgumentException("URI desconocida: " + uri);
        }
        getContext().getContentResolver().notifyChange(uri, null);
        return i;
    }
    
    
    
    /* Static stuffs */
    
    static{
    	sUriMatcher = new UriMatcher(UriMatcher.NO_MATCH);
        sUriMatcher.addURI("net.bridario.provider.demoja5291id4767.chatMessages", "chatMessages", MESSAGES);
        // "#" matches a single segment of digits only, so .../chatMessages/abc returns NO_MATCH.
        sUriMatcher.addURI("net.bridario.provider.demoja5291id4767.chatMessages", "chatMessages" + "/#", MESSAGE_ID);

        sMessagesProjectionMap = new HashMap<String, String>();
        sMessagesProjectionMap.put("_id", "_id");
        sMessagesProjectionMap.put("fromIdUserDevice","fromIdUserDevice");
        sMessagesProjectionMap.put("toIdUserDevice","toIdUserDevice");
        sMessagesProjectionMap.put("type","type");
        sMessagesProjectionMap.put("msg","msg");
        sMessagesProjectionMap.put("timestamp","timestamp");
        sMessagesProjectionMap.put("is_read","is_read");
        
    }
    
    /* Inner stuffs */
	
	class messagesDBHelper extends SQLiteOpenHelper{
		
		public messagesDBHelper(Context context) {
			super(context, DATABASE_NAME, null, DATABASE_VERSION);
			
		}

		@Override
		public void onCreate(SQLiteDatabase db) {
			Debug.Log("Creando base de datos...");
			// Builds the table with _id as a TEXT primary key and six more TEXT columns, so
			// timestamp and is_read are stored as text too.
			StringBuilder sql_stmt = new StringBuilder();
			sql_stmt.append("CREATE TABLE ");
			sql_stmt.append("tbl_chatMessages");
			sql_stmt.append(" (");
			/* ESTRUCTURA DE LA TABLA */
			sql_stmt.append("_id");
			sql_stmt.append(" ");
			sql_stmt.append("TEXT NOT NULL PRIMARY KEY");
			sql_stmt.append(",");
			sql_stmt.append("fromIdUserDevice");
			sql_stmt.append(" ");
			sql_stmt.append("TEXT");
			sql_stmt.append(","); 
			sql_stmt.append("toIdUserDevice");
			sql_stmt.append(" ");
			sql_stmt.append("TEXT");
			sql_stmt.append(","); 
			sql_stmt.append("type");
			sql_stmt.append(" ");
			sql_stmt.append("TEXT");
			sql_stmt.append(","); 
			sql_stmt.append("msg");
			sql_stmt.append(" ");
			sql_stmt.append("TEXT");
			sql_stmt.append(","); 
			sql_stmt.append("timestamp");
			sql_stmt.append(" ");
			sql_stmt.append("TEXT");
			sql_stmt.append(","); 
			sql_stmt.append("is_read");
			sql_stmt.append(" ");
			sql_stmt.append("TEXT");
			sql_stmt.append(");");
			// Runs only when the helper finds no database; editing the statement does not alter a
			// database that already exists.
			db.execSQL(sql_stmt.toString());
			Debug.Log(sql_stmt.toString());
			sql_stmt.setLength(0);
			Debug.Log("Base de datos creada correctamente.");
		}

		@Override
		public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
			
		}
		
	}
}
