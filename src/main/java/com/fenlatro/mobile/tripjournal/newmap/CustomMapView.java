/*
 * Keeps a Google Maps view's point and track overlays in step with zooming, panning and live track
 * data, and merges bursts of changes into one delayed refresh. Zoom methods, the end of a touch
 * and any layout pass that moves the map center push the current time into the OverlayUpdater
 * queue. The updater thread takes the newest timestamp and waits 350 ms. It refreshes only if no
 * newer timestamp has come in by then, first notifying gesture listeners and then calling
 * handleEventsAndUpdate. startFollowing subscribes to track data that extends the path and moves
 * the location marker, and cleanUp unsubscribes, stops the thread and drops the overlays.
 */
package com.fenlatro.mobile.tripjournal.newmap;

import android.content.Context;
import android.util.AttributeSet;
import android.view.MotionEvent;

import com.google.android.maps.GeoPoint;
import com.google.android.maps.MapView;
import com.google.android.maps.Overlay;
import com.fenlatro.mobile.tripjournal.common.LoggingUtil;
import com.fenlatro.mobile.tripjournal.gps.TrackRouteClient;
import com.fenlatro.mobile.tripjournal.model.Track;
import com.fenlatro.mobile.tripjournal.newmap.overlay.AccuracyOverlay;
import com.fenlatro.mobile.tripjournal.newmap.overlay.CurrentLocationOverlay;
import com.fenlatro.mobile.tripjournal.newmap.overlay.EditWaypointOverlay;
import com.fenlatro.mobile.tripjournal.newmap.overlay.PointOverlay;
import com.fenlatro.mobile.tripjournal.newmap.overlay.TrackOverlay;
import com.fenlatro.mobile.tripjournal.persistence.PersistenceClient;
import com.fenlatro.mobile.tripjournal.persistence.StatisticsDao;

import java.util.Collections;
import java.util.LinkedList;
import java.util.List;
import java.util.concurrent.PriorityBlockingQueue;

public class CustomMapView extends MapView {

    /**
     * Milliseconds the updater pauses after taking a timestamp; any newer timestamp queued in that
     * window defers the refresh to the later call.
     */
    private static final int INITIAL_WAITING_TIME_BEFORE_UPDATE = 350;
    /**
     * Used both as the queue's initial capacity and as the size at which addUpdateCall compacts
     * the queue down to its newest entry.
     */
    private static final int UPDATE_QUEUE_INITIAL_SIZE = 100;

    /**
     * Pixel margin passed to MapUtils.isInCurrentWindowFrame when deciding whether a point counts
     * as on screen; handleEventsAndUpdate doubles it to 80 for the selected point.
     */
    public static final int PIXELS_MARGIN_TOLERANCE = 40;
    /**
     * handleEventsAndUpdate only animates to the selected point when it lies more than this many
     * pixels from the screen center; nearer points just get a plain refresh.
     */
    public static final int PIXELS_MINIMUM_DISTANCE_TOLERANCE = 10;

    /**
     * When a followed point leaves the frame, the map zooms out one step only while the zoom level
     * is above this.
     */
    private static final int LOWER_LIMIT_ZOOM_LEVEL = 10;

    public static int CLEANUP_COUNTER_LIMIT = 500;

    private static String TAG = CustomMapView.class.getSimpleName();

    /**
     * Thread running overlayUpdater; it is created lazily by initUpdateQueue and cleared in
     * cleanUp.
     */
    private Thread updateThread = null;
    OverlayUpdater overlayUpdater = null;

    /**
     * Map center at the last layout pass that queued an update; onLayout compares it with the new
     * center to detect panning.
     */
    private GeoPoint referencePoint = null;

    /**
     * True between ACTION_DOWN and ACTION_UP; while it is set, handleEventsAndUpdate skips the
     * plain refresh, and onLayout may switch follow mode off.
     */
    private boolean fingerDown = false;
    /**
     * Set by onLayout when the center moves and reset on ACTION_DOWN, so a touch event records
     * TOUCH only once the current gesture has actually panned the map.
     */
    private boolean mapMoved = false;

    private List<MapGesturesListener> mapGesturesListeners;

    private PointOverlay pointOverlay = null;
    private AccuracyOverlay accuracyOverlay = null;
    private EditWaypointOverlay editWaypointOverlay = null;
    private TrackOverlay trackOverlay = null;
    private CurrentLocationOverlay currentLocationOverlay = null;
    private StatisticsDao.TrackListener locationListener = null;
    private AnimateOverlaysRunnable animateOverlaysRunnable = null;

    public enum MapEvent {
        ZOOM_IN,
        ZOOM_OUT,
        TOUCH,
        NO_EVENT,
        NEXT_POINT,
        PREV_POINT,
        CURRENT_LOCATION,
        DOUBLE_TAP_INSIDE_RECTANGLE,
        TAP_INSIDE_RECTANGLE,
        TAP_OUTSIDE_RECTANGLE,
        SELECT_POINT_FROM_WAYPOINT_LIST,
        DOUBLE_TAP_SELECTED_POINT,
        CHANGE_VIEW_SETTINGS,
        START_EDIT_MODE
    }


    /**
     * The zoom methods set ZOOM_IN or ZOOM_OUT here so that handleEventsAndUpdate knows to
     * recenter on the selected point.
     */
    private MapEvent lastEvent = MapEvent.NO_EVENT;
    /**
     * While on, the view tracks the latest track point: off-screen points trigger a recenter and
     * the location marker animates.
     */
    private boolean followingModeOn = false;

    private boolean startedFromTripView = false;

    private boolean startedFromArchiveTrip = false;

    public boolean isStartedFromTripView() {
        return startedFromTripView;
    }

    public void setStartedFromTripView(boolean startedFromTripView) {
        this.startedFromTripView = startedFromTripView;
    }

    public EditWaypointOverlay getEditWaypointOverlay() {
        return editWaypointOverlay;
    }

    public PointOverlay getPointOverlay() {
        return pointOverlay;
    }

    public TrackOverlay getTrackOverlay() {
        return trackOverlay;
    }


    public CurrentLocationOverlay getCurrentLocationOverlay() {
        return currentLocationOverlay;
    }

    public AccuracyOverlay getAccuracyOverlay() {
        return accuracyOverlay;
    }

    public boolean isStartedFromArchiveTrip() {
        return startedFromArchiveTrip;
    }

    public void setStartedFromArchiveTrip(boolean startedFromArchiveTrip) {
        this.startedFromArchiveTrip = startedFromArchiveTrip;
    }

    public boolean isFollowingModeOn() {
        return followingModeOn;
    }

    public void setFollowingModeOn(boolean value) {
        this.followingModeOn = value;
    }

    /**
     * Debounces update requests on its own thread; the queue holds request timestamps in reverse
     * order, so take and peek always return the newest.
     */
    private static class OverlayUpdater implements Runnable {

        /**
         * Used only for the timed wait between taking a timestamp and checking for newer ones.
         */
        private Object mutex = new Object();

        private PriorityBlockingQueue<Long> updateCalls;
        private CustomMapView customMapView;
        private boolean running;

        public OverlayUpdater(PriorityBlockingQueue<Long> updateCalls, CustomMapView customMapView) {
            this.updateCalls = updateCalls;
            this.customMapView = customMapView;
            running = true;
        }

        /**
         * The dummy element wakes a run loop blocked in take, so it can see running is false and
         * exit without refreshing.
         */
        public synchronized void stopMe() {
            this.running = false;
            this.updateCalls.add(100L);
        }

        public synchronized boolean isRunning() {
            return running;
        }

        /**
         * If adding would push size plus 2 past 100 (for example at size 99), the queue is cut
         * down to its newest element before d is added, which keeps the latest request.
         */
        public void addUpdateCall(Long d) {
            if (this.updateCalls.size() + 2 > UPDATE_QUEUE_INITIAL_SIZE) {
                try {
                    long topElement = updateCalls.take();
                    updateCalls.clear();
                    updateCalls.put(topElement);
                } catch (InterruptedException e) {
                    e.printStackTrace();
                }
            }
            updateCalls.put(d);
        }

        @Override
        public void run() {

            while (isRunning()) {
                try {
                    Long firstHead;

                    // Blocks until a request arrives; because of the reverse ordering this is the
                    // most recent timestamp in the queue.
                    firstHead = updateCalls.take();

                    // Checked again so the wake-up element added by stopMe does not cause a
                    // refresh.
                    if (isRunning()) {
                        LoggingUtil.d(TAG, "Received as head: " + firstHead);
                        try {

                            synchronized (mutex) {
                                LoggingUtil.d(TAG, "Waiting...");
                                // Pauses for up to INITIAL_WAITING_TIME_BEFORE_UPDATE so that
                                // requests from continued zooming or touching can land in the
                                // queue first.
                                mutex.wait(INITIAL_WAITING_TIME_BEFORE_UPDATE);
                                LoggingUtil.d(TAG, "Waking up!");
                            }

                        } catch (InterruptedException ex) {
                            LoggingUtil.d(TAG, "Interrupted. Another update call was added.");
                        }

                        // A head that is not older means a newer request arrived during the wait,
                        // so nothing is refreshed and the loop takes it next; for example, after
                        // taking 1000, a 1200 queued meanwhile defers the update to the 1200 pass.
                        if (updateCalls.size() > 0) {
                            Long secondHead = updateCalls.peek();

                            // the remaining calls are older than the one just taken, so update now
                            if (secondHead < firstHead) {
                                this.updateCalls.clear();
                                customMapView.notifyMapStoppedMoving();
                                customMapView.handleEventsAndUpdate(false);
                            }
                        } else {
                            // No request arrived during the wait, so the map has settled and the
                            // refresh runs now.
                            this.updateCalls.clear();
                            customMapView.notifyMapStoppedMoving();
                            customMapView.handleEventsAndUpdate(false);
                        }

                    } else {
                        break;
                    }

                } catch (InterruptedException e) {

                }
            }

            LoggingUtil.i(TAG, "Update thread is stopped now");
            // References are released once the loop ends so the thread no longer holds the view.
            updateCalls = null;
            customMapView = null;
        }
    }

    public CustomMapView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public CustomMapView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
    }

    public CustomMapView(Context context, String apiKey) {
        super(context, apiKey);
    }

    public MapEvent getLastEvent() {
        return lastEvent;
    }

    public void setLastEvent(MapEvent lastEvent) {
        this.lastEvent = lastEvent;
    }

    /**
     * Each add method puts an overlay on the map and keeps a typed reference for updateOverlays,
     * the track listener and cleanUp; these references stay null until their add method is called.
     */
    public void addTrackOverlay(TrackOverlay trackOverlay) {
        getOverlays().add(trackOverlay);
        this.trackOverlay = trackOverlay;
    }


    public void addEditWaypointOverlay(EditWaypointOverlay editWaypointOverlay) {
        getOverlays().add(editWaypointOverlay);
        this.editWaypointOverlay = editWaypointOverlay;
    }

    public void addAccuracyOverlay(AccuracyOverlay accuracyOverlay) {
        getOverlays().add(accuracyOverlay);
        this.accuracyOverlay = accuracyOverlay;
    }

    public void addPointOverlay(PointOverlay pointOverlay) {
        getOverlays().add(pointOverlay);
        this.pointOverlay = pointOverlay;
    }

    public void addCurrentLocationOverlay(CurrentLocationOverlay currentLocationOverlay) {
        getOverlays().add(currentLocationOverlay);
        this.currentLocationOverlay = currentLocationOverlay;
    }

    /**
     * Needs addCurrentLocationOverlay to have been called first.
     */
    public void changeCurrentLocationOverlay(com.fenlatro.mobile.tripjournal.model.Track point) {
        currentLocationOverlay.changeLocation(point);
    }

    /**
     * Zooms in one level unless already at the maximum and clears the point overlay's double-tap
     * flag. It then queues a refresh; if no updater exists yet, it only starts the updater and
     * queues nothing.
     */
    public void performZoomIn() {
        try {
            setLastEvent(MapEvent.ZOOM_IN);
            if (getZoomLevel() < getMaxZoomLevel()) {
                getController().setZoom(getZoomLevel() + 1);
            }

            if (getPointOverlay() != null) {
                getPointOverlay().doubleTappedSelectedPoint = false;
            }

            if (overlayUpdater != null) {
                overlayUpdater.addUpdateCall(System.currentTimeMillis());
            } else {
                initUpdateQueue();
            }
        } catch (Throwable ex) {
            LoggingUtil.e(TAG, "An exception has occured", ex);
        }
    }

    public void performZoomOut() {
        try {
            setLastEvent(MapEvent.ZOOM_OUT);
            // Zoom level 1 is treated as the lower bound.
            if (getZoomLevel() > 1) {
                getController().setZoom(getZoomLevel() - 1);
            }

            if (getPointOverlay() != null) {
                getPointOverlay().doubleTappedSelectedPoint = false;
            }

            if (overlayUpdater != null) {
                overlayUpdater.addUpdateCall(System.currentTimeMillis());
            } else {
                initUpdateQueue();
            }
        } catch (Throwable ex) {
            LoggingUtil.e(TAG, "An exception has occured", ex);
        }
    }


    /**
     * Lifting a finger queues a refresh, and the first touch starts the updater if needed. If the
     * base map throws ArrayIndexOutOfBoundsException, the event is reported as not handled.
     */
    @Override
    public boolean onTouchEvent(MotionEvent ev) {
        boolean toReturn = false;

        if (ev.getAction() == MotionEvent.ACTION_UP) {
            overlayUpdater.addUpdateCall(System.currentTimeMillis());
            fingerDown = false;
            LoggingUtil.d(TAG, "finger up");
        }

        if (ev.getAction() == MotionEvent.ACTION_DOWN) {
            fingerDown = true;
            mapMoved = false;
            LoggingUtil.d(TAG, "finger down, map moved false");
        }

        try {

            if (mapMoved) {
                setLastEvent(MapEvent.TOUCH);
            }

            if (updateThread == null) {
                initUpdateQueue();
            }

            toReturn = super.onTouchEvent(ev);
        } catch (ArrayIndexOutOfBoundsException ex) {
            // ignored
        }
        return toReturn;
    }

    private void initUpdateQueue() {

        if (overlayUpdater == null) {
            overlayUpdater = new OverlayUpdater(new PriorityBlockingQueue<Long>(UPDATE_QUEUE_INITIAL_SIZE, Collections.<Long>reverseOrder()), this);
            updateThread = new Thread(overlayUpdater);
            updateThread.start();
        }
    }


    /**
     * A layout pass whose center coordinates differ from referencePoint queues a refresh and
     * records the new center, but only once the updater exists. Follow mode is then adjusted from
     * where the latest track point sits.
     */
    @Override
    protected void onLayout(boolean changed, int left, int top, int right, int bottom) {
        super.onLayout(changed, left, top, right, bottom);

        GeoPoint currentReferencePoint = getMapCenter();

        if (referencePoint == null ||
                (currentReferencePoint.getLatitudeE6() != referencePoint.getLatitudeE6() ||
                        currentReferencePoint.getLongitudeE6() != referencePoint.getLongitudeE6())) {
            if (overlayUpdater != null) {
                overlayUpdater.addUpdateCall(System.currentTimeMillis());
                this.referencePoint = currentReferencePoint;
                mapMoved = true;
                LoggingUtil.d(TAG, "map moved true");
            }
        }

        // The user is dragging and the latest track point is now outside the frame plus its 40 px
        // margin, so follow mode and the marker animation stop.
        if (isFollowingModeOn() && (fingerDown) && pointOverlay != null && pointOverlay.getLastTrack() != null &&
                !MapUtils.isInCurrentWindowFrame(pointOverlay.getLastTrack().getLocation().toGeoPoint(), PIXELS_MARGIN_TOLERANCE, this)) {
            setFollowingModeOn(false);
            currentLocationOverlay.setAnimating(false);

        }

        // Follow mode comes back on while recording, outside archived trips, with no point
        // selected, once the latest track point is visible again.
        if (TrackRouteClient.getTrackRouteService().isRecording() && !isFollowingModeOn() && !isStartedFromArchiveTrip()
                && pointOverlay != null && pointOverlay.getLastTrack() != null && pointOverlay.getSelectedPoint() == null &&
                MapUtils.isInCurrentWindowFrame(pointOverlay.getLastTrack().getLocation().toGeoPoint(), PIXELS_MARGIN_TOLERANCE, this)) {
            setFollowingModeOn(true);
            currentLocationOverlay.setAnimating(true);
        }
    }

    /**
     * After a zoom with follow mode off, a selected point within the frame plus an 80 px margin
     * but more than 10 px from the center is animated to, and the overlays refresh when the
     * animation ends. Any other case refreshes directly unless a finger is still down.
     */
    public void handleEventsAndUpdate(boolean forceUpdate) {

        if (!isFollowingModeOn() && (getLastEvent() == MapEvent.ZOOM_IN || getLastEvent() == MapEvent.ZOOM_OUT) &&
                pointOverlay != null && pointOverlay.getSelectedPoint() != null &&
                MapUtils.isInCurrentWindowFrame(pointOverlay.getSelectedPoint(), PIXELS_MARGIN_TOLERANCE * 2, this) &&
                MapUtils.computeDistanceInPixelsToScreenCenter(pointOverlay.getSelectedPoint(), this) > PIXELS_MINIMUM_DISTANCE_TOLERANCE) {
            animateToAndUpdateOverlays(pointOverlay.getSelectedPoint());
        } else if (!fingerDown){
            updateOverlays(forceUpdate);
        }
    }

    /**
     * Recomputes the point and track overlays for the current projection and zoom and passes
     * forceUpdate through. It uses postInvalidate because it also runs on the updater thread.
     */
    public void updateOverlays(boolean forceUpdate) {
        try {
            LoggingUtil.d(TAG, "!!!!!!!!!!UPDATING!!!!!!!!!!!! ");

            if (pointOverlay != null) {
                pointOverlay.updatePoints(getProjection(), getZoomLevel(), forceUpdate);
            }

            if (trackOverlay != null) {
                this.trackOverlay.updatePoints(getProjection(), getZoomLevel(), forceUpdate);
                this.trackOverlay.updatePaths(getProjection());
            }

            postInvalidate();
        } catch (Throwable e) {
            LoggingUtil.e(TAG, "Uncaught exception during update.", e);
        }
    }

    /**
     * Follow mode starts on only when the map was opened from the trip view; otherwise it starts
     * off and onLayout may enable it. The listener registered here stays active until cleanUp
     * removes it.
     */
    public void startFollowing(int intentSource) {
        LoggingUtil.d(TAG, "Starting following mode!");
        currentLocationOverlay.setAnimating(true);

        if (isStartedFromTripView()) {
            setFollowingModeOn(true);
        } else {
            setFollowingModeOn(false);
        }

        locationListener = new StatisticsDao.TrackListener() {
            @Override
            public void onDataUnavailable() {

            }

            @Override
            public void onDataReceived(Track data) {

                if (data.getLocation() != null) {
                    GeoPoint currentPoint = data.getLocation().toGeoPoint();

                    // A point is drawn in place unless follow mode is on and the point has left
                    // the frame, in which case the map recenters instead.
                    if (!isFollowingModeOn() || MapUtils.isInCurrentWindowFrame(currentPoint, PIXELS_MARGIN_TOLERANCE, CustomMapView.this)) {
                        List<Overlay> overlayList;

                        overlayList = getOverlays();

                        // The path, marker and accuracy changes are made while holding the overlay
                        // list's lock.
                        synchronized (overlayList) {

                            // Only data whose zoom level is at or below the map's current level is
                            // applied.
                            if (data.getZoomLevel() <= getZoomLevel()) {

                                trackOverlay.addLocationToPath(data, getProjection());

                                changeCurrentLocationOverlay(data);

                                // The accuracy circle moves only in follow mode or when no point
                                // is selected.
                                if (isFollowingModeOn() || pointOverlay.getSelectedPoint() == null) {
                                    accuracyOverlay.setAccuracyPoint(data);
                                }

                                postInvalidate();
                            }
                        }
                    } else {
                        // Following a point that left the screen: the map zooms out one step while
                        // above level 10 (which also queues a refresh), animates to the point and
                        // tells the selected-point listeners.
                        if (getZoomLevel() > LOWER_LIMIT_ZOOM_LEVEL) {
                            performZoomOut();
                        }
                        animateToAndUpdateOverlays(currentPoint);
                        getPointOverlay().notifySelectedPointListeners();
                    }
                }

            }
        };

        PersistenceClient.getDaoFactory().getStatisticsDao().addTrackListener(locationListener);

    }

    /**
     * Reuses one runnable, which the map controller runs when the animation finishes, so the
     * overlays refresh at the final position; a failure during animateTo is logged.
     */
    public void animateToAndUpdateOverlays(GeoPoint point) {

        if (animateOverlaysRunnable == null) {
            animateOverlaysRunnable = new AnimateOverlaysRunnable();
        }
        try {
            getController().animateTo(point, animateOverlaysRunnable);
        } catch (Throwable t) {
            LoggingUtil.e(TAG, "Google please fix this:).", t);
        }
    }


    /**
     * Unregisters the track listener first, so no more data reaches overlays that are about to be
     * dropped. stopMe then wakes the updater thread, which exits and releases the view; a later
     * zoom starts a fresh updater.
     */
    public void cleanUp() {
        LoggingUtil.i(TAG, "Clean-up the CustomMapView");

        if (locationListener != null) {
            PersistenceClient.getDaoFactory().getStatisticsDao().removeTrackListener(locationListener);
            locationListener = null;
        }

        if (overlayUpdater != null) {
            overlayUpdater.stopMe();
            overlayUpdater = null;
        }

        updateThread = null;

        if (trackOverlay != null) {
            trackOverlay.cleanUp();
            trackOverlay = null;
        }

        if (pointOverlay != null) {
            pointOverlay.cleanUp();
            pointOverlay = null;
        }

        if (currentLocationOverlay != null) {
            currentLocationOverlay = null;
        }

        if (editWaypointOverlay != null) {
            editWaypointOverlay = null;
        }

        // Removes every overlay from the map, including those whose fields were only cleared
        // above.
        getOverlays().clear();

        accuracyOverlay = null;

        animateOverlaysRunnable = null;

        removeAllViews();
        clearAnimation();
    }


    /**
     * The list is created on the first registration.
     */
    public void registerMapGesturesListener(MapGesturesListener mapGesturesListener) {

        if (mapGesturesListeners == null) {
            mapGesturesListeners = new LinkedList<MapGesturesListener>();
        }

        mapGesturesListeners.add(mapGesturesListener);
    }

    /**
     * When called from the updater's run loop, listeners receive the callback off the UI thread,
     * along with whether a finger is still down.
     */
    public void notifyMapStoppedMoving() {
        for (MapGesturesListener mgl : mapGesturesListeners) {
            mgl.onMapStoppedMoving(fingerDown);
        }
    }

    /**
     * Completion callback for animateTo, which refreshes the overlays without forcing.
     */
    class AnimateOverlaysRunnable implements Runnable {

        @Override
        public void run() {
            updateOverlays(false);
        }
    }


}
