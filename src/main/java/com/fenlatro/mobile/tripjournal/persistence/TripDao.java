package com.fenlatro.mobile.tripjournal.persistence;

import android.database.Cursor;

import com.fenlatro.mobile.tripjournal.model.Trip;

/**
 * Trip persistence, including the current, archived and default-named trips.
 */
public interface TripDao {

    /**
     * Returns the saved trip, which may carry values filled in by the store.
     */
    public abstract Trip saveTrip(Trip trip);

    /**
     * Looks up a trip by its ID.
     */
    public abstract Trip getTrip(int id);

    /**
     * Deletes all trips from the DB, even the archived ones.
     * It is used to reset the application, and return it to the status of a 
     * freshly installed application.
     */
    public abstract void deleteAllTrips();
    
    /**
     * Deletes a trip and all of its associated resources, including detail items 
     * and pictures.
     * @param tripId
     */
    public abstract void deleteTrip(int tripId);
    
    /**
     * Returns information about the active and crt trip.
     * 
     * @return the current active trip 
     */
    public abstract Trip getCurrentTrip();

    /**
     * Returns all trips that have been recently visited excluding
     * the trip being active now or deleted trips. If the currently
     * displayedTrip doesn't have a waypoint, it does not get listed on
     * the recent trips.
     * 
     * @return
     */
    public abstract Cursor getArchivedTrips();
    
    /**
     * Returns the names of the existed trips.
     * If there aren't any trips in the database it returns an empty array.
     * 
     * @return @link{String[]} of all trips stored in the database. Never null.
     */
    public String[] getTripNames();
    
    /**
     * Creates a new trip with a default name.
     * @return a new trip or NULL if no unique name could be generated.
     */
    Trip makeNewTrip();

    /**
     * Returns the name of a trip. If there isn't any trip existing in the database 
     * then the first trip name is Unnamed Trip (this means UNNAMED_TRIP_NAME_TEMPLATE % 1).
     * The highest trip number in the database will be returned and it is offset 
     * with the next available value.
     * 
     * @return the next trip name (free of any duplicates)
     */
    public String getNextAvailableTripName();
    
    /**
     * Returns the number of trips that are hidden or their waypoints are deleted.
     * @return
     */
    public abstract int getArchivedTripCount();

    /**
     * Returns the number of all trips existing in the database, whether they have waypoints
     * associated or not. 
     * @return
     */
    public abstract int getTripCount();

}
