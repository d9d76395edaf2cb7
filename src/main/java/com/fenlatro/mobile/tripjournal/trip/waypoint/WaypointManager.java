/*
 * Saves a newly created waypoint after filling in its location and name, and assigns it a track
 * segment based on the trip statistics and the current recording state.
 */
package com.fenlatro.mobile.tripjournal.trip.waypoint;

import com.fenlatro.mobile.tripjournal.gps.TrackRouteClient;
import com.fenlatro.mobile.tripjournal.model.LocationData;
import com.fenlatro.mobile.tripjournal.model.TripStatistics;
import com.fenlatro.mobile.tripjournal.model.Waypoint;
import com.fenlatro.mobile.tripjournal.persistence.PersistenceClient;

public class WaypointManager {
    private static WaypointManager _instance;

    private WaypointManager() {

    }

    public static WaypointManager getInstace() {
        if (_instance == null) {
            _instance = new WaypointManager();
        }
        return _instance;
    }


    public Waypoint saveNewWaypoint(Waypoint w1, LocationData locationData, String name) {
        w1.setLocation(locationData, true);
        w1.setName(name);

        TripStatistics ts = PersistenceClient.getDaoFactory().getStatisticsDao().getTripStatistics(w1.getTripId());

        // When no track recording is running, the waypoint starts a new segment, so lastSegment is
        // incremented and saved before being assigned. During a recording, the waypoint joins the
        // current segment.
        if (!TrackRouteClient.getTrackRouteService().isRecording()) {
            ts.incrementLastSegment();
            PersistenceClient.getDaoFactory().getStatisticsDao().saveTripStatistics(ts);
        }

        w1.setSegmentId(ts.getLastSegment());

        // Returns the object that saveWaypoint gives back.
        w1 = PersistenceClient.getDaoFactory().getWaypointDao().saveWaypoint(w1);
        return w1;
    }
}
