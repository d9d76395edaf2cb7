/*
 * Shows a draggable waypoint pin that follows the finger, and reports each move and the drop to
 * the registered DragListeners. changeLocation places the pin and decides whether a drag begins on
 * the next move event or only after a press on the pin. onTouchEvent then runs a small status
 * machine and keeps the offset between finger and pin so the pin does not jump. It also clamps the
 * pin inside screen margins. The pin's Point is changed in place, so the object given to
 * changeLocation is the one listeners receive and getEditWaypointOverlayLocation returns.
 */
package com.fenlatro.mobile.tripjournal.newmap.overlay;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Point;
import android.graphics.drawable.Drawable;
import android.view.MotionEvent;

import com.google.android.maps.MapView;
import com.google.android.maps.Overlay;
import com.fenlatro.mobile.tripjournal.newmap.DragListener;
import com.fenlatro.mobile.tripjournalfull.R;

import java.util.LinkedList;
import java.util.List;

public class EditWaypointOverlay extends Overlay {

    private static enum Status {
        START_DRAGGING, STOP_DRAGGING, NOT_HIT, START_DRAGGING_NOT_INITIALIZED;
    }

    private static final int DRAG_MARGIN = 30 ;//px

    private Point markerPoint;
    private Drawable markerDrawable;

    /**
     * The offset from the touch point to the pin tip is captured when a drag starts and added to
     * each later touch position, so the pin keeps its place under the finger.
     */
    private int xDelta;
    private int yDelta;

    private Status status;
    private static final String TAG = EditWaypointOverlay.class.getSimpleName();

    private List<DragListener> allDragListeners;

    private Context context ;

    public EditWaypointOverlay(final Context context) {
        this.allDragListeners = new LinkedList<DragListener>();
        markerDrawable = context.getResources().getDrawable(
                R.drawable.mps_manual_waypoint_marker);
        this.context = context;
    }

    public void registerDragListener(final DragListener dl) {
        allDragListeners.add(dl);
    }

    @Override
    public void draw(Canvas canvas, MapView mapView, boolean shadow) {

        if (markerPoint != null) {
            // These bounds put the drawable's bottom centre on markerPoint, so the point is the
            // pin's tip.
            markerDrawable.setBounds(
                    markerPoint.x - markerDrawable.getIntrinsicWidth() / 2,
                    markerPoint.y - markerDrawable.getIntrinsicHeight(),
                    markerPoint.x + markerDrawable.getIntrinsicWidth() / 2,
                    markerPoint.y);
            markerDrawable.draw(canvas);
        }
        super.draw(canvas, mapView, false);
    }

    /**
     * Change location of overlay
     */
    public void changeLocation(final Point location, 
    		boolean startDraggingBeforeActionUp) {
        this.markerPoint = location;
        if(startDraggingBeforeActionUp){
        	// With true, the next move event starts a drag even though no press landed on the pin;
        	// false waits for a press inside the pin.
        	status = Status.START_DRAGGING_NOT_INITIALIZED;
        } else {
        	status = Status.NOT_HIT;
        }
    }

    @Override
    public boolean onTouchEvent(MotionEvent me, MapView mapView) {

        if (me.getAction() == MotionEvent.ACTION_DOWN) {
            if (hitTest((int) me.getX(), (int) me.getY())) {
                status = Status.START_DRAGGING;
                xDelta = markerPoint.x - (int) me.getX();
                yDelta = markerPoint.y - (int) me.getY();
            } else {
                status = Status.NOT_HIT;
            }
        }

        if (me.getAction() == MotionEvent.ACTION_UP) {

            // Only a drag that has started sets the final position and calls onFinishedDragging; a
            // release after a missed press changes nothing.
            if (status == Status.START_DRAGGING) {
                status = Status.STOP_DRAGGING;

                if (markerPoint != null) {
                    markerPoint.x = (int) me.getX() + xDelta;
                    markerPoint.y = (int) me.getY() + yDelta;
                    adjustMarkerPointToFitMargins(mapView);
                    notifyFinishedDraggingListeners(
                            markerPoint
                            );
                }
            }

        }

        if (me.getAction() == MotionEvent.ACTION_MOVE) {
        	// The first move after changeLocation with true captures the offset from this very
        	// event and switches to START_DRAGGING, so the same event falls through and reports
        	// the pin at its unchanged position.
        	if(status == Status.START_DRAGGING_NOT_INITIALIZED){
        		xDelta = markerPoint.x - (int) me.getX();
                yDelta = markerPoint.y - (int) me.getY();
                status = Status.START_DRAGGING;
        	}           
            if (status == Status.START_DRAGGING) {                
                if (markerPoint != null) {
                    markerPoint.x = (int) me.getX() + xDelta;
                    markerPoint.y = (int) me.getY() + yDelta;
                    adjustMarkerPointToFitMargins(mapView);
                    notifyDragListeners(
                            markerPoint
                            );
                }
            }
        }

        // Every status except NOT_HIT consumes the event, including STOP_DRAGGING after a drop, so
        // the map itself does not react to touches on the pin.
        return status.equals(Status.NOT_HIT) ? false : true;
    }

    private void adjustMarkerPointToFitMargins(final MapView mapView) {

        // x stays at least 30 pixels from each side, and y stays between 90 from the top and 30
        // from the bottom; on a 480-wide map an x of 470 becomes 450.
        if (markerPoint.x < DRAG_MARGIN) {
            markerPoint.x = DRAG_MARGIN;
        }
        if (markerPoint.x > mapView.getWidth() - DRAG_MARGIN) {
            markerPoint.x = mapView.getWidth() - DRAG_MARGIN;
        }

        if (markerPoint.y < 90) {
            markerPoint.y = 90;
        }
        if (markerPoint.y > mapView.getHeight() - DRAG_MARGIN) {
            markerPoint.y = mapView.getHeight() - DRAG_MARGIN;
        }
    }

    protected boolean hitTest(int hitX, int hitY) {
        boolean hit = false;
        
        if (markerPoint != null) {
            // The hit box is the drawn pin with strict edges: for a pin at (100,200) that is 40 by
            // 60, x must lie between 80 and 120 and y between 140 and 200, both exclusive.
            if (hitY < markerPoint.y
                    && hitY > markerPoint.y
                            - markerDrawable.getIntrinsicHeight()
                    && hitX > markerPoint.x
                            - markerDrawable.getIntrinsicWidth() / 2
                    && hitX < markerPoint.x
                            + markerDrawable.getIntrinsicWidth() / 2) {
                hit = true;
            } else {
                hit = false;
            }
        }

        return hit;
    }

    private void notifyDragListeners(final Point point) {
        for (final DragListener dl : allDragListeners) {
            dl.onDrag(point);
        }
    }

    private void notifyFinishedDraggingListeners(final Point point) {
        for (final DragListener dl : allDragListeners) {
            dl.onFinishedDragging(point);
        }
    }
    
    public Point getEditWaypointOverlayLocation(){
    	return markerPoint;
    }
    
    
}
