/*
 * Draws the current position marker on a map in one of three ways: a small centred dot, a pin that
 * switches between two frames every half second, or a still pin. While animating, each draw posts
 * a runnable on the supplied Handler for half a second later. That runnable invalidates the area
 * around the marker so the map draws again, which keeps the loop going as long as animating is
 * set. changeLocation swaps in a new location, and cleanup removes any pending runnable.
 */
package com.fenlatro.mobile.tripjournal.newmap.overlay;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Point;
import android.graphics.Rect;
import android.os.Handler;
import android.os.SystemClock;

import com.google.android.maps.MapView;
import com.google.android.maps.Overlay;
import com.fenlatro.mobile.tripjournal.model.Track;
import com.fenlatro.mobile.tripjournalfull.R;

public class CurrentLocationOverlay extends Overlay {

    private static final String TAG = CurrentLocationOverlay.class
            .getSimpleName();

    private Track currentPointLocation;
    private Bitmap frame1;
    private Bitmap frame2;
    private Bitmap dot;
    private Handler handler;
    private boolean animating = false;
    private Runnable animationRunnable;
    private boolean drawDot = false;

    public CurrentLocationOverlay(final Context context, final Handler handler) {
        this.handler = handler;
        frame1 = BitmapFactory.decodeResource(context.getResources(),
                R.drawable.mps_current_position_frame_1);
        frame2 = BitmapFactory.decodeResource(context.getResources(),
                R.drawable.mps_current_position_frame_2);
        dot = BitmapFactory.decodeResource(context.getResources(),
                R.drawable.mps_round_small_circle);
    }

    public boolean isDrawDot() {
        return drawDot;
    }

    public void setDrawDot(final boolean draw) {
        this.drawDot = draw;
    }

    public boolean isAnimating() {
        return animating;
    }

    public void setAnimating(final boolean animating) {
        this.animating = animating;
    }

    public synchronized void changeLocation(final Track location
    ) {
        this.currentPointLocation = location;
    }

    public boolean isVisible() {
        return currentPointLocation != null
                && currentPointLocation.getLocation() != null;
    }

    public synchronized boolean draw(final Canvas canvas,
                                     final MapView mapView, boolean shadow, long when) {
        // The runnable is built once, on the first draw, and keeps that call's MapView; it reads
        // the location only when it runs, so it projects the latest one.
        if (animationRunnable == null) {
            animationRunnable = new Runnable() {

                @Override
                public void run() {
                    Track location = currentPointLocation;
                    // Without a location nothing is invalidated, so the redraw loop stops here.
                    if (location == null || location.getLocation() == null) {
                        return;
                    }
                    Point onScreenPoint = new Point();
                    onScreenPoint = mapView
                            .getProjection()
                            .toPixels(
                                    location.getLocation()
                                            .toGeoPoint(), onScreenPoint);

                    Rect rect = new Rect(onScreenPoint.x - frame1.getWidth(),
                            onScreenPoint.y - frame1.getHeight() * 2,
                            onScreenPoint.x + frame1.getWidth(),
                            onScreenPoint.y * 2);
                    mapView.invalidate(rect);
                }
            };
        }

        if (currentPointLocation != null
                && currentPointLocation.getLocation() != null) {
            Point onScreenPoint = new Point();

            onScreenPoint = mapView.getProjection().toPixels(
                    currentPointLocation.getLocation().toGeoPoint(),
                    onScreenPoint);

            // The dot takes precedence over the animation and is centred on the point, while both
            // pin frames are drawn with their bottom centre on it.
            if (drawDot) {
                canvas.drawBitmap(dot, onScreenPoint.x - dot.getWidth() / 2,
                        onScreenPoint.y - dot.getHeight() / 2, null);
            } else if (isAnimating()) {
                // The frame depends on the draw time: when 12,750 leaves 750 and picks frame1,
                // while 12,300 leaves 300 and picks frame2, so each frame shows for half of every
                // second.
                if ((int) (when % 1000) > 500) {
                    canvas.drawBitmap(frame1,
                            onScreenPoint.x - frame1.getWidth() / 2,
                            onScreenPoint.y - frame1.getHeight(), null);
                } else {
                    canvas.drawBitmap(frame2,
                            onScreenPoint.x - frame2.getWidth() / 2,
                            onScreenPoint.y - frame2.getHeight(), null);
                }
                // Removing first keeps at most one pending runnable, however often draw runs.
                handler.removeCallbacks(animationRunnable);
                handler.postAtTime(animationRunnable,
                        SystemClock.uptimeMillis() + 500);
            } else {
                canvas.drawBitmap(frame2,
                        onScreenPoint.x - frame2.getWidth() / 2,
                        onScreenPoint.y - frame2.getHeight(), null);
            }
        }
        // Returning false asks the map for no immediate redraw; the posted runnable drives the
        // animation instead.
        return false;
    }

    @Override
    public void draw(Canvas canvas, MapView mapView, boolean shadow) {
        super.draw(canvas, mapView, shadow);
    }

    public void cleanup() {
        handler.removeCallbacks(animationRunnable);
    }
}
