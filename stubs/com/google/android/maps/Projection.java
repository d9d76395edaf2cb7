// Stand-in for com.google.android.maps.Projection (Google Maps v1 add-on, served by no registry):
// converts between GeoPoints and the MapView's screen pixels at its current zoom and centre.
package com.google.android.maps;

import android.graphics.Point;

public interface Projection {

    /** Fills out (or a new Point when out is null) with the point's screen pixels, and returns it. */
    Point toPixels(GeoPoint in, Point out);

    GeoPoint fromPixels(int x, int y);

    /** Meters at the equator as pixels at the current zoom. */
    float metersToEquatorPixels(float meters);
}
