/*
 * Narrows the candidate zoom levels to those at which half the map, in both width and height,
 * covers more metres than the selected point's location accuracy. An empty result makes
 * getDefaultZoomLevel fall back to the last level it received.
 */
package com.fenlatro.mobile.tripjournal.newmap.zoomlevelfilters;

import com.google.android.maps.MapView;
import com.fenlatro.mobile.tripjournal.model.Track;
import com.fenlatro.mobile.tripjournal.persistence.sql.SqlZoomDao;

import java.util.ArrayList;
import java.util.List;

public class AccuracyZoomFilter extends AbstractZoomFilter {

    public AccuracyZoomFilter (AbstractZoomFilter nextFilter, List<? extends Track> allPoints, int mapWidth, int mapHeight, MapView mapView) {
        super(nextFilter, allPoints, mapWidth, mapHeight, mapView);
    }

    @Override
    protected List<Integer> getZoomLevelsForSelectedPoint (int pointNumber, List<Integer> currentLevels) {
        List<Integer> remainingLevels = new ArrayList<Integer>();
        int accuracy = 0;
        if (allPoints.get(pointNumber).getLocation() != null) {
            accuracy = allPoints.get(pointNumber).getLocation().getAccuracy();
        }
        
        int halfMapWidth = mapWidth / 2;
        int halfMapHeight = mapHeight / 2;

        // An accuracy of zero or less skips filtering and returns the incoming list itself. This
        // also covers a point with no location, since accuracy then stays 0.
        if (accuracy > 0) {
            // E.g. a 480x800 map at 2 m per pixel has halves spanning 480 m and 800 m, so an
            // accuracy of 500 drops that level.
            for (int z : currentLevels) {
                // check if the accuracy is in the frame shown
                if (halfMapWidth * SqlZoomDao.getPixelMeterLength(z) > accuracy
                        && halfMapHeight * SqlZoomDao.getPixelMeterLength(z) > accuracy) {
                    remainingLevels.add(z);
                }
            }
        } else {
            remainingLevels = currentLevels;
        }

        return remainingLevels;
    }
}
