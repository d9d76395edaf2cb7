package com.fenlatro.mobile.tripjournal.persistence;

import com.fenlatro.mobile.tripjournal.common.GenericDataCallback;
import com.fenlatro.mobile.tripjournal.model.Track;
import com.fenlatro.mobile.tripjournal.model.TripStatistics;
import com.fenlatro.mobile.tripjournal.model.Waypoint;

/**
 * Keeps per-trip statistics in step with tracks and waypoints, and dispatches new-track events to
 * listeners.
 */
public interface StatisticsDao {

    /**
     * Deletes statistics-specific data from a trip including
     * the trip details. 
     * 
     * @param tripId trip for which to delete details
     */
    public void deleteTripStatistics(int tripId);
    
    /**
     * Saves the statistics information for a trip.
     * 
     * @param tripStatistics
     *            a trip statistics thingy
     * @return this trip statistics object updated with corresponding record
     *         columns values, for instance id.
     */
    public abstract TripStatistics saveTripStatistics(TripStatistics tripStatistics);

    /**
     * Returns the statistics details for a trip.
     * 
     * @param tripId
     *            ID of a trip
     * @return the trip details or NULL if the trip does not exist.
     */
    public abstract TripStatistics getTripStatistics(int tripId);

    /**
     * Updates the distance travelled and the speed columns for
     * the statistics particular to a trip.
     * 
     * @param track information used to update statistics
     */
    void updateTrackStatistics(Track track);
    
    /**
     * Updates the statistics of the given trip to take into consideration
     * a newly added waypoint.
     * @param waypoint
     * @param segment
     */
    void updateWaypoint(Waypoint waypoint, Waypoint segment);
    
    /**
     * Delete the waypoint extra counts corresponding to this waypoint.
     * @param waypoint
     */
    void deleteWaypoint(Waypoint waypoint);
    
    /**
     * Adds a listener to be notified when a new track is inserted into the db.
     * @param listener
     */
    void addTrackListener(TrackListener listener);
    
    /**
     * Removes a listener
     * @param listener
     */
    void removeTrackListener(TrackListener listener);
    
    /**
     * Notifies all listeners that a new track is in the db.
     * This takes into account the event option flag and
     * only the matching listeners are notified.
     * 
     * @param track the event that occurred, and for which to notify
     */
    void notifyTrackListeners(Track track);
    
    /**
     * The callback interface.
     */
    public interface TrackListener extends GenericDataCallback<Track> {
    }
    
}
