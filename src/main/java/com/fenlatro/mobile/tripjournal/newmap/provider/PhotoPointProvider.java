/*
 * Loads a trip's media items from the MediaDao, keeps those with a location as Picture points, and
 * serves them to the map whole, gated by the photo overlay setting, clipped to an area, or without
 * manual on-route points. The loaded list is cached per instance together with the trip id it
 * belongs to, and is reloaded when nothing is cached yet, the trip changes, or forceUpdate is set.
 * Visibility is read from the configuration service on every filtered call, so a settings change
 * takes effect without a reload.
 */
package com.fenlatro.mobile.tripjournal.newmap.provider;

import android.content.Context;
import android.database.Cursor;

import com.google.android.maps.GeoPoint;
import com.fenlatro.mobile.tripjournal.common.LoggingUtil;
import com.fenlatro.mobile.tripjournal.model.Picture;
import com.fenlatro.mobile.tripjournal.model.Track;
import com.fenlatro.mobile.tripjournal.persistence.MediaDao;
import com.fenlatro.mobile.tripjournal.persistence.PersistenceClient;
import com.fenlatro.mobile.tripjournal.persistence.sql.ObjectMapper;
import com.fenlatro.mobile.tripjournal.settings.configuration.ConfigurationService;
import com.fenlatro.mobile.tripjournal.settings.configuration.SettingsGroupMapOverlays;

import java.util.ArrayList;
import java.util.List;

public class PhotoPointProvider implements IPointProvider {
	
	private static final String TAG = PhotoPointProvider.class.getSimpleName();
	
	private Context context;
	
	private List<Track> allPhotos = null;
	
	/**
	 * Starts at 0, but the null cache still forces the first load whatever trip id is requested.
	 */
	private int tripId;

	public PhotoPointProvider(Context context) {
		this.context = context;
	}

	public List<Track> getAllPoints(int tripId, boolean forceUpdate) {
		if ((allPhotos == null) || (this.tripId != tripId) || (forceUpdate)) {
			this.tripId = tripId;
			MediaDao pDao = PersistenceClient.getDaoFactory().getMediaDao();			
			allPhotos = getPicturesFromCursor(pDao.getTripMediaItems(tripId));
		}
		return allPhotos;
	}
	
	public List<Track> getFilteredPoints(int tripId, boolean forceUpdate) {
		if ((allPhotos == null) || (this.tripId != tripId) || (forceUpdate)) {
			this.tripId = tripId;
			MediaDao pDao = PersistenceClient.getDaoFactory().getMediaDao();			
			allPhotos = getPicturesFromCursor(pDao.getTripMediaItems(tripId));
		}		
		
		SettingsGroupMapOverlays settingGroupOverlays = ConfigurationService.getInstance().get(new SettingsGroupMapOverlays(), context);		
		// Hidden photos give null here, while the area query below gives an empty list instead.
		return settingGroupOverlays.isPhotoVisible()?allPhotos:null;
	}	
	
	public List<Track> getFilteredPointsInArea(int tripId, GeoPoint point1, GeoPoint point2, boolean forceUpdate) {
		SettingsGroupMapOverlays settingGroupOverlays = ConfigurationService.getInstance().get(new SettingsGroupMapOverlays(), context);
		List<Track> initialList = new ArrayList<Track>();
		
		if ((allPhotos == null) || (this.tripId != tripId) || (forceUpdate)) {
			getAllPoints(tripId, forceUpdate);
		}
		
		// Height and width of the box; the test below widens it by that much on every side, e.g.
		// latitudes 50,000,000 and 49,000,000 give 1,000,000 and accept 48,000,000 to 51,000,000.
		int latitudeCache = point1.getLatitudeE6() - point2.getLatitudeE6();
		int longitudeCache = point2.getLongitudeE6() - point1.getLongitudeE6();
		if (settingGroupOverlays.isPhotoVisible()) {
			for (Track t:allPhotos) {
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
	
	private List<Track> getPicturesFromCursor(Cursor photoCursor) {
		List<Track> toReturn = new ArrayList<Track>();
		try {
			// An empty cursor makes moveToFirst false and yields an empty list.
			if (photoCursor.moveToFirst()) {
				while (!(photoCursor.isAfterLast())) {
					Picture pic = ObjectMapper.mapPicture(photoCursor, false);
					if (pic.getLocation() != null)
						toReturn.add(pic);
					photoCursor.moveToNext();
				}
			}
			LoggingUtil.d(TAG, toReturn.size() +"photos have been loaded.");			
		} catch (Exception e) {
			LoggingUtil.e(TAG, "Can not load locations.", e);
		} finally {
			if (photoCursor != null) photoCursor.close();		
		}
		return toReturn;
	}
	
	public List<Track> getAllPointsButManualPointsOnRoute(int tripId, boolean forceUpdate) {
		// A new list is built, so filtering never shrinks the cache.
		List<Track> initialList = new ArrayList<Track>();
		if ((allPhotos == null) || (this.tripId != tripId) || (forceUpdate)) {
			getAllPoints(tripId, forceUpdate);
		}
		
		for (Track t : allPhotos) {
			if (!(t.getTrackType().equals(Track.TrackType.MANUAL_ON_ROUTE))) {
				initialList.add(t);
			}
		}
		return initialList;
	}	
}
