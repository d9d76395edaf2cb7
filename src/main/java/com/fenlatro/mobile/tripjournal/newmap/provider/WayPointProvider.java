/*
 * Loads a trip's waypoints from the WaypointDao and serves them to the map in the same shapes as
 * the photo provider: the whole list, the list gated by the waypoint overlay setting, the points
 * near a given area, or all but manual on-route points. Waypoints without a location are dropped
 * at load time, and the rest are cached with their trip id until another trip is requested or
 * forceUpdate is passed. The area and route queries fall back on getAllPoints when the cache is
 * stale.
 */
package com.fenlatro.mobile.tripjournal.newmap.provider;

import android.content.Context;
import android.database.Cursor;

import com.google.android.maps.GeoPoint;
import com.fenlatro.mobile.tripjournal.common.LoggingUtil;
import com.fenlatro.mobile.tripjournal.model.Track;
import com.fenlatro.mobile.tripjournal.model.Waypoint;
import com.fenlatro.mobile.tripjournal.persistence.PersistenceClient;
import com.fenlatro.mobile.tripjournal.persistence.WaypointDao;
import com.fenlatro.mobile.tripjournal.persistence.sql.ObjectMapper;
import com.fenlatro.mobile.tripjournal.settings.configuration.ConfigurationService;
import com.fenlatro.mobile.tripjournal.settings.configuration.SettingsGroupMapOverlays;

import java.util.ArrayList;
import java.util.List;

public class WayPointProvider implements IPointProvider {
	
	private static final String TAG = WayPointProvider.class.getSimpleName();
	
	private Context context;
	
	private List<Track> allWaypoints = null;
	
	/**
	 * Paired with allWaypoints; a mismatch with the requested trip triggers a reload.
	 */
	private int tripId;

	public WayPointProvider(Context context) {
		this.context = context;
	}
	
	public List<Track> getFilteredPointsInArea(int tripId, GeoPoint point1, GeoPoint point2, boolean forceUpdate) {
		// The setting is read before the cache check, and the cache is refreshed even when
		// waypoints are hidden.
		SettingsGroupMapOverlays settingGroupOverlays = ConfigurationService.getInstance().get(new SettingsGroupMapOverlays(), context);
		List<Track> initialList = new ArrayList<Track>();
		
		if ((allWaypoints == null) || (this.tripId != tripId) || (forceUpdate)) {
			getAllPoints(tripId, forceUpdate);
		}
		
		// Height and width of the requested box, taking point1 as the corner with the larger
		// latitude and smaller longitude; each side is then pushed out by that amount, e.g.
		// longitudes 10,000,000 and 12,000,000 give 2,000,000 and accept 8,000,000 to 14,000,000.
		int latitudeCache = point1.getLatitudeE6() - point2.getLatitudeE6();
		int longitudeCache = point2.getLongitudeE6() - point1.getLongitudeE6();		
		if (settingGroupOverlays.isWaypointVisible()) {
			for (Track t:allWaypoints) {
				if (t.getLocation()==null) continue;
				GeoPoint trackPoint = t.getLocation().toGeoPoint();
					
				if ( (trackPoint.getLatitudeE6() <= point1.getLatitudeE6() + latitudeCache) 
					&& (trackPoint.getLatitudeE6() >= point2.getLatitudeE6() - latitudeCache)
					&& (trackPoint.getLongitudeE6() >= point1.getLongitudeE6() - longitudeCache) 
					&& (trackPoint.getLongitudeE6() <= point2.getLongitudeE6() + longitudeCache)) {
					initialList.add(t); 
				}			
			}
		}
		return initialList;		
	}
	
	public List<Track> getFilteredPoints(int tripId, boolean forceUpdate) {
		if ((allWaypoints == null) || (this.tripId != tripId) || (forceUpdate)) {
			this.tripId = tripId;			
			WaypointDao wpDao = PersistenceClient.getDaoFactory().getWaypointDao();			
			allWaypoints = getWaypointListFromCursor(wpDao.getWaypoints(tripId));
		}		
		SettingsGroupMapOverlays settingGroupOverlays = ConfigurationService.getInstance().get(new SettingsGroupMapOverlays(), context);
		
		// Returns the cached list itself when visible and null when hidden, which
		// AllPointsProvider's merge treats as no points.
		return settingGroupOverlays.isWaypointVisible()?allWaypoints:null;
	}
	
	public List<Track> getAllPoints(int tripId, boolean forceUpdate) {		
		if ((allWaypoints == null) || (this.tripId != tripId) || (forceUpdate)) {
			this.tripId = tripId;			
			WaypointDao wpDao = PersistenceClient.getDaoFactory().getWaypointDao();			
			allWaypoints = getWaypointListFromCursor(wpDao.getWaypoints(tripId));
		}
		return allWaypoints;
	}

	private List<Track> getWaypointListFromCursor(Cursor waypointCursor) {
		List<Track> toReturn = new ArrayList<Track>();
		try {
			// moveToFirst is false on an empty cursor, giving an empty list.
			if (waypointCursor.moveToFirst()) {
				while (!(waypointCursor.isAfterLast())) {				
					Waypoint wp = ObjectMapper.mapWaypoint(waypointCursor);
					if (wp.getLocation() != null)
						toReturn.add(wp);
					waypointCursor.moveToNext();
				}
			}
			LoggingUtil.d(TAG, toReturn.size() + " waypoints have been loaded. ");			
		} catch (Exception e) {
			LoggingUtil.e(TAG, "Can not load locations.", e);
		} finally {
			if (waypointCursor != null) waypointCursor.close();			
		}	
		return toReturn;
	}	
	
	public List<Track> getAllPointsButManualPointsOnRoute(int tripId, boolean forceUpdate) {
		// A fresh list is built so the cached one keeps the manual on-route points.
		List<Track> initialList = new ArrayList<Track>();
		if ((allWaypoints == null) || (this.tripId != tripId) || (forceUpdate)) {
			getAllPoints(tripId, forceUpdate);
		}
		
		for (Track t : allWaypoints) {
			if (!(t.getTrackType().equals(Track.TrackType.MANUAL_ON_ROUTE))) {
				initialList.add(t);
			}
		}
		return initialList;
	}

}
