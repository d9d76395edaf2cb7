/*
 * Serves the Media table through Android's ContentProvider interface under one authority, using
 * the inherited dbManager for database access. A static UriMatcher sorts each request URI into a
 * list, single-row, mini-thumbnail, no-content or count form. The query method picks a projection
 * map for each form, so only the single-row form can return the ThumbData blob. Delete and update
 * accept the list and single-row forms, while insert accepts only the single-row form. Each
 * completed write notifies content resolver observers, and query registers its cursor so it sees
 * those notifications.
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

/** 
 * Content provider for accessing picture data in the database.
 */
public class PictureContentProvider extends ContentProviderBase {

	private static final String TAG = "PictureProvider";

	/**
	 * These are the codes returned by uriMatcher.match. NO_MATCH (-1) and any other code fall to
	 * the default branch of each switch, which throws IllegalArgumentException.
	 */
	private static final int PICTURES = 1;
	private static final int PICTURE = 2;
	private static final int PICTURES_MINITHUMB = 3;
	private static final int PICTURES_NO_CONTENT = 4;
	private static final int PICTURES_COUNT = 5;

	private static final UriMatcher uriMatcher;

	private static HashMap<String, String> pictureMiniThumbProjectionMap;
	private static HashMap<String, String> pictureProjectionMap;
	private static HashMap<String, String> pictureNoDataProjectionMap;
	private static HashMap<String, String> pictureCountProjectionMap;

	static {
		uriMatcher = new UriMatcher(UriMatcher.NO_MATCH);
		uriMatcher.addURI("com.fenlatro.provider.Picture", "picture", PICTURES);
		uriMatcher.addURI("com.fenlatro.provider.Picture", "picturesminithumb", PICTURES_MINITHUMB);
		// The "#" wildcard matches a numeric segment, so for picture/42 the code is PICTURE and
		// path segment 1 holds the id 42.
		uriMatcher.addURI("com.fenlatro.provider.Picture", "picture/#", PICTURE);
		uriMatcher.addURI("com.fenlatro.provider.Picture", "picturecount", PICTURES_COUNT);
		uriMatcher.addURI("com.fenlatro.provider.Picture", "pictureswithoutcontent", PICTURES_NO_CONTENT);


		// Each key is a column name a caller may request, and each value is the SQL expression the
		// query builder substitutes for it. With a null projection, every value in the chosen map
		// is selected.
		pictureMiniThumbProjectionMap = new HashMap<String, String>();
		pictureProjectionMap = new HashMap<String, String>();
		pictureNoDataProjectionMap = new HashMap<String, String>();

		pictureMiniThumbProjectionMap.put("_id", "_id");
		pictureMiniThumbProjectionMap.put("TripId", "TripId");
		pictureMiniThumbProjectionMap.put("WaypointId", "WaypointId");
		pictureMiniThumbProjectionMap.put("Name", "Name");
		pictureMiniThumbProjectionMap.put("Comments", "Comments");
		pictureMiniThumbProjectionMap.put("datetaken", "datetaken");
		pictureMiniThumbProjectionMap.put("PositionInTrip", "PositionInTrip");
		pictureMiniThumbProjectionMap.put("mini_thumb_magic", "mini_thumb_magic");
		pictureMiniThumbProjectionMap.put("Accuracy", "Accuracy");
		pictureMiniThumbProjectionMap.put("ZoomLevel", "ZoomLevel");
		pictureMiniThumbProjectionMap.put("Altitude", "Altitude");
		pictureMiniThumbProjectionMap.put("Latitude", "Latitude");
		pictureMiniThumbProjectionMap.put("Longitude", "Longitude");
		pictureMiniThumbProjectionMap.put("SignalType", "SignalType");
		pictureMiniThumbProjectionMap.put("SegmentId", "SegmentId");
		pictureMiniThumbProjectionMap.put("IsVideo", "IsVideo");
		pictureMiniThumbProjectionMap.put("TrackType", "TrackType");
		pictureMiniThumbProjectionMap.put("orientation", "orientation");
		pictureMiniThumbProjectionMap.put("HEIGHT", "HEIGHT");
		pictureMiniThumbProjectionMap.put("WIDTH", "WIDTH");
		pictureMiniThumbProjectionMap.put("FullSizeId", "FullSizeId");
		pictureMiniThumbProjectionMap.put("DefaultForWaypoint", "DefaultForWaypoint");
		pictureMiniThumbProjectionMap.put("DefaultForTrip", "DefaultForTrip");
		pictureMiniThumbProjectionMap.put("StoreInFile", "StoreInFile");
		pictureMiniThumbProjectionMap.put("ThumbFile", "ThumbFile");

		// The full map equals the mini-thumbnail columns plus ThumbData, which is the only
		// difference between them.
		pictureProjectionMap.putAll(pictureMiniThumbProjectionMap);

		pictureProjectionMap.put("ThumbData", "ThumbData");

		// The no-content map holds the same columns as the mini-thumbnail map but is a separate
		// object, so either can change without affecting the other.
		pictureNoDataProjectionMap.putAll(pictureMiniThumbProjectionMap);

		pictureCountProjectionMap = new HashMap<String, String>();
		// Requesting the column "count" turns into count(*), which returns the number of matching
		// Media rows.
		pictureCountProjectionMap.put("count", "count(*)");
	}

	@Override
	public int delete(Uri uri, String where, String[] whereArgs) {
		SQLiteDatabase db = dbManager.getWritableDatabase();
		int count;
		switch (uriMatcher.match(uri)) {
		case PICTURES:
			count = db.delete("Media", where, whereArgs);
			break;
		case PICTURE:
			// The id from the URI is combined with the caller's clause, which is wrapped in
			// parentheses so that an OR inside it cannot reach other rows. For id 42 and where
			// "Name=?", the clause becomes "_id=42 AND (Name=?)".
			String pId = uri.getPathSegments().get(1);
			count =  db.delete("Media", "_id" + "=" + pId
					+ (!TextUtils.isEmpty(where) ? " AND (" + where + ')' : ""), whereArgs);
			break;
		default:
			throw new IllegalArgumentException("Unknown URI " + uri);
		}

		// Observers are notified even when no row was deleted.
		getContext().getContentResolver().notifyChange(uri, null);
		return count;
	}

	@Override
	public String getType(Uri uri) {
		// Only the single-row form reports an item type; every other form reports the directory
		// type.
		String s;
		switch (uriMatcher.match(uri)) {
		case PICTURES:
			s = "vnd.android.cursor.dir/vnd.trip.picture";
			break;
		case PICTURE:
			s = "vnd.android.cursor.item/vnd.trip.picture";
			break;
		case PICTURES_MINITHUMB:
			s = "vnd.android.cursor.dir/vnd.trip.picture";
			break;
		case PICTURES_NO_CONTENT:
			s = "vnd.android.cursor.dir/vnd.trip.picture";
			break;
		case PICTURES_COUNT:
			s = "vnd.android.cursor.dir/vnd.trip.picture";
			break;
		default:
			throw new IllegalArgumentException("Unknown URI " + uri);
		}

		return s;
	}

	@Override
	public Uri insert(Uri uri, ContentValues initialValues) {
		// Only a URI of the form picture/<number> is accepted here, and the new row id comes from
		// the database rather than from that number.
		if (uriMatcher.match(uri) != PICTURE) {
			throw new IllegalArgumentException("Unknown URI " + uri);
		}

		ContentValues values;
		// A null values object becomes an empty ContentValues.
		if (initialValues != null) {
			values = new ContentValues(initialValues);
		} else {
			values = new ContentValues();
		}

		// "Name" is the null-column hack, so an empty ContentValues still inserts a row with a
		// NULL Name. insert returns -1 on failure.
		long rowId = dbManager.getWritableDatabase().insert("Media", "Name", values);

		// Only a positive row id counts as success. The returned URI is built from
		// PictureMetadata.CONTENT_URI and the new id, and observers of that URI are notified.
		if (rowId > 0) {
			Uri pUri = ContentUris.withAppendedId(PictureMetadata.CONTENT_URI, rowId);
			getContext().getContentResolver().notifyChange(pUri, null);
			return pUri;
		}

		throw new SQLException("Failed to insert picture " + values.getAsString("Name"));
	}

	@Override
	public Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs, String sortOrder) {
		SQLiteQueryBuilder qb = SQLBuilderFactory.createSQLBuilder();
		switch (uriMatcher.match(uri)) {
		case PICTURES:
			qb.setTables("Media");
			qb.setProjectionMap(pictureNoDataProjectionMap);
			break;
		case PICTURES_MINITHUMB:
			qb.setTables("Media");
			qb.setProjectionMap(pictureMiniThumbProjectionMap);
			break;
		case PICTURES_NO_CONTENT:
			qb.setTables("Media");
			qb.setProjectionMap(pictureNoDataProjectionMap);
			break;
		// The single-row form is the only one that adds an _id filter and uses the map that
		// includes ThumbData.
		case PICTURE:
			qb.setTables("Media");
			qb.setProjectionMap(pictureProjectionMap);
			qb.appendWhere("_id" + "=" + uri.getPathSegments().get(1));
			break;
		case PICTURES_COUNT:
			qb.setTables("Media");
			qb.setProjectionMap(pictureCountProjectionMap);
			break;
		default:
			throw new IllegalArgumentException("Unknown URI " + uri);
		}

		// If no sort order is specified use the default
		String orderBy;
		// SQLite column names are case-insensitive, so DateTaken sorts by the datetaken column.
		if (TextUtils.isEmpty(sortOrder)) {
			orderBy = "DateTaken ASC";
		} else {
			orderBy = sortOrder;
		}

		// Get the database and run the query
		SQLiteDatabase db = dbManager.getReadableDatabase();
		// The query passes no GROUP BY or HAVING clause, only the caller's selection and the
		// chosen order.
		Cursor c = qb.query(db, projection, selection, selectionArgs, null, null, orderBy);

		// Tell the cursor what uri to watch, so it knows when its source data changes
		c.setNotificationUri(getContext().getContentResolver(), uri);

		return c;
	}

	@Override
	public int update(Uri uri, ContentValues values, String where, String[] whereArgs) {
		SQLiteDatabase db = dbManager.getWritableDatabase();
		int count;
		switch (uriMatcher.match(uri)) {
		case PICTURES:
			count = db.update("Media", values, where, whereArgs);
			break;
		case PICTURE:
			// Uses the same id-plus-parenthesised-clause rule as delete, so update touches at most
			// the one row named in the URI.
			String pId = uri.getPathSegments().get(1);
			count = db.update("Media", values, "_id" + "=" + pId 
					+ (!TextUtils.isEmpty(where) ? " AND (" + where + ')' : ""), whereArgs);
			break;
		default:
			throw new IllegalArgumentException("Unknown URI " + uri);
		}

		// As with delete, observers are notified regardless of how many rows changed.
		getContext().getContentResolver().notifyChange(uri, null);
		return count;
	}

}
