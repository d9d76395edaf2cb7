/*
 * Narrows the candidate zoom levels by how well the nearest waypoint or picture on each side of
 * the selected point shows. At each level, getNeighbor finds the first such point before and after
 * the selected one whose zoom level is at most that level. A side counts when that neighbor passes
 * MapUtils.isSecondPointVisible and its marker does not overlap the selected point's marker.
 * Levels where both sides count take precedence over levels with one, and levels with neither are
 * dropped.
 */
package com.fenlatro.mobile.tripjournal.newmap.zoomlevelfilters;

import com.google.android.maps.GeoPoint;
import com.google.android.maps.MapView;
import com.fenlatro.mobile.tripjournal.model.Track;
import com.fenlatro.mobile.tripjournal.newmap.MapUtils;

import java.util.ArrayList;
import java.util.List;

public class PrimaryNeghborsZoomFilter extends AbstractZoomFilter {

    public PrimaryNeghborsZoomFilter (AbstractZoomFilter nextFilter, List<? extends Track> allPoints,
            int mapWidth, int mapHeight, MapView mapView) {
        super(nextFilter, allPoints, mapWidth, mapHeight, mapView);
    }

    @Override
    protected List<Integer> getZoomLevelsForSelectedPoint (int pointNumber, List<Integer> currentLevels) {

        List<Integer> remainingLevels = new ArrayList<Integer>(),
                remainingLevelsWithTwoNeighbors = new ArrayList<Integer>();

        // The selected point must have a location, since toGeoPoint is called on it directly.
        GeoPoint selectedPoint = allPoints.get(pointNumber).getLocation().toGeoPoint();

        for (int z : currentLevels) {
            boolean neighborXInFrame = false;
            boolean neighborYInFrame = false;

            // Starting at pointNumber + 1 and pointNumber - 1 leaves out the selected point
            // itself. Past either end of the list, getNeighbor returns null and that side cannot
            // count.
            Track nextNeighbor = getNeighbor(Direction.FORWARD, pointNumber + 1, 1, z);

            Track prevNeighbor = getNeighbor(Direction.BACKWARDS, pointNumber - 1, 1, z);

            // The overlap test sizes the selected marker at 60x69 pixels and the neighbor's marker
            // at 35x45.
            if (nextNeighbor != null) {
                // check if neighbors are visible inside the map
                if (MapUtils.isSecondPointVisible(mapView, z, 17, selectedPoint,
                        nextNeighbor.getLocation().toGeoPoint(), mapWidth, mapHeight)) {
                    // check if neighbors overlap the selected point
                    if (!MapUtils.pointMarkersAreOverlapped(
                            mapView,
                            z,
                            selectedPoint,
                            nextNeighbor.getLocation().toGeoPoint(),
                            SELECTED_POINT_MARKER_WIDTH,
                            SELECTED_POINT_MARKER_HEIGHT,
                            PRIMARY_NEIGHBOR_MARKER_WIDTH,
                            PRIMARY_NEIGHBOR_MARKER_HEIGHT)) {
                        neighborXInFrame = true;
                    }
                }
            }

            if (prevNeighbor != null) {
                // check if neighbors are visible inside the map
                if (MapUtils.isSecondPointVisible(mapView, z, 17, selectedPoint,
                        prevNeighbor.getLocation().toGeoPoint(), mapWidth, mapHeight)) {
                    // check if neighbors overlap the selected point
                    if (!MapUtils.pointMarkersAreOverlapped(
                            mapView,
                            z,
                            selectedPoint,
                            prevNeighbor.getLocation().toGeoPoint(),
                            SELECTED_POINT_MARKER_WIDTH,
                            SELECTED_POINT_MARKER_HEIGHT,
                            PRIMARY_NEIGHBOR_MARKER_WIDTH,
                            PRIMARY_NEIGHBOR_MARKER_HEIGHT)) {
                        neighborYInFrame = true;
                    }
                }
            }

            if (neighborXInFrame && neighborYInFrame) {
                remainingLevelsWithTwoNeighbors.add(z);
            } else {
                if (neighborXInFrame || neighborYInFrame) {
                    remainingLevels.add(z);
                }
            }
        }

        // E.g. if level 14 counts on one side and levels 15 and 16 count on both, only 15 and 16
        // remain. With no two-sided level, 14 alone would remain. An empty list makes
        // getDefaultZoomLevel return the last level it received.
        if (remainingLevelsWithTwoNeighbors.size() > 0)
            remainingLevels = remainingLevelsWithTwoNeighbors;

        return remainingLevels;
    }
}
