// Stand-in for com.google.android.maps.MapController (Google Maps v1 add-on, served by no
// registry): moves and zooms its MapView. Changes apply at once (there is no animation); may be
// called from any thread.
package com.google.android.maps;

public final class MapController {

    private final MapView mapView;

    MapController(MapView mapView) {
        this.mapView = mapView;
    }

    /** Zoom is kept within 1 .. MapView.getMaxZoomLevel(). */
    public void setZoom(int zoomLevel) {
        // Unlike the add-on, gives back no resulting level.
        mapView.setZoom(zoomLevel);
    }

    public void setCenter(GeoPoint point) {
        mapView.setCenter(point, null);
    }

    public void animateTo(GeoPoint point) {
        mapView.setCenter(point, null);
    }

    /** Centres on the point, then runs whenDone on the main thread. */
    public void animateTo(GeoPoint point, Runnable whenDone) {
        mapView.setCenter(point, whenDone);
    }
}
