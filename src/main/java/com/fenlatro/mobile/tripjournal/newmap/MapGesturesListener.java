package com.fenlatro.mobile.tripjournal.newmap;

/**
 * Callback for changes in whether the map is moving.
 */
public interface MapGesturesListener {

    /**
     * Notifies that the map moving state has changed
     */
    void onMapStoppedMoving(boolean isMapMoving);
}
