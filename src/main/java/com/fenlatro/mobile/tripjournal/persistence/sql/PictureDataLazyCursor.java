package com.fenlatro.mobile.tripjournal.persistence.sql;

import android.content.ContentResolver;
import android.content.ContentUris;
import android.database.Cursor;
import android.net.Uri;

import com.fenlatro.mobile.tripjournal.common.LoggingUtil;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;

import org.apache.commons.io.IOUtils;

/**
 * Extends the LazyLoadingCursor to support the loading of the picture data.
 * <p/>
 * In comparison to the ContentProviders in the ..provider Package this Cursor
 * is able to access a ContentProvider using the ContentResolver.
 */
public class PictureDataLazyCursor extends LazyLoadingBlobCursor {

    /**
     * The tag used for the logging.
     */
    private static final String TAG = "PictureDataLazyCursor";

    /**
     * Constructor taking the delegate cursor and the context to support the lazy
     * loading The query for the underlying delegate cursor already has to return
     * all entity columns as well as the id of the entity.
     *
     * @param delegate the delegate cursor providing the metadata information from the DB
     * @param cr       the ContentResolver of the activity calling this cursor instance.
     */
    public PictureDataLazyCursor(final Cursor delegate,
                                 final ContentResolver cr) {
        super(delegate, cr);
        // Only the "ThumbData" column is loaded lazily; all other columns are read straight from
        // the delegate.
        LazyLoadingCursor.LazyColumn col = new LazyLoadingCursor.LazyColumn();
        col.name = "ThumbData";
        setLazyColumn(col);

    }

    /**
     * Retrieves the binary data of the image.
     * <p/>
     * Sublcasses can overwrite this method in order to modify the field name of
     * the blob column.
     *
     * @see android.database.Cursor#getBlob(int)
     */
    @Override
    public byte[] getBlob(final int columnIndex) {
        byte[] result = null;
        // Only the lazy column goes through getData and the lazy query; any other index reads the
        // delegate directly.
        if (lazyColumn.index == columnIndex) {
            result = (byte[]) getData(columnIndex);
        } else {
            result = delegate.getBlob(columnIndex);
        }
        return result;
    }

    /**
     * Performs the real query for the actual picture thumbnail.
     * <p/>
     * First it is checked if the thumbnail is stored in a file or as part of the row in the database.
     * Then the correct query is executed.
     * <p/>
     * {@inheritDoc}
     */
    @Override
    protected Object lazyDataQuery() {
        // A null StoreInFile column counts as false; only the exact value 1 selects the file
        // branch.
        boolean storeInFile = false;
        if (!delegate.isNull(delegate.getColumnIndex("StoreInFile"))) {
            if (delegate.getInt(delegate.getColumnIndex("StoreInFile")) == 1) {
                storeInFile = true;
            } else {
                storeInFile = false;
            }
        }

        if (storeInFile) {
            LoggingUtil.d(TAG, "Reading photo from file.");
            // same as below but from a file
            String fileName = delegate.getString(delegate.getColumnIndex("ThumbFile"));

            // A null or blank file name skips the file read and falls through to the blob query.
            if (fileName != null && fileName.trim().length() > 0) {
                try {
                    // 1000 is only the starting capacity; the stream grows to fit the whole file.
                    ByteArrayOutputStream bout = new ByteArrayOutputStream(1000);
                    FileInputStream in = new FileInputStream(new File(fileName));
                    try {
                        IOUtils.copyLarge(in, bout);
                    } finally {
                        IOUtils.closeQuietly(in);
                    }
                    return bout.toByteArray();
                } catch (Throwable e) {
                    LoggingUtil.e(TAG, "Error reading the photo from file.", e);
                }
            }
        }

        LoggingUtil.d(TAG, "Reading photo from blob.");

        // The blob is fetched by appending the current row's id to the provider URI. The delegate
        // query must therefore include the id column.
        Uri itemUri = ContentUris.withAppendedId(uri, getInt(idColumnIndex));

        Cursor c = null;
        try {
            // Only the lazy column is projected, so the blob is column 0 of the result.
            c = cr.query(itemUri, new String[]{lazyColumn.projectionName}, null, null, null);
            if (!c.moveToFirst()) {
                // With no matching row the thumbnail is null rather than an exception.
                return null;
            }
            return c.getBlob(0);
        } finally {
            if (c != null) {
                c.close();
            }
        }

    }
}
