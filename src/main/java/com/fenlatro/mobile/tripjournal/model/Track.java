/*
 * Represents a timed point on a trip: an optional LocationData fix, a creation date, trip and
 * segment ids, a zoom level, a segment-boundary marker and a TrackType saying whether the point
 * was placed by hand. setLocation can take the fix's own timestamp as the creation date. Equality
 * and hashing use the date, boundary marker, location, segment, trip and zoom, while compareTo
 * orders by creation time and then by id. Subclasses such as Picture reuse commonToString for
 * their text form.
 */
package com.fenlatro.mobile.tripjournal.model;

import java.io.Serializable;
import java.util.Date;

public class Track extends NamedEntity implements Serializable, Comparable<Track>, Cloneable {

    /**
     * Each constant overrides isManual, and only NOT_MANUAL returns false, so both MANUAL variants
     * count as manual whether or not they lie on the route.
     */
    public static enum TrackType {
        NOT_MANUAL {
            @Override
            public boolean isManual() {
                return false;
            }
        },
        MANUAL_NOT_ON_ROUTE {
            @Override
            public boolean isManual() {
                return true;
            }
        },
        MANUAL_ON_ROUTE {
            @Override
            public boolean isManual() {
                return true;
            }
        };
        public abstract boolean isManual();
    }

    private static final long serialVersionUID = 1L;

    // tracking position data
    protected LocationData location = null;

    // time data
    protected Date created;

    protected int tripId;
    protected int segmentId;
    protected int zoomLevel;
    protected int isSegmentBoundary;
    protected TrackType trackType = TrackType.NOT_MANUAL;

    public LocationData getLocation() {
        return location;
    }

    /**
     * The creation date is replaced only when the location is non-null, its timestamp is above 0
     * and useTimestamp is true; otherwise the existing date stays. For example, a fix stamped 1000
     * ms sets created to that instant, while a fix stamped 0 leaves created unchanged.
     */
    public void setLocation(LocationData location, boolean useTimestamp) {
        this.location = location;
        if (location != null && location.getTimestamp() > 0 && useTimestamp) {
            this.created = new Date(location.getTimestamp());
        }
    }

    public Date getCreated() {
        return created;
    }

    public void setCreated(Date created) {
        this.created = created;
    }

    public int getTripId() {
        return tripId;
    }

    public void setTripId(int tripId) {
        this.tripId = tripId;
    }

    public int getSegmentId() {
        return segmentId;
    }

    public void setSegmentId(int segmentId) {
        this.segmentId = segmentId;
    }

    public int getZoomLevel() {
        return zoomLevel;
    }

    public void setZoomLevel(int zoomLevel) {
        this.zoomLevel = zoomLevel;
    }

    public int getIsSegmentBoundary() {
        return isSegmentBoundary;
    }

    public void setIsSegmentBoundary(int isSegmentBoundary) {
        this.isSegmentBoundary = isSegmentBoundary;
    }

    public boolean isManual() {
        return trackType.isManual();
    }

    public TrackType getTrackType() {
        return trackType;
    }

    public void setTrackType(TrackType trackType) {
        this.trackType = trackType;
    }

    public String toString() {
        return "Track{" + commonToString() + '}';
    }

    protected String commonToString() {
        StringBuilder sb = new StringBuilder();
        sb.append("id =").append(id);
        sb.append(", name=").append(name);
        sb.append(", zoom level:").append(zoomLevel);
        sb.append(", location=").append(location);
        sb.append(", tripId=").append(tripId);
        sb.append(", segmentId=").append(segmentId);
    	sb.append(", routeBoundary=").append(isSegmentBoundary);
        sb.append(" created=").append(
                getCreated() != null ? getCreated().getTime() : "null");
        return sb.toString();
    }

    /**
     * id, name and trackType are left out, so two tracks of the same class at the same place,
     * time, trip and segment are equal even when their ids differ.
     */
    @Override
    public int hashCode() {
        final int prime = 31;
        int result = 1;
        result = prime * result + ((created == null) ? 0 : created.hashCode());
        result = prime * result + isSegmentBoundary;
        result = prime * result + ((location == null) ? 0 : location.hashCode());
        result = prime * result + segmentId;
        result = prime * result + tripId;
        result = prime * result + zoomLevel;
        return result;
    }

    @Override
    public boolean equals(Object obj) {
        if (this == obj) {
            return true;
        } else if (obj == null) {
            return false;
        } else if (getClass() != obj.getClass()) {
            return false;
        }
        Track other = (Track) obj;
        if (created == null) {
            if (other.created != null) {
                return false;
            }
        } else if (!created.equals(other.created)) {
            return false;
        }
        if (isSegmentBoundary != other.isSegmentBoundary) {
        	return false;
        }
        if (location == null) {
            if (other.location != null)
                return false;
        } else if (!location.equals(other.location))
            return false;
        if (segmentId != other.segmentId)
            return false;
        else if (tripId != other.tripId)
            return false;
        else if (zoomLevel != other.zoomLevel)
            return false;
        return true;
    }

    @Override
    public int compareTo(Track another) {
        // The gap in milliseconds is converted to a float and only its sign is used, so the
        // earlier track sorts first. With equal times, tracks of the same class are ordered by id
        // (id 5 against 3 gives 1), and tracks of different classes compare as 0. Both creation
        // dates must be set.
        float d = (float) (this.getCreated().getTime() - another.getCreated()
                .getTime());
        return d == 0f ? this.getClass() == another.getClass() ? (this.getId()
                - another.getId() == 0f ? 0 : this.getId()
                - another.getId() > 0f ? 1 : -1) : 0 : d > 0f ? 1 : -1;
    }

    @Override
    public Object clone() throws CloneNotSupportedException {
        return super.clone();
    }
}
