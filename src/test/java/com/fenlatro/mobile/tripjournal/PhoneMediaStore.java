package com.fenlatro.mobile.tripjournal;

import android.content.ContentProvider;
import android.content.ContentUris;
import android.content.ContentValues;
import android.database.Cursor;
import android.database.DatabaseUtils;
import android.database.sqlite.SQLiteDatabase;
import android.net.Uri;
import android.os.Looper;
import android.os.ParcelFileDescriptor;
import android.provider.MediaStore;

import java.io.File;
import java.io.FileNotFoundException;

/**
 * The phone's media store, as far as a camera app, MediaStore.Images.Media.insertImage and the app
 * use it: images and videos with their file paths (a row added without one gets a file in the cache
 * folder, for what is written to it), row ids growing, and a change notice for each new row. Threads
 * made before it, other than the main one and AsyncTask's (whose pool outlives a test, and imports
 * trips), find it empty: they are savers left from an earlier test in this JVM, whose last pass runs
 * 5 s after they are dropped.
 */
public class PhoneMediaStore extends ContentProvider {
    /**
     * This thread is never started; thread ids grow, so every thread with a lower id was made
     * before this provider.
     */
    private final long firstThreadId = new Thread().getId();
    private SQLiteDatabase db;

    @Override
    public boolean onCreate() {
        // In memory (no path), so each test's store starts empty and its row ids start again at 1.
        db = SQLiteDatabase.create(null);
        for (String table : new String[] {"images", "video"}) {
            db.execSQL("CREATE TABLE " + table + " (_id INTEGER PRIMARY KEY AUTOINCREMENT, _data TEXT,"
                    + " orientation INTEGER DEFAULT 0, date_added INTEGER, date_modified INTEGER, duration INTEGER,"
                    + " _display_name TEXT, bucket_display_name TEXT, mime_type TEXT, is_pending INTEGER)");
        }
        return true;
    }

    @Override
    public Cursor query(Uri uri, String[] projection, String selection, String[] args, String order) {
        Thread caller = Thread.currentThread();
        if (caller.getId() < firstThreadId && caller != Looper.getMainLooper().getThread()
                && !caller.getName().startsWith("AsyncTask #")) {
            // "0" matches no row, so these threads read an empty store.
            selection = "0";
        }
        String where = uri.getPathSegments().size() > 3 ? "_id=" + ContentUris.parseId(uri) : null;
        if (selection != null) {
            where = where == null ? selection : where + " AND (" + selection + ")";
        }
        return db.query(uri.getPathSegments().get(1), projection, where, args, null, null, order);
    }

    @Override
    public Uri insert(Uri uri, ContentValues values) {
        String table = uri.getPathSegments().get(1);
        // Seconds, as the media store keeps them; any value the caller gave is replaced.
        values.put(MediaStore.MediaColumns.DATE_ADDED, System.currentTimeMillis() / 1000);
        long id = db.insert(table, null, values);
        if (!values.containsKey(MediaStore.MediaColumns.DATA)) {
            ContentValues file = new ContentValues();
            // Row 7 gets <cache folder>/7.jpg, the file openFile later opens for that row.
            file.put(MediaStore.MediaColumns.DATA, new File(getContext().getCacheDir(), id + ".jpg").getAbsolutePath());
            db.update(table, file, "_id=?", new String[] {Long.toString(id)});
        }
        Uri row = ContentUris.withAppendedId(uri, id);
        getContext().getContentResolver().notifyChange(row, null);
        return row;
    }

    /** The row's file. */
    @Override
    public ParcelFileDescriptor openFile(Uri uri, String mode) throws FileNotFoundException {
        // A row that does not exist makes stringForQuery throw rather than return null.
        String path = DatabaseUtils.stringForQuery(db, "SELECT _data FROM " + uri.getPathSegments().get(1)
                + " WHERE _id=?", new String[] {uri.getLastPathSegment()});
        return ParcelFileDescriptor.open(new File(path), ParcelFileDescriptor.parseMode(mode));
    }

    @Override
    public String getType(Uri uri) {
        return null;
    }

    @Override
    public int delete(Uri uri, String selection, String[] args) {
        return db.delete(uri.getPathSegments().get(1), "_id=" + ContentUris.parseId(uri), null);
    }

    @Override
    public int update(Uri uri, ContentValues values, String selection, String[] args) {
        return 0;
    }
}
