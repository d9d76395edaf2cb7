/*
 * Reads and writes trip waypoints through the content resolver, keeping each trip's waypoint
 * count, its current waypoint, and the related notes, media and statistics in step. saveWaypoint,
 * updateWaypointLocation and deleteWaypoint call the injected trip, note, media and statistics
 * DAOs, so the setters must run before those methods. Two in-memory caches hold the first and the
 * latest waypoint of one trip, and each write method clears them. Methods that return a Cursor
 * leave closing it to the caller; the others release theirs in a finally block.
 */
package com.fenlatro.mobile.tripjournal.persistence.sql;

import android.content.ContentResolver;
import android.content.ContentUris;
import android.content.ContentValues;
import android.database.Cursor;
import android.net.Uri;

import com.google.android.maps.GeoPoint;
import com.fenlatro.mobile.tripjournal.model.Trip;
import com.fenlatro.mobile.tripjournal.model.Waypoint;
import com.fenlatro.mobile.tripjournal.persistence.MediaDao;
import com.fenlatro.mobile.tripjournal.persistence.NoteDao;
import com.fenlatro.mobile.tripjournal.persistence.StatisticsDao;
import com.fenlatro.mobile.tripjournal.persistence.TripDao;
import com.fenlatro.mobile.tripjournal.persistence.WaypointDao;

public class SqlWaypointDao extends BaseSqlDao implements WaypointDao {

	/**
	 * Cache for getFirstWaypointForTrip, reused only while its trip id matches the requested one.
	 */
	private Waypoint firstWaypointForTrip;
	/**
	 * Cache for getLastWaypoint; holds a NullWaypoint when the last query found no matching row,
	 * and getLastWaypoint turns that marker into null.
	 */
	private Waypoint lastWaypoint;
	
	/**
	 * Injected collaborators; the write methods call them without null checks.
	 */
	private NoteDao noteDao;
	private StatisticsDao statisticsDao;
	private TripDao tripDao;
	private MediaDao pictureDao; 

	public void setPictureDao(MediaDao pictureDao) {
		this.pictureDao = pictureDao;
	}
	
	public void setNoteDao(NoteDao noteDao) {
		this.noteDao = noteDao;
	}

	public void setStatisticsDao(StatisticsDao statisticsDao) {
		this.statisticsDao = statisticsDao;
	}
	
	public void setTripDao(TripDao tripDao) {
		this.tripDao = tripDao;
	}

	/**
	 * The base class keeps the resolver as contentResolver, which every query here uses.
	 */
	public SqlWaypointDao(ContentResolver resolver) {
		super(resolver);
	}

	/**
	 * Deletes the trip's waypoints in _id order through deleteWaypoint, so each row also loses its
	 * notes, media and statistics, and the trip count drops by one per row.
	 */
	public void deleteWaypoints(int tripId) {
		Cursor waypoints = null;
		try {
			waypoints = getWaypoints(tripId);
			while(waypoints.moveToNext()) {
				Waypoint waypoint = ObjectMapper.mapWaypoint(waypoints);
				deleteWaypoint(waypoint);
			}	
		} finally {
			waypoints.close();
		}
	
		firstWaypointForTrip = null;
	}	

	/**
	 * Dependent data goes first (statistics, media items, notes), then the trip's waypoint count
	 * is decremented and saved, and only then is the row itself deleted.
	 */
	public void deleteWaypoint(Waypoint waypoint) {
		int tripId = waypoint.getTripId();
		int wayId = waypoint.getId();
		
		statisticsDao.deleteWaypoint(waypoint);
		pictureDao.deleteWaypointMediaItems(wayId);
		noteDao.deleteWaypointNotes(waypoint.getId());
        
		Trip trip = tripDao.getTrip(tripId);
		trip.decNumberOfWaypoints();
		tripDao.saveTrip(trip);
		
		Uri wpUri = ContentUris.withAppendedId(ContentProviderBase.WaypointMetadata.CONTENT_URI, wayId);
                    contentResolver.delete(wpUri, null, null);
	
		// The deleted row is already gone, so getPreviousWaypoint yields the remaining non-current
		// waypoint with the highest _id; making it current leaves the trip with a current waypoint
		// whenever others remain.
		if (waypoint.isCurrent()) {
			Waypoint previousWaypoint = getPreviousWaypoint(waypoint);
			if (previousWaypoint != null) {
				previousWaypoint.setCurrent(true);
				saveWaypoint(previousWaypoint);
			}
		}
		
		// Both caches are dropped here, since the deleted row may be the first or last one.
		lastWaypoint = null;
		firstWaypointForTrip = null;
	}

	public Waypoint getWaypoint(int wayId) {
		Cursor c = null;
		 
		try {
			Uri wpUri = ContentUris.withAppendedId(ContentProviderBase.WaypointMetadata.CONTENT_URI, wayId);
                c = contentResolver.query(wpUri, null, null, null, null);
                if (!c.moveToNext()) 
                	return null;
                             		
                return ObjectMapper.mapWaypoint(c);
                
		} finally {
			releaseCursor(c);
		}

	}

	/**
	 * Inserts when the id is zero or negative and updates otherwise; an insert's generated id is
	 * written back into wp, which is also returned.
	 */
	public Waypoint saveWaypoint(Waypoint wp) {
		ContentValues values = new ContentValues();
		values.put("Name", wp.getName());

		// A new waypoint always becomes the current one.
		if (wp.getId() <= 0) {
			wp.setCurrent(true);
		}
		// Clears any other current waypoint of the trip first. The recursive call takes the update
		// branch, because that waypoint has an id and is no longer current, so it does not recurse
		// again.
		if (wp.isCurrent()) {
			Waypoint waypoint = getCurrentWaypoint(wp.getTripId());
			if (waypoint != null && waypoint.getId() != wp.getId()) {
				waypoint.setCurrent(false);
				saveWaypoint(waypoint);
			}
		}

		values.put("DefaultPictureNameCounter", wp.getDefaultPictureCounter());
		values.put("DefaultNoteNameCounter", wp.getDefaultNoteCounter());
		values.put("DefaultPictureThumbMagic", wp.getDefaultPictureThumbMagic());
		values.put("DefaultPicturePosition", wp.getDefaultPicturePosition());
		values.put("PICTURE_NUMBER", wp.getNumberOfPictures());
		values.put("NOTE_NUMBER", wp.getNumberOfNotes());
		values.put("SegmentId", wp.getSegmentId());
		values.put("TrackType", wp.getTrackType().toString());
		values.put("TripId", wp.getTripId());
		// fillLocationValues may overwrite Created when the location carries a positive timestamp.
		values.put("Created", wp.getCreated().getTime());

		fillLocationValues(wp, values);
		
		// For a new waypoint the appended id is zero or negative; the insert returns the Uri of
		// the new row instead.
		Uri wpUri = ContentUris.withAppendedId(ContentProviderBase.WaypointMetadata.CONTENT_URI, wp.getId());

		// Current is written from the flag only on update; an insert always stores 1, matching the
		// flag forced above.
		if (wp.getId() > 0) {	// CHANGE
			values.put("Current", wp.isCurrent() ? 1 : 0);
            contentResolver.update(wpUri, values, null, null);	                       
		} else {	// NEW
			// Sets the trip's default waypoint counter to its next free index before counting the
			// new waypoint. Only non-manual waypoints update the track statistics and notify track
			// listeners.
			Trip trip = tripDao.getTrip(wp.getTripId());
			trip.setDefaultWaypointCounter(trip.getNextWaypointIndexAvailable());
			values.put("Current", 1);
	        wpUri = contentResolver.insert(wpUri, values);	                        		
            if (!wp.isManual()) {
        		statisticsDao.updateTrackStatistics(wp); 
            	statisticsDao.notifyTrackListeners(wp);
    		} 
			trip.incNumberOfWaypoints();
			tripDao.saveTrip(trip);
		}
		
		// Both branches end with a Uri whose last segment is the row id: the item Uri on update,
		// the returned Uri on insert.
		int wpId = Integer.parseInt(wpUri.getLastPathSegment());
		wp.setId(wpId);
		lastWaypoint = null;
		firstWaypointForTrip = null;
		return wp;
	}
	

	/**
	 * Writes the location columns, or only Accuracy = -1 when there is no location;
	 * getFirstWaypointHavingLocationInformation relies on that -1 to skip such rows.
	 */
	private void fillLocationValues(Waypoint wp, ContentValues values) {
		// add location data
        if (wp.getLocation() != null) {
        	values.put("Accuracy", wp.getLocation().getAccuracy());
        	values.put("Latitude", wp.getLocation().getGeoLatitude());
        	values.put("Longitude", wp.getLocation().getGeoLongitude());
        	values.put("Altitude", wp.getLocation().getGeoAltitude());
        	values.put("SignalType", wp.getLocation().getSignalType());
        	values.put("STREET", wp.getLocation().getStreet());
        	values.put("CITY", wp.getLocation().getCity());
        	values.put("COUNTRY", wp.getLocation().getCountry());
        	if(wp.getLocation().getTimestamp()>0)
        		values.put("Created", wp.getLocation().getTimestamp());
        } else {
        	values.put("Accuracy", -1);
        }
	}
	
	/**
	 * Returns the trip's row with Current=1, or null when there is none.
	 */
	public Waypoint getCurrentWaypoint(int tripId) {
		Cursor c = null;
		
		try {
			c = contentResolver.query(ContentProviderBase.WaypointMetadata.CONTENT_URI, null, "TripId=?" + " and " + "Current" + "=1", new String[] { String.valueOf(tripId) },  null);
            if(!c.moveToNext()) 
            	return null;
            
            return ObjectMapper.mapWaypoint(c);
		
		} finally {
			releaseCursor(c);
		}
	}
	
	/**
	 * Returns null rather than an empty array when the trip has no names. Each name is stored at
	 * its cursor position, so the array follows the provider's row order.
	 */
	public String[] getWaypointNames(int tripId) {
		Cursor c = null;
		String[] waypointNames = null;

		try {
			c = contentResolver.query(ContentProviderBase.WaypointMetadata.WAYPOINT_NAMES_URI, null, "TripId=?", new String[] { String.valueOf(tripId) }, null);
			if (c.getCount() >= 1) {
				waypointNames = new String[c.getCount()];
				if(c.moveToFirst()) {
					do {
						waypointNames[c.getPosition()] = c.getString(0);
					} while (c.moveToNext());
				}
            }
		} finally {
			releaseCursor(c);
		}
		
		return waypointNames;
	}

	/**
	 * The caller must close the returned cursor, as with the other Cursor-returning methods here.
	 */
	public Cursor getWaypointNotes(int waypointId) {
		return contentResolver.query(ContentProviderBase.NoteMetadata.CONTENT_URI, null, "WaypointId=?", new String[] { String.valueOf(waypointId) }, null);
	}
	
	/**
	 * Writes only the location columns, plus Created when the location has a positive timestamp. A
	 * waypoint without an id is fully saved through saveWaypoint instead, and the values built
	 * here go unused.
	 */
	public Waypoint updateWaypointLocation(Waypoint wp) {
		ContentValues values = new ContentValues();
		
		fillLocationValues(wp, values);
				
		Uri wpUri = ContentUris.withAppendedId(ContentProviderBase.WaypointMetadata.CONTENT_URI, wp.getId());
		
		
		if (wp.getId() <= 0) { // save
        	wp = saveWaypoint(wp);
		} else { // update
            // The stored row is read before the update so the statistics DAO receives both the
            // stored and the new waypoint.
            Waypoint old = getWaypoint(wp.getId());
            statisticsDao.updateWaypoint(old, wp);
            contentResolver.update(wpUri, values, null, null);
            lastWaypoint = null;
            firstWaypointForTrip = null;
		}
		
		return wp;
	}

	/**
	 * Adds a TripId filter to the item Uri, so a waypoint id that belongs to another trip yields
	 * null.
	 */
	public Waypoint getWaypoint(int tripId, int waypointId){
		Cursor c = null;
		 
		try {
			Uri waypointUri = ContentUris.withAppendedId(ContentProviderBase.WaypointMetadata.CONTENT_URI, waypointId);
            c = contentResolver.query(waypointUri, null, "TripId=?", new String[] { String.valueOf(tripId) }, null);
            if(!c.moveToNext()) 
            	return null;
            
            return ObjectMapper.mapWaypoint(c);
		
		} finally {
			releaseCursor(c);
		}
	}

	/**
	 * Picks the trip's non-current waypoint with the highest _id, which is not necessarily the one
	 * just before the given waypoint; only the argument's trip id is used.
	 */
	public Waypoint getPreviousWaypoint(Waypoint waypoint) {
		Cursor c = null;
		 
		try {
            c = contentResolver.query(ContentProviderBase.WaypointMetadata.CONTENT_URI, null, "TripId=?" + " AND " + "Current" + "=0", new String[] { String.valueOf(waypoint.getTripId()) }, "_id DESC LIMIT 1");
            if(!c.moveToFirst()) 
            	return null;
            
            return ObjectMapper.mapWaypoint(c);
		
		} finally {
			releaseCursor(c);
		}
	}

	/**
	 * A cache hit for the same trip skips the query. The subquery selects the trip's lowest _id,
	 * so at most one row returns. A trip without waypoints leaves null cached, so the next call
	 * queries again.
	 */
	public Waypoint getFirstWaypointForTrip(int tripId) {
		if (firstWaypointForTrip == null || firstWaypointForTrip.getTripId() != tripId) {
			
			Cursor c = null;
			 
			try {
				String where = "TripId=?" +
				" and " +
				"_id = (select min(w._id) from Waypoint w where w.tripId=?)";
	            c = contentResolver.query(ContentProviderBase.WaypointMetadata.CONTENT_URI, null, where, new String[] { String.valueOf(tripId), String.valueOf(tripId) }, "_Id ASC");
	            if(c.moveToFirst()) {
	            	firstWaypointForTrip  = ObjectMapper.mapWaypoint(c);
	            } else {
	            	firstWaypointForTrip = null;
	            }
			
			} finally {
				releaseCursor(c);
			}
		}
		
		return firstWaypointForTrip;
	}

	/**
	 * Returns null while the trip is open; for a closed trip, returns the waypoint with the
	 * highest _id.
	 */
	public Waypoint getEndWaypointForTrip(int tripId) {
		Waypoint waypoint = null;

		Trip trip = tripDao.getTrip(tripId);
		if (!trip.isOpen()) {
			Cursor c = null;
			try {
				String where = "TripId=?" +
				" and " +
				"_id = (select max(w._id) from Waypoint w where w.tripId=?)";
				c = contentResolver.query(ContentProviderBase.WaypointMetadata.CONTENT_URI, null, where, new String[] { String.valueOf(tripId), String.valueOf(tripId) }, "_Id ASC");
				if (c.moveToFirst()) {
					waypoint  = ObjectMapper.mapWaypoint(c);
				}

			} finally {
				releaseCursor(c);
			}
		}

		return waypoint;
	}
	
	/**
	 * Finds the waypoint with the latest Created time, optionally excluding the MANUAL_ON_ROUTE
	 * and MANUAL_NOT_ON_ROUTE track types. The cache is refreshed when it is empty, when it holds
	 * another trip, or when the cached waypoint has no location.
	 */
	public Waypoint getLastWaypoint(int tripId, boolean ignoreManualWaypointsOnRoute, boolean ignoreManualWaypointsOffRoute) {

		if(lastWaypoint == null || lastWaypoint.getLocation() == null || lastWaypoint.getTripId() != tripId) {		
			
			Cursor c = null;
			
			try {
						
	            c = contentResolver.query(
	            		ContentProviderBase.WaypointMetadata.CONTENT_URI, 
	            		null,  
	            		"TripId=?" +
	            		(ignoreManualWaypointsOnRoute ? " AND TrackType <> 'MANUAL_ON_ROUTE'" : "") +
	            		(ignoreManualWaypointsOffRoute ? " AND TrackType <> 'MANUAL_NOT_ON_ROUTE'" : ""),  
	            		new String[] { String.valueOf(tripId) }, 
	            		"Created DESC LIMIT 1");
	            
	            if (c.moveToFirst())
	            	lastWaypoint = ObjectMapper.mapWaypoint(c);
	            else
	            	lastWaypoint = new NullWaypoint(tripId);
	            
			} finally {
				releaseCursor(c);
			}
		}

		// Callers never see the marker, only null.
		return (lastWaypoint instanceof NullWaypoint) ? null : lastWaypoint;

	}

	public Cursor getWaypoints(int tripId) {
		return contentResolver.query(ContentProviderBase.WaypointMetadata.CONTENT_URI,
				null,
				"TripId=?",
				new String[] {String.valueOf(tripId)},
				"_Id ASC");
	}

	public Cursor getWaypointsListSortedByCreationDate(int tripId) {
		return contentResolver.query(ContentProviderBase.WaypointMetadata.CONTENT_URI,
				null,
				"TripId=?",
				new String[] {String.valueOf(tripId)},
				"Created ASC");
	}
	
	/**
	 * Example: an upper-left latitude of 10,000,000 and a lower-right one of 9,000,000 give a span
	 * of 1,000,000, so latitudes from 8,000,000 to 11,000,000 match. Longitudes from 20,000,000 to
	 * 22,000,000 give a span of 2,000,000 and a range of 18,000,000 to 24,000,000.
	 */
	public Cursor getAllForCoordinates(int tripId, GeoPoint upperLeft, GeoPoint lowerRight) {
		
		// widen the area by its own size on every side
		int latitudeCache = upperLeft.getLatitudeE6() - lowerRight.getLatitudeE6();
		int longitudeCache = lowerRight.getLongitudeE6() - upperLeft.getLongitudeE6();
		
		return contentResolver.query(ContentProviderBase.WaypointMetadata.CONTENT_URI, null, 
				"TripId=?" + " AND " +
				"Latitude" + "<=?" + " AND " +
				"Latitude" + ">=?" + " AND " +
				"Longitude" + ">=?" + " AND " +
				"Longitude" + "<=?",
						new String[] { 
					String.valueOf(tripId),
					String.valueOf(upperLeft.getLatitudeE6() + latitudeCache),
					String.valueOf(lowerRight.getLatitudeE6() - latitudeCache),
					String.valueOf(upperLeft.getLongitudeE6() - longitudeCache),
					String.valueOf(lowerRight.getLongitudeE6() + longitudeCache)
					}, "Created ASC");		
	}

	/**
	 * The count Uri returns the count in the first column of its first row, and 0 is returned when
	 * no row comes back.
	 */
	public int getWaypointCount(int tripId) {
		Cursor c = null;
		
		try {
			c = contentResolver.query(ContentProviderBase.WaypointMetadata.WAYPOINT_COUNT_URI, null, "TripId=?", new String[] { String.valueOf(tripId) }, null);
            if(!c.moveToFirst())
            	return 0;
            
            return c.getInt(0);
		
		} finally {
			releaseCursor(c);
		}
	}

	/**
	 * Works like getFirstWaypointForTrip but without the cache, and it skips rows whose Accuracy
	 * is -1.
	 */
	public Waypoint getFirstWaypointHavingLocationInformation(int tripId) {
		Waypoint waypoint = null;
		Cursor c = null;
		try {
			String where = "TripId=?" +
			" and " +
			"_id = (select min(w._id) from Waypoint w where w.tripId=? and w.accuracy!=-1)";
			c = contentResolver.query(ContentProviderBase.WaypointMetadata.CONTENT_URI, null, where, new String[] { String.valueOf(tripId), String.valueOf(tripId) }, "_Id ASC");
			if (c.moveToFirst()) {
				waypoint  = ObjectMapper.mapWaypoint(c);
			}

		} finally {
			releaseCursor(c);
		}
		return waypoint;
	}

	/**
	 * Matches the stored Created value exactly; if several rows match, the first one returned
	 * wins.
	 */
	public Waypoint getWaypoint(int tripId, long timestamp) {
		Cursor c = null;
		 
		try {
            c = contentResolver.query(
            		ContentProviderBase.WaypointMetadata.CONTENT_URI, 
            		null, 
            		"TripId=?" + " and " + "Created" + "=?", 
            		new String[] { String.valueOf(tripId), String.valueOf(timestamp) }, 
            		null);
            
            if(!c.moveToNext()) 
            	return null;
            
            return ObjectMapper.mapWaypoint(c);
		
		} finally {
			releaseCursor(c);
		}
	}

	// cache marker for "trip has no matching waypoint"
	private static class NullWaypoint extends Waypoint {

		/**
		 * Keeps only the trip id, which getLastWaypoint compares before reusing the cache.
		 */
		public NullWaypoint(int tripId) {
			super(tripId);
		}
		
	}
}
