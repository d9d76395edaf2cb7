/*
 * Exposes the Note table through content URIs. A static UriMatcher turns each URI into a code for
 * all notes, one note by numeric id, or a note count; delete, getType, insert, query and update
 * switch on that code and throw IllegalArgumentException for anything else. Queries run through a
 * builder limited by a static projection map, writes use the writable database from dbManager and
 * then notify the content resolver, and returned cursors watch their own URI for those notices.
 */
package com.fenlatro.mobile.tripjournal.persistence.sql;

import android.content.ContentUris;
import android.content.ContentValues;
import android.content.UriMatcher;
import android.database.Cursor;
import android.database.SQLException;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteQueryBuilder;
import android.net.Uri;
import android.text.TextUtils;

import java.util.HashMap;

public class NoteContentProvider extends ContentProviderBase {
    private static final String TAG = "NoteProvider";
    
    /**
     * note database structure
     */
    private static HashMap<String, String> noteProjectionMap;

    private static HashMap<String, String> noteCountProjectionMap;
    
    /**
     * note db uri matcher
     */
    private static final UriMatcher uriMatcher;
    private static final int NOTES = 1;
    private static final int NOTE = 2;
    private static final int NOTES_COUNT = 3;

    static {
        uriMatcher = new UriMatcher(UriMatcher.NO_MATCH);
        uriMatcher.addURI("com.fenlatro.provider.Note", "note", NOTES);
        // Order of registration does not matter: notecount is a fixed segment and note/# accepts
        // only digits, so note/12 gives NOTE and notecount gives NOTES_COUNT.
        uriMatcher.addURI("com.fenlatro.provider.Note", "notecount",
                NOTES_COUNT);
        uriMatcher.addURI("com.fenlatro.provider.Note", "note/#",
        		NOTE);
        noteProjectionMap = new HashMap<String, String>();
        noteCountProjectionMap = new HashMap<String, String>();
        // Requesting column "1" on the count URI runs count(*) over the matching notes; with no
        // group by the cursor holds one row.
        noteCountProjectionMap.put("1", "count(*)");

        // Identity entries pass the six note columns through under their own names.
        noteProjectionMap.put("_id",
        		"_id");
        noteProjectionMap.put("Created", 
        		"Created");
        noteProjectionMap.put("Text", 
        		"Text");
        noteProjectionMap.put("TripId", 
        		"TripId");
        noteProjectionMap.put("WaypointId", 
        		"WaypointId");
        noteProjectionMap.put("Image", 
        		"Image");
    }

    @Override
    public int delete(Uri uri, String where, String[] whereArgs) {
        SQLiteDatabase db = dbManager.getWritableDatabase();
        int count;
        switch (uriMatcher.match(uri)) {
        case NOTES:
            count = db.delete("Note", where, whereArgs);
            break;

        case NOTE:
            // For .../note/12 the segments are ["note", "12"], so noteId is "12".
            String noteId = uri.getPathSegments().get(1);
            // The caller's where is parenthesized before the AND, e.g. _id=12 AND (TripId=?), so
            // its operators cannot widen the delete past note 12.
            count = db.delete("Note", 
            		"_id" + "=" + noteId
                    + (!TextUtils.isEmpty(where) ? " AND (" + where + ')'
                            : ""), whereArgs);
            break;
        default:
            throw new IllegalArgumentException("Unknown URI " + uri);
        }

        // Sent even when no row was deleted.
        getContext().getContentResolver().notifyChange(uri, null);
        return count;
    }

    @Override
    public String getType(Uri uri) {
        String s;
        switch (uriMatcher.match(uri)) {
        case NOTES:
            s = "vnd.android.cursor.dir/vnd.note";
            break;
        case NOTE:
            s = "vnd.android.cursor.item/vnd.note";
            break;
        case NOTES_COUNT:
            s = "vnd.android.cursor.dir/vnd.note";
            break;
        default:
            throw new IllegalArgumentException("Unknown URI " + uri);
        }
        return s;
    }

    @Override
    public Uri insert(Uri uri, ContentValues initialValues) {
        // Only note/# URIs are accepted; the new note's id comes from the database insert.
        if (uriMatcher.match(uri) != NOTE) {
            throw new IllegalArgumentException("Unknown URI " + uri);
        }

        ContentValues values;
        if (initialValues != null) {
            values = new ContentValues(initialValues);
        } else {
            values = new ContentValues();
        }

        SQLiteDatabase db = dbManager.getWritableDatabase();

        // Text as the null-column hack lets an empty value set still insert a row, with NULL text;
        // a result of -1 means failure.
        long rowId = db.insert("Note", 
        		"Text" , values);
        if (rowId > 0) {
            Uri noteUri = ContentUris.withAppendedId(
            		NoteMetadata.CONTENT_URI, rowId);
            getContext().getContentResolver().notifyChange(noteUri, null);

            return noteUri;
        }

        // The message carries the note text, which is null when none was given.
        throw new SQLException("Failed to insert note " + values.getAsString("Text"));
    }

    @Override
    public Cursor query(Uri uri, String[] projection, String selection,
            String[] selectionArgs, String sortOrder) {
        SQLiteQueryBuilder qb = SQLBuilderFactory.createSQLBuilder();
        String orderBy;
        String groupBy = null;
        switch (uriMatcher.match(uri)) {
        case NOTES:
            qb.setTables("Note");
            qb.setProjectionMap(noteProjectionMap);
            break;

        case NOTE:
            qb.setTables("Note");
            qb.setProjectionMap(noteProjectionMap);
            // The builder ANDs this id test with any caller selection.
            qb.appendWhere("_id" + "="
                    + uri.getPathSegments().get(1));
            break;

        case NOTES_COUNT:
            qb.setTables("Note");
            qb.setProjectionMap(noteCountProjectionMap);
            break;
        default:
            throw new IllegalArgumentException("Unknown URI " + uri);
        }

        if (TextUtils.isEmpty(sortOrder)) {
            // Column names are case-insensitive in SQLite, so this sorts by _id ascending.
            orderBy = "_ID ASC";
        } else {
            orderBy = sortOrder;
        }

        SQLiteDatabase db = dbManager.getReadableDatabase();

        Cursor c = qb.query(db, projection, selection, selectionArgs, groupBy,
                null, orderBy);

        // Notifications sent on this URI reach the cursor's observers.
        c.setNotificationUri(getContext().getContentResolver(), uri);
        return c;
    }

    @Override
    public int update(Uri uri, ContentValues values, String where, String[] whereArgs) {
        SQLiteDatabase db = dbManager.getWritableDatabase();
        int count;
        switch (uriMatcher.match(uri)) {
        case NOTES:
            count = db.update("Note", values, where, whereArgs);
            break;

        case NOTE:
            // The second path segment limits the update to one note, narrowed further by any
            // caller where.
            String wpId = uri.getPathSegments().get(1);
            count = db.update("Note", values,
            		"_id" + "=" + wpId
                    + (!TextUtils.isEmpty(where) ? " AND (" + where + ')' : ""),
                    whereArgs);
            break;
        default:
            throw new IllegalArgumentException("Unknown URI " + uri);
        }

        // Observers refresh whatever the count.
        getContext().getContentResolver()
        		.notifyChange(uri, null);
        return count;
    }
}
