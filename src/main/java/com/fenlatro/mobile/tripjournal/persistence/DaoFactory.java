package com.fenlatro.mobile.tripjournal.persistence;

import android.os.IBinder;

/**
 * Extends IBinder so that one factory can be returned from a bound service and also used
 * in-process; PersistenceService returns its SqlDaoFactory from onBind.
 */
public interface DaoFactory extends IBinder {

    /**
     * Returns the trip DAO. 
     * @return a valid {@link TripDao} object
     */
    public TripDao getTripDao();
    
    /**
     * Returns the waypoint DAO.
     * @return a valid {@link WaypointDao} object
     */
    public WaypointDao getWaypointDao();

    /**
     * Returns the media DAO.
     * @return a valid {@link MediaDao} object
     */
    public MediaDao getMediaDao();
    
    /**
     * Returns the note DAO.
     * @return a valid {@link NoteDao} object
     */
    public NoteDao getNoteDao();

    /**
     * Returns the track DAO.
     * @return a valid {@link TrackDao} object
     */
    public TrackDao getTrackDao();

    /**
     * Returns the application settings DAO.
     * @return a valid {@link ApplicationSettingsDao} object
     */
    public ApplicationSettingsDao getApplicationSettingsDao();

    
    /**
     * Returns the Statistics DAO.
     * @return a valid {@link StatisticsDao} object.
     */
    public StatisticsDao getStatisticsDao();
    
    
    /**
     * Dumps the database.
     */
    public void dumpDatabase();
}
