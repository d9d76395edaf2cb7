/*
 * Copies the zoom level and the E6 coordinates of two map corners into final ints when it is
 * built, so the filter holds no GeoPoints. Its equals and hashCode both use all five values.
 */
package com.fenlatro.mobile.tripjournal.newmap.overlay;

import com.google.android.maps.GeoPoint;

/**
 * The zoom level and visible area for which the track points were loaded; equal filters need no
 * new loading.
 */
public class PointsFilter {

	/**
	 * Coordinates stay in millionths of a degree, as GeoPoint supplies them, so equality is exact
	 * and needs no floating-point tolerance.
	 */
	private final int zoomLevel;
	private final int lowerRightLatitudeE6;
	private final int lowerRightLongitudeE6;
	private final int upperLeftLatitudeE6;
	private final int upperLeftLongitudeE6;

	public PointsFilter(int zoomLevel, GeoPoint lowerRight, GeoPoint upperLeft) {
		this.zoomLevel = zoomLevel;
		this.lowerRightLatitudeE6 = lowerRight.getLatitudeE6();
		this.lowerRightLongitudeE6 = lowerRight.getLongitudeE6();
		this.upperLeftLatitudeE6 = upperLeft.getLatitudeE6();
		this.upperLeftLongitudeE6 = upperLeft.getLongitudeE6();
	}

	@Override
	public boolean equals(Object o) {
		if (this == o) {
			return true;
		}
		if (!(o instanceof PointsFilter)) {
			return false;
		}
		PointsFilter other = (PointsFilter) o;
		return zoomLevel == other.zoomLevel
				&& lowerRightLatitudeE6 == other.lowerRightLatitudeE6
				&& lowerRightLongitudeE6 == other.lowerRightLongitudeE6
				&& upperLeftLatitudeE6 == other.upperLeftLatitudeE6
				&& upperLeftLongitudeE6 == other.upperLeftLongitudeE6;
	}

	@Override
	public int hashCode() {
		// Applies the usual 31-multiplier hash to the same five fields that equals compares, so
		// equal filters always hash alike, and int overflow simply wraps.
		int result = zoomLevel;
		result = 31 * result + lowerRightLatitudeE6;
		result = 31 * result + lowerRightLongitudeE6;
		result = 31 * result + upperLeftLatitudeE6;
		result = 31 * result + upperLeftLongitudeE6;
		return result;
	}
}
