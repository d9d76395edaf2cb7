/*
 * Accumulates per-trip totals: distance, climb and descent distance, auto-route distance and time,
 * altitude extremes and a track count, in a mutable serializable record. The boxed fields stay
 * null until a first value arrives, and each add or update method treats null as no data yet,
 * seeding from its argument instead of adding to it. The addDistanceUp and addDistanceDown methods
 * keep the climb and descent pair non-null together once either is used. The reset method returns
 * every accumulator to its empty state but keeps id, tripId and lastSegment, so the record stays
 * tied to its trip and segment position.
 */
package com.fenlatro.mobile.tripjournal.model;

import java.io.Serializable;

public class TripStatistics implements Serializable {
	private static final long serialVersionUID = 4903061626613376004L;
	
	protected int id;
	private int tripId;
	private Long autoRouteTime;
	private Double distance;
	private Double distanceUp;
	private Double distanceDown;
	private Double autoRouteDistance;
	/**
	 * Plain int counter with no null state; reset does not clear it, and only its setter and
	 * incrementLastSegment change it.
	 */
	private int lastSegment;
	private Float minAltitude;
	private Float maxAltitude;
	private int trackCount;
	
	public int getId() {
		return id;
	}
	public void setId(int id) {
		this.id = id;
	}
	public int getTripId() {
		return tripId;
	}
	public void setTripId(int tripId) {
		this.tripId = tripId;
	}
	public Long getAutoRouteTime() {
		return autoRouteTime;
	}
	public void setAutoRouteTime(Long autoRouteTime) {
		this.autoRouteTime = autoRouteTime;
	}
	public Double getDistance() {
		return distance;
	}
	public void setDistance(Double distance) {
		this.distance = distance;
	}
	public Double getDistanceDown() {
		return distanceDown;
	}
	public void setDistanceDown(Double distanceDown) {
		this.distanceDown = distanceDown;
	}
	public Double getDistanceUp() {
		return distanceUp;
	}
	public void setDistanceUp(Double distanceUp) {
		this.distanceUp = distanceUp;
	}
	public Double getAutoRouteDistance() {
		return autoRouteDistance;
	}
	public void setAutoRouteDistance(Double autoRouteDistance) {
		this.autoRouteDistance = autoRouteDistance;
	}
	public int getLastSegment() {
		return lastSegment;
	}
	public void setLastSegment(int lastSegment) {
		this.lastSegment = lastSegment;
	}
	public void incrementLastSegment() {
		this.lastSegment++;
	}
	public Float getMaxAltitude() {
		return maxAltitude;
	}
	public void setMaxAltitude(Float maxAltitude) {
		this.maxAltitude = maxAltitude;
	}
	public Float getMinAltitude() {
		return minAltitude;
	}
	public void setMinAltitude(Float minAltitude) {
		this.minAltitude = minAltitude;
	}
		
	/**
	 * A null total means nothing has been added yet, so the first delta becomes the total: null,
	 * then add 2.5 gives 2.5, then add 1.0 gives 3.5.
	 */
	public void addDistance(double delta) {
		if (this.distance == null) {
			this.distance = delta;
		}
		else {
			this.distance += delta;
		}
	}
	
	public void addDistanceDown(double delta) {
		if (this.distanceDown == null) {
			this.distanceDown = delta;
		}
		else {
			this.distanceDown += delta;
		}
		// Seeds the opposite direction with zero so both values read non-null after any climb or
		// descent delta: a first addDistanceDown(10) leaves down at 10 and up at 0.
		if (this.distanceUp == null) {
			this.distanceUp = 0d;
		}
	}
	
	public void addDistanceUp(double delta) {
		if (this.distanceUp == null) {
			this.distanceUp = delta;
		}
		else {
			this.distanceUp += delta;
		}
		// Mirrors addDistanceDown: the first climb delta also fixes descent at zero if it was
		// never set.
		if (this.distanceDown == null) {
			this.distanceDown = 0d;
		}
	}
	
	public void addAutoRouteDistance(double delta) {
		if (this.autoRouteDistance == null) {
			this.autoRouteDistance = delta;
		}
		else {
			this.autoRouteDistance += delta;
		}
	}
	
	public void addAutoRouteTime(long delta) {
		if (this.autoRouteTime == null) {
			this.autoRouteTime = delta;
		}
		else {
			this.autoRouteTime += delta;
		}
	}
	
	/**
	 * The first candidate is always taken because null means no reading yet; candidates 120, 95
	 * and 130 leave 95.
	 */
	public void updateMinAltitude (float candidate) {
		if (this.minAltitude == null || candidate < this.minAltitude) {
			this.minAltitude = candidate;
		}
	}
	
	/**
	 * The first candidate is always taken; after that only a strictly larger reading replaces the
	 * stored maximum.
	 */
	public void updateMaxAltitude (float candidate) {
		if (this.maxAltitude == null || candidate > this.maxAltitude) {
			this.maxAltitude = candidate;
		}
	}
	
	public int getTrackCount() {
		return trackCount;
	}
	public void setTrackCount(int trackCount) {
		this.trackCount = trackCount;
	}
	public void incrementTrackCount() {
		this.trackCount++;	
	}
	/**
	 * No lower bound is enforced, so more decrements than increments leave a negative count.
	 */
	public void decrementTrackCount() {
		this.trackCount--;	
	}
	
	/**
	 * Nulls the accumulators so the next add or update calls start from their delta again, and
	 * zeroes trackCount; id, tripId and lastSegment keep their values.
	 */
	public void reset() {
		this.autoRouteTime = null;
		this.distance = null;
		this.distanceUp = null;
		this.distanceDown = null;
		this.autoRouteDistance = null;
		this.minAltitude = null;
		this.maxAltitude = null;
		this.trackCount = 0;
	}
	
	@Override
	public boolean equals(Object obj) {
		if (this == obj)
			return true;
		if (obj == null)
			return false;
		if (getClass() != obj.getClass())
			return false;
		TripStatistics other = (TripStatistics) obj;
		if (autoRouteDistance == null) {
			if (other.autoRouteDistance != null)
				return false;
		} else if (!autoRouteDistance.equals(other.autoRouteDistance))
			return false;
		if (autoRouteTime == null) {
			if (other.autoRouteTime != null)
				return false;
		} else if (!autoRouteTime.equals(other.autoRouteTime))
			return false;
		if (distance == null) {
			if (other.distance != null)
				return false;
		} else if (!distance.equals(other.distance))
			return false;
		if (distanceDown == null) {
			if (other.distanceDown != null)
				return false;
		} else if (!distanceDown.equals(other.distanceDown))
			return false;
		if (distanceUp == null) {
			if (other.distanceUp != null)
				return false;
		} else if (!distanceUp.equals(other.distanceUp))
			return false;
		if (id != other.id)
			return false;
		if (lastSegment != other.lastSegment)
			return false;
		if (maxAltitude == null) {
			if (other.maxAltitude != null)
				return false;
		} else if (!maxAltitude.equals(other.maxAltitude))
			return false;
		if (minAltitude == null) {
			if (other.minAltitude != null)
				return false;
		} else if (!minAltitude.equals(other.minAltitude))
			return false;
		if (trackCount != other.trackCount)
			return false;
		return tripId == other.tripId;
	}
	
	@Override
	public String toString() {
		// StringBuilder appends a null boxed field as the text null, so unset totals print as
		// distance=null rather than zero.
		StringBuilder sb = new StringBuilder();
		sb.append(" id=").append(this.getId());
		sb.append(" lastSegment=").append(this.getLastSegment());
		sb.append(" autoRouteTime=").append(this.getAutoRouteTime());
		sb.append(" distance=").append(this.getDistance());
		sb.append(" distanceUp=").append(this.getDistanceUp());
		sb.append(" distanceDown=").append(this.getDistanceDown());
		sb.append(" minAltitude=").append(this.getMinAltitude());
		sb.append(" maxAltitude=").append(this.getMaxAltitude());
		sb.append(" trackCount=").append(this.getTrackCount());
		return sb.toString();
	}
}
