/*
 * Replaces the map library's own "my location" drawing with a rotatable pin bitmap and a
 * translucent accuracy circle at least 15 pixels across in radius. It also filters incoming fixes
 * before the base overlay sees them. onLocationChanged passes a fix to super only when it is
 * non-null, recent enough and accepted by the AccuracyFilter. drawMyLocation, the hook the base
 * overlay uses to render the fix, draws the pin, then the circle, then asks for another redraw.
 */
package com.fenlatro.mobile.tripjournal.newmap.overlay;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.Point;
import android.location.Location;

import com.google.android.maps.GeoPoint;
import com.google.android.maps.MapView;
import com.google.android.maps.MyLocationOverlay;
import com.google.android.maps.Projection;
import com.fenlatro.mobile.tripjournal.common.LoggingUtil;
import com.fenlatro.mobile.tripjournal.gps.TrackRouteServiceImpl;
import com.fenlatro.mobile.tripjournalfull.R;

/**
 * Custom implementation of MyLocationOverlay using one of predefined drawable
 * resources for "my location" marker.
 */
public class CustomMyLocationOverlay extends MyLocationOverlay {
    private static final String TAG = "CustomMyLocationOverlay";
    private Context mContext;
    private float mOrientation;
    private static final int MILLIS_IN_MINUTE = 3600000;
    private static final float ACCURACY_CIRCLE_DEFAULT_RADIUS = 15f;

    public CustomMyLocationOverlay(Context context, MapView mapView) {
        super(context, mapView);
        mContext = context;
    }

    @Override
    protected void drawMyLocation(Canvas canvas, MapView mapView, Location lastFix, GeoPoint myLocation, long when) {
        Projection projection = mapView.getProjection();
        // The pin is drawn before the circle, so the translucent circle is painted over it.
        drawCurrentLocationMarker(canvas, myLocation, projection);
        drawAccuracyCircle(canvas, lastFix, myLocation, projection);
        
        //Force a map redraw
        mapView.postInvalidate();
    }
    
    @Override
    public synchronized void onLocationChanged(Location location) {
    	LoggingUtil.d(TAG, "Location has changed. New location is:" + location);
    		boolean validLocation = false;
    		if (location != null){
    			//If a location has been received, check the time is not too old, then check it's valid
	    		if(Math.abs(location.getTime() - System.currentTimeMillis()) < 36000000L){
	    			final TrackRouteServiceImpl.AccuracyFilter filter = new TrackRouteServiceImpl.AccuracyFilter();
	    			if(filter.isValid(location)){
	    				validLocation = true;
	    			}
	    		}
	    		else{
	    			LoggingUtil.d(TAG, "Old location has been received!");
	    		}
    		}
    		// A null, out-of-window or filter-rejected fix is only logged and never passed to
    		// super.
    		if (validLocation){
    			super.onLocationChanged(location);
    		}
    		else{
    			LoggingUtil.d(TAG, "Reject invalid location");
    		}
    }

    private void drawAccuracyCircle(Canvas canvas, Location lastFix, GeoPoint myLocation, Projection projection) {
        // metersToEquatorPixels turns the accuracy in meters into pixels using the equator scale
        // at the current zoom.
        float accuracy = projection.metersToEquatorPixels(lastFix.getAccuracy());
		Point loc = projection.toPixels(myLocation, null);		
        Paint accuracyCirclePaint  = initAccuracyCircleRedContour();
        Paint accuracyCircleFillPaint = initAccuracyCircleRedFilling();
        // Radii of 15 pixels or less are raised to 15, so a very precise fix still shows a visible
        // circle; here the outline is drawn before the fill.
        if (accuracy > ACCURACY_CIRCLE_DEFAULT_RADIUS) {
            canvas.drawCircle(loc.x, loc.y, accuracy, accuracyCirclePaint);
            canvas.drawCircle(loc.x, loc.y, accuracy, accuracyCircleFillPaint);
        }
        else{
        	canvas.drawCircle(loc.x, loc.y, ACCURACY_CIRCLE_DEFAULT_RADIUS, accuracyCirclePaint);
            canvas.drawCircle(loc.x, loc.y, ACCURACY_CIRCLE_DEFAULT_RADIUS, accuracyCircleFillPaint);
        }
    }

    private void drawCurrentLocationMarker(Canvas canvas, GeoPoint myLocation, Projection projection) {
        // The resource is decoded and rotated on each call, so nothing is kept between draws.
        Point screenPts = projection.toPixels(myLocation, null);
        Bitmap currentLocationBitmap = BitmapFactory.decodeResource(mContext
                .getResources(), R.drawable.mps_current_position_frame_2);
        Matrix matrix = new Matrix();
        matrix.postRotate(mOrientation);

        // Rotating by mOrientation degrees can enlarge the bitmap's bounds, so the centring below
        // uses the rotated width and height rather than the source size.
        Bitmap rotatedBmp = Bitmap.createBitmap(currentLocationBitmap, 0, 0,
                currentLocationBitmap.getWidth(), currentLocationBitmap
                        .getHeight(), matrix, true);

        canvas.drawBitmap(rotatedBmp, screenPts.x - rotatedBmp.getWidth() / 2,
                screenPts.y - rotatedBmp.getHeight() / 2, null);
    }

    private Paint initAccuracyCircleRedFilling() {
        Paint accuracyCircleFillPaint;
        accuracyCircleFillPaint = new Paint();
        accuracyCircleFillPaint.setAntiAlias(true);
        accuracyCircleFillPaint.setStyle(Paint.Style.FILL);
        accuracyCircleFillPaint.setARGB(50, 196, 92, 51);
        return accuracyCircleFillPaint;
    }

    private Paint initAccuracyCircleRedContour() {
        Paint accuracyCirclePaint;
        accuracyCirclePaint = new Paint();
        accuracyCirclePaint.setARGB(128, 168, 80, 34);
        accuracyCirclePaint.setAntiAlias(true);
        accuracyCirclePaint.setStyle(Paint.Style.STROKE);
        accuracyCirclePaint.setStrokeWidth(1.0f);
        return accuracyCirclePaint;
    }

}
