package com.fenlatro.mobile.tripjournal.persistence.sql;

import android.content.ContentResolver;
import android.content.ContentUris;
import android.content.ContentValues;
import android.database.Cursor;
import android.location.Location;
import android.net.Uri;

import com.google.android.maps.GeoPoint;
import com.fenlatro.mobile.tripjournal.common.LoggingUtil;
import com.fenlatro.mobile.tripjournal.common.PropertiesUtil;
import com.fenlatro.mobile.tripjournal.model.LocationData;
import com.fenlatro.mobile.tripjournal.model.Track;
import com.fenlatro.mobile.tripjournal.model.TripStatistics;
import com.fenlatro.mobile.tripjournal.model.Waypoint;
import com.fenlatro.mobile.tripjournal.persistence.PersistenceClient;
import com.fenlatro.mobile.tripjournal.persistence.StatisticsDao;
import com.fenlatro.mobile.tripjournal.persistence.TrackDao;
import com.fenlatro.mobile.tripjournal.persistence.WaypointDao;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TreeSet;

/**
 * DAO object for the {@link Track} domain class.
 */
public class SqlTrackDao extends SqlZoomDao implements TrackDao {

	private static final int MAX_NO_TRACKPOINTS_IN_BULK_INSERT = 1000;

	private static final int MAX_TRACKS_PER_QUERY = 15000;

	private static final String TAG = "SqlTrackDao";
	
	private StatisticsDao statisticsDao;
	
	private WaypointDao waypointDao;

	private Track lastTrack;

	private Track lastTrack1;

	private Track lastTrack2;
	
	private Float colinearEpsilon;
	private Map<Integer, Location> lastLocationMap = new HashMap<Integer, Location>();

	/**
	 * Flag used for caching of lastTrack: the "ignore manual tracks on route"
	 * setting with which the cached lastTrack was loaded.
	 */
	private boolean lastIgnoreTracksOnRouteFlag = true;
	
	/**
	 * Flag used for caching of lastTrack: the "ignore manual tracks off route"
	 * setting with which the cached lastTrack was loaded.
	 */
	private boolean lastIgnoreTracksOffRouteFlag = true; 

	/**
	 * The distance in pixel between two points on a map
	 */
	private static final int POINT_DISTANCE = 6;
	
	private int tripIdForLastLocation;
	
	/**
	 * Constructor.
	 * 
	 * @param contentResolver
	 *            the content resolver.
	 */
	public SqlTrackDao(ContentResolver contentResolver) {
		super(contentResolver);
	}
	
	public void setStatisticsDao(StatisticsDao statisticsDao)
	{
		this.statisticsDao = statisticsDao;
	}
	
	public void setWaypointDao(WaypointDao waypointDao)
	{
		this.waypointDao = waypointDao;
	}

	@Override
	public Track saveTrack(final Track t) {

		Track newTrack = getTrackForUpdate(t);
		
		// A different object means t was folded into the previous track and will not become its
		// own row, so the trip's track count is reduced by one to match.
		if (newTrack != t) {
			TripStatistics stats = statisticsDao.getTripStatistics(t.getTripId());
			stats.decrementTrackCount();
			statisticsDao.saveTripStatistics(stats);
		}

		ContentValues contentValues = createContentVaues(newTrack);

		Uri uri = ContentUris.withAppendedId(
				ContentProviderBase.TrackRouteMetadata.CONTENT_URI, newTrack
						.getId());

		LoggingUtil.d(TAG, "Saving track for trip " + newTrack.getTripId()
				+ " and zoom level " + newTrack.getZoomLevel());

		if (newTrack.getId() > 0) {
			LoggingUtil.d(TAG, "Updating existing track.");
			contentResolver.update(uri, contentValues, null, null);
		} else {
			// The provider returns the new row's URI, and its last segment is the generated id.
			// Parsing fails if the provider returns anything other than a numeric id there.
			int newId = Integer.parseInt(contentResolver.insert(uri,
					contentValues).getLastPathSegment());
			t.setId(newId);
		}
		// Listeners and the lastTrack cache receive t, not newTrack. After a merge they see the
		// incoming track, not the updated row.
		statisticsDao.notifyTrackListeners(t);
		lastTrack = t;
		return t;
	}

	@Override
	public void saveTracks(TreeSet<Track> inputTracks, int tripId,
			int backendTrackId) {

		List<Track> tracks = new ArrayList<Track>(inputTracks);
		// The first and last entries are both flagged as segment borders. With a single track,
		// that one row carries both roles and is counted once.
		if (tracks.size() > 0) {
			Track firstTrackOfSegment = tracks.get(0);
			Track lastTrackOfSegment = tracks.get(tracks.size() - 1);

			StatisticsDao statisticsDao = PersistenceClient.getDaoFactory()
					.getStatisticsDao();
			TripStatistics stats = statisticsDao.getTripStatistics(tripId);

			
			List<LocationData> tripLocations = new ArrayList<LocationData>();
			// Every slot is filled: index 0, 1..size-2 in the loop, and size-1 when size > 1. The
			// array is passed to bulkInsert as a whole.
			ContentValues[] contentValuesArray = new ContentValues[tracks.size()];
			if (!tracks.isEmpty()) {
				// mark the first Track of the segment as segment boundary
				firstTrackOfSegment.setIsSegmentBoundary(1);
				contentValuesArray[0] = createContentVaues(firstTrackOfSegment);
				tripLocations.add(firstTrackOfSegment.getLocation());
				
				//update statistics for main segment points
				stats.incrementTrackCount();
				// the tracks between the first and the last one
				for (int i = 1; i <= tracks.size() - 2; i++) {
					tripLocations.add(tracks.get(i).getLocation());
					contentValuesArray[i] = createContentVaues(tracks.get(i));
					
					//update statistics for all secondary track points
					stats.incrementTrackCount();
				}
				// save the last Track
				lastTrackOfSegment.setIsSegmentBoundary(1);
				if (tracks.size() > 1) {
					tripLocations.add(lastTrackOfSegment.getLocation());
					contentValuesArray[tracks.size() - 1] = createContentVaues(lastTrackOfSegment);
					
					//update statistics for last point of the segment
					stats.incrementTrackCount();
				}

				// The count is saved before the rows are inserted. If the insert fails, the
				// statistics already include these tracks.
				statisticsDao.saveTripStatistics(stats);
				
				Uri uri = ContentUris.withAppendedId(
						ContentProviderBase.TrackRouteMetadata.CONTENT_URI,
						lastTrackOfSegment.getId());

				insertSegmentTracks(backendTrackId, contentValuesArray, uri);
				// updateStats loads the statistics again after the save above, so the distance and
				// time are added on top of the new count.
				updateStats(tripId, backendTrackId, firstTrackOfSegment,
						lastTrackOfSegment, tripLocations);

			}
		}
	}

	/**
	 * @param backendTrackId the segment id, used for logging
	 * @param contentValuesArray the rows to insert
	 * @param uri route metadata uri
	 */
	private void insertSegmentTracks(int backendTrackId,
			ContentValues[] contentValuesArray, Uri uri) {
		int insertedTracks;
		// insert them in chunks
		if (contentValuesArray.length > MAX_NO_TRACKPOINTS_IN_BULK_INSERT) {
			// Chunks of at most MAX_NO_TRACKPOINTS_IN_BULK_INSERT rows. For 2500 rows the calls
			// take 1000, 1000 and 500.
			for (int counter = 0; counter < contentValuesArray.length; counter += MAX_NO_TRACKPOINTS_IN_BULK_INSERT) {
				// This full-size array is replaced in the else branch, so the last chunk has no
				// trailing null entries.
				ContentValues[] valuesToInsert = new ContentValues[MAX_NO_TRACKPOINTS_IN_BULK_INSERT];
				if (contentValuesArray.length - counter >= MAX_NO_TRACKPOINTS_IN_BULK_INSERT) {
					System.arraycopy(contentValuesArray, counter, valuesToInsert, 0, MAX_NO_TRACKPOINTS_IN_BULK_INSERT);
					insertedTracks = contentResolver.bulkInsert(uri, valuesToInsert);
					LoggingUtil.d(TAG, "Segment " + backendTrackId + " nr. tracks inserted: " + insertedTracks);
				} else {
					valuesToInsert = new ContentValues[contentValuesArray.length - counter];
					System.arraycopy(contentValuesArray, counter, valuesToInsert, 0, contentValuesArray.length - counter);
					insertedTracks = contentResolver.bulkInsert(uri, valuesToInsert);
					LoggingUtil.d(TAG, "Segment " + backendTrackId + " nr. tracks inserted: " + insertedTracks);
				}
			}
		} else {
			insertedTracks = contentResolver.bulkInsert(uri, contentValuesArray);
			LoggingUtil.d(TAG, "Segment " + backendTrackId + " nr. tracks inserted: " + insertedTracks);
		}
	}

	/**
	 * Creates the content values for a Track
	 * 
	 * @param tr the track
	 * @return the content values of the track
	 */
	private ContentValues createContentVaues(final Track tr) {
		ContentValues contentValues = new ContentValues();

		contentValues.put("Created", tr.getCreated()
				.getTime());
		contentValues.put("TripId", tr.getTripId());
		contentValues.put("SegmentId", tr
				.getSegmentId());
		contentValues.put("IsSegmentBorder", tr
				.getIsSegmentBoundary());
		contentValues.put("Accuracy", tr
				.getLocation().getAccuracy());
		contentValues.put("SignalType", tr
				.getLocation().getSignalType());
		contentValues.put("Latitude", tr
				.getLocation().getGeoLatitude());

		contentValues.put("Longitude", tr
				.getLocation().getGeoLongitude());
		contentValues.put("ZoomLevel", tr
				.getZoomLevel());
		contentValues.put("Altitude", tr
				.getLocation().getGeoAltitude());
		contentValues.put("TrackType", tr
				.getTrackType().toString());
		return contentValues;
	}

	/**
	 * Updates statistics related to distance and time for the 
	 * newly saved tracks.
	 * 
	 * @param tripId the id of the trip to which the tracks belong.
	 * @param backendTrackId the segment id of the tracks.
	 * @param firstTrackOfSegment the first track of the segment.
	 * @param lastTrackOfSegment the last track of the segment.
	 * @param tripLocations the list of locations to calculate distance from.
	 */
	private void updateStats(int tripId, int backendTrackId,
			Track firstTrackOfSegment, Track lastTrackOfSegment,
			List<LocationData> tripLocations) {
		StatisticsDao statisticsDao = PersistenceClient.getDaoFactory()
			.getStatisticsDao();
		TripStatistics stats = statisticsDao
			.getTripStatistics(tripId);
	
		// Summed leg by leg in insertion order. For points 0, 10 and 25 m along a line, this adds
		// 10 + 15 = 25 m.
		for (int i=0; i< tripLocations.size()-1; ++i) {
			double distance = tripLocations.get(i).toLocation()
					.distanceTo(tripLocations.get(i+1).toLocation());
			stats.addAutoRouteDistance(distance);
		}
	
		// The time is last minus first. It is 0 for a single track, and negative if the input set
		// is not ordered by creation time.
		long timeDelta = lastTrackOfSegment.getCreated().getTime() - 
				firstTrackOfSegment.getCreated().getTime();
		stats.addAutoRouteTime(timeDelta);
		
		statisticsDao.saveTripStatistics(stats);
	}

	@Override
	public Track saveManualTrack(final Track newTrack) {

		ContentValues contentValues = createContentVaues(newTrack);

		Uri uri = ContentUris.withAppendedId(
				ContentProviderBase.TrackRouteMetadata.CONTENT_URI, newTrack
						.getId());

		LoggingUtil.d(TAG, "Saving manual track for trip "
				+ newTrack.getTripId() + " and zoom level "
				+ newTrack.getZoomLevel());

		if (newTrack.getId() > 0) {
			LoggingUtil.d(TAG, "Updating existing track.");
			contentResolver.update(uri, contentValues, null, null);
		} else {
			int newId = Integer.parseInt(contentResolver.insert(uri,
					contentValues).getLastPathSegment());
			newTrack.setId(newId);
		}

		// The cached lookup is dropped, so the next getLastTrack call queries again.
		lastTrack = null;
		lastIgnoreTracksOffRouteFlag = true;
		lastIgnoreTracksOnRouteFlag = true;

		return newTrack;
	}

	/**
	 * Checks if a track is colinear with the last two tracks seen.
	 * <p>
	 * The track is merged into the previous one if the colinear check is
	 * active, it is in the same trip and segment as the previous track and
	 * its deviation from the line of the last two tracks is below the
	 * configured epsilon.
	 * 
	 * @param t the new track
	 * @return the <code>t</code> param, if points are not considered colinear,
	 * or the previous track (with the creation time, location and zoom level
	 * taken from <code>t</code>), if points are colinear.
	 */
	private Track getTrackForUpdate(Track t) {
		Track result = t;
		
		// A threshold of 0, which is the default when the property is unset, turns merging off; t
		// is still remembered as the newest point, so enabling the check later has a starting
		// point.
		if (getColinearEpsilon() == 0) {
			lastTrack2 = t;
		} else {
			// Merging needs two earlier points in the same trip and segment. When the check fails,
			// the window slides: the middle point becomes the first and t becomes the newest.
			if (lastTrack1 != null && lastTrack2 != null 
					&& lastTrack2.getTripId() == t.getTripId() 
					&& lastTrack2.getSegmentId() == t.getSegmentId() 
					&& colinear(lastTrack1, lastTrack2, t)) {
	
				// The middle point is moved onto t's position and time, so the stored row is
				// updated in place and no new row is added. Over a straight stretch only the
				// endpoints remain.
				lastTrack2.setCreated(t.getCreated());
				lastTrack2.setLocation(t.getLocation(), true);
				lastTrack2.setZoomLevel(t.getZoomLevel());
				result = lastTrack2;
			} else {
				lastTrack1 = lastTrack2;
				lastTrack2 = t;
			}
		}
	
		return result;
	}
	
	/**
	 * Gets the epsilon for the ignore colinear tracks. 
	 * @return 0 if ignore colinear tracks is not active, the authorized deviation
	 * if it is active. 
	 */
	private float getColinearEpsilon() {
		// Read once and cached for the lifetime of this DAO. A property change after the first
		// call has no effect.
		if (colinearEpsilon == null) 
		{
			colinearEpsilon = Float.parseFloat(
					PropertiesUtil.getProperty("track.deviation.threshold", "0"));
		}
		return colinearEpsilon;
	}

	/**
	 * Check if three points are colinear within a certain delta.
	 * @param p1Track the first point.
	 * @param p2Track the point lying between p1 and p3.
	 * @param p3Track the third point.
	 * @return true if the deviation is < epsilon, false otherwise.
	 */
	private boolean colinear(Track p1Track, Track p2Track, Track p3Track) {
	
		boolean result = false;
		
		float epsilon = getColinearEpsilon();
		
		float p1p2Distance = p1Track.getLocation().distanceTo(p2Track.getLocation());
		float p2p3Distance = p2Track.getLocation().distanceTo(p3Track.getLocation());
		float p1p3Distance = p1Track.getLocation().distanceTo(p3Track.getLocation());
	
		// Special case: the middle point is farther from p1 than the third point
		if (p1p2Distance > p1p3Distance) {
			result = false;
		} else {
			// Check if the deviation is below the limit
			// Find the COS of the angle between the p1p2 and p2p3 line 
			float cosP1P2P3 = (p1p3Distance * p1p3Distance
				- p1p2Distance * p1p2Distance
				- p2p3Distance * p2p3Distance) 
				/ (2 * p1p2Distance * p2p3Distance);
	
			// The formula used here is:
			// deviation = (distanceP1-P2) * sqrt(1-(COS*COS))
			float deviation = (float) (p1p2Distance *
					Math.sqrt(1.0f - (cosP1P2P3 * cosP1P2P3)));
			
			if (deviation < epsilon) {
				result = true;
			} else {
				result = false;
			}
		}
		
		return result;
	}

	@Override
	public Track getLastTrackRoutePoint(int tripId) {

		Cursor cursor = null;
		Track result = null;

		try {
			cursor = contentResolver.query(
					ContentProviderBase.TrackRouteMetadata.CONTENT_URI, null,
					"TripId=?" + " AND "
					+ "Accuracy>=0" + " AND "
					+ "TrackType = 'NOT_MANUAL'",
							new String[] { String.valueOf(tripId) },
							"Created DESC" + " LIMIT 1");

			if (cursor.moveToFirst()) {
				result = ObjectMapper.mapTrack(cursor);
			}

		} finally {
			releaseCursor(cursor);
		}

		return result;
	}

	/**
	 * Returns the last track (route or manual) of the trip,
	 * ignoring manual tracks as given by the arguments.
	 * 
	 * @param tripId the id of the trip.
	 * @return the track/waypoint with the highest creation date.
	 * @param ignoreManualTracksOnRoute If true, the manual tracks on route
	 * tracks could not be the last track. Else, possibly, the last user point
	 * could be.
	 * @param ignoreManualTracksOffRoute If true, the manual tracks off route
	 * tracks could not be the last track. Else, possibly, the last user point
	 * could be.
	 */
	@Override
	public Track getLastTrack(int tripId, boolean ignoreManualTracksOnRoute, 
			boolean ignoreManualTracksOffRoute) {
	
		Cursor cursor = null;
		
		// The cached result is valid only for the same trip and the same pair of ignore flags. Any
		// difference forces a new query.
		if (lastTrack == null || 
				lastTrack.getTripId() != tripId ||
				lastIgnoreTracksOffRouteFlag != ignoreManualTracksOffRoute ||
				lastIgnoreTracksOnRouteFlag != ignoreManualTracksOnRoute) {
			try {
				cursor = contentResolver.query(
						ContentProviderBase.TrackRouteMetadata.CONTENT_URI, null,
						"TripId=?" + " AND "
								+ "Accuracy>=0 " 
								+ ((ignoreManualTracksOnRoute) ? " AND TrackType <> 'MANUAL_ON_ROUTE'" : "")
								+ ((ignoreManualTracksOffRoute) ? " AND TrackType <> 'MANUAL_NOT_ON_ROUTE'" : ""),
						new String[] { String.valueOf(tripId) },
						"Created DESC" + " LIMIT 1");
		
				if (cursor.moveToFirst()) {
					lastTrack = ObjectMapper.mapTrack(cursor);
					lastIgnoreTracksOffRouteFlag = ignoreManualTracksOffRoute;
					lastIgnoreTracksOnRouteFlag = ignoreManualTracksOnRoute;
				} else {
					// A NullTrack caches "no track" so that repeated lookups for an empty trip do
					// not hit the database. Its flags are not recorded, so a later flag change
					// still forces a new query.
					lastTrack = new NullTrack();
					lastTrack.setTripId(tripId);
				}
		
			} finally {
				releaseCursor(cursor);
			}
		}
		
		// the cached NullTrack stays in place, only the result is null
		Track track = lastTrack;
		if (track instanceof NullTrack) {
			track = null;
		}

			
		// Compare the track to the result of the waypointdao
		Waypoint lastWaypoint = waypointDao.getLastWaypoint(tripId, ignoreManualTracksOnRoute, ignoreManualTracksOffRoute);
		if (lastWaypoint != null && lastWaypoint.getLocation() != null) 
		{
			// if we were to return a track (we check for null) we should check
			// if the track is before the waypoint
			if (track == null || 
				lastWaypoint.getCreated().getTime() > track.getCreated().getTime())
			{
				return lastWaypoint;
			}			

		}		

		return track;
	}

	@Override
	public Track[] getLastTracks(int tripId, int nrTracks) {
		return getLastTracks(tripId, nrTracks, 0, true);
	}

	@Override
	public Track[] getTracksAfter(int tripId, long time) {
		return getLastTracks(tripId, 0, time, false);
	}

	@Override
	public Track getTrackBefore(Track referenceTrack) {

		Cursor cursor = null;
		Track result = null;

		try {
			cursor = contentResolver.query(
					ContentProviderBase.TrackRouteMetadata.CONTENT_URI, null,
					"TripId=? AND Created<? AND Accuracy>=0",
					new String[] { String.valueOf(referenceTrack.getTripId()),
							String.valueOf(referenceTrack.getCreated().getTime()) },
					"Created DESC LIMIT 1");

			if (cursor.moveToFirst()) {
				result = ObjectMapper.mapTrack(cursor);
			}
		} finally {
			releaseCursor(cursor);
		}

		try {
			cursor = contentResolver.query(
					ContentProviderBase.WaypointMetadata.CONTENT_URI, null,
					"TripId=? AND Created<? AND Accuracy>=0",
					new String[] { String.valueOf(referenceTrack.getTripId()),
							String.valueOf(referenceTrack.getCreated().getTime()) },
					"Created DESC LIMIT 1");

			if (cursor.moveToFirst()) {
				Waypoint waypoint = ObjectMapper.mapWaypoint(cursor);
				if (waypoint != null) {
					// a track of the same or a later segment wins over the waypoint
					if (result != null && waypoint.getSegmentId() <= result.getSegmentId()) {
						return result;
					}
					result = waypoint;
				}
			}
		} finally {
			releaseCursor(cursor);
		}

		return result;
	}

	@Override
	public Track getTrackAfter(Track referenceTrack) {

		Cursor cursor = null;
		Track result = null;

		try {
			cursor = contentResolver.query(
					ContentProviderBase.TrackRouteMetadata.CONTENT_URI, null,
					"TripId=? AND Created>? AND Accuracy>=0",
					new String[] { String.valueOf(referenceTrack.getTripId()),
							String.valueOf(referenceTrack.getCreated().getTime()) },
					"Created ASC LIMIT 1");

			if (cursor.moveToFirst()) {
				result = ObjectMapper.mapTrack(cursor);
			}
		} finally {
			releaseCursor(cursor);
		}

		try {
			cursor = contentResolver.query(
					ContentProviderBase.WaypointMetadata.CONTENT_URI, null,
					"TripId=? AND Created>? AND Accuracy>=0",
					new String[] { String.valueOf(referenceTrack.getTripId()),
							String.valueOf(referenceTrack.getCreated().getTime()) },
					"Created ASC LIMIT 1");

			if (cursor.moveToFirst()) {
				Waypoint waypoint = ObjectMapper.mapWaypoint(cursor);
				if (waypoint != null) {
					// a track of the same or an earlier segment wins over the waypoint
					if (result != null && waypoint.getSegmentId() >= result.getSegmentId()) {
						return result;
					}
					result = waypoint;
				}
			}
		} finally {
			releaseCursor(cursor);
		}

		return result;
	}

	@Override
	public Track getFirstTrackForSegmentId(int segmentId, int tripId) {

		Cursor cursor = null;
		Track result = null;

		try {
			cursor = contentResolver.query(
					ContentProviderBase.TrackRouteMetadata.CONTENT_URI, null,
					"TripId=? AND SegmentId=?",
					new String[] { String.valueOf(tripId), String.valueOf(segmentId) },
					"Created ASC LIMIT 1");

			if (cursor.moveToFirst()) {
				result = ObjectMapper.mapTrack(cursor);
			}
		} finally {
			releaseCursor(cursor);
		}

		return result;
	}

	/**
	 * Return an array of the most recent tracks, taken from both route tracks
	 * and waypoints.
	 * 
	 * @param tripId
	 *            the trip id.
	 * @param nrTracks
	 *            the number of tracks that will be returned. If not positive,
	 *            all tracks will be returned.
	 * @param timestamp
	 *            tracks occurring at or after this timestamp will be returned.
	 * @param considerNoSignalWaypoints
	 * 			 specifies if waypoints that do not have a signal should also be considered
	 * @return the latest recorded tracks.
	 */
	private Track[] getLastTracks(int tripId, int nrTracks, long timestamp,
			boolean considerNoSignalWaypoints) {

		Cursor cursor = null;

		List<Track> tracks = new ArrayList<Track>();
		Set<Integer> touchedSegmentIds = new HashSet<Integer>();

		try {
			String sqlCondition = null;
			String[] selectionArgs= null;
			
			if(considerNoSignalWaypoints)
			{
				sqlCondition = "TripId=?";
			}
			else
			{
				sqlCondition = "TripId=? "
						+ " AND " + "Accuracy>=0";
			}
			
			
			if (timestamp != 0) {
				sqlCondition += " AND Created >= ?";
				selectionArgs = new String[]{String.valueOf(tripId), 
						String.valueOf(timestamp)};
			} else {
				selectionArgs = new String[]{String.valueOf(tripId)};
			}
			
			// The LIMIT applies to each table on its own. Combined, the result can hold up to 2 *
			// nrTracks entries, and it is trimmed after sorting.
			cursor = contentResolver
					.query(ContentProviderBase.TrackRouteMetadata.CONTENT_URI, null, 
							sqlCondition,
							selectionArgs,   
							"_ID DESC "
							+ ((nrTracks > 0) ? "LIMIT " + nrTracks : ""));

			if (cursor.moveToFirst()) {
				while (!cursor.isAfterLast()){
					Track tmpTrack = ObjectMapper.mapTrack(cursor);
					// This repeats the SQL filter. When timestamp is 0, every row passes.
					if (tmpTrack.getCreated().getTime() >= timestamp) {
						tracks.add(tmpTrack);
						touchedSegmentIds.add(tmpTrack.getSegmentId());
					}
					cursor.moveToNext();
				}
			}

		} finally {
			releaseCursor(cursor);
		}
		
		try {
			String sqlCondition = null;
			String[] selectionArgs= null;
			
			if(considerNoSignalWaypoints)
			{
				sqlCondition = "TripId=?";
			}
			else
			{
				sqlCondition = "TripId=? "
						+ " AND " + "Accuracy>=0";
			}
			
			
			if (timestamp != 0) {
				sqlCondition += " AND Created >= ?";
				selectionArgs = new String[]{String.valueOf(tripId), 
						String.valueOf(timestamp)};
			} else {
				selectionArgs = new String[]{String.valueOf(tripId)};
			}
			
			cursor = contentResolver
					.query(ContentProviderBase.WaypointMetadata.CONTENT_URI, null, 
							sqlCondition,
							selectionArgs,   
							"_ID DESC "
							+ ((nrTracks > 0) ? "LIMIT " + nrTracks : ""));

			if (cursor.moveToFirst()) {
				while (!cursor.isAfterLast()){
					Waypoint tmpWpt = ObjectMapper.mapWaypoint(cursor);
					// Waypoints in a segment that already has route tracks are skipped, so a
					// segment is represented by its tracks.
					if (tmpWpt.getCreated().getTime() >= timestamp 
							&& ! touchedSegmentIds.contains(tmpWpt.getSegmentId())) {
						tracks.add(tmpWpt);
					}
					cursor.moveToNext();
				}
			}

		} finally {
			releaseCursor(cursor);
		}
		
		// The rows were fetched by _ID, so this sort puts them in newest-first creation order
		// across both tables.
		Comparator<Track> descTrackDateComparator = 
				Collections.reverseOrder(new Comparator<Track>() {
					   @Override
					   public int compare(Track track1, Track track2) {
						   return track1.getCreated().compareTo(track2.getCreated());
					   }
				});

		Collections.sort(tracks, descTrackDateComparator);

		
		int nrTracksFound = tracks.size();

		if (nrTracks > 0 && nrTracksFound > nrTracks) {
			return tracks.subList(0, nrTracks).toArray(new Track[nrTracks]);
		} else {
			return tracks.toArray(new Track[nrTracksFound]);
		}
	}

	@Override
	public Cursor getAllTracks(int tripId) {

		return contentResolver.query(ContentProviderBase.TrackRouteMetadata.CONTENT_URI, null,
				"TripId=?",
				new String[] { String.valueOf(tripId) }, null);
	}

	@Override
	public Cursor getAllTracksForSegmentId(int tripId, int segmentId) {

		return contentResolver.query(
				ContentProviderBase.TrackRouteMetadata.CONTENT_URI,
				null,
				"TripId=? AND "
						+ "SegmentId=?",
				new String[] { String.valueOf(tripId),
						String.valueOf(segmentId) }, null);

	}

	/**
	 * Returns all the tracks for the trip with the specified id.
	 * <p>
	 * This should be used when plotting the entire route of the trip.
	 * <br>
	 * If more than <code>MAX_TRACKS_PER_QUERY</code> tracks exist, the
	 * tracks are loaded from a temporary optimized table.
	 * <br>
	 * If the query fails, all tracks of the trip are returned instead.
	 * 
	 * @param tripId the trip ID, for which the query will run.
	 * @return a cursor holding the track points.
	 */
	@Override
	public Cursor getCompleteRouteTrack(int tripId) {
		Cursor result = null;
		
		int tripTrackCount = getTrackCount(tripId);
		
		try {
			// Large trips are read from a separate temporary table through its own URI.
			if (tripTrackCount > MAX_TRACKS_PER_QUERY) {
				// Optimized algorithm
				LoggingUtil.d(TAG, "Load tracks from temp tracktable");
				result = contentResolver.query(
						ContentProviderBase.TrackRouteMetadata.COMPLETE_TEMP_TRACK_URI, null,
						"TripId=?",
						new String[] { String.valueOf(tripId) },
						"CREATED ASC");
			} else {
				// Normal algorithm
				result = contentResolver.query(
						ContentProviderBase.TrackRouteMetadata.COMPLETE_TRACK_URI, null,
						"TripId=?",
						new String[] { String.valueOf(tripId) },
						"CREATED ASC");
			}
		} catch (Throwable exception) {
			LoggingUtil.e(TAG, "A major DB error has occured. Let's try to recover it.",
					exception);
			result = getAllTracks(tripId);
		}
		
		return result;
	}

	@Override
	public void deleteAllTracks(int tripId) {
		contentResolver.delete(
				ContentProviderBase.TrackRouteMetadata.CONTENT_URI, "tripId=?", new String[]{String.valueOf(tripId)});
	}

	/**
	 * Optimized queries
	 */

	@Override
	public Cursor getAllTracksVisibleForZoomLevel ( int zoomLevel, int tripId ) {

		return contentResolver.query(ContentProviderBase.TrackRouteMetadata.CONTENT_URI, null,
				"TripId=? AND " + "ZoomLevel<=?",
				new String[] { String.valueOf(tripId), String.valueOf(zoomLevel) }, "_ID ASC");
	}
	@Override
	public Cursor getAllTracksHavingZoomLevel ( int zoomLevel, int tripId ) {

		return contentResolver.query(ContentProviderBase.TrackRouteMetadata.CONTENT_URI, null,
				"TripId=? AND " + "ZoomLevel=?",
				new String[] { String.valueOf(tripId), String.valueOf(zoomLevel) }, "_ID ASC");
	}
	@Override
	public Cursor getAllForZoomLevelAndCoordinates ( int zoomLevel, int tripId, GeoPoint topLeft, GeoPoint bottomRight ) {

		// The query box is widened by twice the visible span on each side. For example, a 1000 E6
		// latitude span becomes topLeft+2000 to bottomRight-2000.
		int buffer = ( topLeft.getLatitudeE6() - bottomRight.getLatitudeE6() ) * 2;
		int buffer1 = ( bottomRight.getLongitudeE6() - topLeft.getLongitudeE6() ) * 2;
		return contentResolver.query(ContentProviderBase.TrackRouteMetadata.CONTENT_URI, null,
				"TripId=? AND " + "ZoomLevel<=?" + " AND "
				+ "Latitude<=?" + " AND "
				+ "Latitude>=?" + " AND "
				+ "Longitude>=?" + " AND "
				+ "Longitude<=?",
				new String[] { String.valueOf(tripId), String.valueOf(zoomLevel),
				String.valueOf(topLeft.getLatitudeE6() + buffer),
				String.valueOf(bottomRight.getLatitudeE6() - buffer),
				String.valueOf(topLeft.getLongitudeE6() - buffer1),
				String.valueOf(bottomRight.getLongitudeE6() + buffer1)}, "_ID ASC");
	}

	/**
	 * Get the location of the last track saved for the given (trip id, zoom level) mix.
	 * 
	 * @return the location of the last saved track, or null if no such track exists.
	 */
	@Override
	public Location getLastDBLocationForZoomLevel(int zoomLevel, int tripId)
	{
		Location result = null;
		Track lastTrack = null;
		
		Cursor cursor = null;

		try {
			cursor = contentResolver.query(ContentProviderBase.TrackRouteMetadata.CONTENT_URI, null,
					"TripId=? AND " + "ZoomLevel=?",
					new String[] { String.valueOf(tripId), String.valueOf(zoomLevel) }, "_ID DESC LIMIT 1");

			// With LIMIT 1, moveToLast lands on the same single row that moveToFirst would.
			if (cursor.moveToLast()) {
				lastTrack = ObjectMapper.mapTrack(cursor);
			}
		} finally {
			if (cursor != null) {
				cursor.close();
			}
		}

	
		if (lastTrack != null && lastTrack.getLocation() != null) {
			result = lastTrack.getLocation().toLocation();
		}
		return result;
	}
	
	/**
	 * Get the last location for trip
	 * If image is available and after last track, then use this location
	 * 
	 * @param tripId Trip Identifier
	 * @return the last location or null if no such location exists.
	 */
	@Override
	public LocationData getLastLocationForTrip(int tripId)
	{
		LocationData result = null;
		Track track = PersistenceClient.getDaoFactory().getTrackDao().getLastTrack(tripId, false, false);
	
		// get last location from track
		if(track != null)
			result = track.getLocation();
		
		// get last location from media
		LocationData imageLocation = PersistenceClient.getDaoFactory().getMediaDao().getLastMediaItemTrack(tripId);
		if(imageLocation != null) {
			// The media location is used only when it is strictly newer than the last track. When
			// no track exists, it is always used.
			if(track == null || imageLocation.getTimestamp() > track.getCreated().getTime())
			{
				result = imageLocation;
			}
		}
		
		return result;
	}
	

	@Override
	protected int getPointDistanceConstant() {
		return POINT_DISTANCE;
	}

	@Override
	protected int getTripIdForLastLocation() {
		return tripIdForLastLocation;
	}

	@Override
	protected void setTripIdForLastLocation(int tripId) {
		tripIdForLastLocation = tripId;
	}

	@Override
	protected void clearLocalCache() {
		lastLocationMap.clear();
	}

	@Override
	protected Location getLocalLastLocation(int zoomLevel) {
		return lastLocationMap.get(zoomLevel);
	}

	@Override
	protected void setLocalLastLocation(Location location, int zoomLevel) {
		lastLocationMap.put(zoomLevel, location);
	}

	/**
	 * Updates a track in the database.
	 * 
	 * @param updatedTrack
	 *            the updated track information. The id has to be set and valid.
	 *            Otherwise an exception will be thrown.
	 * @return the <code>updatedTrack</code> argument, for convenience reasons.
	 */
	@Override
	public Track updateTrack(Track updatedTrack) {
		ContentValues contentValues = createContentVaues(updatedTrack);

		Uri uri = ContentUris.withAppendedId(
				ContentProviderBase.TrackRouteMetadata.CONTENT_URI,
				updatedTrack.getId());

		// Update the track
		if (updatedTrack.getId() > 0) {
			LoggingUtil.d(TAG, "Updating existing track:" + updatedTrack.toString());
			
			int count = contentResolver.update(uri, contentValues, "_id=" + updatedTrack.getId(), null);
			LoggingUtil.d(TAG, String.valueOf(count));
		} else {
			throw new IllegalArgumentException("A new track was passed as argument."
					+ " Please call this method only for updates.");
		}
		
		return updatedTrack;
	}
	
	/**
	 * Get all segment boundaries for a trip.
	 * 
	 * A segment boundary is the first or the last track of a segment.
	 * 
	 * @return A cursor over the tracks.
	 */
	@Override
	public Cursor getSegmentBoundaries(int tripId)
	{
		return contentResolver.query(
				ContentProviderBase.TrackRouteMetadata.CONTENT_URI, 
				null,
				"TripId=? AND " + 
				"IsSegmentBorder=?", 
				new String[]{String.valueOf(tripId),"1"}, 
				null);	
	}

	@Override
	public int getTrackCount(int tripId) {

		Cursor cursor = null;

		try {
			cursor = contentResolver.query(
				ContentProviderBase.TrackRouteMetadata.TRACK_COUNT_URI, 
				null,
				"TripId=?",
				new String[] { String.valueOf(tripId) }, 
				null);

			if (cursor.moveToFirst()) {
				return cursor.getInt(0);
			}
			
		} finally {
			releaseCursor(cursor);
		}
		return 0;
	}

	@Override
	public Track getFirstTrack(int tripId) {

		Cursor cursor = null;
		Track result = null;

		try {
			cursor = contentResolver.query(
								ContentProviderBase.TrackRouteMetadata.CONTENT_URI, 
								null, 
								"TripId=?",
								new String[] { String.valueOf(tripId) }, 
								"Created ASC" + " LIMIT 1");
			
			if (cursor.moveToFirst()) {
				result = ObjectMapper.mapTrack(cursor);
			}
			
		} finally {
			releaseCursor(cursor);
		}
		
		return result;
	}

	@Override
	public Track getTrack(long timestamp, int tripId) {

		Cursor cursor = null;
		Track result = null;

		try {
			cursor = contentResolver.query(
								ContentProviderBase.TrackRouteMetadata.CONTENT_URI, 
								null, 
								"TripId=?" +" AND "+ 
								"Created=?",
								new String[] { String.valueOf(tripId), String.valueOf(timestamp) }, 
								"Created ASC" + " LIMIT 1");
			
			if (cursor.moveToFirst()) {
				result = ObjectMapper.mapTrack(cursor);
			}
			
		} finally {
			releaseCursor(cursor);
		}
		
		return result;	
	}

	/**
	 * A {@link Track} implementation which is used to specify 
	 * that no track could be found in database.
	 */
	private static class NullTrack extends Track {
	}

	@Override
	public Track getLeftTimewiseNeighborOf(Track t, boolean ignoreManualTracksOnRoute,
			boolean ignoreManualTracksOffRoute) {
		Track result = null;
		Uri tracksUri;
		
		int trackCount = getTrackCount(t.getTripId());
		// The URI is chosen the same way as in getCompleteRouteTrack, with the same track-count
		// threshold.
		if (trackCount > MAX_TRACKS_PER_QUERY) {
			tracksUri = ContentProviderBase.TrackRouteMetadata.COMPLETE_NEIGHBOR_TRACK_URI;
		} else {
			tracksUri = ContentProviderBase.TrackRouteMetadata.COMPLETE_TRACK_URI;
		}
		
		// This cursor is opened outside the try block, so a failing query is not released here.
		Cursor cursor = contentResolver.query(tracksUri, null, 
				"tripId=? and " +
				"Created < ? and " +
				"accuracy <> -1 " +
				((ignoreManualTracksOnRoute) ? " AND TrackType <> 'MANUAL_ON_ROUTE'" : "") +
				((ignoreManualTracksOffRoute) ? " AND TrackType <> 'MANUAL_NOT_ON_ROUTE'" : ""),
				new String[]{String.valueOf(t.getTripId()), String.valueOf(t.getCreated().getTime())},
							  "Created DESC"+ " LIMIT 1");
		try{
			if(cursor.moveToFirst()){
					result = ObjectMapper.mapTrack(cursor);
			}
		}finally {
			releaseCursor(cursor);
		}
		return result;
	}

	@Override
	public Track getRightTimewiseNeighborOf(Track t, boolean ignoreManualTracksOnRoute,
			boolean ignoreManualTracksOffRoute) {
		Track result = null;
		Uri tracksUri;
		
		int trackCount = getTrackCount(t.getTripId());
		if (trackCount > MAX_TRACKS_PER_QUERY) {
			tracksUri = ContentProviderBase.TrackRouteMetadata.COMPLETE_NEIGHBOR_TRACK_URI;
		} else {
			tracksUri = ContentProviderBase.TrackRouteMetadata.COMPLETE_TRACK_URI;
		}
		
		Cursor cursor = contentResolver.query(tracksUri, null, 
				"tripId=? and " +
				"Created > ? and " +
				"accuracy <> -1 " +
				((ignoreManualTracksOnRoute) ? " AND TrackType <> 'MANUAL_ON_ROUTE'" : "") +
				((ignoreManualTracksOffRoute) ? " AND TrackType <> 'MANUAL_NOT_ON_ROUTE'" : ""),
				new String[]{String.valueOf(t.getTripId()), String.valueOf(t.getCreated().getTime())},
							  "Created ASC"+ " LIMIT 1");
		try{
			if(cursor.moveToFirst()){
					result = ObjectMapper.mapTrack(cursor);
			}
		}finally {
			releaseCursor(cursor);
		}
		return result;
	}
}
