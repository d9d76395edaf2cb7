/*
 * Reads a trip's track points from the TrackDao, either all of them, those visible at or having a
 * zoom level, those between two corners at a zoom level, or segment boundaries, and maps each
 * cursor row to a Track. Unlike the waypoint and photo providers it keeps no cache, so every call
 * runs a fresh query.
 */
package com.fenlatro.mobile.tripjournal.newmap.provider;

import android.database.Cursor;

import com.google.android.maps.GeoPoint;
import com.fenlatro.mobile.tripjournal.common.CleanupUtils;
import com.fenlatro.mobile.tripjournal.common.LoggingUtil;
import com.fenlatro.mobile.tripjournal.model.LocationData;
import com.fenlatro.mobile.tripjournal.model.Track;
import com.fenlatro.mobile.tripjournal.persistence.PersistenceClient;
import com.fenlatro.mobile.tripjournal.persistence.TrackDao;
import com.fenlatro.mobile.tripjournal.persistence.sql.ObjectMapper;

import java.util.ArrayList;
import java.util.List;

public class TrackPointProvider {

	private static final String TAG = TrackPointProvider.class.getSimpleName();
	
	/**
	 * Fetched once when the provider is built, so the persistence client must be set up before
	 * construction.
	 */
	private TrackDao trackDao = PersistenceClient.getDaoFactory().getTrackDao();

	public List<Track> getTracks(int tripId, int zoomLevel, GeoPoint point1,
			GeoPoint point2) {
		return getTracksFromCursor(trackDao.getAllForZoomLevelAndCoordinates(zoomLevel, tripId, point1, point2));
	}	
	
	public List<Track> getAllTracks(int tripId) {
		return getTracksFromCursor(trackDao.getAllTracks(tripId));
	}
	
	public List<Track> getAllVisibleForZoomLevel(int tripId, int zoomLevel) {
		return getTracksFromCursor(trackDao.getAllTracksVisibleForZoomLevel(zoomLevel, tripId));
	}
	
	public List<Track> getAllHavingZoomLevel(int tripId, int zoomLevel) {
		return getTracksFromCursor(trackDao.getAllTracksHavingZoomLevel(zoomLevel, tripId));		
	}
	
	public List<Track> getSegmentBoundaries(int tripId) {
		return getTracksFromCursor(trackDao.getSegmentBoundaries(tripId));			
	}

	private List<Track> getTracksFromCursor(Cursor trackCursor) {
		// Sized to the row count up front; rows without a location are skipped, so the result can
		// be shorter.
		ArrayList<Track>trackPoints = new ArrayList<Track>(trackCursor.getCount());
		try {
			int totalSize = trackCursor.getCount();
			LoggingUtil.d(TAG, "Total tracks:" + totalSize);
			if (totalSize > 0) {
				trackCursor.moveToFirst();
				while (!trackCursor.isAfterLast()) {
					Track track = ObjectMapper.mapTrack(trackCursor);
					LocationData location = track.getLocation();
					if (location != null) {
						trackPoints.add(track);
					}
					trackCursor.moveToNext();
				}
			}
		} catch (Exception e) {
			LoggingUtil.e(TAG, "Can not load locations.", e);
		} finally {
			// Cleanup runs on success and failure alike.
			if (trackCursor != null)
				CleanupUtils.cleanupCursor(trackCursor);
		}
		LoggingUtil.d(TAG, "Returning " + trackPoints.size() + " locations");
		return trackPoints;
	}

}
