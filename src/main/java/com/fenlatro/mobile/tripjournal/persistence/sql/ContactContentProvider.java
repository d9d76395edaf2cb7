/*
 * Content provider for the local Contact table, reached through three URI shapes: the whole table,
 * one row by numeric id, and a row count. Each method matches the URI first and rejects anything
 * else with IllegalArgumentException. Writes use the writable database of the base class's
 * dbManager and then call notifyChange. Query registers its cursor on the request URI, so
 * observers of that URI see those changes.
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
 * Provides a SQLite backed implementation of the main contacts local database.
 */
public class ContactContentProvider extends ContentProviderBase {

	/**
	 * Matcher codes: contact maps to CONTACTS, contact/# to CONTACT, and contactcount to
	 * CONTACTS_COUNT.
	 */
	private static final int CONTACTS = 1;
	private static final int CONTACT = 2;
	private static final int CONTACTS_COUNT = 3;

	private static final UriMatcher uriMatcher;

	private static HashMap<String, String> contactProjectionMap;
	private static HashMap<String, String> contactCountProjectionMap;

	static {
		uriMatcher = new UriMatcher(UriMatcher.NO_MATCH);
		uriMatcher.addURI("com.fenlatro.provider.Contact", "contact",
				CONTACTS);
		uriMatcher.addURI("com.fenlatro.provider.Contact",
				"contactcount", CONTACTS_COUNT);
		uriMatcher.addURI("com.fenlatro.provider.Contact", "contact/#",
				CONTACT);

		contactProjectionMap = new HashMap<String, String>();

		contactCountProjectionMap = new HashMap<String, String>();
		// Asking the count URI for column 1 selects count(*) in its place, so the single result
		// row holds the table's row count.
		contactCountProjectionMap.put("1", "count(*)");

		contactProjectionMap.put("_id", "_id");
		contactProjectionMap.put("FirstName",
				"FirstName");
		contactProjectionMap.put("LastName",
				"LastName");
		contactProjectionMap.put("Email", "Email");
		contactProjectionMap.put("Type", "Type");
		contactProjectionMap.put("TripIds",
				"TripIds");

		contactProjectionMap.put("DisplayName",
				"DisplayName");
		contactProjectionMap.put("ContactPhoneId",
				"ContactPhoneId");
	}

	@Override
	public int delete(Uri uri, String where, String[] whereArgs) {
		SQLiteDatabase db;
		db = dbManager.getWritableDatabase();

		int count;
		switch (uriMatcher.match(uri)) {
		case CONTACTS:
			count = db.delete("Contact", where,
				whereArgs);
			break;

		case CONTACT:
			// For contact/7, getPathSegments() is [contact, 7], so index 1 is the id. A caller
			// clause such as Type=? is appended in parentheses, giving _id=7 AND (Type=?).
			String contactId = uri.getPathSegments().get(1);
			count = db.delete("Contact",
					"_id"
							+ "="
							+ contactId
							+ (!TextUtils.isEmpty(where) ? " AND (" + where
									+ ')' : ""), whereArgs);
			break;
		default:
			throw new IllegalArgumentException("Unknown URI " + uri);
		}

		// Notifies on the request URI even when no row was deleted.
		getContext().getContentResolver().notifyChange(uri, null);
		return count;
	}

	@Override
	public String getType(Uri uri) {
		String returnedValue = null;
		switch (uriMatcher.match(uri)) {
		case CONTACTS:
			returnedValue = "vnd.android.cursor.dir/vnd.contact";
			break;

		case CONTACT:
			returnedValue = "vnd.android.cursor.item/vnd.contact";
			break;
		case CONTACTS_COUNT:
			returnedValue = "vnd.android.cursor.dir/vnd.contact";
			break;

		default:
			throw new IllegalArgumentException("Unknown URI " + uri);
		}

		return returnedValue;
	}

	@Override
	public Uri insert(Uri uri, ContentValues initialValues) {
		// Validate the requested uri
		if (uriMatcher.match(uri) != CONTACT) {
			throw new IllegalArgumentException("Unknown URI " + uri);
		}

		// Copying leaves the caller's values untouched, and null becomes an empty set. If the set
		// is empty, the Email column given to insert is written as NULL so the INSERT stays valid.
		// A row id of 0 or less ends in SQLException; otherwise the new row's URI is notified and
		// returned.
		ContentValues values;
		if (initialValues != null) {
			values = new ContentValues(initialValues);
		} else {
			values = new ContentValues();
		}

		// get access to a writable database
		SQLiteDatabase db = dbManager.getWritableDatabase();
		// create a new row and get the new row's ID
		long rowId = db.insert("Contact",
				"Email", values);
		// If the insert succeeded, the row ID exists.
		if (rowId > 0) {
			// Creates a URI with the task's ID pattern and the new
			// row ID appended to it.
			Uri contactUri = ContentUris
					.withAppendedId(ContactMetadata.CONTENT_URI, rowId);
			// Notifies observers registered against this provider that the
			// data changed.
			getContext().getContentResolver().notifyChange(contactUri, null);

			// Returns the URI to the new row.
			return contactUri;
		}

		// If the insert didn't succeed, then the rowID is <= 0. Throws
		// an exception.
		throw new SQLException("Failed to insert contact "
				+ values.getAsString("Email"));
	}

	@Override
	public Cursor query(Uri uri, String[] projection, String selection,
			String[] selectionArgs, String sortOrder) {

		SQLiteQueryBuilder qb = SQLBuilderFactory.createSQLBuilder();
		String orderBy;
		String groupBy = null;

		switch (uriMatcher.match(uri)) {
		case CONTACTS:
			qb.setTables("Contact");
			qb.setProjectionMap(contactProjectionMap);
			break;

		case CONTACT:
			qb.setTables("Contact");
			qb.setProjectionMap(contactProjectionMap);
			// The builder joins this id filter with any caller selection using AND.
			qb.appendWhere("_id" + "="
					+ uri.getPathSegments().get(1));
			break;

		case CONTACTS_COUNT:
			qb.setTables("Contact");
			qb.setProjectionMap(contactCountProjectionMap);
			break;
		default:
			throw new IllegalArgumentException("Unknown URI " + uri);
		}

		// If no sort order is specified use the default
		if (TextUtils.isEmpty(sortOrder)) {
			// Without a sortOrder, rows are ordered by id ascending; for the count URI this does
			// not change the single result row.
			orderBy = "_Id ASC";
		} else {
			orderBy = sortOrder;
		}

		SQLiteDatabase db = dbManager.getReadableDatabase();
		Cursor c = qb.query(db, projection, selection, selectionArgs, // selectionArgs
				groupBy, // no group by
				null, // no having
				orderBy);

		// Ties the cursor to the request URI so it is told when notifyChange fires for that URI,
		// as delete and update do.
		c.setNotificationUri(getContext().getContentResolver(), uri);
		return c;
	}

	@Override
	public int update(Uri uri, ContentValues values, String where,
			String[] whereArgs) {
		SQLiteDatabase db = dbManager.getWritableDatabase();
		int count;
		switch (uriMatcher.match(uri)) {
		case CONTACTS:
			count = db.update("Contact", values, where,
					whereArgs);
			break;

		case CONTACT:
			// Builds the same id-plus-where clause as delete: contact/7 with Email=? becomes _id=7
			// AND (Email=?). The updated row count is returned after the request URI is notified.
			String contactId = uri.getPathSegments().get(1);
			count = db.update("Contact", values,
					"_id"
							+ "="
							+ contactId
							+ (!TextUtils.isEmpty(where) ? " AND (" + where
									+ ')' : ""), whereArgs);
			break;

		default:
			throw new IllegalArgumentException("Unknown URI " + uri);
		}

		getContext().getContentResolver().notifyChange(uri, null);
		return count;
	}

}
