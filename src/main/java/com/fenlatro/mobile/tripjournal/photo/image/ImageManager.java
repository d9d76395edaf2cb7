package com.fenlatro.mobile.tripjournal.photo.image;

import com.fenlatro.mobile.tripjournal.TripJournalApplication;

/**
 * Image orientation and storage checks.
 */
public class ImageManager {

	/**
	 * The nearest of 0, 90, 180 and 270 degrees to the given orientation.
	 */
	public static int roundOrientation(int orientation) {
		int degrees = ((orientation % 360) + 360) % 360;
		// Adding 45 rounds to the nearest quarter: -100 maps to 260, then 270; 350 maps to 360,
		// then 0.
		return ((degrees + 45) / 90 * 90) % 360;
	}

	/**
	 * Whether the external storage is mounted and writable.
	 */
	public static boolean hasStorage() {
		return TripJournalApplication.hasStorage();
	}
}
