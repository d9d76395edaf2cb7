// Stand-in for com.google.android.maps.OverlayItem (Google Maps v1 add-on, served by no registry):
// one marked point of an ItemizedOverlay.
package com.google.android.maps;

import android.graphics.drawable.Drawable;

public class OverlayItem {

    private final GeoPoint point;
    /** Drawn by ItemizedOverlay instead of its default marker when set. */
    Drawable marker;

    /** Title and snippet are accepted but not shown: the stand-in has no info bubbles. */
    public OverlayItem(GeoPoint point, String title, String snippet) {
        this.point = point;
    }

    public void setMarker(Drawable marker) {
        this.marker = marker;
    }

    public GeoPoint getPoint() {
        return point;
    }
}
