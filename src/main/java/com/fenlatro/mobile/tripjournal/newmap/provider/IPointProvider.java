/*
 * Contract shared by the map point sources, each taking a trip id and a forceUpdate flag that the
 * implementations here use to bypass their cached list and reload from storage.
 */
package com.fenlatro.mobile.tripjournal.newmap.provider;

import com.google.android.maps.GeoPoint;
import com.fenlatro.mobile.tripjournal.model.Track;

import java.util.List;

public interface IPointProvider {
	
	public List<Track> getFilteredPointsInArea(int tripId, GeoPoint point1, GeoPoint point2, boolean forceUpdate);
	
	public List<Track> getAllPoints(int tripId, boolean forceUpdate);
	
	public List<Track> getAllPointsButManualPointsOnRoute(int tripId, boolean forceUpdate);

	public List<Track> getFilteredPoints(int tripId, boolean forceUpdate);

}
