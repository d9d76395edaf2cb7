package com.fenlatro.mobile.tripjournal.newmap.zoomlevelfilters;

import com.google.android.maps.MapView;
import com.fenlatro.mobile.tripjournal.common.LoggingUtil;
import com.fenlatro.mobile.tripjournal.model.Picture;
import com.fenlatro.mobile.tripjournal.model.Track;
import com.fenlatro.mobile.tripjournal.model.Waypoint;

import java.util.List;

/**
 * Base of a chain of filters that narrow a list of candidate zoom levels for the point at a given
 * index in allPoints. Each filter keeps a subset of the levels, and the next filter in the chain
 * sees only what survived.
 */
public abstract class AbstractZoomFilter {
    private static final String TAG = AbstractZoomFilter.class.getSimpleName();

    /**
     * Marker dimensions of the selected point.
     */
    public static final int SELECTED_POINT_MARKER_WIDTH = 60;
    public static final int SELECTED_POINT_MARKER_HEIGHT = 69;

    /**
     * Marker dimensions of the primary neighbors (next/prev point in the list).
     */
    public static final int PRIMARY_NEIGHBOR_MARKER_WIDTH = 35;
    public static final int PRIMARY_NEIGHBOR_MARKER_HEIGHT = 45;

    /**
     * Marker dimensions of the secondary neighbors.
     */
    public static final int SECONDARY_NEIGHBOR_MARKER_WIDTH = 27;
    public static final int SECONDARY_NEIGHBOR_MARKER_HEIGHT = 35;

    protected List<? extends Track> allPoints;
    protected AbstractZoomFilter nextFilter;
    protected int mapWidth;
    protected int mapHeight;
    protected MapView mapView;

    public AbstractZoomFilter (AbstractZoomFilter nextFilter, List<? extends Track> allPoints, int mapWidth, int mapHeight, MapView mapView) {
        this.nextFilter = nextFilter;
        this.allPoints = allPoints;
        this.mapHeight = mapHeight;
        this.mapWidth = mapWidth;
        this.mapView = mapView;
    }

    protected enum Direction {
        FORWARD, BACKWARDS
    }

    protected AbstractZoomFilter getNextFilter() {
        return nextFilter;
    }

    protected abstract List<Integer> getZoomLevelsForSelectedPoint (int pointNumber, List<Integer> currentLevels);

    /**
     * Stops the chain as soon as exactly one level remains. With several left and no next filter,
     * the last one is returned. If none remain, the last of the levels this filter received is
     * returned, so one filter rejecting every level never yields an empty answer. The result
     * depends on the order of availableLevels. availableLevels must be non-empty, or the fallback
     * get throws.
     */
    public int getDefaultZoomLevel (int pointNumber, List<Integer> availableLevels) {
        StringBuilder sb = new StringBuilder();
        int result;
        for (int i : availableLevels) {
            sb.append(i + " ");
        }

        LoggingUtil.d(TAG, getClass().getSimpleName() + "->received levels: " + sb.toString());
        List<Integer> remainingLevels = getZoomLevelsForSelectedPoint(pointNumber, availableLevels);
        StringBuilder sb2 = new StringBuilder();
        // remainingLevels is iterated here before the null checks below, so a filter returning
        // null throws at this point.
        for (int i : remainingLevels) {
            sb2.append(i + " ");
        }

        LoggingUtil.d(TAG, getClass().getSimpleName() + "->remaining levels: " + sb2.toString());
        if (remainingLevels != null && remainingLevels.size() == 1) {
            LoggingUtil.d(TAG, getClass().getSimpleName() + "->returning " + remainingLevels.toArray()[0]);
            result = remainingLevels.get(0);
        } else if (remainingLevels != null && remainingLevels.size() > 1) {
            if (getNextFilter() != null) {
                LoggingUtil.d(TAG, getClass().getSimpleName() + "->calling next filter");
                result = getNextFilter().getDefaultZoomLevel(pointNumber, remainingLevels);
            } else {
                // if there's no next filter, return the last remaining level
                result = remainingLevels.get(remainingLevels.size() - 1);
            }
        } else {
            // The fallback uses the input list, not remainingLevels. For example, a filter that
            // receives 5, 8 and 12 and keeps none of them returns 12.
            result = availableLevels.get(availableLevels.size() - 1);
        }

        return result;
    }

    /**
     * Returns the point (waypoint or picture) situated in the given direction at the n-th
     * position, counting from the point at 'startIndex'. Returns null when the start index or the
     * neighbor index is invalid, or when no such neighbor exists.
     * 
     * @param d - the direction to be considered for the search
     * @param startIndex - the position in the global list from where the search will start.
     * @param neighborIdx - the position of the neighbor to search for, counting the waypoints and
     *        pictures found on the way starting with index = 1.
     * @param zoomLevel - only points whose zoom level is not greater than this one are counted.
     * @return the point found in the specified direction at the specified neighboring index, or
     *         null.
     */
    protected Track
            getNeighbor (Direction d, int startIndex, int neighborIdx, int zoomLevel) {
        // neighborIdx is 1-based, so 1 is the nearest match. Points that are neither Waypoint nor
        // Picture, or whose zoom level exceeds zoomLevel, are skipped and do not count. startIndex
        // itself is included, so callers pass the selected index plus or minus one.
        if (startIndex >= 0 && startIndex <= allPoints.size() - 1 && neighborIdx >= 1) {
            switch (d) {
                case FORWARD:
                    for (int i = startIndex; i <= allPoints.size() - 1; i++) {
                        if (allPoints.get(i) instanceof Waypoint
                                || allPoints.get(i) instanceof Picture) {
                            if (allPoints.get(i).getZoomLevel() <= zoomLevel) {
                                if (neighborIdx == 1) {
                                    return allPoints.get(i);
                                } else {
                                    neighborIdx--;
                                }
                            }
                        }
                    }

                    break;
                case BACKWARDS:
                    for (int i = startIndex; i >= 0; i--) {
                        if (allPoints.get(i) instanceof Waypoint
                                || allPoints.get(i) instanceof Picture) {
                            if (allPoints.get(i).getZoomLevel() <= zoomLevel) {
                                if (neighborIdx == 1) {
                                    return allPoints.get(i);
                                } else {
                                    neighborIdx--;
                                }
                            }
                        }
                    }

                    break;
            }
        }

        return null;
    }
}
