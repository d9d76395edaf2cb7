// Stand-in for com.google.android.maps.MapView (Google Maps v1 add-on, served by no registry).
// Draws no map tiles: a plain background, then its overlays in list order. Web-Mercator
// projection, zoom 1 .. 21, the world 256 * 2^(zoom-1) pixels wide. Zoom and centre changes take
// effect at once from any thread; the view work they cause is posted to the main thread. Touches
// go to the overlays last-first until one returns true, else a drag pans the map.
package com.google.android.maps;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Point;
import android.os.Handler;
import android.os.Looper;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.ViewGroup;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

public class MapView extends ViewGroup {

    private static final int MIN_ZOOM = 1;
    private static final int MAX_ZOOM = 21;
    private static final double EQUATOR_METERS = 40075016.686;
    private static final double MAX_LATITUDE = 85.05112878;
    private static final int MAP_COLOR = 0xFFEDE8DC;
    private static final int SATELLITE_COLOR = 0xFF9DB09A;

    private final List<Overlay> overlays = Collections.synchronizedList(new ArrayList<Overlay>());
    private final MapController controller = new MapController(this);
    private final Handler mainHandler = new Handler(Looper.getMainLooper());
    private volatile int zoom = MIN_ZOOM;
    /** Centre as Mercator fractions of the world, x east and y south, each 0 .. 1. */
    private volatile double[] center = {0.5, 0.5};
    private volatile boolean satellite;
    private float lastTouchX;
    private float lastTouchY;

    private final Projection projection = new Projection() {
        @Override
        public Point toPixels(GeoPoint in, Point out) {
            if (out == null) {
                out = new Point();
            }
            double world = worldSize();
            double[] c = center;
            double dx = (mercatorX(in.getLongitudeE6() / 1E6) - c[0]) * world;
            // the nearer copy of the world, so points across the 180th meridian stay close
            if (dx > world / 2) {
                dx -= world;
            } else if (dx < -world / 2) {
                dx += world;
            }
            out.x = (int) Math.round(dx + getWidth() / 2.0);
            out.y = (int) Math.round((mercatorY(in.getLatitudeE6() / 1E6) - c[1]) * world + getHeight() / 2.0);
            return out;
        }

        @Override
        public GeoPoint fromPixels(int x, int y) {
            double world = worldSize();
            double[] c = center;
            double mx = c[0] + (x - getWidth() / 2.0) / world;
            double my = c[1] + (y - getHeight() / 2.0) / world;
            return new GeoPoint((int) Math.round(latitude(my) * 1E6), (int) Math.round(longitude(mx) * 1E6));
        }

        @Override
        public float metersToEquatorPixels(float meters) {
            return (float) (meters * worldSize() / EQUATOR_METERS);
        }
    };

    public MapView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public MapView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
    }

    /**
     * The API key is ignored; the add-on needs a valid one to load tiles.
     */
    public MapView(Context context, String apiKey) {
        super(context);
    }

    public List<Overlay> getOverlays() {
        return overlays;
    }

    public MapController getController() {
        return controller;
    }

    public Projection getProjection() {
        return projection;
    }

    public int getZoomLevel() {
        return zoom;
    }

    public int getMaxZoomLevel() {
        // Always 21 here; the add-on's maximum depends on the area shown and the map mode.
        return MAX_ZOOM;
    }

    public GeoPoint getMapCenter() {
        double[] c = center;
        return new GeoPoint((int) Math.round(latitude(c[1]) * 1E6), (int) Math.round(longitude(c[0]) * 1E6));
    }

    public void setSatellite(boolean on) {
        satellite = on;
        postInvalidate();
    }

    public boolean isSatellite() {
        return satellite;
    }

    /** Nothing to do: there are no tiles to fetch. */
    public void preLoad() {
    }

    /** Accepted; the stand-in shows no zoom buttons of its own. */
    public void setBuiltInZoomControls(boolean on) {
    }

    /** Accepted; the stand-in shows no zoom buttons of its own. */
    public void displayZoomControls(boolean takeFocus) {
    }

    void setZoom(int zoomLevel) {
        int z = Math.max(MIN_ZOOM, Math.min(MAX_ZOOM, zoomLevel));
        if (z != zoom) {
            zoom = z;
            postInvalidate();
        }
    }

    void setCenter(GeoPoint point, final Runnable whenDone) {
        center = new double[] {mercatorX(point.getLongitudeE6() / 1E6), mercatorY(point.getLatitudeE6() / 1E6)};
        mainHandler.post(new Runnable() {
            @Override
            public void run() {
                requestLayout();
                invalidate();
                if (whenDone != null) {
                    whenDone.run();
                }
            }
        });
    }

    @Override
    public boolean onTouchEvent(MotionEvent ev) {
        Overlay[] snapshot;
        synchronized (overlays) {
            snapshot = overlays.toArray(new Overlay[0]);
        }
        boolean used = false;
        for (int i = snapshot.length - 1; i >= 0 && !used; i--) {
            used = snapshot[i].onTouchEvent(ev, this);
        }
        if (!used && ev.getActionMasked() == MotionEvent.ACTION_MOVE) {
            double world = worldSize();
            double[] c = center;
            double x = c[0] + (lastTouchX - ev.getX()) / world;
            center = new double[] {x - Math.floor(x), Math.max(0, Math.min(1, c[1] + (lastTouchY - ev.getY()) / world))};
            requestLayout();
            invalidate();
        }
        lastTouchX = ev.getX();
        lastTouchY = ev.getY();
        return true;
    }

    /** The stand-in holds no child views, so there is nothing to place. */
    @Override
    protected void onLayout(boolean changed, int left, int top, int right, int bottom) {
    }

    @Override
    protected void dispatchDraw(Canvas canvas) {
        canvas.drawColor(satellite ? SATELLITE_COLOR : MAP_COLOR);
        boolean again = false;
        long when = getDrawingTime();
        synchronized (overlays) {
            for (Overlay overlay : overlays) {
                // Only the non-shadow pass is made; the add-on draws each overlay first with
                // shadow true, then false.
                again |= overlay.draw(canvas, this, false, when);
            }
        }
        super.dispatchDraw(canvas);
        if (again) {
            postInvalidate();
        }
    }

    private double worldSize() {
        return 256.0 * (1 << (zoom - 1));
    }

    private static double mercatorX(double longitude) {
        return longitude / 360 + 0.5;
    }

    private static double mercatorY(double latitude) {
        double lat = Math.toRadians(Math.max(-MAX_LATITUDE, Math.min(MAX_LATITUDE, latitude)));
        return 0.5 - Math.log(Math.tan(Math.PI / 4 + lat / 2)) / (2 * Math.PI);
    }

    private static double longitude(double mx) {
        return (mx - Math.floor(mx)) * 360 - 180;
    }

    private static double latitude(double my) {
        return Math.toDegrees(Math.atan(Math.sinh(Math.PI * (1 - 2 * my))));
    }
}
