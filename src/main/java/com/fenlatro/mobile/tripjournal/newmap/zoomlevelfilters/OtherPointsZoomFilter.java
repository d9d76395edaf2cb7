/*
 * Keeps the zoom levels that show the most waypoints or pictures beyond the two nearest on each
 * side of the selected point. For each level it walks outward from the third qualifying neighbor
 * after and before the point. It counts neighbors until one is out of view or none is left, and
 * sums both sides. Levels with the highest total are kept.
 */
package com.fenlatro.mobile.tripjournal.newmap.zoomlevelfilters;

import com.google.android.maps.GeoPoint;
import com.google.android.maps.MapView;
import com.fenlatro.mobile.tripjournal.model.Track;
import com.fenlatro.mobile.tripjournal.newmap.MapUtils;

import java.util.ArrayList;
import java.util.List;

public class OtherPointsZoomFilter extends AbstractZoomFilter {

    public OtherPointsZoomFilter (AbstractZoomFilter nextFilter, List<? extends Track> allPoints,
            int mapWidth, int mapHeight, MapView mapView) {
        super(nextFilter, allPoints, mapWidth, mapHeight, mapView);
    }

    @Override
    protected List<Integer> getZoomLevelsForSelectedPoint (int pointNumber, List<Integer> currentLevels) {

        List<Integer> remainingLevels = new ArrayList<Integer>();
        int maxNeighborsOnOneSide = 0;
        Track nextNeighbor, prevNeighbor;
        
        GeoPoint selectedPoint = allPoints.get(pointNumber).getLocation().toGeoPoint();

        for (int z : currentLevels) {

            int neighborCount = 0;
            // Index 3 skips the first and second neighbors, which the primary and secondary
            // neighbor filters test.
            int neighborIdx = 3;
            
            do{
                nextNeighbor = getNeighbor(Direction.FORWARD, pointNumber + 1, neighborIdx, z);
                if (nextNeighbor != null) {
                    if (MapUtils.isSecondPointVisible(mapView, z, 0, selectedPoint,
                            nextNeighbor.getLocation().toGeoPoint(), mapWidth, mapHeight)) {
                        neighborCount++;
                        neighborIdx++;
                    } else {
                        // The walk ends at the first neighbor out of view, so farther visible
                        // points on this side are not counted.
                        break;
                    }
                }
            } while (nextNeighbor != null);
            
            neighborIdx = 3;
            
            do{
                // For the first point, pointNumber - 1 is -1 and getNeighbor returns null, so this
                // side adds nothing.
                prevNeighbor = getNeighbor(Direction.BACKWARDS, pointNumber - 1, neighborIdx, z);

                if (prevNeighbor != null) {
                    if (MapUtils.isSecondPointVisible(mapView, z, 0, selectedPoint,
                            prevNeighbor.getLocation().toGeoPoint(), mapWidth, mapHeight)) {
                        neighborCount++;
                        neighborIdx++;
                    } else {
                        break;
                    }
                }
            } while (prevNeighbor != null);
            
            // filter out levels where not a maximum count is present
            if (neighborCount > maxNeighborsOnOneSide) {
                // A higher total replaces the kept levels and equal totals are added. Totals 2, 4,
                // 4 for levels 10, 11, 12 leave 11 and 12. If every total is 0, all levels stay.
                remainingLevels.clear();
                remainingLevels.add(z);
                maxNeighborsOnOneSide=neighborCount;
            } else if (neighborCount == maxNeighborsOnOneSide)
                    remainingLevels.add(z);
        }

        return remainingLevels;
    }
}
