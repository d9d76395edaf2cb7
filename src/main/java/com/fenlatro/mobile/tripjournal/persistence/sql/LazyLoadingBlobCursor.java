package com.fenlatro.mobile.tripjournal.persistence.sql;

import android.content.ContentResolver;
import android.content.ContentUris;
import android.database.Cursor;
import android.net.Uri;

/**
 * Tailors the lazy loading column capability with blob objects.
 */
public class LazyLoadingBlobCursor extends LazyLoadingCursor {

    /**
     * Wraps a cursor whose lazy column is fetched per row through the resolver.
     */
    public LazyLoadingBlobCursor(Cursor cursor, ContentResolver cr)
    {
        super(cursor, cr);
    }

    /**
     * Overrides the generic class implementation in order to 
     * be able to query lazily for BLOB data. Other columns are
     * read from the delegate cursor.
     * 
     * Note: It's the caller responsibility to make sure that the column type
     * is a byte array.
     */
    @Override
    public byte[] getBlob(int columnIndex) {
    	// Only the lazy column goes through getData; every other index is read from the delegate
    	// cursor.
    	return lazyColumn.index == columnIndex ? (byte[])getData(columnIndex) : delegate.getBlob(columnIndex);
    }
    
    @Override
    protected Object lazyDataQuery()
    {
    	// The row is fetched by appending the current row's ID to the base URI.
    	Uri itemUri = ContentUris.withAppendedId(uri, getInt(idColumnIndex));
        Cursor cursor = null;
        try {
        	cursor = cr.query(itemUri, new String[] {lazyColumn.projectionName}, null, null, null);

        	// Returns null when the item row no longer exists.
        	if (!cursor.moveToFirst()) 
        	{
    			return null;
        	}
			return cursor.getBlob(0);
        }
        finally 
        {
    		// The cursor is closed on every path, including an early return or an exception.
    		if (cursor != null)
    			cursor.close();
    	}
    }

}
