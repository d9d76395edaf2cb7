package com.fenlatro.mobile.tripjournal.newmap;

import com.fenlatro.mobile.tripjournal.model.Track;

/**
 * Implementors of this interface will be notified when
 * the selected point of the map has been changed.
 */
public interface SelectedPointListener {
    
    /**
     * Called by the map when the selected point has been changed.
     * @param selectedPoint The selected point.
     * @param trackViewPosition Selected point position in track list.
     */
    public void onSelectedPointChanged(Track selectedPoint, int trackViewPosition, int mapIteration);

}
