// Stand-in for com.google.android.maps.Overlay (Google Maps v1 add-on, served by no registry):
// something drawn on a MapView, above the map, that may take touches.
package com.google.android.maps;

import android.graphics.Canvas;
import android.view.MotionEvent;

public abstract class Overlay {

    public void draw(Canvas canvas, MapView mapView, boolean shadow) {
    }

    /** The form MapView calls; returns true when the overlay wants to be drawn again at once. */
    public boolean draw(Canvas canvas, MapView mapView, boolean shadow, long when) {
        draw(canvas, mapView, shadow);
        return false;
    }

    /** Returns true when the overlay used the event, so no overlay below it and not the map get it. */
    public boolean onTouchEvent(MotionEvent e, MapView mapView) {
        return false;
    }
}
