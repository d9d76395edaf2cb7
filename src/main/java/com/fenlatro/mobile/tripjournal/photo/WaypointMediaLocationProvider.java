/*
 * Supplies one fixed location, given at construction, as the last known location for every media
 * item; its setup, cleanup and missing-location callbacks do nothing.
 */
package com.fenlatro.mobile.tripjournal.photo;

import android.location.Location;

import com.fenlatro.mobile.tripjournal.model.Picture;

public class WaypointMediaLocationProvider implements MediaLocationProvider {

    /**
     * This may be null; VideoSaver then leaves the picture without a location.
     */
    Location dummyLocation;

    public WaypointMediaLocationProvider(Location location) {
        dummyLocation = location;
    }

    @Override
    public void handleMediaWithoutLocation(Picture picture) {
        // nothing to do here
    }

    @Override
    public Location getLastKnownLocation() {
        return dummyLocation;
    }

    @Override
    public void cleanUp() {
        // nothing to do here
    }

    @Override
    public void setUp() {
        // nothing to do here
    }

}
