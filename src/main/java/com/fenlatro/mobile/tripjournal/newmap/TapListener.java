package com.fenlatro.mobile.tripjournal.newmap;

import com.fenlatro.mobile.tripjournal.model.Track;

/**
 * Listener for handling tap/double tap/long tap events.
 */
public interface TapListener {

    /**
     * Called when item was tapped.
     * @param selectedTrack Selected track.
     */
    void onTap(final Track selectedTrack);
    /**
     * Called on a double tap of the given track.
     */
    void onDoubleTap(final Track selectedTrack);
    /**
     * Called on a long tap of the given track.
     */
    void onLongTap(final Track selectedTrack);

}
