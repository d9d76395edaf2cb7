/*
 * Picks a zoom level around a location on an archived trip by stepping from level 2 up to 21. It
 * stops at the first level where some located point of the trip falls outside the frame that
 * MapUtils.isSecondPointVisible tests. It stands apart from the AbstractZoomFilter chain. At each
 * level it reloads the trip's points having that zoom level, adds the all-points provider's
 * filtered points, and tests each one.
 */
package com.fenlatro.mobile.tripjournal.newmap.zoomlevelfilters;

import com.google.android.maps.GeoPoint;
import com.google.android.maps.MapView;
import com.fenlatro.mobile.tripjournal.common.LoggingUtil;
import com.fenlatro.mobile.tripjournal.model.Track;
import com.fenlatro.mobile.tripjournal.newmap.MapUtils;
import com.fenlatro.mobile.tripjournal.newmap.provider.AllPointsProvider;
import com.fenlatro.mobile.tripjournal.newmap.provider.TrackPointProvider;

import java.util.Collections;
import java.util.List;

public class ArchiveTripZoomFilter  {

    private int mapWidth;
    private int mapHeight;
    private MapView mapView;
    AllPointsProvider allPointsProvider;
    TrackPointProvider pointsProvider;
    private int tripId;
    private static String TAG = ArchiveTripZoomFilter.class.getSimpleName();

    public ArchiveTripZoomFilter(int mapWidth, int mapHeight, MapView mapView,
            TrackPointProvider pointsProvider, AllPointsProvider allPointsProvider, int tripId) {

        this.allPointsProvider = allPointsProvider;
        this.mapHeight = mapHeight;
        this.mapWidth = mapWidth;
        this.mapView = mapView;
        this.pointsProvider = pointsProvider;
        this.tripId=tripId;
    }

    public int getZoomLevel(GeoPoint location){
        int zoomLevel=2;
         
        while(zoomLevel<=21){
            
            // The list returned by the track point provider is extended in place with the filtered
            // points, so both sets are tested together.
            List<Track> allPoints = pointsProvider.getAllHavingZoomLevel(tripId, zoomLevel);
            allPoints.addAll(allPointsProvider.getFilteredPoints(tripId, false));
            
            Collections.sort(allPoints);
            
            // the first level at which some located point is no longer visible ends the search
            for (Track t : allPoints){
                if (t.getLocation()!=null && !MapUtils.isSecondPointVisible(this.mapView,
                        zoomLevel, 30, location,t.getLocation().toGeoPoint(),mapWidth,mapHeight)){
                    LoggingUtil.d("Zoom", "Returning "+(zoomLevel-1));
                    // The level just below the first failing one is returned, so a failure already
                    // at level 2 yields 1.
                    return zoomLevel-1;
                }
                
            }
            zoomLevel++;
            
        }
        
        
        // This is reached only when every located point stays visible at every level up to 21.
        LoggingUtil.d(TAG, "Returning default zoom level");
        return 19;
    }

}
