/*
 * Helpers that close cursors and streams while ignoring their errors, free SQLite and heap memory,
 * and detach drawables from image views so that their bitmaps can be reclaimed.
 */
package com.fenlatro.mobile.tripjournal.common;

import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.widget.ImageView;

import java.io.IOException;
import java.io.InputStream;

public class CleanupUtils {

	public static void cleanupCursor(Cursor c) {
	    // close the cursor
	    if (c != null) {
	        try {
	            c.close();
	        } catch (Exception e) {
	            //ignore.
	        }
	    }
	}

	public static void closeStream(InputStream is) {
		if (is != null) {
	        try {
	        	is.close();
	        } catch (IOException e) {
	        }
	    }
	}
	
	public static void sleep(long time) {
		try {
			Thread.sleep(time);
		} catch (InterruptedException e) {
			e.printStackTrace();
		}
	}
	
	public static void releaseMemory() {

		// Frees SQLite's releasable memory, then runs garbage collection twice around a 500 ms
		// sleep. This blocks the caller for at least half a second, and BaseActivity calls it from
		// onCreate and onLowMemory.
		int bytesReleased = SQLiteDatabase.releaseMemory();
		LoggingUtil.i("CleanupUtils", "Releasing " + bytesReleased + " bytes from DB memory.");
		System.gc();
		
		sleep(500);
		System.gc();
	}

	/**
	 * Handles both the image and the background: each drawable is invalidated, its bitmap recycled
	 * only when forceBitmapRecycle is true, and then it is removed from the view.
	 */
	public static void recycleImageView(ImageView img, boolean forceBitmapRecycle) {		
		if(img != null) {
			Drawable drawable = img.getDrawable();
			img.invalidateDrawable(drawable);
			
			// recycle bitmaps
			if(drawable instanceof BitmapDrawable)
				recycleDrawable((BitmapDrawable) drawable, forceBitmapRecycle);
			img.setImageDrawable(null);
			
			drawable = img.getBackground();
			img.invalidateDrawable(drawable);
			// recycle bitmaps
			if(drawable instanceof BitmapDrawable)
				recycleDrawable((BitmapDrawable) drawable, forceBitmapRecycle);
			img.setBackgroundDrawable(null);
		}
	}

	/**
	 * Without forceBitmapRecycle the bitmap stays usable; only the callback is cleared, so the
	 * drawable no longer refers to its view.
	 */
	public static void recycleDrawable(BitmapDrawable drawable, boolean forceBitmapRecycle) {
		if(drawable != null) {
			if(drawable.getBitmap() != null && forceBitmapRecycle)
				drawable.getBitmap().recycle();
			drawable.setCallback(null);
		}
	}
	
}
