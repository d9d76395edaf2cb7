package com.fenlatro.mobile.tripjournal.photo.image.gallery;

/**
 * The cover mini-thumbnails of all trips, one slot per trip (Trip.defaultPicturePosition).
 */
public class TripDefaultPhotosMinithumbFile extends MiniThumbFile {

	public TripDefaultPhotosMinithumbFile() {
		// One shared file for all trips, unlike the per-trip thumbnail files.
		super("trips_default.thumbs");
	}
}
