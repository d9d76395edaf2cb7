/*
 * Narrows the candidate zoom levels by how well the second waypoint or picture on each side of the
 * selected point shows. A side counts at a level only when getNeighbor finds both the first and
 * second neighbor there. The second must pass MapUtils.isSecondPointVisible, and its marker must
 * overlap neither the selected point's marker nor the first neighbor's marker. Levels where both
 * sides count take precedence over levels where one does, and levels with neither are dropped.
 */
package com.fenlatro.mobile.tripjournal.newmap.zoomlevelfilters;

import com.google.android.maps.GeoPoint;
import com.google.android.maps.MapView;
import com.fenlatro.mobile.tripjournal.model.Track;
import com.fenlatro.mobile.tripjournal.newmap.MapUtils;

import java.util.ArrayList;
import java.util.List;

public class SecondaryNeighborsZoomFilter extends AbstractZoomFilter {

    public SecondaryNeighborsZoomFilter (AbstractZoomFilter nextFilter,
            List<? extends Track> allPoints, int mapWidth, int mapHeight, MapView mapView) {
        super(nextFilter, allPoints, mapWidth, mapHeight, mapView);
    }

    @Override
    protected List<Integer> getZoomLevelsForSelectedPoint (int pointNumber, List<Integer> currentLevels) {

        List<Integer> remainingLevels = new ArrayList<Integer>(),
                remainingLevelsWithTwoNeighbors = new ArrayList<Integer>();

        // The selected point must have a location, since toGeoPoint is called on it directly.
        GeoPoint selectedPoint = allPoints.get(pointNumber).getLocation().toGeoPoint();

        for (int z : currentLevels) {

            boolean secondNeighborXInFrame = false;
            boolean secondNeighborYInFrame = false;

            // Indices 1 and 2 from the same start give the first and second qualifying neighbors
            // on a side. Both depend on z, because points whose zoom level exceeds z are skipped,
            // so a farther point can take either place.
            Track nextPrimaryNeighbor = getNeighbor(Direction.FORWARD, pointNumber + 1, 1, z);

            Track prevPrimaryNeighbor = getNeighbor(Direction.BACKWARDS, pointNumber - 1, 1, z);

            Track nextSecondaryNeighbor = getNeighbor(Direction.FORWARD, pointNumber + 1, 2, z);

            Track prevSecondaryNeighbor = getNeighbor(Direction.BACKWARDS, pointNumber - 1, 2, z);

            // The first neighbor is used only in the overlap test against the second, and its own
            // visibility is not tested here. The tests size the selected marker at 60x69 pixels,
            // the first neighbor's marker at 35x45 and the second's at 27x35.
            if (nextPrimaryNeighbor != null && nextSecondaryNeighbor != null) {
                // check if neighbors are visible inside the map
                if (MapUtils.isSecondPointVisible(mapView, z, 17, selectedPoint,
                        nextSecondaryNeighbor.getLocation().toGeoPoint(), mapWidth, mapHeight)) {
                    // check if neighbors overlap the selected point
                    if (!MapUtils.pointMarkersAreOverlapped(
                            mapView,
                            z,
                            selectedPoint,
                            nextSecondaryNeighbor.getLocation().toGeoPoint(),
                            SELECTED_POINT_MARKER_WIDTH,
                            SELECTED_POINT_MARKER_HEIGHT,
                            SECONDARY_NEIGHBOR_MARKER_WIDTH,
                            SECONDARY_NEIGHBOR_MARKER_HEIGHT)) {
                        // check if the neighbors overlap themselves
                        if (!MapUtils.pointMarkersAreOverlapped(
                                mapView,
                                z,
                                nextPrimaryNeighbor.getLocation().toGeoPoint(),
                                nextSecondaryNeighbor.getLocation().toGeoPoint(),
                                PRIMARY_NEIGHBOR_MARKER_WIDTH,
                                PRIMARY_NEIGHBOR_MARKER_HEIGHT,
                                SECONDARY_NEIGHBOR_MARKER_WIDTH,
                                SECONDARY_NEIGHBOR_MARKER_HEIGHT))
                            secondNeighborXInFrame = true;
                    }
                }
            }

            // The previous side mirrors the next side. For the first point the start is -1, so
            // both lookups return null and the side cannot count.
            if (prevSecondaryNeighbor != null && prevPrimaryNeighbor != null) {
                // check if neighbors are visible inside the map
                if (MapUtils.isSecondPointVisible(mapView, z, 17, selectedPoint,
                        prevSecondaryNeighbor.getLocation().toGeoPoint(), mapWidth, mapHeight)) {
                    // check if neighbors overlap the selected point
                    if (!MapUtils.pointMarkersAreOverlapped(
                            mapView,
                            z,
                            selectedPoint,
                            prevSecondaryNeighbor.getLocation().toGeoPoint(),
                            SELECTED_POINT_MARKER_WIDTH,
                            SELECTED_POINT_MARKER_HEIGHT,
                            SECONDARY_NEIGHBOR_MARKER_WIDTH,
                            SECONDARY_NEIGHBOR_MARKER_HEIGHT)) {
                        // check if the neighbors overlap themselves
                        if (!MapUtils.pointMarkersAreOverlapped(
                                mapView,
                                z,
                                prevPrimaryNeighbor.getLocation().toGeoPoint(),
                                prevSecondaryNeighbor.getLocation().toGeoPoint(),
                                PRIMARY_NEIGHBOR_MARKER_WIDTH,
                                PRIMARY_NEIGHBOR_MARKER_HEIGHT,
                                SECONDARY_NEIGHBOR_MARKER_WIDTH,
                                SECONDARY_NEIGHBOR_MARKER_HEIGHT))
                            secondNeighborYInFrame = true;
                    }
                }
            }

            if (secondNeighborXInFrame && secondNeighborYInFrame)
                remainingLevelsWithTwoNeighbors.add(z);
            else if (secondNeighborXInFrame || secondNeighborYInFrame)
                remainingLevels.add(z);
        }

        // E.g. if levels 12 and 13 count on one side and 14 on both, only 14 remains. If no level
        // counts, the empty list goes back to getDefaultZoomLevel, which returns the last level it
        // received.
        if (remainingLevelsWithTwoNeighbors.size() > 0)
            remainingLevels = remainingLevelsWithTwoNeighbors;

        return remainingLevels;
    }
}
