package com.fenlatro.mobile.tripjournal.gps;

import android.location.Location;

import com.fenlatro.mobile.tripjournal.common.LoggingUtil;
import com.fenlatro.mobile.tripjournal.model.LocationData;
import com.fenlatro.mobile.tripjournal.model.Track;
import com.fenlatro.mobile.tripjournal.model.TripStatistics;
import com.fenlatro.mobile.tripjournal.persistence.DaoFactory;
import com.fenlatro.mobile.tripjournal.persistence.PersistenceClient;
import com.fenlatro.mobile.tripjournal.persistence.StatisticsDao;

import java.util.Date;
import java.util.TreeSet;

/**
 * TrackStore implementation for saving the received locations to the database without any custom processing.
 * 
 */
public class DatabaseTrackStore implements TrackStore 
{
	/**
	 * Segment id of the last saved point, shared by both saveLocation overloads; a point whose
	 * segment differs from it starts a new segment. Starts at 0, so the first point of a non-zero
	 * segment is marked as a boundary.
	 */
	private int lastSegmentId = 0;

	@Override
	public void saveLocation(Location location, int tripId) 
	{
		// A negative accuracy marks a location that is not a real fix; such locations are logged
		// and never saved.
		if ((location != null) && (location.getAccuracy() >= 0.0f)) 
		{
			Track track = new Track();
			track.setLocation(new LocationData(location), true);
			track.setCreated(new Date(location.getTime()));
			track.setTripId(tripId);

			DaoFactory daoFactory = PersistenceClient.getDaoFactory();
			StatisticsDao statisticsDao = daoFactory.getStatisticsDao();
			// Statistics are updated before the zoom level is set, so they see the track without
			// it.
			statisticsDao.updateTrackStatistics(track);
			
			int zoomLevel = daoFactory.getTrackDao().computeLocationZoomLevel(track.getLocation().toLocation(), track.getTripId());
			track.setZoomLevel(zoomLevel);
			
			//We have jump from one segment to another if this is TRUE.
			if(track.getSegmentId() != lastSegmentId) 
			{
				// Read before saveTrack, so this is still the previous segment's last point, not
				// the new one.
				Track lastTrackRoutePoint = daoFactory.getTrackDao().getLastTrackRoutePoint(tripId);
				
				if(lastTrackRoutePoint != null) 
				{
					//Set that the last point which is actually saved for previous segment.
					lastTrackRoutePoint.setIsSegmentBoundary(1);
					//And update it.
					PersistenceClient.getDaoFactory().getTrackDao().updateTrack(lastTrackRoutePoint);
				}

				//Set that new point as a start point for the given segment
				track.setIsSegmentBoundary(1);
				//Update segment id correspondingly to current track
				lastSegmentId = track.getSegmentId();
			}
			
			// Saved last so the boundary flag set above is stored with the point.
			daoFactory.getTrackDao().saveTrack(track);
		}
		else 
		{
			LoggingUtil.w("DatabaseTrackStore",  "Ignore dummy location");
		}
	}

	/**
	 * Records one point of an explicit segment and updates the trip's auto-route time, distance
	 * and track count. Null or negative-accuracy locations are dropped without logging.
	 */
	public void saveLocation(Location location, int tripId, int segmentId) 
	{
		DaoFactory daoFactory = PersistenceClient.getDaoFactory();
		
		if ((location != null) && (location.getAccuracy() >= 0.0f)) 
		{
			Track track = createTrack(location, tripId, segmentId, daoFactory);

			// Fetched before the new track is saved, so it is the preceding point of this trip.
			Track lastTrackRoutePoint = daoFactory.getTrackDao().getLastTrackRoutePoint(tripId);

			StatisticsDao statisticsDao = daoFactory.getStatisticsDao();
			TripStatistics tripStatistics = statisticsDao.getTripStatistics(tripId);
			
			//We have jump from one segment to another if this is TRUE.
			if(track.getSegmentId() != lastSegmentId) 
			{
				if(lastTrackRoutePoint != null) 
				{
					//Set that the last point which is actually saved for previous segment.
					lastTrackRoutePoint.setIsSegmentBoundary(1);
					//And update it.
					daoFactory.getTrackDao().updateTrack(lastTrackRoutePoint);
				}

				//Set that new point as a start point for the given segment
				track.setIsSegmentBoundary(1);
				//Update segment id correspondingly to current track
				lastSegmentId = track.getSegmentId();
			}
			else
			{
				// Time and distance are only added between two points of the same segment, so a
				// gap between segments never counts toward the route. With no earlier point
				// nothing is added.
				if(lastTrackRoutePoint != null)
				{
					double segmentDistance = track.getLocation().distanceTo(lastTrackRoutePoint.getLocation());
					// Difference in milliseconds of the fix times; it is negative if fixes arrive
					// out of order.
					long segmentTime = track.getCreated().getTime() - lastTrackRoutePoint.getCreated().getTime();
					
					tripStatistics.addAutoRouteTime(segmentTime);
					tripStatistics.addAutoRouteDistance(segmentDistance);
				}
			}
			
			// Every saved point is counted, including segment starts.
			tripStatistics.incrementTrackCount();
			
			// Statistics are written before the track, so a failure in saveTrack leaves the count
			// already raised.
			statisticsDao.saveTripStatistics(tripStatistics);
			
			daoFactory.getTrackDao().saveTrack(track);
		}
	}
	
	/**
	 * Builds an unsaved Track from a fix; the zoom level is computed from the trip's stored
	 * points.
	 */
	private Track createTrack(Location location, int tripId, int segmentId, DaoFactory daoFactory)
	{
		Track track = new Track();
		track.setLocation(new LocationData(location), true);
		track.setCreated(new Date(location.getTime()));
		track.setTripId(tripId);
		track.setSegmentId(segmentId);

		int zoomLevel = daoFactory.getTrackDao().computeLocationZoomLevel(track.getLocation().toLocation(), track.getTripId());
		track.setZoomLevel(zoomLevel);
		
		return track;
	}
	
	public void saveLocationsList(TreeSet<Track> tracksList, int tripId, int segmentId)
	{
		DaoFactory daoFactory = PersistenceClient.getDaoFactory();
		daoFactory.getTrackDao().saveTracks(tracksList, tripId, segmentId);
	}
}
