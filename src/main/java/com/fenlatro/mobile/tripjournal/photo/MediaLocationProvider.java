package com.fenlatro.mobile.tripjournal.photo;

import android.location.Location;

import com.fenlatro.mobile.tripjournal.model.Picture;

/**
 * Wraps the algorithm which is used for finding the location of the media. 
 * 
 */
public interface MediaLocationProvider {

    /**
     * Called if no location has been attached to the media by the camera (e.g. GPS unavailable).
     * @param m the new media data.
     */
    void handleMediaWithoutLocation(Picture m);

    /**
     * Allow for resource initialization (e.g. registering location listeners).
     */
    void setUp();

    /**
     * Last known location.
     *
     * @return a {@link Location} object
     */
    Location getLastKnownLocation();

    /**
     * Clean up after location provider is no longer used. (e.g. remove all location listeners) 
     */
    void cleanUp();

}
