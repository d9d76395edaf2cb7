/*
 * Holds one position fix as integers: latitude and longitude in millionths of a degree, altitude
 * in millionths of a metre, plus provider, accuracy, time and optional address text. It is built
 * from an Android Location or through setters, and the float getters and setters convert to and
 * from the scaled fields on every call. toLocation and toGeoPoint hand the stored values to the
 * Android and map APIs, and distanceTo builds on toLocation. Equality and hashing cover only the
 * fix itself, not the time or the address.
 */
package com.fenlatro.mobile.tripjournal.model;

import android.location.Location;

import com.google.android.maps.GeoPoint;

import java.io.Serializable;

public class LocationData implements Cloneable, Serializable {
    private static final long serialVersionUID = 1L;

    /**
     * Scale between degrees or metres and the stored integers; for example 48.858370 degrees is
     * stored as 48858370.
     */
    public static final int MILLION = 1000000;

    private String city;
    private String country;
    private String street;

    /**
     * -1 marks a fix whose source reported no accuracy; the Location constructor overwrites it
     * only when hasAccuracy is true.
     */
    private int accuracy = -1;

    /**
     * 0 means no time is known; Track.setLocation takes the timestamp as a creation date only when
     * it is above 0.
     */
    private long timestamp = 0;

    //micro degrees
    private int geoLatitude;
    private int geoLongitude;
    //micro meters
    private long geoAltitude;
    private String signalType;

    public LocationData() {
        super();
    }

    public LocationData(Location location) {
        if (location.hasAccuracy()) {
            // The accuracy in metres is truncated, so 12.9 is stored as 12.
            accuracy = (int) location.getAccuracy();
        }
        // The cast truncates toward zero, so 48.8583709 stores as 48858370 and digits below a
        // micro-degree are dropped.
        geoLatitude = (int) (location.getLatitude() * MILLION);
        geoLongitude = (int) (location.getLongitude() * MILLION);
        // Altitude is scaled by a million too, into a long, as an int would overflow at about 2147 m.
        geoAltitude = (long) (location.getAltitude() * MILLION);
        signalType = location.getProvider();
        timestamp = location.getTime();
    }

    public float getLatitude() {
        // Dividing by MILLION as a float yields degrees again; 48858370 gives about 48.85837.
        return geoLatitude / (float) MILLION;
    }

    public long getTimestamp() {
        return timestamp;
    }

    public void setTimestamp(long timestamp) {
        this.timestamp = timestamp;
    }

    public void setLatitude(float latitude) {
        this.geoLatitude = (int) (latitude * MILLION);
    }

    public float getLongitude() {
        return geoLongitude / (float) MILLION;
    }

    public void setLongitude(float longitude) {
        this.geoLongitude = (int) (longitude * MILLION);
    }

    public float getAltitude() {
        return geoAltitude / (float) MILLION;
    }

    public void setAltitude(float altitude) {
        this.geoAltitude = (long) (altitude * MILLION);
    }

    public String getSignalType() {
        return signalType;
    }

    public void setSignalType(String signalType) {
        this.signalType = signalType;
    }

    public int getAccuracy() {
        return accuracy;
    }

    public void setAccuracy(int accuracy) {
        this.accuracy = accuracy;
    }

    /**
     * Rebuilds an Android Location from the scaled fields, using the signal type as the provider;
     * the timestamp and address fields are not carried over.
     */
    public Location toLocation() {
        Location l = new Location(getSignalType());
        l.setAltitude(getAltitude());
        l.setLongitude(getLongitude());
        l.setLatitude(getLatitude());
        l.setAccuracy(getAccuracy());
        l.setProvider(getSignalType());
        return l;
    }

    public GeoPoint toGeoPoint() {
        // GeoPoint takes micro-degrees directly, so the stored integers pass through without
        // conversion.
        return new GeoPoint(geoLatitude, geoLongitude);
    }

    /**
     * Starts with the ground distance in metres that Android computes between the two rebuilt
     * Locations. The altitude difference is folded in by Pythagoras only when both fixes came from
     * the "gps" provider: a ground distance of 30 and an altitude gap of 40 give 50. For any other
     * pair of providers the altitude is ignored.
     */
    public float distanceTo(LocationData other) {
        float d = toLocation().distanceTo(other.toLocation());
        if ("gps".equals(signalType) && "gps".equals(other.getSignalType())) {
            double dif = Math.abs(getAltitude() - other.getAltitude());
            d = (float) Math.sqrt((float) (d * d + dif * dif));
        }
        return d;
    }

    public int getGeoLatitude() {
        return geoLatitude;
    }

    public void setGeoLatitude(int geoLatitude) {
        this.geoLatitude = geoLatitude;
    }

    public int getGeoLongitude() {
        return geoLongitude;
    }

    public void setGeoLongitude(int geoLongitude) {
        this.geoLongitude = geoLongitude;
    }

    public long getGeoAltitude() {
        return geoAltitude;
    }

    public void setGeoAltitude(long geoAltitude) {
        this.geoAltitude = geoAltitude;
    }

    public String getStreet() {
        return street;
    }

    public void setStreet(String street) {
        this.street = street;
    }

    public String getCity() {
        return city;
    }

    public void setCity(String city) {
        this.city = city;
    }

    public String getCountry() {
        return country;
    }

    public void setCountry(String country) {
        this.country = country;
    }

    @Override
    public String toString() {
        return "LocationData{" + "accuracy=" + accuracy + ", geoLatitude="
                + geoLatitude + ", geoLongitude=" + geoLongitude
                + ", geoAltitude=" + geoAltitude + ", signalType='" + signalType
                + "'}";
    }

    /**
     * Timestamp, city, country and street are not compared, nor hashed by hashCode.
     */
    @Override
    public int hashCode() {
        final int prime = 31;
        int result = 1;
        result = prime * result + accuracy;
        // The long altitude is folded into an int by XOR of its high and low 32 bits, the same
        // result as Long.hashCode.
        result = prime * result + (int) (geoAltitude ^ (geoAltitude >>> 32));
        result = prime * result + geoLatitude;
        result = prime * result + geoLongitude;
        result = prime * result + ((signalType == null) ? 0 : signalType.hashCode());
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
        LocationData other = (LocationData) obj;
        if (accuracy != other.accuracy) {
            return false;
        } else if (geoAltitude != other.geoAltitude) {
            return false;
        } else if (geoLatitude != other.geoLatitude) {
            return false;
        } else if (geoLongitude != other.geoLongitude) {
            return false;
        } else if (signalType == null) {
            if (other.signalType != null) {
                return false;
            }
        } else if (!signalType.equals(other.signalType)) {
            return false;
        }
        return true;
    }

    @Override
    public Object clone() throws CloneNotSupportedException {
        // Field-by-field copy; the String fields are shared by the copy and the original, and
        // Strings are immutable.
        return super.clone();
    }
}
