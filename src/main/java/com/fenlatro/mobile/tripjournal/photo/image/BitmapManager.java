package com.fenlatro.mobile.tripjournal.photo.image;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;

import java.io.FileDescriptor;

/**
 * The single place through which bitmaps are decoded from files.
 */
public class BitmapManager {

	/**
	 * Created eagerly at class load, so instance() needs no locking.
	 */
	private static final BitmapManager INSTANCE = new BitmapManager();

	private BitmapManager() {
	}

	public static BitmapManager instance() {
		return INSTANCE;
	}

	/**
	 * Decodes the file with the given options; with inJustDecodeBounds set, only the bounds are
	 * filled in and null is returned.
	 */
	public Bitmap decodeFileDescriptor(FileDescriptor fd, BitmapFactory.Options options) {
		// The null is the padding rectangle, which is not wanted here.
		return BitmapFactory.decodeFileDescriptor(fd, null, options);
	}
}
