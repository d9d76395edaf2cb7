/*
 * Content provider for the Settings table that supports reads and updates through a single
 * settings URI whose last segment must be numeric. Query and update resolve the URI through the
 * static matcher and then use the database from the base class's static dbManager. Delete and
 * insert do nothing and return 0 and null.
 */
package com.fenlatro.mobile.tripjournal.persistence.sql;

import android.content.ContentValues;
import android.content.UriMatcher;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteQueryBuilder;
import android.net.Uri;

import com.fenlatro.mobile.tripjournal.common.LoggingUtil;

import java.util.HashMap;

/**
 * Content provider for the application settings. 
 */
public class AppSettingsContentProvider extends ContentProviderBase 
{
	// used for the UriMatcher
	private static final int SETTINGS = 3;
	private static final UriMatcher uriMatcher;
	private static HashMap<String, String> appSettingsProjectionMap;

	static {
		uriMatcher = new UriMatcher(UriMatcher.NO_MATCH);
		// Matches only settings/ followed by a number, such as settings/1; that number is never
		// used as a filter below, so rows are chosen only by the caller's selection or where
		// clause.
		uriMatcher.addURI("com.fenlatro.provider.Settings", "settings/#", SETTINGS);
		
		// Maps each exposed column to itself, so a null projection in query returns every column
		// listed here.
		appSettingsProjectionMap = new HashMap<String, String>();
		appSettingsProjectionMap.put("_id", "_id");
		appSettingsProjectionMap.put("ServerURL", "ServerURL");
		appSettingsProjectionMap.put("Username", "Username");
		appSettingsProjectionMap.put("UserPassword", "UserPassword");
		appSettingsProjectionMap.put("AppName", "AppName");
		appSettingsProjectionMap.put("AppVersion", "AppVersion");
		appSettingsProjectionMap.put("ServerURL", "ServerURL");
		appSettingsProjectionMap.put("EncryptionKey", "EncryptionKey");
		appSettingsProjectionMap.put("DefaultTripNameCounter", "DefaultTripNameCounter");
	}

	@Override
    public int delete(Uri uri, String where, String[] whereArgs)
    {
        //not yet needed
        return 0;
    }

	@Override
    public String getType(Uri uri)
	{
		switch (uriMatcher.match(uri)) {
			case SETTINGS:
				return "vnd.android.cursor.item/vnd.trip.settings";
			default:
				throw new IllegalArgumentException("Unknown URI "+ uri);
		}
	}

	@Override
    public Uri insert(Uri uri, ContentValues initialValues)
	{
        //not yet needed
        return null;
    }

	@Override
    public Cursor query(Uri uri, String[] projection, String selection,
            String[] selectionArgs, String sortOrder)
	{
		SQLiteQueryBuilder qb = new SQLiteQueryBuilder();
        Cursor c;

		switch (uriMatcher.match(uri))
		{
			case SETTINGS:
				qb.setTables("Settings");
				qb.setProjectionMap(appSettingsProjectionMap);
				
				SQLiteDatabase db = dbManager.getReadableDatabase();
				// No grouping, having or ordering is applied and sortOrder is not passed on, so
				// rows come back in SQLite's own order with no notification URI set.
				c = qb.query(db, projection, selection,
				        selectionArgs, null /* no group */,
				        null /* no filter */, null);
			break;
			
			default:
				throw new IllegalArgumentException("Unknown URI "+ uri);
		}
				
		return c;
	}

	@Override
    public int update(Uri uri, ContentValues values, String where, String[] whereArgs)
	{
		int count = 0;
		SQLiteDatabase db = dbManager.getWritableDatabase();
		
		switch (uriMatcher.match(uri))
		{
			case SETTINGS:
				// Returns the number of rows SQLite changed; no change notification is sent.
				count = db.update("Settings", values, where, whereArgs);
				break;
				
			default:
				throw new IllegalArgumentException("Unknown URI "+ uri);
		}
		
		return count;
	}

	/**
	 * Runs EXPLAIN QUERY PLAN on a fixed TrackRoute query and logs each plan row's detail column
	 * as a warning, showing how SQLite resolves the tripId and accuracy filters and the created
	 * ordering.
	 */
	public static void explainQuery(){
        SQLiteDatabase db = dbManager.getWritableDatabase();
        Cursor c = db.rawQuery("explain query plan select * from TrackRoute where accuracy>=0 and tripId =1 order by created desc", null);

        if (c.moveToFirst()) {
            while ( !c.isAfterLast() ) {
              String s = " detail: "+c.getString(c.getColumnIndex("detail"));
              LoggingUtil.w("ContentProviderBase", s+"\n");
              c.moveToNext();
            }
          }
	}
}
