/*
 * Exposes the Trip table through a content provider. A static UriMatcher maps four URI shapes to
 * codes: all trips, one trip by numeric id, a row count, and names only. Each CRUD method switches
 * on that code to pick the table and the row filter. Reads go through a SQLiteQueryBuilder whose
 * projection map depends on the matched shape, so the same table yields full rows, a count(*)
 * column or just Name. Each write that returns normally notifies observers of a URI, so cursors
 * registered in query can refresh. Unmatched URIs throw IllegalArgumentException in every method.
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

public class TripContentProvider extends ContentProviderBase
{

    private static final String TAG = "TripProvider";


    private static final int TRIPS = 1;

    private static final int TRIP = 2;

    private static final int TRIPS_COUNT = 3;

    private static final int TRIP_NAMES = 4;

    /**
     * Shared by all instances and filled once in the static block below; match returns NO_MATCH
     * for unregistered URIs, which lands in each switch's default branch.
     */
    private static final UriMatcher uriMatcher = new UriMatcher( UriMatcher.NO_MATCH );

    private static HashMap<String, String> tripCountProjectionMap;
    private static HashMap<String, String> tripProjectionMap;
    private static HashMap<String, String> tripNamesProjectionMap;

    static
    {
        uriMatcher.addURI( "com.fenlatro.provider.Trip", "trip", TRIPS );
        // content://com.fenlatro.provider.Trip/tripcount
        uriMatcher.addURI( "com.fenlatro.provider.Trip", "tripcount", TRIPS_COUNT );
        // content://com.fenlatro.provider.Trip/tripnames
        uriMatcher.addURI( "com.fenlatro.provider.Trip", "tripnames", TRIP_NAMES );
        // "#" matches only a numeric segment, so trip/7 gives TRIP with "7" as path segment 1,
        // while trip/abc matches nothing and is rejected.
        uriMatcher.addURI( "com.fenlatro.provider.Trip", "trip/#", TRIP );

        //init tripProjectionMaps:
        tripProjectionMap = new HashMap<String, String>();
        tripCountProjectionMap = new HashMap<String, String>();
        tripNamesProjectionMap = new HashMap<String, String>();

        // A caller asking for column "1" gets count(*) in its place, e.g. projection {"1"} becomes
        // SELECT count(*) FROM Trip; with a null projection the map's only value is used, giving
        // the same single column.
        tripCountProjectionMap.put( "1", "count(*)" );
        tripNamesProjectionMap.put( "Name", "Name" );
        // Columns served by the trips and single-trip queries, each passed through under its own
        // name; a null projection selects all of them.
        tripProjectionMap.put( "_id", "_id" );
        tripProjectionMap.put( "Name", "Name");
        tripProjectionMap.put( "DefaultWaypointNameCounter", "DefaultWaypointNameCounter");
        tripProjectionMap.put( "DefaultPictureNameCounter", "DefaultPictureNameCounter");
        tripProjectionMap.put( "DefaultVideoNameCounter", "DefaultVideoNameCounter");
        tripProjectionMap.put( "DefaultNoteNameCounter", "DefaultNoteNameCounter");
        tripProjectionMap.put( "StartDate", "StartDate");
        tripProjectionMap.put( "EndDate", "EndDate");
        tripProjectionMap.put( "PicturesNumber", "PicturesNumber");
        tripProjectionMap.put( "WaypointsNumber", "WaypointsNumber");
        tripProjectionMap.put( "State", "State");
        tripProjectionMap.put( "DefaultPictureThumbMagic", "DefaultPictureThumbMagic");
        tripProjectionMap.put("DefaultPicturePosition", "DefaultPicturePosition");
        tripProjectionMap.put( "ImportStatus", "ImportStatus");
    }


    @Override
    public int delete(Uri uri, String where, String[] whereArgs)
    {
        SQLiteDatabase db = dbManager.getWritableDatabase();
        int count = 0;
        switch ( uriMatcher.match( uri ) )
        {
            case TRIPS:
                // With a null where, SQLiteDatabase.delete removes every row in Trip.
                count = db.delete( "Trip", where, whereArgs );
                break;
            case TRIP:
                // Segment 0 is "trip" and segment 1 is the numeric id that the "#" pattern
                // guarantees.
                String tripId = uri.getPathSegments().get( 1 );
                // The caller's clause is wrapped in parentheses so an OR inside it cannot widen
                // the id filter: id 7 with "Name=? OR State=?" becomes "_id=7 AND (Name=? OR
                // State=?)".
                count = db.delete( "Trip",
                        "_id=" + tripId
                                + ( !TextUtils.isEmpty( where ) ? " AND (" + where + ')' : "" ),
                        whereArgs );
                break;
            default:
                throw new IllegalArgumentException( "Unknown URI " + uri );
        }

        // Sent even when count is 0, using the URI exactly as the caller passed it.
        getContext().getContentResolver().notifyChange( uri, null );
        return count;
    }

    @Override
    public String getType(Uri uri)
    {
        String ret = null;
        switch ( uriMatcher.match( uri ) )
        {
            case TRIP:
                ret = "vnd.android.cursor.item/vnd.trip";
                break;

            case TRIPS:
                ret = "vnd.android.cursor.dir/vnd.trip";
                break;

            case TRIPS_COUNT:
                ret = "vnd.android.cursor.dir/vnd.trip";
                break;

            case TRIP_NAMES:
                ret = "vnd.android.cursor.dir/vnd.trip";
                break;

            default:
                throw new IllegalArgumentException( "Unknown URI " + uri );
        }

        return ret;
    }

    @Override
    public Uri insert(Uri uri, ContentValues initialValues)
    {
        // Only the trip/# shape is accepted here; the id in that URI is not read, because SQLite
        // assigns the new row id.
        if ( uriMatcher.match( uri ) != TRIP )
        {
            throw new IllegalArgumentException( "Unknown URI " + uri );
        }

        ContentValues values;
        if ( initialValues != null )
        {
            // Copying gives one non-null ContentValues to work with whether or not the caller
            // passed any.
            values = new ContentValues( initialValues );
        }
        else
        {
            values = new ContentValues();
        }

        long rowId = 0;
        SQLiteDatabase db = dbManager.getWritableDatabase();
        // "Name" is the null-column hack: if values is empty, SQLite still gets a valid INSERT
        // that writes NULL into Name.
        rowId = db.insert( "Trip", "Name", values );
        // insert returns -1 on failure; a positive id is appended to TripMetadata.CONTENT_URI, so
        // id 12 yields that base URI ending in "/12", which is both notified and returned.
        if ( rowId > 0 )
        {
            Uri tripUri = ContentUris.withAppendedId( ContentProviderBase.TripMetadata.CONTENT_URI, rowId );
            getContext().getContentResolver().notifyChange( tripUri, null );
            return tripUri;
        }
        throw new SQLException( "Failed to insert trip " + values.getAsString( "Name" ) );
    }

    @Override
    public Cursor query(Uri uri, String[] projection, String selection,
                        String[] selectionArgs, String sortOrder)
    {
        // The switch below sets the builder's table and the projection map that decides which
        // columns a caller may request.
        SQLiteQueryBuilder qb = SQLBuilderFactory.createSQLBuilder();

        String groupBy = null;

        switch ( uriMatcher.match( uri ) )
        {
            case TRIPS:
                qb.setTables( "Trip" );
                qb.setProjectionMap( tripProjectionMap );
                break;

            case TRIP:
                qb.setTables( "Trip" );
                qb.setProjectionMap( tripProjectionMap );
                // The builder ANDs this with the caller's selection, so the id filter cannot be
                // bypassed through selection.
                qb.appendWhere( "_id=" + uri.getPathSegments().get( 1 ) );
                break;
            case TRIPS_COUNT:
                qb.setTables( "Trip" );
                qb.setProjectionMap( tripCountProjectionMap );
                break;
            case TRIP_NAMES:
                qb.setTables( "Trip" );
                qb.setProjectionMap( tripNamesProjectionMap );
                break;

            default:
                throw new IllegalArgumentException( "Unknown URI " + uri );
        }

        String orderBy;
        // The StartDate default applies to every URI shape, the count and names queries included.
        if ( TextUtils.isEmpty( sortOrder ) )
        {
            orderBy = "StartDate ASC";
        }
        else
        {
            orderBy = sortOrder;
        }

        // Get the db manager object.
        SQLiteDatabase db = dbManager.getReadableDatabase();

        // groupBy and having are both null, so only the count(*) expression aggregates rows.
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
        // The caller receives an open cursor and is responsible for closing it.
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
            case TRIPS:
                // A null where updates every row in Trip.
                count = db.update(
                        "Trip",
                        values,
                        where,
                        whereArgs );
                break;

            case TRIP:
                String tripId = uri.getPathSegments().get( 1 );
                count = db.update(
                        "Trip",
                        values,
                        "_id=" + tripId
                                + ( !TextUtils.isEmpty( where ) ? " AND (" + where + ')' : "" ),
                        whereArgs );
                break;

            default:
                throw new IllegalArgumentException( "Unknown URI " + uri );
        }

        // Observers of the caller's URI are told even when no row changed.
        getContext().getContentResolver().notifyChange( uri, null );
        return count;
    }
}
