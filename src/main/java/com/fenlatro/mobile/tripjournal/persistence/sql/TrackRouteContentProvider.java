/*
 * Serves track-point rows through a content provider: a UriMatcher turns each request URI into a
 * code, and each of query, insert, bulkInsert, update, delete and getType branches on that code to
 * pick a table or view and a projection map, throwing IllegalArgumentException for anything
 * unmatched. Writes go to the TrackRoute table and then notify observers of the URI, so cursors
 * registered in query can refresh. The temp and neighbor codes rebuild the shared TempTrackRoute
 * table for one trip before reading it. The database comes from the static dbManager, which is
 * also handed out by getDbManager.
 */
package com.fenlatro.mobile.tripjournal.persistence.sql;

import android.content.ContentUris;
import android.content.ContentValues;
import android.content.UriMatcher;
import android.database.Cursor;
import android.database.SQLException;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteQueryBuilder;
import android.database.sqlite.SQLiteStatement;
import android.net.Uri;
import android.text.TextUtils;

import com.fenlatro.mobile.tripjournal.common.LoggingUtil;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

/**
 * Content provider for trackroute data.
 *
 */
public class TrackRouteContentProvider extends ContentProviderBase {
    private static final String TAG = "TrackRouteProvider";

    /**
     * Built with NO_MATCH, so any URI not registered below matches to NO_MATCH and reaches the
     * default branch of each switch.
     */
    private static final UriMatcher uriMatcher;
    private static final int TRACKS = 1;
    private static final int TRACK = 2;
    private static final int TRACK_COUNT = 3;
    private static final int COMPLETE_TRACK_ROUTE = 4;
    private static final int COMPLETE_TRACK_ROUTE_TEMP = 5;
    private static final int COMPLETE_TRACK_ROUTE_NEIGHBOR = 6;

    static {
        // Create and initialize URI matcher.
        uriMatcher = new UriMatcher(UriMatcher.NO_MATCH);
        uriMatcher.addURI("com.fenlatro.provider.TrackRoute", "tracking", TRACKS);
        // The "#" wildcard matches only a numeric segment, so "tracking/abc" is not a TRACK;
        // update reads that number as path segment 1.
        uriMatcher.addURI("com.fenlatro.provider.TrackRoute", "tracking/#", TRACK);
        uriMatcher.addURI("com.fenlatro.provider.TrackRoute", "trackcount", TRACK_COUNT);
        uriMatcher.addURI("com.fenlatro.provider.TrackRoute", "completetrack", COMPLETE_TRACK_ROUTE);
        uriMatcher
            .addURI("com.fenlatro.provider.TrackRoute", "completetracktemp", COMPLETE_TRACK_ROUTE_TEMP);
        uriMatcher.addURI("com.fenlatro.provider.TrackRoute", "completetrackneighbor", COMPLETE_TRACK_ROUTE_NEIGHBOR);
    }

    /**
     * The query builder maps requested column names through these maps, and a name that is not a
     * key is rejected when the query is built; with a null projection every mapped column is
     * selected.
     */
    private static HashMap<String, String> trackProjectionMap;
    private static HashMap<String, String> trackCountProjectionMap;

    static {
        trackProjectionMap = new HashMap<String, String>();
        trackCountProjectionMap = new HashMap<String, String>();

        // The column "1" maps to the count of elements.
        trackCountProjectionMap.put("1", "count(*)");

        trackProjectionMap.put("_id", "_id");
        trackProjectionMap.put("Name", "Name");
        trackProjectionMap.put("Created", "Created");
        trackProjectionMap.put("Accuracy", "Accuracy");
        trackProjectionMap.put("SignalType", "SignalType");
        trackProjectionMap
            .put("IsSegmentBorder", "IsSegmentBorder");
        trackProjectionMap.put("Latitude", "Latitude");
        trackProjectionMap.put("Longitude", "Longitude");
        trackProjectionMap.put("ZoomLevel", "ZoomLevel");
        trackProjectionMap.put("Altitude", "Altitude");
        trackProjectionMap.put("TripId", "TripId");
        trackProjectionMap.put("SegmentId", "SegmentId");
        trackProjectionMap.put("TrackType", "TrackType");
    }

    @Override
    public int delete(Uri uri, String where, String[] whereArgs) {
        // Only the whole-table code TRACKS is accepted, so single-row deletes must pass their own
        // where clause; a null where removes every row.
        SQLiteDatabase db = dbManager.getWritableDatabase();
        int count;
        switch (uriMatcher.match(uri)) {
            case TRACKS:
                count = db.delete("TrackRoute", where, whereArgs);
                break;
            default:
                throw new IllegalArgumentException("Unknown URI " + uri);
        }

        // Observers are notified even when count is zero.
        getContext().getContentResolver().notifyChange(uri, null);
        return count;
    }

    @Override
    public String getType(Uri uri) {
        String toReturn;

        switch (uriMatcher.match(uri)) {
            case TRACKS:
                toReturn = "vnd.android.cursor.dir/vnd.trackroute";
                break;
            case TRACK:
                // TRACK is the only single-row type; the count and complete-track codes reuse the
                // directory type of TRACKS.
                toReturn = "vnd.android.cursor.item/vnd.trip.trackroute";
                break;
            case TRACK_COUNT:
                // computes count(*)
                toReturn = "vnd.android.cursor.dir/vnd.trackroute";
                break;
            case COMPLETE_TRACK_ROUTE:
                // retrieves all trackpoints
                toReturn = "vnd.android.cursor.dir/vnd.trackroute";
                break;
            default:
                throw new IllegalArgumentException("Unknown URI " + uri);
        }

        return toReturn;
    }

    @Override
    public Uri insert(Uri uri, ContentValues initialValues) {
        // Validate the requested uri
        if (uriMatcher.match(uri) != TRACK) {
            throw new IllegalArgumentException("Unknown URI " + uri);
        }

        ContentValues values;
        if (initialValues != null) {
            // Copies the caller's values so they are not changed by the insert; a null argument
            // becomes an empty set.
            values = new ContentValues(initialValues);
        } else {
            values = new ContentValues();
        }

        SQLiteDatabase db = dbManager.getWritableDatabase();

        // "Name" is the null-column hack: if values is empty, SQLite inserts NULL into Name so the
        // INSERT stays valid.
        long rowId =
            db.insert("TrackRoute", "Name", values);

        // insert returns -1 on failure, which leads to the SQLException below; on success row 42
        // gives the metadata content URI with "/42" appended.
        if (rowId > 0) {
            Uri wpUri = ContentUris.withAppendedId(TrackRouteMetadata.CONTENT_URI, rowId);
            getContext().getContentResolver().notifyChange(wpUri, null);
            return wpUri;
        }

        throw new SQLException("Failed to insert track route " + values.getAsString("Name"));
    }

    @Override
    public synchronized Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs,
                        String sortOrder) {

        SQLiteQueryBuilder qb = SQLBuilderFactory.createSQLBuilder();

        switch (uriMatcher.match(uri)) {
            case TRACKS:
                qb.setTables("TrackRoute");
                qb.setProjectionMap(trackProjectionMap);
                break;
            case COMPLETE_TRACK_ROUTE:
                qb.setTables("TrackRoute_VIEW");
                qb.setProjectionMap(trackProjectionMap);
                break;
            case TRACK_COUNT:
                qb.setTables("TrackRoute");
                qb.setProjectionMap(trackCountProjectionMap);
                break;

            // The temp table is emptied and filled again with this trip's rows from the view on
            // every query; query is synchronized, so concurrent queries take turns with it.
            case COMPLETE_TRACK_ROUTE_TEMP:
                // A writable handle is needed because this branch deletes and inserts before the
                // read.
                final SQLiteDatabase db = dbManager.getWritableDatabase();

                LoggingUtil.d(TAG, "Start the deletion of old tracks from temp table.");
                db.execSQL("delete from TempTrackRoute");

                LoggingUtil.d(TAG, "Start the inserting new tracks from view to temp table.");
                StringBuilder query = new StringBuilder();
                query.append("insert into ").append("TempTrackRoute")
                    .append(" select * from ").append("TrackRoute_VIEW")
                    .append(" where ").append("TripId")
                    .append(" = ?");

                // selectionArgs[0] must hold the trip id, so a null or empty array throws here.
                // The same array is bound again to selection in the final query, so that selection
                // needs a placeholder for every element.
                db.execSQL(query.toString(), new Object[] {selectionArgs[0]});

                LoggingUtil.d(TAG, "Get tracks from temp table.");

                qb.setTables("TempTrackRoute");
                qb.setProjectionMap(trackProjectionMap);

                break;

            case COMPLETE_TRACK_ROUTE_NEIGHBOR:
                // Rebuilds TempTrackRoute exactly as the temp case does; both codes share the one
                // table, so the latest query of either kind decides its contents.
                final SQLiteDatabase dbNeighbor = dbManager.getWritableDatabase();

                LoggingUtil.d(TAG, "Start the deletion of old tracks from temp table.");
                dbNeighbor.execSQL("delete from TempTrackRoute");

                LoggingUtil.d(TAG, "Start the inserting new tracks from view to temp table.");
                StringBuilder dbQuery = new StringBuilder();
                dbQuery.append("insert into ").append("TempTrackRoute")
                        .append(" select * from ").append("TrackRoute_VIEW")
                        .append(" where ").append("TripId")
                        .append(" = ?");

                dbNeighbor.execSQL(dbQuery.toString(), new Object[] {selectionArgs[0]});

                LoggingUtil.d(TAG, "Get tracks from temp table.");

                qb.setTables("TempTrackRoute");
                qb.setProjectionMap(trackProjectionMap);

                break;

            default:
                throw new IllegalArgumentException("Unknown URI " + uri);
        }

        // If no sort order is specified used the default
        String orderBy;
        if (TextUtils.isEmpty(sortOrder)) {
            // SQLite column names ignore case, so "_Id" sorts by the _id column.
            orderBy = "_Id ASC";
        } else {
            orderBy = sortOrder;
        }

        // Get the database and run the query
        SQLiteDatabase db = dbManager.getReadableDatabase();
        // Selection and its arguments apply to whichever table or view the branch chose, including
        // the freshly filled temp table.
        Cursor c = qb.query(db, projection, selection, selectionArgs, null, null, orderBy);
        // Fill the cursor window while this call still holds the lock on the temp table.
        c.getCount();

        // Tell the cursor what uri to watch, so it knows when its source data changes
        c.setNotificationUri(getContext().getContentResolver(), uri);
        return c;
    }

    @Override
    public int update(Uri uri, ContentValues values, String where, String[] whereArgs) {
        SQLiteDatabase db = dbManager.getWritableDatabase();
        int count;
        switch (uriMatcher.match(uri)) {
            case TRACKS:
                count = db.update("TrackRoute", values, where, whereArgs);
                break;
            case TRACK:
                // Segment 0 is "tracking" and segment 1 the numeric id. For example, "tracking/7"
                // with where "TripId=?" gives "_id=7 AND (TripId=?)", and the parentheses keep an
                // OR in the caller's clause inside the id condition.
                String wpId = uri.getPathSegments().get(1);
                count = db.update("TrackRoute", values, "_id"
                    + "=" + wpId + (!TextUtils.isEmpty(where) ? " AND (" + where + ')' : ""),
                    whereArgs);
                break;
            default:
                throw new IllegalArgumentException("Unknown URI " + uri);
        }

        getContext().getContentResolver().notifyChange(uri, null);
        return count;
    }


    /**
     * Returns each distinct segment id across all trips, in no guaranteed order; an empty table
     * gives an empty list.
     */
    public static List<Integer> getSegmentIds() {
        final SQLiteDatabase db = dbManager.getWritableDatabase();
        List<Integer> segmentIds = new ArrayList<Integer>();

        final Cursor c = db.rawQuery("select distinct SegmentId from TrackRoute", null);
        // moveToFirst is false on an empty result, which skips the loop.
        if (c.moveToFirst()) {
            while (!c.isAfterLast()) {
                segmentIds.add(c.getInt(c.getColumnIndex("SegmentId")));
                c.moveToNext();
            }

        }

        return segmentIds;
    }

    public static DatabaseManager getDbManager() {
        return dbManager;
    }

    @Override
    public int bulkInsert(Uri uri, ContentValues[] values) {
        SQLiteDatabase db;
        SQLiteStatement insert;

        // Validate the requested uri
        if (uriMatcher.match(uri) != TRACK) {
            throw new IllegalArgumentException("Unknown URI " + uri);
        }

        db = dbManager.getWritableDatabase();
        // All rows are inserted in one transaction, so either the whole batch is stored or none of
        // it is.
        db.beginTransaction();
        try {
            // The statement is compiled once and reused; each bind in the loop overwrites the
            // previous row's value at that index.
            insert = db
                .compileStatement("INSERT INTO TrackRoute("
                    + "TripId,"
                    + "SegmentId,"
                    + "Created,"
                    + "IsSegmentBorder,"
                    + "Accuracy,"
                    + "SignalType,"
                    + "Latitude,"
                    + "Longitude,"
                    + "Altitude,"
                    + "TrackType,"
                    + "ZoomLevel) "
                    + "VALUES (?,?,?,?,?,?,?,?,?,?,?)");
            for (ContentValues value : values) {
                // A missing key makes getAsInteger or getAsLong return null, and unboxing it
                // throws; setTransactionSuccessful is then skipped and the whole batch rolls back.
                insert.bindLong(1, value.getAsInteger("TripId"));
                insert.bindLong(2, value.getAsInteger("SegmentId"));
                insert.bindLong(3, value.getAsLong("Created"));
                insert.bindLong(4, value.getAsInteger("IsSegmentBorder"));
                insert.bindLong(5, value.getAsInteger("Accuracy"));
                insert.bindString(6, value.getAsString("SignalType"));
                insert.bindLong(7, value.getAsLong("Latitude"));
                insert.bindLong(8, value.getAsLong("Longitude"));
                insert.bindLong(9, value.getAsLong("Altitude"));
                insert.bindString(10, value.getAsString("TrackType"));
                insert.bindLong(11, value.getAsInteger("ZoomLevel"));
                insert.execute();
            }
            db.setTransactionSuccessful();
        } finally {
            // endTransaction commits only if setTransactionSuccessful was reached, and otherwise
            // rolls back.
            db.endTransaction();
        }

        getContext().getContentResolver().notifyChange(uri, null);

        // Reports the number of input rows, since any failing row throws before this point.
        return values.length;
    }

}
