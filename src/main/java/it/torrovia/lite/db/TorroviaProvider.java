/*
 * Exposes the t_risultati table through a ContentProvider under two URI forms: the whole table and
 * a single row given by numeric id. onCreate must run first, since every operation gets its
 * database from the helper it creates. A row URI's id is added to the caller's selection with
 * "and", and selection arguments fill only the caller's own placeholders. Every write notifies
 * observers on the request URI. query ties its cursor to that URI, so list adapters watching the
 * cursor can refresh.
 */
package it.torrovia.lite.db;

import android.content.ContentProvider;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.UriMatcher;
import android.database.Cursor;
import android.database.SQLException;
import android.database.sqlite.SQLiteConstraintException;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteQueryBuilder;
import android.net.Uri;
import android.text.TextUtils;
import android.util.Log;

import java.util.HashMap;
import java.util.Map;

/**
* A ContentProvider implementation exposing the t_risultati table.
*/
public class TorroviaProvider extends ContentProvider {

    private static final String AUTHORITY = "it.torrovia.lite.db.TorroviaProvider";

	private static final String DEBUG_TAG = "TorroviaProvider";
    
    public static final int RISULTATI = 100;

    public static final int RISULTATI_ID = 110;

	private static final UriMatcher sUriMatcher;

	private static final String RISULTATI_BASE_PATH = "t_risultati";

	public static final Uri CONTENT_URI = Uri.parse("content://" + AUTHORITY + "/"+ RISULTATI_BASE_PATH);

	private DatabaseHelper mDB;

    static {
        // With NO_MATCH, unregistered URIs match as -1, which each method rejects with
        // IllegalArgumentException. The "#" wildcard matches only a numeric segment.
        sUriMatcher = new UriMatcher(UriMatcher.NO_MATCH);
        
        // to get entries
        sUriMatcher.addURI(AUTHORITY, RISULTATI_BASE_PATH, RISULTATI);
        
        // to get a particular entry
        sUriMatcher.addURI(AUTHORITY, RISULTATI_BASE_PATH+"/#", RISULTATI_ID);
        
    }
    
    @Override
    public int delete(Uri uri, String where, String[] whereArgs) {
        int count;
        int match = sUriMatcher.match(uri);
        SQLiteDatabase db = mDB.getWritableDatabase();

        switch (match)
        {
	        case RISULTATI:
	        {
	            count = db.delete("t_risultati", where, whereArgs);
	            break;
	        }
	        case RISULTATI_ID:
	        {
	         	String segment = uri.getLastPathSegment();
	            if (TextUtils.isEmpty(where))
	            {
	                // With no caller condition, only the row whose _id equals the last path
	                // segment is deleted.
	                count = db.delete("t_risultati", "_id=" + segment, null);
	            }
	            else
	            {
	                // Example: a where of "risultato > ?" on .../t_risultati/42 becomes "risultato
	                // > ? and _id=42", and whereArgs fill only the "?".
	                count = db.delete("t_risultati", where + " and _id=" + segment, whereArgs);
	            }
	            break;
	        }
	        default: 
	        	throw new IllegalArgumentException(
	                "Unknown or Invalid URI " + uri);
        }
        // Observers are notified even when nothing was deleted.
        getContext().getContentResolver().notifyChange(uri, null);
        
        return count;
    }
    
    @Override
    public String getType(Uri uri) {
		// No MIME type is reported for either URI form.
		return null;
    }
    

    @Override
    public Uri insert(Uri uri, ContentValues values) {
        // Inserts go only to the table URI; a row URI is rejected.
        if (sUriMatcher.match(uri) != RISULTATI)
        {
            throw new IllegalArgumentException("Invalid URI for insert");
        }
        
        SQLiteDatabase db = mDB.getWritableDatabase();
        
        try
        {
            // insertOrThrow raises an exception instead of returning -1. A constraint violation is
            // caught below and yields null, so a duplicate insert is only logged.
            long rowId = db.insertOrThrow("t_risultati", null, values);
            if (rowId <= 0)
            {
                throw new SQLException("Failed to insert row into " + uri);
            }
            // Example: a new row 15 gives .../t_risultati/15. Observers are notified on the table
            // URI that was passed in.
            Uri retUri = ContentUris.withAppendedId(uri, rowId);
            getContext().getContentResolver().notifyChange(uri, null);
            return retUri;
        }
        catch (SQLiteConstraintException oopse) 
        {
        	Log.i(DEBUG_TAG, "Ignoring constraint failure.");
        	return null;
        }
    }
    

    @Override
    public boolean onCreate() {
    	// Only the helper is created here; each operation gets its database from the helper when
    	// it runs.
    	mDB = new DatabaseHelper(getContext());
        return true;
    }
    

    @Override
    public Cursor query(Uri uri, String[] projection, String selection,
            String[] selectionArgs, String sortOrder)
    {
        SQLiteQueryBuilder qb = new SQLiteQueryBuilder();

        qb.setTables("t_risultati");
        // The projection map is built from the requested projection itself. Any requested column
        // passes strict mode, and a null projection leaves the map empty, which gives all columns.
        qb.setStrict(true);

        Map<String, String> projectionMap = new HashMap<String, String>();
        if (projection != null) for (String str : projection)
        {
            projectionMap.put(str, str);
        }

        qb.setProjectionMap(projectionMap);


        int match = sUriMatcher.match(uri);
        String where;

        switch (match)
        {
            case RISULTATI:
            {
              where = selection;
              break;
            }
            case RISULTATI_ID:
            {
                where = "_id = " + uri.getLastPathSegment();
                if (selection != null && selection.length() > 0)
                {
                    where = selection + " and " + where;
                }
                break;
            }
            default:
                throw new IllegalArgumentException("Unknown URI");
        }

        // No grouping or having clause is used; the sort order is passed through unchanged.
        Cursor cursor = qb.query(mDB.getReadableDatabase(), projection, where,
                selectionArgs, null, null, sortOrder);
        // Ties the cursor to the request URI, so a later notifyChange on that URI from delete,
        // insert or update reaches it.
        cursor.setNotificationUri(getContext().getContentResolver(), uri);
        
        return cursor;
    }
    
    @Override
    public int update(Uri uri, ContentValues values, String selection,
            String[] selectionArgs)
    {
        int count;
        int match = sUriMatcher.match(uri);
        SQLiteDatabase db = mDB.getWritableDatabase();

        switch (match)
        {
            case RISULTATI: {
                count = db.update("t_risultati", values, selection, selectionArgs);
                break;
            }
	        case RISULTATI_ID:
	        {
	            String segment = uri.getLastPathSegment();
	            // Unlike delete, the id condition comes first here, for example "_id=42 AND
	            // risultato > ?".
	            StringBuilder where = new StringBuilder("_id=" + segment);
	            if (!TextUtils.isEmpty(selection))
	            {
	                where.append(" AND " + selection);
	            }
	            // Selection args fill only the placeholders in the caller's selection.
	            count = db.update("t_risultati", values, where.toString(), selectionArgs);
	            break;
        }
        default: {
            throw new IllegalArgumentException("Unknown URI");
        }
        }
        // Notifies on the request URI even when no row was updated.
        getContext().getContentResolver().notifyChange(uri, null);
        return count;
    }
}
