/*
 * Serves the MediaExport table as a content provider. A static UriMatcher turns each URI into a
 * code for the whole table, one row by numeric id, or a row count, and each method switches on
 * that code to choose its WHERE clause or projection, throwing IllegalArgumentException for any
 * other URI. Databases come from dbManager, and queries go through a builder limited by static
 * projection maps. Writes notify the content resolver of the URI they touched, and each query
 * cursor watches its own URI for those notices.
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

public class MediaExportContentProvider extends ContentProviderBase {
    private static final String TAG = "MediaExportProvider";
    
    /**
     * media export database structure
     */
    private static HashMap<String, String> mediaExportProjectionMap;

    /**
     * Maps the requested column "1" to count(*), so a count query returns a single row holding the
     * number of matching rows; a null projection also gives count(*), because the builder then
     * selects every mapped value.
     */
    private static HashMap<String, String> mediaExportCountProjectionMap;
    
    /**
     * media export db uri matcher
     */
    private static final UriMatcher uriMatcher;
    private static final int PICTURE_EXPORTS = 1;
    private static final int PICTURE_EXPORT = 2;
    private static final int PICTURE_EXPORT_COUNT = 3;

    static {
        uriMatcher = new UriMatcher(UriMatcher.NO_MATCH);
        uriMatcher.addURI("com.fenlatro.provider.PictureExport", "pictureexport", PICTURE_EXPORTS);
        // The # wildcard matches only a numeric segment, so pictureexport/42 gives PICTURE_EXPORT
        // while pictureexport/abc matches nothing.
        uriMatcher.addURI("com.fenlatro.provider.PictureExport", "pictureexport/#",
                PICTURE_EXPORT);
        uriMatcher.addURI("com.fenlatro.provider.PictureExport", "pictureexportcount",
                PICTURE_EXPORT_COUNT);
        mediaExportProjectionMap = new HashMap<String, String>();
        mediaExportCountProjectionMap = new HashMap<String, String>();
        mediaExportCountProjectionMap.put("1", "count(*)");

        // Each entry maps a column to itself, so queries through this map select these eleven
        // columns under their own names.
        mediaExportProjectionMap.put("_id",
                "_id");
        mediaExportProjectionMap.put("TripId", 
        		"TripId");
        mediaExportProjectionMap.put("WaypointId", 
        		"WaypointId");
        mediaExportProjectionMap.put("PictureId", 
        		"PictureId");
        mediaExportProjectionMap.put("ExportedTo", 
        		"ExportedTo");
        mediaExportProjectionMap.put("DefaultForWaypoint", 
        		"DefaultForWaypoint");
        mediaExportProjectionMap.put("AdditionalInformation", 
        		"AdditionalInformation");
        mediaExportProjectionMap.put("ExportAccount", 
        		"ExportAccount");
        mediaExportProjectionMap.put("UploadType", 
        		"UploadType");
        mediaExportProjectionMap.put("Privacy", 
        		"Privacy");
        mediaExportProjectionMap.put("ItemName", 
        		"ItemName");
    }

    @Override
    public int delete(Uri uri, String where, String[] whereArgs) {
        SQLiteDatabase db = dbManager.getWritableDatabase();
        int count;
        switch (uriMatcher.match(uri)) {
        case PICTURE_EXPORTS:
            count = db.delete("MediaExport", where, whereArgs);
            break;

        case PICTURE_EXPORT:
            String mediaExportId = uri.getPathSegments().get(1);
            // The caller's where is wrapped in parentheses before the AND, e.g. _id=7 AND
            // (Privacy=?), so an OR inside it cannot reach rows other than 7; whereArgs bind only
            // placeholders in that clause.
            count = db.delete("MediaExport", 
            		"_id" + "=" + mediaExportId
                    + (!TextUtils.isEmpty(where) ? " AND (" + where + ')'
                            : ""), whereArgs);
            break;
        default:
            throw new IllegalArgumentException("Unknown URI " + uri);
        }

        // Observers are notified even when nothing was deleted.
        getContext().getContentResolver().notifyChange(uri, null);
        return count;
    }

    @Override
    public String getType(Uri uri) {
        String s;
        switch (uriMatcher.match(uri)) {
        case PICTURE_EXPORTS:
            s = "vnd.android.cursor.dir/vnd.pictureexport";
            break;
        case PICTURE_EXPORT:
            s = "vnd.android.cursor.item/vnd.pictureexport";
            break;
        case PICTURE_EXPORT_COUNT:
            s = "vnd.android.cursor.dir/vnd.pictureexport";
            break;
        default:
            throw new IllegalArgumentException("Unknown URI " + uri);
        }
        return s;
    }

    @Override
    public Uri insert(Uri uri, ContentValues initialValues) {
        // Only URIs matching pictureexport/# are accepted; the table and count URIs throw here.
        if (uriMatcher.match(uri) != PICTURE_EXPORT) {
            throw new IllegalArgumentException("Unknown URI " + uri);
        }

        ContentValues values;
        // Copying leaves the caller's values untouched, and null becomes an empty set.
        if (initialValues != null) {
            values = new ContentValues(initialValues);
        } else {
            values = new ContentValues();
        }

        SQLiteDatabase db = dbManager.getWritableDatabase();

        // PictureId as the null-column hack lets SQLite insert from empty values by writing NULL
        // into that column; insert returns -1 on failure.
        long rowId = db.insert("MediaExport", 
        		"PictureId" , values);
        if (rowId > 0) {
            Uri mediaExportUri = ContentUris.withAppendedId(
            		MediaExportMetadata.CONTENT_URI, rowId);
            getContext().getContentResolver().notifyChange(mediaExportUri, null);

            return mediaExportUri;
        }

        throw new SQLException("Failed to insert media export " + values.getAsString("PictureId"));
    }

    @Override
    public Cursor query(Uri uri, String[] projection, String selection,
            String[] selectionArgs, String sortOrder) {
        // The switch picks only table, projection map and, for one row, an id filter; selection
        // and sort are applied afterwards.
        SQLiteQueryBuilder qb = SQLBuilderFactory.createSQLBuilder();
        String orderBy;
        String groupBy = null;
        switch (uriMatcher.match(uri)) {
        case PICTURE_EXPORTS:
            qb.setTables("MediaExport");
            qb.setProjectionMap(mediaExportProjectionMap);
            break;

        case PICTURE_EXPORT:
            qb.setTables("MediaExport");
            qb.setProjectionMap(mediaExportProjectionMap);
            // The builder ANDs this id test with the caller's selection.
            qb.appendWhere("_id" + "="
                    + uri.getPathSegments().get(1));
            break;

        case PICTURE_EXPORT_COUNT:
            qb.setTables("MediaExport");
            qb.setProjectionMap(mediaExportCountProjectionMap);
            break;
        default:
            throw new IllegalArgumentException("Unknown URI " + uri);
        }

        if (TextUtils.isEmpty(sortOrder)) {
            // SQLite compares column names without regard to case, so this sorts by _id ascending.
            orderBy = "_Id ASC";
        } else {
            orderBy = sortOrder;
        }

        SQLiteDatabase db = dbManager.getReadableDatabase();

        Cursor c = qb.query(db, projection, selection, selectionArgs, groupBy,
                null, orderBy);

        // Later notifyChange calls on this URI reach observers of the returned cursor.
        c.setNotificationUri(getContext().getContentResolver(), uri);
        return c;
    }

    @Override
    public int update(Uri uri, ContentValues values, String where, String[] whereArgs) {
        SQLiteDatabase db = dbManager.getWritableDatabase();
        int count;
        switch (uriMatcher.match(uri)) {
        case PICTURE_EXPORTS:
            count = db.update("MediaExport", values, where, whereArgs);
            break;

        case PICTURE_EXPORT:
            String wpId = uri.getPathSegments().get(1);
            // As in delete, the second path segment limits the update to that row, and any caller
            // where narrows it further.
            count = db.update("MediaExport", values,
            		"_id" + "=" + wpId
                    + (!TextUtils.isEmpty(where) ? " AND (" + where + ')' : ""),
                    whereArgs);
            break;
        default:
            throw new IllegalArgumentException("Unknown URI " + uri);
        }

        // Sent whatever the count, so observers refresh even if no row changed.
        getContext().getContentResolver()
        		.notifyChange(uri, null);
        return count;
    }
}
