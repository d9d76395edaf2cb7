package com.fenlatro.mobile.tripjournal.photo.image.gallery;

/**
 * The mini-thumbnails of one trip's pictures and videos; a picture's position in the trip is its
 * slot.
 */
public class TripMiniThumbFile extends MiniThumbFile {

	public TripMiniThumbFile(int tripId) {
		// The trip id in the name gives each trip its own file.
		super("trip_" + tripId + ".thumbs");
	}
}
