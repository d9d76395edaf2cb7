/*
 * Serves the TripStatistics table through a content provider that recognises two URI shapes: the
 * whole collection and one row by numeric _id. Query attaches a fixed projection map, adds an id
 * filter for the single-row shape and sorts by TripId unless told otherwise. Delete handles both
 * shapes, while insert and update accept only the single-row shape. Each write that returns
 * normally notifies content observers, and query registers its cursor for those notifications. Any
 * other URI throws IllegalArgumentException.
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

public class TripStatisticsContentProvider extends ContentProviderBase
{
    private static final String TAG = "TripStatisticsProvider";

    private static final int STATS = 1;
    private static final int STAT = 2;

    private static final UriMatcher uriMatcher;

    private static HashMap<String, String> tripProjectionMap;

    static
    {
        // Built once for all instances; unregistered URIs match NO_MATCH and reach each default
        // branch.
        uriMatcher = new UriMatcher( UriMatcher.NO_MATCH );
        uriMatcher.addURI( "com.fenlatro.provider.TripStatistics", "tripstatistics", STATS );
        // Only a numeric final segment matches, e.g. tripstatistics/3 gives STAT with "3" as path
        // segment 1.
        uriMatcher.addURI( "com.fenlatro.provider.TripStatistics", "tripstatistics/#", STAT );

        tripProjectionMap = new HashMap<String, String>();

        // Columns a query may return, each under its own name; a null projection selects all of
        // them.
        tripProjectionMap.put( "_id", "_id" );
        tripProjectionMap.put( "TripId", "TripId" );
        tripProjectionMap.put( "LastSegment", "LastSegment" );
        tripProjectionMap.put( "TrackCount", "TrackCount" );
        tripProjectionMap.put( "AutoRouteTime", "AutoRouteTime" );
        tripProjectionMap.put( "AutoRouteDistance", "AutoRouteDistance" );
        tripProjectionMap.put( "Distance", "Distance" );
        tripProjectionMap.put( "DistanceDown", "DistanceDown" );
        tripProjectionMap.put( "DistanceUp", "DistanceUp" );
        tripProjectionMap.put( "MinAltitude", "MinAltitude" );
        tripProjectionMap.put( "MaxAltitude", "MaxAltitude" );
    }


    @Override
    public int delete(Uri uri, String where, String[] whereArgs)
    {
        SQLiteDatabase db = this.dbManager.getWritableDatabase();
        int count = 0;
        switch ( uriMatcher.match( uri ) )
        {
            case STATS:
                count = db.delete( "TripStatistics", where, whereArgs );
                break;
            case STAT:
                // Despite its name, this holds the statistics row's _id from the URI, not the
                // TripId column.
                String tripId = uri.getPathSegments().get( 1 );
                // Wrapping the caller's clause keeps the id filter intact: id 3 with "TripId=?"
                // becomes "_id=3 AND (TripId=?)".
                count = db.delete(
                        "TripStatistics",
                        "_id=" + tripId
                                + ( !TextUtils.isEmpty( where ) ? " AND (" + where + ')' : "" ),
                        whereArgs );
                break;
            default:
                throw new IllegalArgumentException( "Unknown URI " + uri );
        }

        getContext().getContentResolver().notifyChange( uri, null );
        return count;
    }

    @Override
    public String getType(Uri uri)
    {
        String ret;
        switch ( uriMatcher.match( uri ) )
        {
            case STATS:
                ret = "vnd.android.cursor.dir/vnd.tripstatistics";
                break;
            case STAT:
                ret = "vnd.android.cursor.item/vnd.tripstatistics";
                break;

            default:
                throw new IllegalArgumentException( "Unknown URI " + uri );
        }

        return ret;
    }

    @Override
    public Uri insert(Uri uri, ContentValues initialValues)
    {
        // Inserts go through the single-row shape only; the id segment is ignored and SQLite picks
        // the new row id.
        if ( uriMatcher.match( uri ) != STAT )
        {
            throw new IllegalArgumentException( "Unknown URI " + uri );
        }

        ContentValues values;
        if ( initialValues != null )
        {
            values = new ContentValues( initialValues );
        }
        else
        {
            values = new ContentValues();
        }

        long rowId;
        SQLiteDatabase db = this.dbManager.getWritableDatabase();
        // "Distance" is the null-column hack, letting an empty values set still produce a valid
        // INSERT with NULL in Distance.
        rowId = db.insert( "TripStatistics", "Distance", values );
        // SQLite reports failure as -1; a positive id is appended to
        // TripStatisticsMetadata.CONTENT_URI, notified, and returned to the caller.
        if ( rowId > 0 )
        {
            Uri tripUri = ContentUris.withAppendedId( ContentProviderBase.TripStatisticsMetadata.CONTENT_URI, rowId );
            getContext().getContentResolver().notifyChange( tripUri, null );
            return tripUri;
        }

        throw new SQLException( "Failed to insert trip " + values.getAsString( "_id" ) );
    }

    @Override
    public Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs, String sortOrder)
    {
        // The builder gets the TripStatistics table and the single projection map for both shapes;
        // STAT also adds an id condition.
        SQLiteQueryBuilder qb = SQLBuilderFactory.createSQLBuilder();

        String groupBy = null;

        switch ( uriMatcher.match( uri ) )
        {
            case STATS:
                qb.setTables( "TripStatistics" );
                qb.setProjectionMap( tripProjectionMap );
                break;

            case STAT:
                qb.setTables( "TripStatistics" );
                qb.setProjectionMap( tripProjectionMap );
                // Combined by the builder with the caller's selection using AND.
                qb.appendWhere( "_id=" + uri.getPathSegments().get( 1 ) );
                break;

            default:
                throw new IllegalArgumentException( "Unknown URI " + uri );
        }

        String orderBy;
        if ( TextUtils.isEmpty( sortOrder ) )
        {
            // Without an explicit order, rows come back sorted by TripId ascending.
            orderBy = "TripId ASC";
        }
        else
        {
            orderBy = sortOrder;
        }

        // Get the db manager object.
        SQLiteDatabase db = this.dbManager.getReadableDatabase();

        // No grouping or having clause is used, so each matching row is returned as is.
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
        return c;
    }

    @Override
    public int update(Uri uri, ContentValues values, String where,
                      String[] whereArgs)
    {
        SQLiteDatabase db = this.dbManager.getWritableDatabase();
        int count = 0;
        switch ( uriMatcher.match( uri ) )
        {
            case STAT:
                // Segment 1 is the row _id; the caller's clause, if any, is ANDed in parentheses
                // as in delete.
                String tripId = uri.getPathSegments().get( 1 );
                count = db.update(
                        "TripStatistics",
                        values,
                        "_id=" + tripId
                                + ( !TextUtils.isEmpty( where ) ? " AND (" + where + ')' : "" ),
                        whereArgs );
                break;
            default:
                throw new IllegalArgumentException( "Unknown URI " + uri );
        }

        // Observers of the caller's URI are notified even when count is 0.
        getContext().getContentResolver().notifyChange( uri, null );

        return count;
    }

}
