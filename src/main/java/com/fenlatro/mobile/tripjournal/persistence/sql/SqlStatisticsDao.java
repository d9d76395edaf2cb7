/*
 * Keeps one statistics row per trip in step with its tracks and waypoints, reading and writing it
 * through the ContentResolver. updateTrackStatistics loads the trip's row and gives the new track
 * a segment id. It adds the leg from the last stored track to the distance totals, split into up
 * and down by GPS altitude, and writes the row back with saveTripStatistics. Editing or deleting a
 * waypoint adjusts the same totals by subtracting the legs to its neighbouring tracks and adding
 * the new legs. setTrackDao must be called before updateTrackStatistics, updateWaypoint or
 * deleteWaypoint, because they look up tracks through it.
 */
package com.fenlatro.mobile.tripjournal.persistence.sql;

import android.content.ContentResolver;
import android.content.ContentUris;
import android.content.ContentValues;
import android.database.Cursor;
import android.net.Uri;

import com.fenlatro.mobile.tripjournal.gps.TrackRouteClient;
import com.fenlatro.mobile.tripjournal.model.Track;
import com.fenlatro.mobile.tripjournal.model.TripStatistics;
import com.fenlatro.mobile.tripjournal.model.Waypoint;
import com.fenlatro.mobile.tripjournal.persistence.StatisticsDao;
import com.fenlatro.mobile.tripjournal.persistence.TrackDao;

import java.util.ArrayList;
import java.util.List;

/**
 * Manages persistence of trip statistics to android internal sqlite database.
 */
public class SqlStatisticsDao extends BaseSqlDao implements StatisticsDao {
	
	/**
	 * Track data access object used to look up neighbouring tracks
	 * */
	private TrackDao trackDao;

	/**
	 * Implementation of track related listeners
	 * */
	private List<TrackListener> trackListeners = new ArrayList<TrackListener>();

	public SqlStatisticsDao(ContentResolver contentResolver) {
		super(contentResolver);
	}
	
	/**
	 * Sets track dao
	 * @param trackDao Track data access object
	 * */
	public void setTrackDao(TrackDao trackDao) {
		this.trackDao = trackDao;
	}
	
	public void addTrackListener(TrackListener listener) {
		trackListeners.add(listener);
	}
	
	public void removeTrackListener(TrackListener listener) {
		trackListeners.remove(listener);
	}
	
	/**
	 * Calls each registered listener synchronously, in the order they were added.
	 */
	public void notifyTrackListeners(Track track) {
		for (TrackListener trackListener : trackListeners) {
			trackListener.onDataReceived(track);
		}
	}

	/**
	 * Returns the first row whose TripId matches, or null when there is none; the cursor is
	 * released even if mapping throws.
	 */
	public TripStatistics getTripStatistics(int tripId) {
		TripStatistics t = null;
		Cursor c = null;
		try {
			c = contentResolver.query(ContentProviderBase.TripStatisticsMetadata.CONTENT_URI, null, "TripId = ?", 
					new String[] { String.valueOf(tripId) }, null);
			
			if (c.moveToNext()) {
				t = ObjectMapper.mapTripStatistics(c);
			}
		} finally {
			releaseCursor(c);
		}
		
		return t;
	}
	
	public void deleteTripStatistics(int tripId) {
		contentResolver.delete(ContentProviderBase.TripStatisticsMetadata.CONTENT_URI, "TripId = ?",
				new String[] { String.valueOf(tripId)});
	}

	/**
	 * A positive id updates the existing row; any other id inserts a new row.
	 */
	public TripStatistics saveTripStatistics(TripStatistics tripStatistics) {
		ContentValues values = new ContentValues();
		values.put("TripId", tripStatistics.getTripId());
		values.put("LastSegment", tripStatistics.getLastSegment());
		values.put("TrackCount", tripStatistics.getTrackCount());
		values.put("AutoRouteTime", tripStatistics.getAutoRouteTime());
		values.put("AutoRouteDistance", tripStatistics.getAutoRouteDistance());
		values.put("Distance", tripStatistics.getDistance());
		values.put("DistanceDown", tripStatistics.getDistanceDown());
		values.put("DistanceUp", tripStatistics.getDistanceUp());
		values.put("MinAltitude", tripStatistics.getMinAltitude());
		values.put("MaxAltitude", tripStatistics.getMaxAltitude());

		Uri tripStatisticsUri = ContentUris.withAppendedId(ContentProviderBase.TripStatisticsMetadata.CONTENT_URI, tripStatistics.getId());
		if (tripStatistics.getId() > 0) {
			contentResolver.update(tripStatisticsUri, values, null, null);
		} else {
			tripStatisticsUri = contentResolver.insert(tripStatisticsUri, values);
		}

		// On update the last path segment is the existing id, so the id is unchanged; on insert it
		// is the id from the URI the provider returns, e.g. a URI ending in 17 sets id 17.
		int stId = Integer.parseInt(tripStatisticsUri.getLastPathSegment());
		tripStatistics.setId(stId);
		return tripStatistics;
	}
	
	/**
	 * Updates statistics of given track,
	 * measures distance from last track, recalculate altitudes etc.
	 * @param track Currently recorded track
	 * */
	public void updateTrackStatistics(Track track) {
		TripStatistics statistics = getTripStatistics(track.getTripId());
		// With no statistics row for the trip, the track changes nothing here, not even the track
		// count.
		if (statistics != null) {
			boolean recording = false;
			// Only a non-waypoint track, with the route service present, can open a new segment;
			// while it is not recording, every such track gets a fresh segment number.
			if (!(track instanceof Waypoint) && TrackRouteClient.getTrackRouteService() != null) {
				recording = TrackRouteClient.getTrackRouteService().isRecording();
				if (!recording) {
					// increment last segment when we are not automatically recording
					statistics.incrementLastSegment();
				}
			}
			int segmentId = statistics.getLastSegment();
			track.setSegmentId(segmentId);
								
			// A waypoint taken while recording, or any track without a location, only raises the
			// track count and adds no distance or altitude.
			if ((!recording || !(track instanceof Waypoint)) && track.getLocation() != null) {
				// Only altitudes from the "gps" signal type count for up/down splitting and
				// min/max.
				boolean hasAltitude = "gps".equals(track.getLocation().getSignalType());
				float altitude = track.getLocation().getAltitude();
				Track lastTrack = trackDao.getLastTrack(track.getTripId(), false, false);
				
				if (lastTrack != null && lastTrack.getLocation() != null) {
					double distance = (double) track.getLocation().distanceTo(lastTrack.getLocation());
					
					// increment distance anyhow
					statistics.addDistance(distance);

					float lastAltitude = lastTrack.getLocation().getAltitude();
					// Example: the last track is at 100 m and this one at 120 m, both gps, 50 m
					// apart; DistanceUp gains 50. If either altitude is not gps or they are equal,
					// up and down each gain 25.
					if ("gps".equals(lastTrack.getLocation().getSignalType()) && hasAltitude && lastAltitude != altitude) {
						// increase dist. down / up based on altitude
						if (altitude > lastAltitude) {
							statistics.addDistanceUp(distance);
						} else {
							statistics.addDistanceDown(distance);
						}
					} else {
						// increase both distances even when steps in altitudes
						statistics.addDistanceDown(distance / 2);
						statistics.addDistanceUp(distance / 2);
					}

					// update auto routing distance and time if possible
					if (segmentId == lastTrack.getSegmentId()) {
						long time = track.getCreated().getTime() - lastTrack.getCreated().getTime();
						statistics.addAutoRouteTime(time);
						statistics.addAutoRouteDistance(distance);
					}
				} else if (statistics.getTrackCount() == 0) {
					// When the trip has no recorded tracks yet, the trip distance starts at 0.
					statistics.setDistance(0.0);
				}				

				if (hasAltitude) {
					statistics.updateMinAltitude(altitude);
					statistics.updateMaxAltitude(altitude);
				}
			}
			
			// increment nr. of tracks
			statistics.incrementTrackCount();
			saveTripStatistics(statistics);
		}
	}
	
	/**
	 * Applies the new waypoint's altitude after the legs are recomputed. Saving happens only when
	 * the new waypoint has a location; otherwise the changes from changeWaypoint stay in memory
	 * and are not written.
	 */
	public void updateWaypoint(Waypoint oldWaypoint, Waypoint newWaypoint) {
		TripStatistics statistics = getTripStatistics(newWaypoint.getTripId());
		changeWaypoint(statistics, oldWaypoint, newWaypoint);
		if (newWaypoint.getLocation() != null) {
			boolean hasAltitude = "gps".equals(newWaypoint.getLocation().getSignalType());
			float newAltitude = newWaypoint.getLocation().getAltitude();
			
			if (hasAltitude) {				
				statistics.updateMinAltitude(newAltitude);				
				statistics.updateMaxAltitude(newAltitude);
			}
			saveTripStatistics(statistics);
		}		
	}
	
	public void deleteWaypoint(Waypoint waypoint) {
		TripStatistics statistics = getTripStatistics(waypoint.getTripId());
		changeWaypoint(statistics, waypoint, null);
		// The track count is lowered only when the waypoint has a location whose accuracy is not
		// 50.
		if (waypoint.getLocation() != null && waypoint.getLocation().getAccuracy() != 50) {
			statistics.decrementTrackCount();
		}
		saveTripStatistics(statistics);
	}	
	
	/**
	 * Both neighbours are looked up from the old waypoint. If the old waypoint shared a segment
	 * with neither neighbour, its two legs are subtracted. A new waypoint that shares a segment
	 * with neither gets two legs added. On delete the direct previous-to-next leg is added.
	 */
	private void changeWaypoint(TripStatistics statistics, Waypoint waypoint, Waypoint newWaypoint) {
		Track previous = trackDao.getTrackBefore(waypoint);
		Track next = trackDao.getTrackAfter(waypoint);
		
		boolean wasOnTrack = onSameSegment(waypoint, previous)
				|| onSameSegment(waypoint, next);
		boolean isOnTrack = newWaypoint != null
				&& (onSameSegment(newWaypoint, previous) || onSameSegment(newWaypoint, next));
		
		if (!wasOnTrack) {
			// remove old waypoint
			removeSegment(statistics, previous, waypoint);
			removeSegment(statistics, waypoint, next);
		}
		
		if (newWaypoint != null) {			
			if (!isOnTrack) {
				// changed waypoint was not on track
				// add new waypoint
				addSegment(statistics, previous, newWaypoint);
				addSegment(statistics, newWaypoint, next);
			}
		} else {
			addSegment(statistics, previous, next);
		}			
	}

	private boolean onSameSegment(Track track, Track otherTrack) {
		// A missing neighbour never counts as the same segment.
		return otherTrack != null && otherTrack.getSegmentId() == track.getSegmentId();
	}

	private void removeSegment(TripStatistics statistics, Track start, Track end) {
		addRemoveSegment(statistics, start, end, false);
	}

	private void addSegment(TripStatistics statistics, Track start, Track end) {
		addRemoveSegment(statistics, start, end, true);
	}
	
	/**
	 * Does nothing if either track or its location is null.
	 */
	private void addRemoveSegment(TripStatistics statistics, Track start, Track end, boolean adding) {
		if (start != null && end != null && start.getLocation() != null && end.getLocation() != null) {
			boolean startHasAltitude = "gps".equals(start.getLocation().getSignalType());
			boolean endHasAltitude = "gps".equals(end.getLocation().getSignalType());
			float startAltitude = start.getLocation().getAltitude();
			float endAltitude = end.getLocation().getAltitude();
			double distance = (double) end.getLocation().distanceTo(start.getLocation());
		
			if (!adding) {
				// Negating the distance makes removal undo addition exactly, through the same
				// split: removing a 40 m rising gps leg subtracts 40 from Distance and from
				// DistanceUp.
				distance = -distance;
			}
			
			// increment distance
			statistics.addDistance(distance);
			
			if (startHasAltitude && endHasAltitude && startAltitude != endAltitude) {					
				// increase dist. down / up based on altitude
				if (endAltitude > startAltitude) {
					statistics.addDistanceUp(distance);
				} else {
					statistics.addDistanceDown(distance);
				}
			} else {
				// increase both distances even when steps in altitudes
				statistics.addDistanceDown(distance / 2);
				statistics.addDistanceUp(distance / 2);
			}
		}
	}	
}
