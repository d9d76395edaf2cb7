/*
 * Answers each point query for a trip by asking a WayPointProvider and a PhotoPointProvider the
 * same question and merging their answers into one sorted list for the map. Both providers are
 * created once from the context and keep their own per-trip caches, so trip changes and
 * forceUpdate are handled inside them rather than here. The filtered methods of either provider
 * may hand back null when its overlay is switched off, and the merge step absorbs that.
 */
package com.fenlatro.mobile.tripjournal.newmap.provider;

import android.content.Context;

import com.google.android.maps.GeoPoint;
import com.fenlatro.mobile.tripjournal.model.Track;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/**
 * Provides a list of points which should be put on map
 */
public class AllPointsProvider implements IPointProvider {
	
	public PhotoPointProvider photoPointProvider;	
	
	public WayPointProvider wayPointProvider;

	public AllPointsProvider(Context context) {
		photoPointProvider = new PhotoPointProvider(context);
		wayPointProvider = new WayPointProvider(context);
	}

	public List<Track> getFilteredPointsInArea(int tripId, GeoPoint point1, GeoPoint point2, boolean forceUpdate) {		
		List<Track> wpList = wayPointProvider.getFilteredPointsInArea(tripId, point1, point2, forceUpdate);
		List<Track> photoList = photoPointProvider.getFilteredPointsInArea(tripId, point1, point2, forceUpdate);
		
		return mergeAndSortLists(wpList, photoList);				
	}

	public List<Track> getAllPoints(int sentTripId, boolean forceUpdate) {		
		List<Track> wpList = wayPointProvider.getAllPoints(sentTripId, forceUpdate);		
		List<Track> photoList = photoPointProvider.getAllPoints(sentTripId, forceUpdate);
		return mergeAndSortLists(wpList, photoList);				
	}

	public List<Track> getAllPointsButManualPointsOnRoute(int tripId, boolean forceUpdate) {
		List<Track> wpList = wayPointProvider.getAllPointsButManualPointsOnRoute(tripId, forceUpdate);
		List<Track> photoList = photoPointProvider.getAllPointsButManualPointsOnRoute(tripId, forceUpdate);
		
		return mergeAndSortLists(wpList, photoList);		
	}

	public List<Track> getFilteredPoints(int tripId, boolean forceUpdate) {
		List<Track> wpList = wayPointProvider.getFilteredPoints(tripId, forceUpdate);
		List<Track> photoList = photoPointProvider.getFilteredPoints(tripId,forceUpdate);
		
		return mergeAndSortLists(wpList, photoList);		
	}

	/**
	 * @return Never null
	 */
	public List<Track> getAllPictures(int sentTripId, boolean forceUpdate) {
		// Returns the provider's cached list itself, not a copy, so changing it changes what later
		// calls without forceUpdate return.
		return photoPointProvider.getAllPoints(sentTripId, forceUpdate);
	}

	/**
	 * @return Never null
	 */	
	public List<Track> getAllWaypoints(int sentTripId, boolean forceUpdate) {
		return wayPointProvider.getAllPoints(sentTripId, forceUpdate);
	}
	
	/**
	 * Builds a new list, so sorting never reorders the providers' cached lists; a null input
	 * counts as empty, e.g. (null, [p1, p2]) gives the sorted [p1, p2].
	 */
	private List<Track> mergeAndSortLists(List<? extends Track> waypointsList, List<? extends Track> photosList) {
		// merge two lists and sort them
		List<Track> pointsList = new ArrayList<Track>();
		if (waypointsList != null) pointsList.addAll(waypointsList);
		if (photosList != null) pointsList.addAll(photosList);		
		// Uses Track's natural ordering; the sort is stable, so points that compare equal keep
		// waypoints ahead of photos.
		Collections.sort(pointsList);
		return pointsList;
	}

}
