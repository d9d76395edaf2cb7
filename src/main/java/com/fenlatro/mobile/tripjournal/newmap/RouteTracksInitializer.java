package com.fenlatro.mobile.tripjournal.newmap;

import android.content.Context;
import android.graphics.Point;
import android.location.Location;

import com.google.android.maps.GeoPoint;
import com.fenlatro.mobile.tripjournal.model.LocationData;
import com.fenlatro.mobile.tripjournal.model.Track;
import com.fenlatro.mobile.tripjournal.newmap.provider.AllPointsProvider;
import com.fenlatro.mobile.tripjournal.newmap.provider.TrackPointProvider;
import com.fenlatro.mobile.tripjournal.persistence.PersistenceClient;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.HashSet;
import java.util.List;
import java.util.Random;
import java.util.Set;

public class RouteTracksInitializer {

    public static final int DEFAULT_ACCURACY = 50;
    public static final int MINUS_ONE = -1;
    public static final int DEFAULT_ALTITUDE = 0;
    public static final int MILLION = 1000000;

    /**
     * Finds the timewise neighbours of the track closest to the given location.
     *
     * @param context    Application context.
     * @param mapView    Map current view.
     * @param targetLoc  The location where we touched.
     * @param leftNeighbour Pointer to target variable, where left neighbour track will be stored.
     * @param rightNeighbour Pointer to target variable, where right neighbour track will be stored.
     * @param tripId     Current trip id.
     * @param neighbourZoomLevelAccuracy Neighbour processing zoom level accuracy.
     */
    public void getClosestTracksDistanceWise(final Context context,
                                             final CustomMapView mapView,
                                             final Location targetLoc,
                                             final TrackHolder leftNeighbour,
                                             final TrackHolder rightNeighbour,
                                             final int tripId,
                                             final int neighbourZoomLevelAccuracy) {
       // A set, so a track returned by more than one provider is counted once before sorting.
       Set<Track> allTracks = new HashSet<Track>();

        // The two corners of the visible map bound the first query to what is on screen.
        GeoPoint ulgp = mapView.getProjection().fromPixels(0, 0);
        GeoPoint lrgp = mapView.getProjection().fromPixels(mapView.getWidth(), mapView.getHeight());
        TrackPointProvider trackPointProvider = new TrackPointProvider();
        AllPointsProvider allPointsProvider = new AllPointsProvider(context);
        allTracks.addAll(trackPointProvider.getTracks(tripId, mapView.getZoomLevel(), ulgp, lrgp));
        // Above the accuracy zoom level, tracks that would be visible at that coarser level are
        // added too, so a neighbour just off screen can still be found.
        if (mapView.getZoomLevel() > neighbourZoomLevelAccuracy) {
            allTracks.addAll(trackPointProvider
                    .getAllVisibleForZoomLevel(tripId, neighbourZoomLevelAccuracy));
        }

        allTracks.addAll(allPointsProvider.getAllPointsButManualPointsOnRoute(tripId, false));

        //find the closest track


        final List<Track> tracksList = new ArrayList<Track>(allTracks);

        // With no tracks at all both holders are left untouched.
        if (tracksList.size() > 0) {
            Collections.sort(tracksList);
            // The first sorted track is the starting candidate even if it is a manual on-route
            // point; only later tracks are filtered by type.
            Track closestTrack = tracksList.get(0);
            float previousDist = targetLoc.distanceTo(closestTrack.getLocation().toLocation());

            // The bound is the set size, which equals the list size because the list was built
            // from the set.
            for (int i = 1; i < allTracks.size(); i++) {
                if (tracksList.get(i).getTrackType() != Track.TrackType.MANUAL_ON_ROUTE) {
                    if (targetLoc.distanceTo(tracksList.get(i).getLocation().toLocation()) < previousDist) {
                        previousDist = targetLoc.distanceTo(tracksList.get(i).getLocation().toLocation());
                        closestTrack = tracksList.get(i);
                    }
                }
            }

            Track leftTimewiseTrack = PersistenceClient.getDaoFactory().getTrackDao()
                    .getLeftTimewiseNeighborOf(closestTrack, true, false);
            Track rightTimewiseTrack = PersistenceClient.getDaoFactory().getTrackDao()
                    .getRightTimewiseNeighborOf(closestTrack, true, false);

            // Of the two timewise neighbours, the one nearer the tap pairs with the closest track,
            // so the holders always bracket the tap in time.
            if (leftTimewiseTrack != null && rightTimewiseTrack != null) {

                if (leftTimewiseTrack.getLocation().toLocation().distanceTo(targetLoc) <
                        rightTimewiseTrack.getLocation().toLocation().distanceTo(targetLoc)) {
                    leftNeighbour.track = leftTimewiseTrack;
                    rightNeighbour.track = closestTrack;
                } else {
                    leftNeighbour.track = closestTrack;
                    rightNeighbour.track = rightTimewiseTrack;
                }

            } else if (leftTimewiseTrack == null) {

                leftNeighbour.track = null;
                rightNeighbour.track = closestTrack;

            }

            // Checked separately, so when both neighbours are missing this overrides the previous
            // branch and leaves the closest track on the left.
            if (rightTimewiseTrack == null) {

                leftNeighbour.track = closestTrack;
                rightNeighbour.track = null;

            }

        }


    }

    /**
     * Helper class which acts as value pointer object.
     */
    public static class TrackHolder {
        public Track track;
    }

    /**
     * Randomly counts where to put new waypoint to map overlay from given neighbours.
     * @param mapView Map view.
     * @param editedTrackLeftNeighbor Left neighbour.
     * @param editedTrackRightNeighbor Right neigbour.
     * @return A new track to be added.
     */
    public Track getBasePointForNewWaypoint(final CustomMapView mapView,
                                            final Track editedTrackLeftNeighbor,
                                            final Track editedTrackRightNeighbor) {
        // Stays null when both neighbours are null.
        Track newWaypointTrack = null;

        Random rand = new Random();
        //both neighbours exist: place the new track halfway between them at a random time in between
        if ((editedTrackLeftNeighbor != null)
                && (editedTrackRightNeighbor != null)) {

            newWaypointTrack = new Track();

            Point p1S = new Point();
            Point p2S = new Point();
            Point newP = new Point();

            mapView.getProjection().toPixels(editedTrackLeftNeighbor.getLocation().toGeoPoint(), p1S);
            mapView.getProjection().toPixels(editedTrackRightNeighbor.getLocation().toGeoPoint(), p2S);

            // Midpoint in screen pixels, e.g. (100,40) and (300,80) give (200,60); it is converted
            // back to a geo point below.
            newP.x = (p1S.x + p2S.x) / 2;
            newP.y = (p1S.y + p2S.y) / 2;

            GeoPoint newGP = mapView.getProjection().fromPixels(newP.x, newP.y);

            LocationData newLoc = new LocationData();
            newLoc.setAccuracy(DEFAULT_ACCURACY);
            // E6 values are millionths of a degree, e.g. 47500000 becomes 47.5.
            newLoc.setLatitude((1.0f * newGP.getLatitudeE6() / MILLION));
            newLoc.setLongitude((1.0f * newGP.getLongitudeE6() / MILLION));
            newLoc.setAltitude(DEFAULT_ALTITUDE);
            newLoc.setSignalType("gps");
            // Right minus left creation time; if both are equal this is zero and the modulo below
            // is skipped, so the new track takes the left time.
            long timeDelta = editedTrackRightNeighbor.getCreated().getTime()
                    - editedTrackLeftNeighbor.getCreated().getTime();
            // Remainder of a random long by the delta, made non-negative, so the timestamp falls
            // at or after the left time and before the right one.
            long randNumber = timeDelta == 0 ? 0 : Math.abs(rand.nextLong() % timeDelta);
            newLoc.setTimestamp(editedTrackLeftNeighbor.getCreated().getTime() + randNumber);
            newWaypointTrack.setCreated(new java.util.Date(newLoc.getTimestamp()));
            newWaypointTrack.setLocation(newLoc, false);
        } else   {

            if (editedTrackLeftNeighbor != null) {
                newWaypointTrack = new Track();
                // A single neighbour: reuse its location and shift its time forward by 0 to 99 ms
                // so the new track sorts after it.
                newWaypointTrack.setCreated(new java.util.Date(editedTrackLeftNeighbor.getCreated().getTime() + (rand.nextInt(100))));
                newWaypointTrack.setLocation(editedTrackLeftNeighbor.getLocation(), false);
            }

            // Runs after the left branch, so with only a right neighbour the new track sits 0 to
            // 99 ms before it.
            if (editedTrackRightNeighbor != null) {
                newWaypointTrack = new Track();
                newWaypointTrack.setCreated(new java.util.Date(editedTrackRightNeighbor.getCreated().getTime() - (rand.nextInt(100))));
                newWaypointTrack.setLocation(editedTrackRightNeighbor.getLocation(), false);
            }
        }
        return newWaypointTrack;
    }
}
