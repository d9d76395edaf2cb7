package com.fenlatro.mobile.tripjournal.persistence;

import android.database.Cursor;
import android.location.Location;

import com.google.android.maps.GeoPoint;
import com.fenlatro.mobile.tripjournal.model.LocationData;
import com.fenlatro.mobile.tripjournal.model.Track;

import java.util.TreeSet;

/**
 * Abstracts the data access for the {@code TrackController} engine.
 * Tracks comprise only geographical information. They don't embed any
 * information related to specific waypoints or trips.
 */
public interface TrackDao {

    /**
     * The zoomLevel argument must be on the same scale as the values from
     * computeLocationZoomLevel.
     */
    public abstract Cursor getAllTracksHavingZoomLevel(int tripId, int zoomLevel);
    
    /**
     * Maps a location to the zoom level at which its track is shown, using the given grid size.
     */
    public abstract int computeLocationZoomLevel(Location location, int maps4SquareGridSize);

    /**
     * Looks up a track by its time at the desired zoom level.
     */
    public abstract Track getTrack(long time, int desiredZoomLevel);

    public abstract LocationData getLastLocationForTrip(int tripId);

    public abstract Track getFirstTrack(int tripId);

    /**
     * Returns the neighbour before t; compare getLeftTimewiseNeighborOf, which also takes segment
     * and hidden-track flags.
     */
    public abstract Track getTrackBefore(Track t);

    public abstract Track saveTrack(Track track);

    /**
     * Every track in the set is saved under the given trip and segment IDs. The set keeps the
     * tracks in their natural order and holds no duplicates.
     */
    public abstract void saveTracks(TreeSet<Track> tracks, int tripId, int segmentId);
    
    /**
     * Removes every track of the trip.
     */
    public abstract void deleteAllTracks(int tripId);

    /**
     * Combines the zoom filter with the rectangle from upLeft to downRight.
     */
    public abstract Cursor getAllForZoomLevelAndCoordinates(int tripId, int zoomLevel,
            GeoPoint upLeft, GeoPoint downRight);

    public abstract Track getTrackAfter(Track t);

    public abstract Cursor getCompleteRouteTrack(int tripId);

    /**
     * Returns the updated track object.
     */
    public abstract Track updateTrack(Track oldTrack);

    /**
     * The flags decide whether segment tracks and hidden tracks can be the result.
     */
    public Track getLastTrack(int tripId, boolean whetherIncludeSegments, boolean includeHidden);
    
    /**
     * Returns the first track of one segment within the trip.
     */
    public abstract Track getFirstTrackForSegmentId(int tripId, int segmentId);
    
    public abstract Cursor getAllTracksForSegmentId(int tripId, int segmentId);
    
    public abstract Track getLeftTimewiseNeighborOf(Track currentTrack, boolean includeSegments, boolean includeHiddenTracks);
    
    public abstract Track getRightTimewiseNeighborOf(Track currentTrack, boolean includeSegments, boolean includeHiddenTracks);
    
    /**
     * Saves a track entered by hand, as opposed to one saved through saveTrack.
     */
    public abstract Track saveManualTrack(Track track);

    /**
     * Fetches the last tracks for the specified trip. If {@code tripId} is
     * passed as -1 then this method will return the last added tracks regardless of trip.
     * Only a subset of the tracks shall be returned, where the counts is value is the size of 
     * the subset.
     * The resulting output shall not contain the two tracks for the segments. Also the last tracks from such a segment
     * shall not be returned when multiple tracks are asked.
     *  
     * @param tripId ID of the trip
     * @param count maximum number of items to be fetched. This parameter must be greater than 1.
     * 
     * @return an array containing the last tracks ordered from oldest to the youngest. The count
     * of this array has the value {@code count} and it is shorter if the trip has not enough tracks 
     * recorded. The array can be empty or have a single element if the number of tracks recorded for this
     * trip doesn't exceed two.
     */
    public abstract Track[] getLastTracks(int tripId, int count);

    /**
     * Returns a cursor containing all the waypoints logged for the specified trip.
     * The information fetched is sufficient to paint the actual trace on the screen.
     * 
     * @param tripId ID of the trip whose tracks are to be fetched.
     * @return the requested tracks or NULL if the trip has no tracks.
     */
    public Cursor getAllTracks(int tripId);

    /**
     * Returns a cursor containing all hidden and visible tracks associated with
     * the specified trip that must be visible at the passed in zoom level. 
     * The tracks are ordered by time ascending.
     * 
     * @param tripId ID of the trip whose tracks are to be fetched.
     * @param zoomLevel the zoom level at which the tracks are to be fetched
     * 
     * @return a {@link Cursor} object or NULL if there are no tracks.
     */
    public Cursor getAllTracksVisibleForZoomLevel(int tripId, int zoomLevel);

    /**
     * Returns total number of tracks available for the current trip.
     * The returned uses the count SQL aggregate--
     * taking into account also trip hiding feature. Hidden tracks aren't counted.
     * 
     * @param tripId trip ID whose tracks to count.
     * @return the number of tracks associated with this track.
     */
    public int getTrackCount(int tripId);
    
    /**
     * Fetches the segment boundaries of the specified trip.
     * 
     * @param tripId
     * 
     * @return a cursor containing the segment boundaries.
     */
    public abstract Cursor getSegmentBoundaries(int tripId);
    
    
    /**
     * Returns the tracks of the specified trip that come after the given value.
     * 
     * @param tripId
     * @param x
     * @return
     */
    public Track[] getTracksAfter(int tripId, long x);

    /**
     * Returns the last track route point for the particular trip.
     * 
     * @param tripId id of the trip for which to query
     * @return a valid track or null if there aren't any tracks for the trip.
     */
    public abstract Track getLastTrackRoutePoint(int tripId);
}
