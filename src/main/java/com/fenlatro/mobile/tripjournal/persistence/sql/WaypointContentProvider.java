/*
 * Exposes the Waypoint table through a content provider with four URI shapes: all waypoints, one
 * waypoint by numeric id, a row count, and names only. A static UriMatcher turns the URI into a
 * code, and each method switches on it to choose the table, the row filter and, for reads, one of
 * three projection maps. The count and names shapes exist only for reading; insert accepts only
 * the single-waypoint shape, while delete and update accept the list and single-waypoint shapes.
 * Writes that return normally notify content observers, and query registers its cursor for the URI
 * it served. Unknown URIs throw IllegalArgumentException.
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

public class WaypointContentProvider extends ContentProviderBase
{
    private static final String TAG = "WaypointProvider";

    private static final int WAYPOINTS = 1;

    private static final int WAYPOINT = 2;

    private static final int WAYPOINTS_COUNT = 3;

    private static final int WAYPOINT_NAMES = 4;

    /**
     * Shared by all instances and filled once in the static block; an unmatched URI yields
     * NO_MATCH.
     */
    private static final UriMatcher uriMatcher = new UriMatcher( UriMatcher.NO_MATCH );

    private static HashMap<String, String> wpProjectionMap;

    private static HashMap<String, String> wpNamesProjectionMap;

    private static HashMap<String, String> wpCountProjectionMap;

    static
    {
        uriMatcher.addURI( "com.fenlatro.provider.Waypoint", "waypoint", WAYPOINTS );
        // content://com.fenlatro.provider.Waypoint/waypointcount
        uriMatcher.addURI( "com.fenlatro.provider.Waypoint", "waypointcount", WAYPOINTS_COUNT );
        // content://com.fenlatro.provider.Waypoint/waypointnames
        uriMatcher.addURI( "com.fenlatro.provider.Waypoint", "waypointnames", WAYPOINT_NAMES );
        // "#" accepts only digits, so waypoint/42 maps to WAYPOINT with "42" at path segment 1,
        // and waypoint/abc is rejected.
        uriMatcher.addURI( "com.fenlatro.provider.Waypoint", "waypoint/#", WAYPOINT );

        wpCountProjectionMap = new HashMap<String, String>();
        // Requesting column "1" substitutes count(*), e.g. projection {"1"} with selection
        // "TripId=?" counts that trip's waypoints; a null projection gives the same single column.
        wpCountProjectionMap.put( "1", "count(*)" );

        wpNamesProjectionMap = new HashMap<String, String>();
        // Restricts the names query to the Name column, so a null projection returns only waypoint
        // names.
        wpNamesProjectionMap.put( "Name", "Name" );


        wpProjectionMap = new HashMap<String, String>();

        // Columns available to the list and single-waypoint queries, each mapped to itself; a null
        // projection selects all of them.
        wpProjectionMap.put( "_id", "_id" );
        wpProjectionMap.put( "TripId", "TripId" );
        wpProjectionMap.put( "Name", "Name" );
        wpProjectionMap.put( "Created", "Created" );
        wpProjectionMap.put( "Current", "Current" );
        wpProjectionMap.put( "DefaultPictureNameCounter", "DefaultPictureNameCounter" );
        wpProjectionMap.put( "DefaultNoteNameCounter", "DefaultNoteNameCounter" );
        wpProjectionMap.put( "PICTURE_NUMBER", "PICTURE_NUMBER" );
        wpProjectionMap.put( "Accuracy", "Accuracy" );
        wpProjectionMap.put( "Latitude", "Latitude" );
        wpProjectionMap.put( "Longitude", "Longitude" );
        wpProjectionMap.put( "Altitude", "Altitude" );
        wpProjectionMap.put( "SignalType", "SignalType" );
        wpProjectionMap.put( "ZoomLevel", "ZoomLevel" );
        wpProjectionMap.put( "DefaultPictureThumbMagic", "DefaultPictureThumbMagic" );
        wpProjectionMap.put( "SegmentId", "SegmentId" );
        wpProjectionMap.put( "NOTE_NUMBER", "NOTE_NUMBER" );
        wpProjectionMap.put( "DefaultPicturePosition", "DefaultPicturePosition" );
        wpProjectionMap.put( "STREET", "STREET" );
        wpProjectionMap.put( "CITY", "CITY" );
        wpProjectionMap.put( "COUNTRY", "COUNTRY" );
        wpProjectionMap.put( "TrackType", "TrackType" );
    }


    @Override
    public int delete(Uri uri, String where, String[] whereArgs)
    {
        SQLiteDatabase db = dbManager.getWritableDatabase();
        int count = 0;
        switch ( uriMatcher.match( uri ) )
        {
            case WAYPOINTS:
                // A null where removes every waypoint row.
                count = db.delete( "Waypoint", where, whereArgs );
                break;
            case WAYPOINT:
                // Segment 0 is "waypoint" and segment 1 is the digits matched by "#".
                String WPId = uri.getPathSegments().get( 1 );
                // The caller's clause is parenthesised after the id test: id 42 with "TripId=? OR
                // Current=?" becomes "_id=42 AND (TripId=? OR Current=?)", so the OR cannot reach
                // other rows.
                count = db.delete( "Waypoint",
                        "_id=" + WPId
                                + ( !TextUtils.isEmpty( where ) ? " AND (" + where + ')' : "" ),
                        whereArgs );
                break;
            default:
                throw new IllegalArgumentException( "Unknown URI " + uri );
        }

        // Notification goes to the URI as passed, whether or not rows were removed.
        getContext().getContentResolver().notifyChange( uri, null );
        return count;
    }

    @Override
    public String getType(Uri uri)
    {
        String ret = null;
        switch ( uriMatcher.match( uri ) )
        {
            case WAYPOINTS:
                ret = "vnd.android.cursor.dir/vnd.waypoint";
                break;

            case WAYPOINT:
                ret = "vnd.android.cursor.item/vnd.waypoint";
                break;

            case WAYPOINTS_COUNT:
                ret = "vnd.android.cursor.dir/vnd.waypoint";
                break;

            case WAYPOINT_NAMES:
                ret = "vnd.android.cursor.dir/vnd.waypoint";
                break;

            default:
                throw new IllegalArgumentException( "Unknown URI " + uri );
        }

        return ret;
    }

    @Override
    public Uri insert(Uri uri, ContentValues initialValues)
    {
        // Only the waypoint/# shape is accepted; its id is not used, since SQLite assigns the new
        // row id.
        if ( uriMatcher.match( uri ) != WAYPOINT )
        {
            throw new IllegalArgumentException( "Unknown URI " + uri );
        }

        ContentValues values;
        if ( initialValues != null )
        {
            // Copying yields one non-null ContentValues for the insert regardless of what the
            // caller supplied.
            values = new ContentValues( initialValues );
        }
        else
        {
            values = new ContentValues();
        }

        long rowId;
        SQLiteDatabase db = dbManager.getWritableDatabase();
        // "Name" is the null-column hack: an empty values set becomes an INSERT writing NULL into
        // Name.
        rowId = db.insert( "Waypoint", "Name", values );
        // -1 means the insert failed; a positive id is appended to WaypointMetadata.CONTENT_URI,
        // notified and returned.
        if ( rowId > 0 )
        {
            Uri wpUri = ContentUris.withAppendedId( ContentProviderBase.WaypointMetadata.CONTENT_URI, rowId );
            getContext().getContentResolver().notifyChange( wpUri, null );
            return wpUri;
        }
        throw new SQLException( "Failed to insert waypoint " + values.getAsString( "Name" ) );
    }

    @Override
    public Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs, String sortOrder)
    {
        // The switch chooses the projection map: the full column set for list and item, count(*)
        // for the count shape, Name alone for names.
        SQLiteQueryBuilder qb = SQLBuilderFactory.createSQLBuilder();

        String groupBy = null;

        switch ( uriMatcher.match( uri ) )
        {
            case WAYPOINTS:
                qb.setTables( "Waypoint" );
                qb.setProjectionMap( wpProjectionMap );
                break;

            case WAYPOINT:
                qb.setTables( "Waypoint" );
                qb.setProjectionMap( wpProjectionMap );
                // The builder ANDs this id condition with any selection the caller passes.
                qb.appendWhere( "_id=" + uri.getPathSegments().get( 1 ) );
                break;
            case WAYPOINTS_COUNT:
                qb.setTables( "Waypoint" );
                qb.setProjectionMap( wpCountProjectionMap );
                break;
            case WAYPOINT_NAMES:
                qb.setTables( "Waypoint" );
                qb.setProjectionMap( wpNamesProjectionMap );
                break;

            default:
                throw new IllegalArgumentException( "Unknown URI " + uri );
        }

        // If no sort order is specified use the default
        String orderBy;
        if ( TextUtils.isEmpty( sortOrder ) )
        {
            // SQLite column names are case-insensitive, so "_Id" sorts by the _id column, i.e.
            // roughly in insertion order.
            orderBy = "_Id ASC";
        }
        else
        {
            orderBy = sortOrder;
        }

        // Get the db manager object.
        SQLiteDatabase db = dbManager.getReadableDatabase();

        // groupBy and having are null; aggregation happens only through the count(*) expression.
        Cursor c = qb.query(
                db,
                projection,
                selection,
                selectionArgs,
                groupBy,
                null,
                orderBy );

        // Tell the cursor what uri to watch, so it knows when its
        // source data changes
        c.setNotificationUri( getContext().getContentResolver(), uri );
        // Ownership of the open cursor passes to the caller.
        return c;
    }

    @Override
    public int update(Uri uri, ContentValues values, String where,
                      String[] whereArgs)
    {
        SQLiteDatabase db = dbManager.getWritableDatabase();
        int count = 0;
        switch ( uriMatcher.match( uri ) )
        {
            case WAYPOINTS:
                // With a null where, every waypoint row receives these values.
                count = db.update(
                        "Waypoint",
                        values,
                        where,
                        whereArgs );
                break;

            case WAYPOINT:
                String WPId = uri.getPathSegments().get( 1 );
                // The caller's clause is wrapped in parentheses after the id test, so it can only
                // narrow the match.
                count = db.update(
                        "Waypoint",
                        values,
                        "_id=" + WPId
                                + ( !TextUtils.isEmpty( where ) ? " AND (" + where + ')' : "" ),
                        whereArgs );
                break;

            default:
                throw new IllegalArgumentException( "Unknown URI " + uri );
        }

        // Observers of the caller's URI are notified even if no row matched.
        getContext().getContentResolver().notifyChange( uri, null );
        return count;
    }

}
