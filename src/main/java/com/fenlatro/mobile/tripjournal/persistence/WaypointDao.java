package com.fenlatro.mobile.tripjournal.persistence;

import android.database.Cursor;

import com.google.android.maps.GeoPoint;
import com.fenlatro.mobile.tripjournal.model.Waypoint;

/**
 * Waypoint persistence, usually scoped to a trip; some lookups use the waypoint ID alone.
 */
public interface WaypointDao {

    /**
     * Returns the saved waypoint, which may carry values filled in by the store.
     */
    public abstract Waypoint saveWaypoint(Waypoint waypoint);

    /**
     * Returns the location information for a given waypoint.
     * The location contains information about actual location, accuracy, time, altitude
     * but not also about waypoint information such as trip, etc.
     * 
     * If no location is associated with this waypoint the uninitialized object is returned anyway
     * - this allows for uniformity of the caller.
     * 
     * @param waypointId
     *            the id of the waypoint who's information is needed
     * @return a valid location object or uninitialized object if the waypoint is 
     * inexistent. <code>getLatitude()</code> returns {@code Integer.MIN_VALUE}.
     */
    public abstract Waypoint getWaypoint(int tripId, int waypointId);
    
    /**
     * Looks up a waypoint by its ID alone, without the trip scope of the two-argument form.
     */
    public abstract Waypoint getWaypoint(int waypointId);

    /**
     * Returns a cursor containing the ids of all waypoints associated with the specified
     * trip. If the trip has no waypoints the returned array will be empty.
     * 
     * @param tripId
     *            the ID of the trip whose waypoints we want.
     * @return a valid cursor containing the waypoints for the given trip.
     */
    public abstract Cursor getWaypoints(int tripId);

    /**
     * Returns the names of the waypoints associated with the given trip.
     * If the trip has no waypoints then it returns an empty array 
     * but not null.
     * 
     * @param tripId the trip ID whose waypoint names are needed
     * @return a @link{String[]} array containing the waypoint names. The array won't be null.
     */
    public abstract String[] getWaypointNames(int tripId);

    /**
     * Fetches all waypoint records associated with the given trip sorted by creation date. Returns the
     * result as a cursor.
     * 
     * @param tripId trip ID for which to fetch waypoints
     * 
     * @return a cursor or null
     */
    public abstract Cursor getWaypointsListSortedByCreationDate(int tripId);

    /**
     * Returns the last {@link Waypoint} created for the given trip.
     * There is a boolean parameter which designates whether to include step points.
     * See hide a step for more explanations on how it works.
     * 
     * @param tripId ID of the trip
     * @param whetherHiddenWaypoints whether to include hidden waypoints or not
     * @param whetherStepWaypoints whether to include step waypoints or not
     * @return the last waypoint for the given trip or null.
     */
    public abstract Waypoint getLastWaypoint(int tripId, boolean whetherStepWaypoints, boolean whetherHiddenWaypoints);

    /**
     * Returns the timewise previous created waypoint for the given waypoint.
     * 
     * @param waypoint waypoint whose previous neighbor shall be returned.
     * @return the previous neighbor or null if there isn't one.
     */
    public abstract Waypoint getPreviousWaypoint(Waypoint waypoint);

    /**
     * Returns the cursor containing all notes associated with a waypoint.
     * Returned notes belong only to the passed waypointId.
     * Note: the notes are fetched in descending order of their creation time.
     * 
     * @param waypointId
     * @return A valid cursor containing all the notes for the waypointIdor null.
     */
    public Cursor getWaypointNotes(int waypointId);

    /**
     * Deletes all waypoints associated with the specified trip.
     * @param tripId
     */
    public void deleteWaypoints(int tripId);
    
    /**
     * Deletes the specified waypoint. Also, if the waypoint has notes,
     * it will delete them too.
     * 
     * @param deletableWaypoint the waypoint to be deleted.
     */
    public void deleteWaypoint(Waypoint deletableWaypoint);
    /**
     * Finds a waypoint by its exact creation time within the trip.
     */
    public abstract Waypoint getWaypoint(int tripId, long creationTime);
    
    /**
     * Returns all waypoints belonging to the specified trip for the specified rectangle.
     * The window is defined by the 9 grid square algorithm where upLeft and downRight coordinates are
     * retrieved.
     * 
     * A trip detail may be part of multiple grid squares. This can be only better than single square coverage.
     * If there is a collision of grid squares, this will be reflected by a single waypoint on the screen.
     * 
     * The elevation and speed aren't fetched for waypoints. Roaming around waypoints is not the focus here.
     * 
     * @param tripId ID of the trip
     * @param upLeft upper left corner coordinates
     * @param downRight bottom right corner coordinates
     * 
     * @return Cursor containing the waypoints for the specified rectangle or null if there are none.
     */
    public Cursor getAllForCoordinates(int tripId, GeoPoint upLeft,
            GeoPoint downRight);

    /**
     * Returns the first waypoint for this trip.
     * @param tripId
     * @return the first waypoint for this trip (oldest first waypoint not counting the step ones and without hidden) or null if the
     * trip has no waypoint associated.
     */
    public Waypoint getFirstWaypointForTrip(int tripId);

    /**
     * Returns the trip's end waypoint; compare getFirstWaypointForTrip.
     */
    public Waypoint getEndWaypointForTrip(int tripId);

    /**
     * Returns the first timewise waypoint having location information.
     * The method also processes all steps waypoints.
     * Steps aren't part of the returned results unless the actual current waypoint 
     * is a step waypoint.
     * 
     * Note: this waypoint belongs to the current segmentId too.
     * 
     * @param tripId ID of the trip
     * @return the waypoint or null if the trip has no waypoints with location
     * information.
     */
    public Waypoint getFirstWaypointHavingLocationInformation(int tripId);

    /**
     * Retrieves the current waypoint set by the system. 
     * 
     * @param tripId int id of the trip
     * @return the current waypoint.
     */
    public Waypoint getCurrentWaypoint(int tripId);

    /**
     * Counts the waypoints of the trip.
     */
    public abstract int getWaypointCount(int tripId);
    
    /**
     * Update the passed in waypoint's location.
     * 
     * @param waypoint a database existing waypoint object to update
     * @return an updated waypoint object to reflect the changes.
     */
    public abstract Waypoint updateWaypointLocation(Waypoint waypoint);
}
