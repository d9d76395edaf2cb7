/*
 * Carries out trip lifecycle changes through the DAOs of PersistenceClient, using a lazily created
 * single instance that has no other state. Starting a trip saves the Trip, creates its
 * TripStatistics row and saves a first waypoint flagged current. endTrip names an end waypoint
 * (reusing the last track or creating a new one), clears current flags, stops tracking, stamps the
 * end date and sets state 0. reopenTrip refuses while another trip is current; otherwise it sets
 * state 1, clears the end date, marks the last waypoint current and renames a former end waypoint
 * to a free "Place NNN" name.
 */
package com.fenlatro.mobile.tripjournal.trip;

import com.fenlatro.mobile.tripjournal.gps.TrackRouteClient;
import com.fenlatro.mobile.tripjournal.model.LocationData;
import com.fenlatro.mobile.tripjournal.model.Track;
import com.fenlatro.mobile.tripjournal.model.Trip;
import com.fenlatro.mobile.tripjournal.model.TripStatistics;
import com.fenlatro.mobile.tripjournal.model.Waypoint;
import com.fenlatro.mobile.tripjournal.persistence.DaoFactory;
import com.fenlatro.mobile.tripjournal.persistence.PersistenceClient;
import com.fenlatro.mobile.tripjournal.persistence.StatisticsDao;
import com.fenlatro.mobile.tripjournal.persistence.TripDao;
import com.fenlatro.mobile.tripjournal.persistence.WaypointDao;

import java.util.Calendar;
import java.util.Date;

public class TripManager {

    private static String TAG = TripManager.class.getSimpleName();

    public static final String START_WAYPOINT_NAME = "Start Waypoint";

    private static final String END_WAYPOINT_TITLE = "End Waypoint";

    /**
     * Created on the first getInstance call and reused after that.
     */
    public static TripManager instance;

    private static final int END_WAYPOINT_TIMEOUT = 1000;

    private TripManager() {
    }

    public static TripManager getInstance() {
        if (instance == null) {
            instance = new TripManager();
        }
        return instance;
    }

    /**
     * A null trip leaves everything unchanged.
     */
    public void endTrip(Trip trip){
        DaoFactory daoFactory = PersistenceClient.getDaoFactory();

        if (trip != null) {

            ///stop the current waypoint from being in progress
            Waypoint current = daoFactory.getWaypointDao().getCurrentWaypoint(trip.getId());
            // The in-progress waypoint is cleared before the end waypoint is chosen.
            if (current != null) {
                current.setCurrent(false);
                daoFactory.getWaypointDao().saveWaypoint(current);
            }

            // last track of the trip
            Track lastTrack = daoFactory.getTrackDao().getLastTrack(trip.getId(), false, false);

            // get first waypoint
            Waypoint firstWaypoint = daoFactory.getWaypointDao().getFirstWaypointForTrip(trip.getId());

            // The last track is reused as the end waypoint only when it is a Waypoint other than
            // the first one. A trip holding only its start waypoint therefore gets a new end
            // waypoint at that same location.
            if (lastTrack != null && firstWaypoint.getId() != lastTrack.getId() && lastTrack instanceof Waypoint) {

                lastTrack.setName(END_WAYPOINT_TITLE);

                daoFactory.getWaypointDao().saveWaypoint((Waypoint) lastTrack);

            } else {
                // add a separate end waypoint
                StatisticsDao sdao = PersistenceClient.getDaoFactory().getStatisticsDao();
                TripStatistics statistics = sdao.getTripStatistics(trip.getId());
                // The statistics' last segment is advanced only while the route service is not
                // recording.
                if (!TrackRouteClient.getTrackRouteService().isRecording()) {
                    statistics.incrementLastSegment();
                    sdao.saveTripStatistics(statistics);
                }

                Waypoint endWaypoint = trip.newWaypoint();
                endWaypoint.setCurrent(false);
                if(lastTrack != null)
                    endWaypoint.setLocation(lastTrack.getLocation(), true);

                endWaypoint.setName(END_WAYPOINT_TITLE);
                endWaypoint.setCreated(Calendar.getInstance().getTime());
                daoFactory.getWaypointDao().saveWaypoint(endWaypoint);

            }

            // check again for a current waypoint
            current = daoFactory.getWaypointDao().getCurrentWaypoint(trip.getId());
            if (current != null) {
                current.setCurrent(false);
                daoFactory.getWaypointDao().saveWaypoint(current);
            }
            TrackRouteClient.getTrackRouteService().stopTracking();

            //close trip
            Trip tripToEnd = daoFactory.getTripDao().getTrip(trip.getId());

            tripToEnd.setEndDate(new Date());
            // State 0 marks the trip closed; reopenTrip restores 1.
            tripToEnd.setState(0);
            daoFactory.getTripDao().saveTrip(tripToEnd);

        }
    }

    public void reopenTrip(int tripId){
        // Only one trip may be open; a current trip makes this throw IllegalStateException before
        // anything is saved.
        if (PersistenceClient.getDaoFactory().getTripDao().getCurrentTrip() != null) {
            throw new IllegalStateException("A trip is already opened");
        }
        TripDao tdao = PersistenceClient.getDaoFactory().getTripDao();
        WaypointDao wdao = PersistenceClient.getDaoFactory().getWaypointDao();

        Trip tripToReopen = tdao.getTrip(tripId);
        tripToReopen.setState(1);
        tripToReopen.setEndDate(null);

        tdao.saveTrip(tripToReopen);

        //set last waypoint to current
        Waypoint lastWaypoint = PersistenceClient.getDaoFactory().getWaypointDao().getLastWaypoint(tripId, false, false);
        lastWaypoint.setCurrent(true);
        // Only an end waypoint is renamed. The search starts at the trip's default counter and
        // steps up until a free index is found: with counter 7 and index 7 taken, the name becomes
        // "Place 008".
        if (END_WAYPOINT_TITLE.equals(lastWaypoint.getName())) {
            // find the first free waypoint index
            int index = tripToReopen.getDefaultWaypointCounter();
            while (!tripToReopen.isWaypointIndexAvailable(index, tripId)) {
                index++;
            }
            lastWaypoint.setName("Place " + numPadding(index));
        }
        wdao.saveWaypoint(lastWaypoint);
    }

    /**
     * Save a new trip with first waypoint at passed location
     */
    public Trip saveNewTrip(String tripName, LocationData locationData) {
        Trip trip = new Trip();
        trip.setName(tripName);
        // The saved trip returned by the DAO replaces the local one, so getId below gives the
        // stored id used for the waypoint and statistics.
        trip = PersistenceClient.getDaoFactory().getTripDao().saveTrip(trip);

        Waypoint w = trip.newWaypoint();
        w.setName(START_WAYPOINT_NAME);
        w.setTrackType(Track.TrackType.MANUAL_NOT_ON_ROUTE);

        TripStatistics statistics = new TripStatistics();
        statistics.setTripId(trip.getId());
        PersistenceClient.getDaoFactory().getStatisticsDao().saveTripStatistics(statistics);

        w.setCurrent(true);
        w.setLocation(locationData, true);

        PersistenceClient.getDaoFactory().getWaypointDao().saveWaypoint(w);
        return trip;
    }

    public Trip saveNewTripManualWaypoint(String tripName, LocationData locationData, String waypointName) {
        Trip trip = new Trip();
        trip.setName(tripName);
        // The start date comes from the location's timestamp, read as milliseconds.
        trip.setStartDate(new Date(locationData.getTimestamp()));
        trip = PersistenceClient.getDaoFactory().getTripDao().saveTrip(trip);

        Waypoint w = trip.newWaypoint();
        w.setName(waypointName);
        w.setTrackType(Track.TrackType.MANUAL_NOT_ON_ROUTE);

        TripStatistics statistics = new TripStatistics();
        statistics.setTripId(trip.getId());
        PersistenceClient.getDaoFactory().getStatisticsDao().saveTripStatistics(statistics);

        w.setCurrent(true);
        w.setLocation(locationData, true);

        PersistenceClient.getDaoFactory().getWaypointDao().saveWaypoint(w);
        return trip;
    }

    /**
     * Left-pads with zeros to at least three digits: 7 gives "007", 42 gives "042", and 1234 is
     * returned unchanged because the loop does not run.
     */
    private String numPadding(int value) {

        StringBuilder sb = new StringBuilder();
        int size = String.valueOf(value).length();
        for (int i = size; i < 3; i++) {
            sb.append("0");
        }
        sb.append(value);
        return sb.toString();
    }
}
