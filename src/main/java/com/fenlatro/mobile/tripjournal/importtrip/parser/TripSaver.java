package com.fenlatro.mobile.tripjournal.importtrip.parser;

import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteConstraintException;
import android.location.Location;
import android.location.LocationManager;
import android.os.Handler;
import android.provider.MediaStore;

import com.fenlatro.mobile.tripjournal.common.CleanupUtils;
import com.fenlatro.mobile.tripjournal.common.LoggingUtil;
import com.fenlatro.mobile.tripjournal.gps.DatabaseTrackStore;
import com.fenlatro.mobile.tripjournal.model.LocationData;
import com.fenlatro.mobile.tripjournal.model.Note;
import com.fenlatro.mobile.tripjournal.model.Picture;
import com.fenlatro.mobile.tripjournal.model.Track;
import com.fenlatro.mobile.tripjournal.model.Trip;
import com.fenlatro.mobile.tripjournal.model.TripStatistics;
import com.fenlatro.mobile.tripjournal.model.Waypoint;
import com.fenlatro.mobile.tripjournal.persistence.PersistenceClient;
import com.fenlatro.mobile.tripjournal.persistence.StatisticsDao;
import com.fenlatro.mobile.tripjournal.persistence.TripDao;
import com.fenlatro.mobile.tripjournal.photo.MediaLocationProvider;
import com.fenlatro.mobile.tripjournal.photo.PictureSaver;
import com.fenlatro.mobile.tripjournal.photo.TripMediaLocationProvider;
import com.fenlatro.mobile.tripjournal.photo.WaypointMediaLocationProvider;
import com.fenlatro.mobile.tripjournal.photo.image.Util;

import java.util.Comparator;
import java.util.Date;
import java.util.TreeSet;

/**
 * The Class TripSaver.
 */
public class TripSaver
{
    
    /** The Constant DEFAULT_ACCURACY_VALUE. */
    public static final int DEFAULT_ACCURACY_VALUE = 50;
    
    
    /** The Constant IMAGE_PROJECTION. */
    private static final String[] IMAGE_PROJECTION = new String[] { //
            MediaStore.Images.ImageColumns._ID, MediaStore.Images.ImageColumns.ORIENTATION,
            MediaStore.Images.ImageColumns.DATE_ADDED };
    
    /** The dts. */
    private DatabaseTrackStore dts = new DatabaseTrackStore();
    
    /**
     * Waypoint id used for pictures that belong to the trip itself.
     */
    private static final int DEFAULT_WAYPOINT_ID = -100;
    
    
    /**
     * Save trip.
     * 
     * @return the trip
     */
    public Trip saveTrip()
    {
        // A new trip is stored with state 0 and id 0 so that saveTrip assigns the real id, which
        // the statistics row below depends on.
        Trip result = new Trip();
        TripDao tripDao = PersistenceClient.getDaoFactory().getTripDao();
        result.setState(0);
        result.setId(0);
        result = tripDao.saveTrip(result);
        
        // Every saved trip gets a statistics row keyed by its id, and the segment and track-count
        // methods read that row back.
        TripStatistics statistics = new TripStatistics();
        statistics.setTripId(result.getId());
        PersistenceClient.getDaoFactory().getStatisticsDao().saveTripStatistics(statistics);
        
        return result;
    }
    
    
    /**
     * Update trip.
     * 
     * @param trip
     *            the trip
     * @return the string
     */
    public String updateTrip(Trip trip)
    {
        // The trip's name is returned on success. On a name collision the next free name from the
        // DAO is returned instead, so callers must compare the result with the name they asked
        // for.
        try
        {
            PersistenceClient.getDaoFactory().getTripDao().saveTrip(trip);
        }
        catch (SQLiteConstraintException e)
        {
            LoggingUtil.e("TripSaver", "Trip with this name already exists in db.", e);
            return PersistenceClient.getDaoFactory().getTripDao().getNextAvailableTripName();
        }
        return trip.getName();
    }
    
    
    /**
     * Save waypoint.
     * 
     * @param waypoint
     *            the waypoint
     * @return the waypoint
     */
    public Waypoint saveWaypoint(Waypoint waypoint)
    {
        return PersistenceClient.getDaoFactory().getWaypointDao().saveWaypoint(waypoint);
    }
    
    
    /**
     * Save picture to db.
     * 
     * @param service
     *            the service
     * @param propertyValue
     *            the property value
     * @param element
     *            the element
     * @param tripId
     *            the trip id
     * @param handler
     *            the handler
     */
    public void saveTripPictureToDb(Context service, String propertyValue, Picture element, int tripId,
            Handler handler)
    {
        TripMediaLocationProvider photoLocationProvider = new TripMediaLocationProvider(service);
        // DEFAULT_WAYPOINT_ID (-100) marks a picture as belonging to the trip rather than to any
        // waypoint.
        PictureSaver photoSaver = new PictureSaver(tripId, DEFAULT_WAYPOINT_ID, service, handler,
                photoLocationProvider);
        savePicture(service, propertyValue, element, tripId, photoSaver);
        
    }
    
    
    /**
     * Save waypoint picture to db.
     * 
     * @param service
     *            the service
     * @param propertyValue
     *            the property value
     * @param picture
     *            the picture
     * @param waypoint
     *            the waypoint
     * @param tripId
     *            the trip id
     * @param handler
     *            the handler
     */
    public void saveWaypointPictureToDb(Context service, String propertyValue, Picture picture, Waypoint waypoint,
            int tripId, Handler handler)
    {
        MediaLocationProvider photoLocationProvider;
        // A waypoint without a location still gets a provider, built with a null location.
        if (waypoint.getLocation() == null)
        {
            photoLocationProvider = new WaypointMediaLocationProvider(null);
        }
        else
        {
            photoLocationProvider = new WaypointMediaLocationProvider(waypoint.getLocation().toLocation());
        }
        PictureSaver photoSaver = new PictureSaver(tripId, waypoint.getId(), service, handler, photoLocationProvider);
        savePicture(service, propertyValue, picture, tripId, photoSaver);
    }
    
    
    /**
     * Save picture.
     * 
     * @param service
     *            the service
     * @param propertyValue
     *            the property value
     * @param element
     *            the element
     * @param tripId
     *            the trip id
     * @param photoSaver
     *            the photo saver
     */
    private void savePicture(Context service, String propertyValue, Picture element, int tripId, PictureSaver photoSaver)
    {
        // A null property value saves nothing and gives no error.
        if (propertyValue != null)
        {
            Cursor cursor = null;
            String where = android.provider.BaseColumns._ID + " = ?";
            // Only the text after the last "/" is used as the media id, so ".../images/media/42"
            // queries _ID 42. With no slash, lastIndexOf gives -1 and the whole string is used.
            String[] whereArgs = new String[] { propertyValue.substring(propertyValue.lastIndexOf("/") + 1) };
            
            try
            {
                cursor = MediaStore.Images.Media.query(service.getContentResolver(),
                        MediaStore.Images.Media.EXTERNAL_CONTENT_URI, IMAGE_PROJECTION, where, whereArgs, null);
                // The query matches by _ID, so normally one row is saved per picture. If no row
                // matches, nothing is saved and nothing is reported.
                while (cursor.moveToNext())
                {
                    int fullsizeImageId = cursor.getInt(Util.indexOf(IMAGE_PROJECTION,
                            MediaStore.Images.ImageColumns._ID));
                    int orientationColumnIndex = Util.indexOf(IMAGE_PROJECTION,
                            MediaStore.Images.ImageColumns.ORIENTATION);
                    int orientation = cursor.getInt(orientationColumnIndex);
                    photoSaver.savePicture(fullsizeImageId, orientation, tripId, element);
                }
            }
            finally
            {
                // Runs even when the query or a save throws. The cursor is still null if the query
                // itself failed.
                CleanupUtils.cleanupCursor(cursor);
            }
        }
    }
    
    
    /**
     * Save note.
     * 
     * @param element
     *            the element
     */
    public void saveNote(Note element)
    {
        PersistenceClient.getDaoFactory().getNoteDao().saveNote(element);
    }
    
    
    /**
     * Save segment tracks.
     * 
     * @param propertyValue
     *            the property value
     * @param tripId
     *            the trip id
     * @param segmentId
     *            the segment id
     */
    public void saveSegmentTracks(String propertyValue, int tripId, int segmentId)
    {
        TreeSet<Track> tracksSet = initTracksSet();
        // Each whitespace-separated token is expected as "lon,lat,alt,timestamp", for example
        // "13.4,52.5,NA,1400000000000". Tokens with fewer than four fields, including empty ones
        // from repeated whitespace, are skipped.
        String[] values = propertyValue.split("\\s");
        for (String value : values)
        {
            String[] elements = value.split(",");
            if (elements.length > 3)
            {
                LocationData locationData = new LocationData();
                // Longitude comes first in the token, then latitude.
                locationData.setLongitude(Float.valueOf(elements[0]));
                locationData.setLatitude(Float.valueOf(elements[1]));
                String altitude = elements[2];
                // An altitude of "NA" is stored as 0. Any other non-numeric value throws
                // NumberFormatException and ends the whole segment.
                locationData.setAltitude("NA".equals(altitude) ? 0 : Float.valueOf(altitude));
                locationData.setAccuracy(DEFAULT_ACCURACY_VALUE);
                locationData.setTimestamp(Long.valueOf(elements[3]));
                Location location = locationData.toLocation();
                // createTrack takes the track's created date from location.getTime(), so the
                // timestamp must be on the Location. It is treated as epoch milliseconds.
                location.setTime(locationData.getTimestamp());
                location.setProvider(LocationManager.NETWORK_PROVIDER);
                Track track = createTrack(location, tripId, segmentId);
                // The set orders by timestamp, so a second point with an equal timestamp counts as
                // a duplicate and is dropped.
                tracksSet.add(track);
            }
        }
        // Called even when no token was valid, with an empty set.
        dts.saveLocationsList(tracksSet, tripId, segmentId);
    }
    
    
    /**
     * Inits the tracks set.
     * 
     * @return the tree set
     */
    private TreeSet<Track> initTracksSet()
    {
        // sort tracks by timestamp ascending
        TreeSet<Track> tracksSet = new TreeSet<Track>(new Comparator<Track>()
        {
            
            @Override
            public int compare(Track lhs, Track rhs)
            {
                long lhsTime = lhs.getCreated().getTime();
                long rhsTime = rhs.getCreated().getTime();
                
                // Compares rather than subtracts, so a large gap between two long timestamps
                // cannot overflow an int result.
                return lhsTime > rhsTime ? 1 : lhsTime < rhsTime ? -1 : 0;
            }
        });
        return tracksSet;
    }
    
    
    /**
     * Creates the track.
     * 
     * @param location
     *            the location
     * @param tripId
     *            the trip id
     * @param segmentId
     *            the segment id
     * @return the track
     */
    private Track createTrack(Location location, int tripId, int segmentId)
    {
        Track track = new Track();
        track.setLocation(new LocationData(location), true);
        track.setCreated(new Date(location.getTime()));
        track.setTripId(tripId);
        track.setSegmentId(segmentId);
        // update zoom level. Must be after location & Trip id is set.
        int zoomLevel = PersistenceClient.getDaoFactory().getTrackDao()
                .computeLocationZoomLevel(track.getLocation().toLocation(), track.getTripId());
        track.setZoomLevel(zoomLevel);
        return track;
    }
    
    
    /**
     * Inc segment number for waypoint.
     * 
     * @param element
     *            the element
     */
    public void incSegmentNumberForWaypoint(Waypoint element)
    {
        // Read, increment, save, then assign: each call gives the waypoint a new segment number
        // that is already persisted.
        StatisticsDao dao = PersistenceClient.getDaoFactory().getStatisticsDao();
        TripStatistics statistics = dao.getTripStatistics(element.getTripId());
        statistics.incrementLastSegment();
        dao.saveTripStatistics(statistics);
        element.setSegmentId(statistics.getLastSegment());
    }
    
    
    /**
     * Inc segment number for photo.
     * 
     * @param element
     *            the element
     * @param tripId
     *            the trip id
     */
    public void incSegmentNumberForPhoto(Picture element, int tripId)
    {
        // Same as for waypoints, but the trip is taken from the tripId argument, not from the
        // picture.
        StatisticsDao dao = PersistenceClient.getDaoFactory().getStatisticsDao();
        TripStatistics statistics = dao.getTripStatistics(tripId);
        statistics.incrementLastSegment();
        dao.saveTripStatistics(statistics);
        element.setSegmentId(statistics.getLastSegment());
    }
    
    
    /**
     * Updates the track count stored in the trip statistics with the number of tracks saved for the trip.
     * 
     * @param tripId
     *            the trip id
     */
    public void updateTrackCount(int tripId)
    {
        StatisticsDao statisticsDao = PersistenceClient.getDaoFactory().getStatisticsDao();
        TripStatistics statistics = statisticsDao.getTripStatistics(tripId);
        // The count is taken from the stored tracks and overwrites the old value, so call this
        // after the tracks are saved.
        int count = PersistenceClient.getDaoFactory().getTrackDao().getTrackCount(tripId);
        statistics.setTrackCount(count);
        statisticsDao.saveTripStatistics(statistics);
    }
    
}
