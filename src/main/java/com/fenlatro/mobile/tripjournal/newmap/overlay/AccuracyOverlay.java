/*
 * Draws a translucent circle around a track point to show its location accuracy, scaled to screen
 * pixels for the current zoom. It also frames the map with a thick border when that circle covers
 * every map corner. setAccuracyPoint hands over the point and caches its accuracy value. Each draw
 * then projects the point, derives the radius and tests the four corner points built in the
 * constructor against it.
 */
package com.fenlatro.mobile.tripjournal.newmap.overlay;

import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Point;
import android.graphics.Rect;

import com.google.android.maps.MapView;
import com.google.android.maps.Overlay;
import com.google.android.maps.Projection;
import com.fenlatro.mobile.tripjournal.model.Track;
import com.fenlatro.mobile.tripjournal.newmap.MapUtils;
import com.fenlatro.mobile.tripjournal.newmap.ViewMapActivity;
import com.fenlatro.mobile.tripjournal.persistence.sql.SqlZoomDao;

public class AccuracyOverlay extends Overlay {
	
	private Paint accuracyCirclePaint;
	private Paint accuracyCircleFillPaint;
	private Track accuracyPoint;
	private Rect screenRectangle;
	/**
	 * The corners come from the ViewMapActivity map size constants at construction, so they do not
	 * follow later changes to the real view size.
	 */
	private Point upperLeft;
	private Point upperRight;
	private Point lowerLeft;
	private Point lowerRight;
	private Paint screenRectanglePaint;
	private long accuracyValue;
	
	public AccuracyOverlay(){
        accuracyCirclePaint = new Paint();
    	accuracyCirclePaint.setARGB(128, 168, 80, 34);
    	accuracyCirclePaint.setAntiAlias(true);
    	accuracyCirclePaint.setStyle(Paint.Style.STROKE);
    	accuracyCirclePaint.setStrokeWidth(1.0f);
    	
    	accuracyCircleFillPaint = new Paint();
    	accuracyCircleFillPaint.setAntiAlias(true);
    	accuracyCircleFillPaint.setStyle(Paint.Style.FILL);
    	accuracyCircleFillPaint.setARGB(50, 196, 92, 51);
    	
    	screenRectanglePaint = new Paint();
        screenRectanglePaint.setARGB(128, 168, 80, 34);
        screenRectanglePaint.setAntiAlias(true);
        screenRectanglePaint.setStyle(Paint.Style.STROKE);
        screenRectanglePaint.setStrokeWidth(10.0f);
        
        upperLeft = new Point(0,0);
        upperRight = new Point(ViewMapActivity.MAP_WIDTH,0);
        lowerLeft = new Point(0,ViewMapActivity.MAP_HEIGHT);
        lowerRight = new Point(ViewMapActivity.MAP_WIDTH,ViewMapActivity.MAP_HEIGHT);
        
        //set rectangle
        screenRectangle = new Rect(3,8,ViewMapActivity.MAP_WIDTH-3,ViewMapActivity.MAP_HEIGHT-6);
	}

	public void setAccuracyPoint(Track point
			){
		this.accuracyPoint = point ; 
		// accuracyValue is refreshed only when the point has a location; with a null point the old
		// value stays, and draw skips everything anyway.
		if(accuracyPoint != null && accuracyPoint.getLocation() != null){
	     accuracyValue = point.getLocation().getAccuracy();
		}
	}

	@Override
	public void draw(final Canvas canvas, final MapView mapView,
			boolean shadow) {
		if(accuracyPoint != null && accuracyPoint.getLocation() != null){
	        Point screenPoint = new Point();
	        
		    screenPoint = mapView.getProjection().
		    toPixels(accuracyPoint.getLocation().toGeoPoint(), screenPoint);
		    
           // The radius in pixels is the accuracy divided by the SqlZoomDao length for the current
           // zoom level, then rounded; an accuracy of 50 with a length of 2.5 gives 20.
           long radius = Math.round(accuracyValue / 
     		SqlZoomDao.getPixelMeterLength(mapView.getZoomLevel()));
           
            // When all four corners lie inside the circle, no edge of the circle can be on screen,
            // so the border rectangle marks that case.
            if(isPointInAccuracyCircle(upperLeft, radius, mapView.getProjection())
            	&& isPointInAccuracyCircle(upperRight, radius, mapView.getProjection())
            	&& isPointInAccuracyCircle(lowerLeft, radius, mapView.getProjection())
            	&& isPointInAccuracyCircle(lowerRight, radius, mapView.getProjection())
            		){
		    	canvas.drawRect(screenRectangle, screenRectanglePaint);
		    }
            
            // Circles of 5 pixels or less are skipped; the fill is drawn first so the outline
            // stays on top.
            if(radius > 5){
                        canvas.drawCircle(screenPoint.x, screenPoint.y, 
                                radius, accuracyCircleFillPaint);
                        canvas.drawCircle(screenPoint.x, screenPoint.y, 
                                radius, accuracyCirclePaint);
                    }                     
		}
		super.draw(canvas, mapView, false);
	}
	
	//check that the given screen point is inside the accuracy circle
	private boolean isPointInAccuracyCircle(final Point point, 
			long radius, final Projection projection){
		Point selectedPointScreen = new Point();
		projection.toPixels(accuracyPoint.getLocation().toGeoPoint(), 
				selectedPointScreen);
		// Inside means strictly closer than the radius, so a corner exactly on the circle counts
		// as outside; the point is projected again for every corner test.
		return !(MapUtils.getDistance(selectedPointScreen, point) >= radius);
	}
	
}
