package com.fenlatro.mobile.tripjournal.persistence.sql;

import android.content.ContentResolver;
import android.database.Cursor;

import com.fenlatro.mobile.tripjournal.photo.image.gallery.TripMiniThumbFile;

/**
 * Provides a common base class for all SQL data access objects.
 * 
 * By giving this class a package-visible scope, no other class can use it 
 * to get the ContentResolver.
 */
abstract class BaseSqlDao
{
    /**
     * Shared by every SQL DAO; the package-private constructor keeps subclasses inside this
     * package.
     */
    protected ContentResolver contentResolver;

    BaseSqlDao(ContentResolver contentResolver)
	{
	    this.contentResolver = contentResolver;
	}
    
    /**
     * Closes the cursor whenever it is open.
     * @param c cursor to close.
     */
    protected void releaseCursor(Cursor c) 
    {
    	// Accepts null, because many queries return a null cursor when nothing matches.
    	if (c != null)
    	{
    		c.close();
    	}
    }
    
    /**
     * Deletes the trip's minithumb file; rows in the database are not touched.
     */
    protected void removePictureMinithumbFile(int tripId)
    {
    	TripMiniThumbFile miniThumbFile = new TripMiniThumbFile(tripId);
    	miniThumbFile.remove();
    }    
}
