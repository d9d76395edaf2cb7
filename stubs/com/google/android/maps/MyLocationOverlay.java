// Stand-in for com.google.android.maps.MyLocationOverlay (Google Maps v1 add-on, served by no
// registry): takes fixes from LocationManager's GPS and network providers, on the main looper,
// and draws the last one on the map.
package com.google.android.maps;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Point;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.os.Bundle;
import android.os.Looper;

import java.util.ArrayList;
import java.util.List;

public class MyLocationOverlay extends Overlay implements LocationListener {

    private static final long MIN_TIME_MS = 1000;

    private final LocationManager locationManager;
    private final MapView mapView;
    private final List<Runnable> firstFixRunnables = new ArrayList<Runnable>();
    private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private boolean enabled;
    private Location lastFix;

    public MyLocationOverlay(Context context, MapView mapView) {
        this.locationManager = (LocationManager) context.getSystemService(Context.LOCATION_SERVICE);
        this.mapView = mapView;
    }

    /** Returns whether a GPS or network provider could be asked for fixes. */
    public synchronized boolean enableMyLocation() {
        List<String> providers = locationManager.getAllProviders();
        for (String provider : new String[] {LocationManager.GPS_PROVIDER, LocationManager.NETWORK_PROVIDER}) {
            if (providers.contains(provider)) {
                locationManager.requestLocationUpdates(provider, MIN_TIME_MS, 0, this, Looper.getMainLooper());
                enabled = true;
            }
        }
        return enabled;
    }

    public synchronized void disableMyLocation() {
        locationManager.removeUpdates(this);
        enabled = false;
    }

    public synchronized boolean isMyLocationEnabled() {
        return enabled;
    }

    public synchronized GeoPoint getMyLocation() {
        return lastFix == null ? null
                : new GeoPoint((int) Math.round(lastFix.getLatitude() * 1E6), (int) Math.round(lastFix.getLongitude() * 1E6));
    }

    /** Runs the runnable now and returns true when there is a fix; otherwise runs it on the first one. */
    public boolean runOnFirstFix(Runnable runnable) {
        synchronized (this) {
            if (lastFix == null) {
                firstFixRunnables.add(runnable);
                return false;
            }
        }
        runnable.run();
        return true;
    }

    @Override
    public void onLocationChanged(Location location) {
        List<Runnable> toRun;
        synchronized (this) {
            lastFix = location;
            toRun = new ArrayList<Runnable>(firstFixRunnables);
            firstFixRunnables.clear();
        }
        for (Runnable r : toRun) {
            r.run();
        }
        mapView.postInvalidate();
    }

    @Override
    public void onStatusChanged(String provider, int status, Bundle extras) {
    }

    @Override
    public void onProviderEnabled(String provider) {
    }

    @Override
    public void onProviderDisabled(String provider) {
    }

    /**
     * Draws only the location dot and its accuracy circle; the public class also draws a compass
     * when one is enabled, which this stub never does.
     */
    @Override
    public boolean draw(Canvas canvas, MapView mapView, boolean shadow, long when) {
        Location fix;
        GeoPoint point;
        synchronized (this) {
            fix = enabled ? lastFix : null;
            point = getMyLocation();
        }
        if (fix != null) {
            drawMyLocation(canvas, mapView, fix, point, when);
        }
        return false;
    }

    /** Draws the fix as a blue dot inside its accuracy circle. */
    protected void drawMyLocation(Canvas canvas, MapView mapView, Location lastFix, GeoPoint myLocation, long when) {
        Point p = mapView.getProjection().toPixels(myLocation, null);
        paint.setARGB(60, 30, 90, 220);
        canvas.drawCircle(p.x, p.y, mapView.getProjection().metersToEquatorPixels(lastFix.getAccuracy()), paint);
        paint.setARGB(255, 30, 90, 220);
        canvas.drawCircle(p.x, p.y, 8, paint);
    }
}
