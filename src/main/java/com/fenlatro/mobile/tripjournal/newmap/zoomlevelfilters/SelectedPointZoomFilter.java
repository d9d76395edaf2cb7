/*
 * Keeps only the candidate zoom levels at or above the selected point's own zoom level.
 */
package com.fenlatro.mobile.tripjournal.newmap.zoomlevelfilters;

import com.google.android.maps.MapView;
import com.fenlatro.mobile.tripjournal.model.Track;

import java.util.ArrayList;
import java.util.List;

public class SelectedPointZoomFilter extends AbstractZoomFilter {
    
    public SelectedPointZoomFilter (AbstractZoomFilter nextFilter, List<? extends Track> allPoints, int mapWidth,
            int mapHeight, MapView mapView) {
        super(nextFilter, allPoints, mapWidth, mapHeight, mapView);
    }

    @Override
    protected List<Integer> getZoomLevelsForSelectedPoint (int pointNumber, List<Integer> currentLevels) {

        List<Integer> remainingLevels = new ArrayList<Integer>();

        //first filter out levels where the current point is not visible
        int startingZoomLevel = allPoints.get(pointNumber).getZoomLevel();

        // E.g. a point with zoom level 12 and candidates 10 to 15 leaves 12 to 15. A point above
        // every candidate leaves an empty list, and getDefaultZoomLevel then returns the last
        // level it received.
        for (int z : currentLevels) {
            if (startingZoomLevel <= z) {
                remainingLevels.add(z);
            }
        }
        
        return remainingLevels;
    }
}
