/*
 * Builds the marker layer for one trip on the map and turns screen touches into tap, double-tap
 * and long-tap callbacks. updatePoints fills allItems with plain markers for the tracks in the
 * visible area. addSelectedPointAndNeighbours then appends larger markers for the selected track
 * and up to two neighbours on each side, skipping any that would overlap. It runs after each
 * updatePoints and on every draw. Raw touches pass through TouchHandler and LongTapHandler. A
 * background TapHandler thread waits briefly after each tap on a special marker, to tell a double
 * tap from a single one. The selection state (selectedPoint, lastSelectedPoint, lastTrack) is
 * shared between the UI thread and that tap thread.
 */
package com.fenlatro.mobile.tripjournal.newmap.overlay;

import android.content.Context;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Point;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.view.MotionEvent;

import com.google.android.maps.GeoPoint;
import com.google.android.maps.ItemizedOverlay;
import com.google.android.maps.MapView;
import com.google.android.maps.OverlayItem;
import com.google.android.maps.Projection;
import com.fenlatro.mobile.tripjournal.common.LoggingUtil;
import com.fenlatro.mobile.tripjournal.gps.TrackRouteClient;
import com.fenlatro.mobile.tripjournal.model.Picture;
import com.fenlatro.mobile.tripjournal.model.Track;
import com.fenlatro.mobile.tripjournal.model.Waypoint;
import com.fenlatro.mobile.tripjournal.newmap.CustomMapView;
import com.fenlatro.mobile.tripjournal.newmap.CustomMapView.MapEvent;
import com.fenlatro.mobile.tripjournal.newmap.MapUtils;
import com.fenlatro.mobile.tripjournal.newmap.SelectedPointListener;
import com.fenlatro.mobile.tripjournal.newmap.TapListener;
import com.fenlatro.mobile.tripjournal.newmap.provider.AllPointsProvider;
import com.fenlatro.mobile.tripjournal.newmap.provider.IPointProvider;
import com.fenlatro.mobile.tripjournal.persistence.PersistenceClient;
import com.fenlatro.mobile.tripjournal.persistence.TrackDao;
import com.fenlatro.mobile.tripjournalfull.R;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.PriorityBlockingQueue;

public class PointOverlay extends ItemizedOverlay<OverlayItem> {

	/**
	 * A screen position in touch pixels, tagged with the wall-clock millis at which the event was
	 * seen.
	 */
	private static class TimeStampedCoordinate {
		public long timestamp;

		public float x;

		public float y;

		public TimeStampedCoordinate(long timestamp, float x, float y) {
			this.x = x;
			this.y = y;
			this.timestamp = timestamp;
		}

		/**
		 * Returns the squared pixel distance, with no square root, so callers compare it against a
		 * squared threshold. Returns 0 for a null argument.
		 */
		private double getDistance(TimeStampedCoordinate c2) {
			double result = 0d;
			if (c2 != null) {
				result = Math.abs(Math.pow(c2.x - x, 2) + Math.pow(c2.y - y, 2));
			}
			return result;
		}
	}

	/**
	 * Detects a press that stays near its starting point for longer than LONG_PRESS_INTERVAL ms.
	 * It only reports from processTouch, so detection needs a MOVE event to arrive after the
	 * interval has passed.
	 */
	private static class LongTapHandler {
		private static final int LONG_PRESS_INTERVAL = 500;

		/**
		 * Compared against the squared distance from getDistance, so the allowed drift is about
		 * 7.07 px, the square root of 50.
		 */
		private static final double MAXIMUM_DELTA = 50;

		/**
		 * Stays true from ACTION_DOWN until the finger drifts too far or a long press has been
		 * reported. After either, further MOVE events are ignored until the next DOWN.
		 */
		private boolean distanceConditionRespected = false;

		private TimeStampedCoordinate firstTouch = null;

		private PointOverlay pointOverlay;

		public LongTapHandler(PointOverlay pointOverlay) {
			this.pointOverlay = pointOverlay;
		}

		public void recordFirstTouch(TimeStampedCoordinate c) {
			firstTouch = c;
			distanceConditionRespected = true;
		}

		/**
		 * Example: DOWN at (100,100) at t=0 and a MOVE at (104,104) at t=600 give a squared
		 * distance of 32, which is under 50. Since 600 exceeds 500, a long press is reported at
		 * the MOVE position and the handler resets, so it fires once per press.
		 */
		public void processTouch(TimeStampedCoordinate c) {
			if (distanceConditionRespected && firstTouch != null) {
				if (firstTouch != null && firstTouch.getDistance(c) < MAXIMUM_DELTA) {
					if (c.timestamp - firstTouch.timestamp > LONG_PRESS_INTERVAL) {
						pointOverlay.handleLongPressAt(c);
						resetHandler();
					}
				} else {
					// Moving outside the radius cancels detection for the rest of this touch
					// sequence, because recordFirstTouch is only called on the next DOWN.
					distanceConditionRespected = false;
					resetHandler();
				}
			}
		}

		public void resetHandler() {
			distanceConditionRespected = false;
			firstTouch = null;
		}
	}

	/**
	 * Turns a DOWN/UP pair into a tap candidate when the finger is lifted within 300 ms. Whether a
	 * marker was hit is decided later by PointOverlay.handleTapAt.
	 */
	private static class TouchHandler {
		private static final int MAXIMUM_TIME_BETWEEN_FINGER_DOWN_UP = 300;

		private TimeStampedCoordinate touchDown;

		private PointOverlay pointOverlay;

		public TouchHandler(PointOverlay pointOverlay) {
			this.pointOverlay = pointOverlay;
		}

		public void processTouchDown(TimeStampedCoordinate c) {
			touchDown = c;
		}

		/**
		 * Clears touchDown on every UP, so a stray UP without a matching DOWN never produces a
		 * tap.
		 */
		public void processTouchUp(TimeStampedCoordinate c) {
			// a short press counts as a tap at the touch-down position
			if (touchDown != null && c.timestamp - touchDown.timestamp < MAXIMUM_TIME_BETWEEN_FINGER_DOWN_UP) {
				pointOverlay.handleTapAt(touchDown);
			}
			touchDown = null;
		}
	}

	/**
	 * Runs on its own thread and consumes tap calls from a priority queue. After taking a tap it
	 * waits DOUBLE_TAP_INTERVAL ms, then checks whether another tap arrived. A second tap on the
	 * same item index becomes a double tap; otherwise the newest tap is handled as a single tap.
	 * The queue is cleared after each decision.
	 */
	private static class TapHandler implements Runnable {
		private boolean running;
		/**
		 * Only used to time the wait: run() calls mutex.wait with a timeout.
		 */
		private Object mutex = new Object();
		/**
		 * Ordered by TimeStampedIndex.compareTo, which puts the newest timestamp at the head. So
		 * both take() and peek() return the most recent tap.
		 */
		private PriorityBlockingQueue<TimeStampedIndex> tapCalls;

		private PointOverlay pOverlay;

		public TapHandler(PriorityBlockingQueue<TimeStampedIndex> priorityBlockingQueue,
				PointOverlay pOverlay) {
			this.tapCalls = priorityBlockingQueue;
			this.pOverlay = pOverlay;
		}

		public void addTapCall(TimeStampedIndex index) {

			LoggingUtil.d(TAG,
					"Adding update call:" + index.getTimestamp() + " " + index.getTappedIndex());
			// put on an unbounded PriorityBlockingQueue never blocks, so this is safe to call from
			// the UI thread.
			tapCalls.put(index);

		}

		/**
		 * @return the running
		 */
		public synchronized boolean isRunning() {
			return running;
		}

		/**
		 * Clears the flag, then enqueues a dummy entry so that a take() blocked in run() returns.
		 * run() then sees running is false and leaves the loop.
		 */
		public synchronized void stopMe() {
			running = false;
			tapCalls.add(new TimeStampedIndex(100, System.currentTimeMillis()));
		}

		@Override
		public void run() {
			// Set inside run() rather than in the constructor, so isRunning is false until the
			// thread has actually started.
			running = true;
			while (isRunning()) {
				try {
					// Blocks until a tap or the stop entry arrives. An InterruptedException is
					// logged and the loop continues.
					TimeStampedIndex firstHead = tapCalls.take();
					// False only after stopMe. In that case the loop falls through to the break
					// below. Every branch inside this block ends in continue.
					if (isRunning()) {
						LoggingUtil.d(TAG, "Received as head: " + firstHead.getTappedIndex() + " "
								+ firstHead.getTimestamp());
						try {
							synchronized (mutex) {
								LoggingUtil.d(TAG, "Waiting...");
								// Waits up to 500 ms, the window in which a second tap on the same
								// marker counts as a double tap.
								mutex.wait(DOUBLE_TAP_INTERVAL);
								LoggingUtil.d(TAG, "Waking up!");
							}
						} catch (InterruptedException e) {
							LoggingUtil.e(TAG, "Interrupted.", e);
						}
						// The head is now the newest tap. Example: a tap on index 4 at t=1000,
						// then another on index 4 at t=1300. The peek gives t=1300 and index 4, so
						// a double tap on 4 is reported. Had the second tap hit index 2, index 2
						// would get a single tap, and the earlier tap on 4 would be dropped by
						// clear().
						if (tapCalls.size() > 0) {
							// A second click took place in the meantime.
							TimeStampedIndex secondHead = tapCalls.peek(); // preserve
																			// the
																			// queue
							if (secondHead.getTimestamp() > firstHead.getTimestamp()
									&& secondHead.getTappedIndex() == firstHead.getTappedIndex()) {
								// if the user clicked in the radius of our point
								pOverlay.handleDoubleTapEvent(firstHead.getTappedIndex());
								// Dropping every queued entry means taps that arrived during the
								// wait are not replayed as separate events.
								tapCalls.clear();
								continue;
							} else {
								pOverlay.handleTapEvent(secondHead.getTappedIndex());
								tapCalls.clear();
								continue;
							}
						} else {
							// Single tap!
							pOverlay.handleTapEvent(firstHead.getTappedIndex());
							tapCalls.clear();
							continue;
						}
					}
				} catch (InterruptedException e) {
					LoggingUtil.e(TAG, "Interrupted", e);
					continue;
				}
				// Reached only when the stop entry has been taken after stopMe. The cleanup below
				// releases the overlay and the queue.
				break;
			}
			LoggingUtil.i(TAG, "PointOverley tap thread is stopped.");
			pOverlay = null;
			tapCalls.clear();
			tapCalls = null;
		}
	}

	/**
	 * This class represents the modelled abstract factory pattern. DO NOT
	 * INSTANTIATE!
	 */
	private abstract class PointFactory {
		/**
		 * Wraps the track in a PointOverlayItem whose marker is chosen by type, and appends it to
		 * allItems. Because items are only appended, the special markers end up after the normal
		 * ones. deleteAllButTheSimplePoints depends on that order.
		 */
		protected void addOverlayItem(Track track, OverlayPointType type) {
			if (track != null) {
				PointOverlayItem to = new PointOverlayItem(type, track);
				allItems.add(to);
			}
		}

		public abstract void addNormalPoint(Track track);

		public abstract void addPrimaryNeighbor(Track track);

		public abstract void addSecondaryNeighbor(Track track);

		public abstract void addSelectedPoint(Track track);
	}

	/**
	 * Builds markers for Picture tracks, picking the video or photo variant from isVideo. Callers
	 * choose the factory by the track's runtime class, so the cast to Picture holds for tracks
	 * routed here.
	 */
	private class MediapointFactory extends PointFactory {

		private MediapointFactory() {
		}

		public void addPrimaryNeighbor(Track t) {
			if (t != null) {
				Picture pic = (Picture) t;
				if (pic.isVideo()) {
					addOverlayItem(t, OverlayPointType.PRIMARY_NEIGHBOR_VIDEOPOINT);
				} else {
					addOverlayItem(t, OverlayPointType.PRIMARY_NEIGHBOR_PHOTOPOINT);
				}
			}
		}

		public void addSecondaryNeighbor(Track t) {
			if (t != null) {
				Picture pic = (Picture) t;
				if (pic.isVideo()) {
					addOverlayItem(t, OverlayPointType.SECONDARY_NEIGHBOR_VIDEOPOINT);
				} else {
					addOverlayItem(t, OverlayPointType.SECONDARY_NEIGHBOR_PHOTOPOINT);
				}
			}
		}

		public void addSelectedPoint(Track t) {
			if (t != null) {
				Picture pic = (Picture) t;
				if (pic.isVideo()) {
					addOverlayItem(t, OverlayPointType.SELECTED_POINT_VIDEOPOINT);
				} else {
					addOverlayItem(t, OverlayPointType.SELECTED_POINT_PHOTOPOINT);
				}
			}

		}

		/**
		 * Photos and videos share the PHOTOPOINT type at normal size. That is the type
		 * deleteAllButTheSimplePoints keeps.
		 */
		public void addNormalPoint(Track t) {
			if (t != null) {
				addOverlayItem(t, OverlayPointType.PHOTOPOINT);
			}
		}
	}

	/**
	 * An OverlayItem that remembers its marker category and the track it shows. The hit tests and
	 * tap handlers need both.
	 */
	private static class PointOverlayItem extends OverlayItem implements Comparable<PointOverlayItem> {

		private OverlayPointType type;

		private Track track;

		public PointOverlayItem(OverlayPointType type, Track track) {
			// The title and snippet are null; only the position and the marker are used. Requires
			// a non-null track location.
			super(track.getLocation().toGeoPoint(), null, null);
			// Looks the marker up in the static drawableMap, so the constructor must have filled
			// the map before any item is created.
			setMarker(drawableMap.get(type));
			this.type = type;
			this.track = track;
		}

		public OverlayPointType getType() {
			return type;
		}

		public Track getTrack() {
			return track;
		}

		/**
		 * Orders items by the track's creation time, oldest first.
		 */
		@Override
		public int compareTo(PointOverlayItem another) {
			float difference = getTrack().getCreated().getTime() - another.getTrack().getCreated().getTime();
			return difference == 0f ? 0 : difference > 0f ? 1 : -1;
		}

	}

	/**
	 * Builds markers for Waypoint tracks. Each size category maps to one waypoint type.
	 */
	private class WaypointFactory extends PointFactory {

		private WaypointFactory() {
		}

		@Override
		public void addPrimaryNeighbor(Track t) {
			if (t != null) {
				addOverlayItem(t, OverlayPointType.PRIMARY_NEIGHBOR_WAYPOINT);
			}
		}

		@Override
		public void addSecondaryNeighbor(Track t) {
			if (t != null) {
				addOverlayItem(t, OverlayPointType.SECONDARY_NEIGHBOR_WAYPOINT);
			}
		}

		@Override
		public void addSelectedPoint(Track t) {
			if (t != null) {
				addOverlayItem(t, OverlayPointType.SELECTED_POINT_WAYPOINT);
			}
		}

		@Override
		public void addNormalPoint(Track t) {
			if (t != null) {
				addOverlayItem(t, OverlayPointType.WAYPOINT);
			}
		}

	}

	private enum Direction {
		FORWARD, BACKWARD;
	}

	/**
	 * Marker categories. PRIMARY neighbours sit one position from the selection in the filtered
	 * list, SECONDARY neighbours two positions. WAYPOINT and PHOTOPOINT are the plain markers;
	 * isSpecialMarker treats everything else as tappable.
	 */
	private enum OverlayPointType {
		PRIMARY_NEIGHBOR_PHOTOPOINT,
		PRIMARY_NEIGHBOR_VIDEOPOINT,
		SECONDARY_NEIGHBOR_PHOTOPOINT,
		PRIMARY_NEIGHBOR_WAYPOINT,
		SECONDARY_NEIGHBOR_WAYPOINT,
		SECONDARY_NEIGHBOR_VIDEOPOINT,
		SELECTED_POINT_WAYPOINT,
		SELECTED_POINT_PHOTOPOINT,
		SELECTED_POINT_VIDEOPOINT,
		WAYPOINT,
		PHOTOPOINT,
		VIDEOPOINT;
	}

	/**
	 * Decorates the shared AllPointsProvider so that, while edit mode is on, the track being
	 * edited is removed from every list returned. The overlay therefore never draws or selects the
	 * point being edited.
	 */
	private static class PointOverlayPointProvider implements IPointProvider {

		private boolean editModeOn;
		private Track editedTrack;
		private AllPointsProvider provider;

		public void setEditModeOn(Track editedTrack) {
			this.editModeOn = true;
			this.editedTrack = editedTrack;
		}

		public void setEditModeOff() {
			this.editModeOn = false;
			this.editedTrack = null;
		}

		public PointOverlayPointProvider(Context context, AllPointsProvider provider) {
			this.provider = provider;
		}

		public List<Track> getAllPoints(int tripId, boolean forceUpdate) {
			List<Track> result = provider.getAllPoints(tripId, forceUpdate);
			if (editModeOn) {
				// Removes by equals from the list the provider returned. It has no effect when the
				// edited track is not in the list.
				result.remove(editedTrack);
			}
			return result;
		}

		public List<Track> getFilteredPoints(int tripId, boolean forceUpdate) {
			List<Track> result = provider.getFilteredPoints(tripId, forceUpdate);
			if (editModeOn) {
				result.remove(editedTrack);
			}
			return result;
		}

		public List<Track> getFilteredPointsInArea(int tripId, GeoPoint upperLeft, GeoPoint lowerRight, boolean forceUpdate) {
			List<Track> result = provider.getFilteredPointsInArea(tripId, upperLeft, lowerRight, forceUpdate);
			if (editModeOn) {
				result.remove(editedTrack);
			}
			return result;
		}

		public List<Track> getAllPointsButManualPointsOnRoute(int tripId, boolean forceUpdate) {
			List<Track> result = provider.getAllPointsButManualPointsOnRoute(tripId, forceUpdate);
			if (editModeOn) {
				result.remove(editedTrack);
			}
			return result;
		}

	}

	/**
	 * A queued tap: the index in allItems that was hit, and the time it was seen.
	 */
	private static class TimeStampedIndex implements Comparable<TimeStampedIndex> {
		private int tappedIndex;

		private long timestamp;

		/**
		 * @return the tappedIndex
		 */
		public synchronized int getTappedIndex() {
			return tappedIndex;
		}

		/**
		 * @return the timestamp
		 */
		public synchronized long getTimestamp() {
			return timestamp;
		}

		public TimeStampedIndex(int tappedIndex, long timestamp) {
			this.tappedIndex = tappedIndex;
			this.timestamp = timestamp;
		}

		@Override
		public int compareTo(TimeStampedIndex another) {
			// Orders in reverse by time: the larger timestamp compares as smaller, so the newest
			// entry sits at the head of the priority queue.
			return getTimestamp() > another.getTimestamp()
					? -1
					: another.getTimestamp() > getTimestamp()
							? 1
							: 0;
		}
	}

	/**
	 * Events after which the current selection is kept as set by the event. The selection is not
	 * recomputed from the marker closest to the screen centre.
	 */
	private static List<MapEvent> eventsThatAlreadyChangedTheSelectedPoint = new LinkedList<MapEvent>();

	/**
	 * Longitude and latitude limits in microdegrees (E6), the unit of GeoPoint: 180° and 80°.
	 */
	private static final int LARGEST_LONGITUDE = 180000000;

	private static final int SMALLEST_LATITUDE = 80000000;

	private static final String TAG = PointOverlay.class.getSimpleName();

	/**
	 * The location overlay's marker size. It is passed to the overlap checks in the same argument
	 * slots as the other markers' sizes.
	 */
	private static final int LOCATION_OVERLAY_WIDTH = 17;

	private static final int LOCATION_OVERLAY_HEIGHT = 25;

	/**
	 * Static, so it is shared by every PointOverlay. Each constructor refills it, and cleanUp
	 * empties it for all instances.
	 */
	private static Map<OverlayPointType, Drawable> drawableMap = new HashMap<OverlayPointType, Drawable>();

	/**
	 * Also the time window TapHandler waits for a second tap.
	 */
	private static final int DOUBLE_TAP_INTERVAL = 500;

	static {
		eventsThatAlreadyChangedTheSelectedPoint.add(MapEvent.CURRENT_LOCATION);
		eventsThatAlreadyChangedTheSelectedPoint.add(MapEvent.NEXT_POINT);
		eventsThatAlreadyChangedTheSelectedPoint.add(MapEvent.PREV_POINT);
		eventsThatAlreadyChangedTheSelectedPoint.add(MapEvent.TAP_INSIDE_RECTANGLE);
		eventsThatAlreadyChangedTheSelectedPoint.add(MapEvent.DOUBLE_TAP_INSIDE_RECTANGLE);
		eventsThatAlreadyChangedTheSelectedPoint.add(MapEvent.DOUBLE_TAP_SELECTED_POINT);
		eventsThatAlreadyChangedTheSelectedPoint.add(MapEvent.SELECT_POINT_FROM_WAYPOINT_LIST);
		eventsThatAlreadyChangedTheSelectedPoint.add(MapEvent.ZOOM_IN);
		eventsThatAlreadyChangedTheSelectedPoint.add(MapEvent.ZOOM_OUT);
		eventsThatAlreadyChangedTheSelectedPoint.add(MapEvent.CHANGE_VIEW_SETTINGS);
	}

	// all the listeners
	private List<SelectedPointListener> allListeners = new ArrayList<SelectedPointListener>();

	// the registered tap listeners
	private List<TapListener> allTapListeners = new ArrayList<TapListener>();

	/**
	 * Plain markers first, then the special markers for the selection and its neighbours.
	 * createItem and size read this list for populate(). Tap indices refer to positions in it.
	 */
	private List<PointOverlayItem> allItems;

	// the selected point by the user
	private Track selectedPoint = null;

	// the last known selected point
	private Track lastSelectedPoint = null;

	/**
	 * The trip's most recent track, refreshed from the DAO. It serves as the current-location
	 * fallback whenever nothing is selected.
	 */
	private Track lastTrack;

	/**
	 * Every point lookup in this class goes through this wrapper, so the edited track is excluded
	 * consistently.
	 */
	private PointOverlayPointProvider allPointsProvider;

	private boolean editModeOn = false;

	private CustomMapView mapView;

	// avoid too many updates
	private boolean shouldUpdateStatusBar = true;

	/*
	 * boolean value to ensure that the double tap zoom action on a selected
	 * point will behave as a toggle button
	 */
	public boolean doubleTappedSelectedPoint = false;

	/* stores zoom level after double tap on a selected point */
	private int zoomLevelWhenDoubleTappedSelectedPoint = 0;

	private Thread doubleTapThread;

	private TapHandler doubleTapHandler;

	private LongTapHandler longTapHandler = new LongTapHandler(this);

	private TouchHandler tapHandler = new TouchHandler(this);

	private int tripId;

	/**
	 * Maps a track's runtime class (Waypoint or Picture) to its marker factory. A track of any
	 * other class would make the get return null.
	 */
	private Map<Object, PointFactory> pointFactoryMap = new HashMap<Object, PointFactory>();

	private TrackDao trackDao;

	public boolean isEditModeOn() {
		return editModeOn;
	}

	/**
	 * Records START_EDIT_MODE as the last event before refreshing the markers. START_EDIT_MODE is
	 * not in eventsThatAlreadyChangedTheSelectedPoint, so the selection is recomputed from the
	 * screen centre, now without the edited track.
	 */
	public void setEditModeOn(Track edited) {
		editModeOn = true;
		allPointsProvider.setEditModeOn(edited);
		mapView.setLastEvent(MapEvent.START_EDIT_MODE);
		addSelectedPointAndNeighbours(false);
	}

	public void setEditModeOff() {
		editModeOn = false;
		allPointsProvider.setEditModeOff();
	}

	/**
	 * Releases the map view, items and listeners, and stops the tap thread. Once this has run,
	 * draw and the touch paths would hit null fields. Clearing the static drawableMap also removes
	 * the markers every other instance uses.
	 */
	public synchronized void cleanUp() {
		if (pointFactoryMap != null) {
			pointFactoryMap.clear();
		}
		if (drawableMap != null) {
			drawableMap.clear();
		}
		mapView = null;
		if (allItems != null) {
			allItems.clear();
		}
		allItems = null;
		if (allTapListeners != null) {
			allTapListeners.clear();
			allTapListeners = null;
		}
		if (allListeners != null) {
			allListeners.clear();
			allListeners = null;
		}
		// stopMe unblocks the tap thread; the thread then clears and drops its own queue.
		if (doubleTapHandler != null) {
			doubleTapHandler.stopMe();
			doubleTapHandler = null;
		}
		doubleTapThread = null;
	}

	/**
	 * Starts the tap thread and reads the last track from the DAO. A PointOverlay is therefore
	 * live as soon as it is constructed.
	 */
	public PointOverlay(final Context context, final int tripId, final CustomMapView mapView,
			AllPointsProvider allPointsProvider) {
		// The bitmap passed to super is only the default marker. Each item replaces it with its
		// type's drawable through setMarker.
		super(new BitmapDrawable(BitmapFactory.decodeResource(context.getResources(),
				R.drawable.gm_normal_waypoint)));
		this.mapView = mapView;
		this.tripId = tripId;
		this.allItems = new ArrayList<PointOverlayItem>();
		this.allPointsProvider = new PointOverlayPointProvider(context, allPointsProvider);
		trackDao = PersistenceClient.getDaoFactory().getTrackDao();
		lastTrack = trackDao.getLastTrack(tripId, false, false);
		// set up registry for factories
		pointFactoryMap.put(Waypoint.class, new WaypointFactory());
		// Tracks are dispatched by exact class, so the registry needs one entry per concrete Track
		// class that reaches this overlay.
		pointFactoryMap.put(Picture.class, new MediapointFactory());
		// set up drawable map
		drawableMap.put(OverlayPointType.SELECTED_POINT_PHOTOPOINT, context.getResources()
				.getDrawable(R.drawable.mps_foto_wp_big));
		Drawable temp = context.getResources().getDrawable(R.drawable.mps_wp_big);
		temp.setBounds(-6, -6, 6, 6);
		drawableMap.put(OverlayPointType.SELECTED_POINT_WAYPOINT, temp);
		drawableMap.put(OverlayPointType.SELECTED_POINT_VIDEOPOINT, context.getResources()
				.getDrawable(R.drawable.mps_video_marker_large));
		drawableMap.put(OverlayPointType.PRIMARY_NEIGHBOR_WAYPOINT,
				context.getResources().getDrawable(R.drawable.mps_wp_medium));
		drawableMap.put(OverlayPointType.PRIMARY_NEIGHBOR_PHOTOPOINT, context.getResources()
				.getDrawable(R.drawable.mps_foto_wp_medium));
		drawableMap.put(OverlayPointType.PRIMARY_NEIGHBOR_VIDEOPOINT, context.getResources()
				.getDrawable(R.drawable.mps_video_marker_medium));
		drawableMap.put(OverlayPointType.SECONDARY_NEIGHBOR_PHOTOPOINT, context.getResources()
				.getDrawable(R.drawable.mps_foto_wp_small));
		drawableMap.put(OverlayPointType.SECONDARY_NEIGHBOR_WAYPOINT,
				context.getResources().getDrawable(R.drawable.mps_wp_small));
		drawableMap.put(OverlayPointType.SECONDARY_NEIGHBOR_VIDEOPOINT, context.getResources()
				.getDrawable(R.drawable.mps_video_marker_small));
		// Anchors the marker drawables at their bottom centre, which hitTest matches by treating
		// the item's point as the middle of the marker's lower edge.
		for (Drawable d : drawableMap.values()) {
			boundCenterBottom(d);
		}
		// PHOTOPOINT and WAYPOINT share one drawable instance.
		Drawable normal = context.getResources().getDrawable(R.drawable.mps_round_small_circle);
		boundCenter(normal);
		drawableMap.put(OverlayPointType.PHOTOPOINT, normal);
		drawableMap.put(OverlayPointType.WAYPOINT, normal);
		// Must run before any tap can arrive, because handleTapAt enqueues on doubleTapHandler.
		initTappingQueue();
		notifySelectedPointListeners();
		for (Drawable d : drawableMap.values()) {
			boundCenterBottom(d);
		}
	}

	/**
	 * Feeds every event to both gesture detectors, then always defers to ItemizedOverlay's own
	 * handling, so map panning still works.
	 */
	@Override
	public boolean onTouchEvent(MotionEvent event, MapView mapView) {
		TimeStampedCoordinate timeStampedCoordinate = new TimeStampedCoordinate(
				System.currentTimeMillis(), event.getX(), event.getY());

		if (event.getAction() == MotionEvent.ACTION_DOWN) {
			longTapHandler.recordFirstTouch(timeStampedCoordinate);
			tapHandler.processTouchDown(timeStampedCoordinate);
		} else if (event.getAction() == MotionEvent.ACTION_MOVE) {
			// Only MOVE events advance the long-press check.
			longTapHandler.processTouch(timeStampedCoordinate);
		} else if (event.getAction() == MotionEvent.ACTION_UP) {
			// Lifting the finger ends any long-press candidate. The tap check uses the position
			// recorded at DOWN.
			longTapHandler.resetHandler();
			tapHandler.processTouchUp(timeStampedCoordinate);
		}
		return super.onTouchEvent(event, mapView);
	}

	/**
	 * An index outside the filtered list leaves the selection unchanged. The last event is still
	 * set to SELECT_POINT_FROM_WAYPOINT_LIST, so the next refresh keeps the selection instead of
	 * picking the marker nearest the centre.
	 */
	public void setSelectedPoint(int index) {
		if (index >= 0 && index < allPointsProvider.getFilteredPoints(tripId, false).size()) {
			selectedPoint = allPointsProvider.getFilteredPoints(tripId, false).get(index);
			if (selectedPoint.getLocation() != null) {
				mapView.animateToAndUpdateOverlays(selectedPoint.getLocation().toGeoPoint());
			}
		}
		mapView.setLastEvent(MapEvent.SELECT_POINT_FROM_WAYPOINT_LIST);
	}

	/**
	 * Clears the selection and shows the accuracy circle for the last recorded track instead.
	 */
	public void setSelectedPointToLastLocation() {
		selectedPoint = null;
		mapView.setLastEvent(MapEvent.SELECT_POINT_FROM_WAYPOINT_LIST);
		mapView.getCurrentLocationOverlay().setDrawDot(false);
		mapView.getAccuracyOverlay().setAccuracyPoint(lastTrack);
	}

	/**
	 * Refreshes the special markers before every draw. Listeners are notified at most once after
	 * each updatePoints, which sets shouldUpdateStatusBar back to true.
	 */
	@Override
	public synchronized void draw(Canvas canvas, MapView mapView, boolean shadow) {
		addSelectedPointAndNeighbours(false);
		if (shouldUpdateStatusBar) {
			notifySelectedPointListeners();
			shouldUpdateStatusBar = false;
		}
		super.draw(canvas, mapView, false);
	}

	/**
	 * Rebuilds the special markers. With noNeighbors true, which is the updatePoints path,
	 * allItems has just been rebuilt from plain markers, so nothing is removed and listeners are
	 * not notified. When called from draw it only acts if the selection would change. It then
	 * drops the old specials and adds new ones.
	 */
	private void addSelectedPointAndNeighbours(boolean noNeighbors) {
		Track currentSelectedPoint = null;
		// The marker closest to the screen centre becomes the candidate selection only in free
		// browsing. That excludes following mode, a CURRENT_LOCATION event, and the events that
		// have set the selection themselves.
		if (!mapView.isFollowingModeOn()
				&& mapView.getLastEvent() != MapEvent.CURRENT_LOCATION
				&& !eventsThatAlreadyChangedTheSelectedPoint.contains(mapView.getLastEvent())) {
			currentSelectedPoint = getClosestTrackToScreenCenter();
		}
		// Example: the user pans so that a different marker is nearest the centre.
		// currentSelectedPoint then differs from selectedPoint and the markers are rebuilt. With
		// no change since the last pass, both comparisons fail and the method does nothing beyond
		// updating lastSelectedPoint.
		if (noNeighbors || currentSelectedPoint != null && selectedPoint != currentSelectedPoint || selectedPoint != lastSelectedPoint) {
			if (noNeighbors
					|| (currentSelectedPoint != null && selectedPoint != currentSelectedPoint || selectedPoint != lastSelectedPoint)) {
				LoggingUtil.d(TAG, "Selected point was changed.");
				// Refreshed on every rebuild, because the current-location branch and the overlap
				// checks below depend on the latest recorded track.
				lastTrack = trackDao.getLastTrack(tripId, true, false);
				if (!mapView.isFollowingModeOn()
						&& mapView.getLastEvent() != MapEvent.CURRENT_LOCATION) {
					if (!eventsThatAlreadyChangedTheSelectedPoint.contains(mapView.getLastEvent())) {
						selectedPoint = currentSelectedPoint;
					}
					// Special markers are always at the tail of allItems, so trimming the tail
					// leaves the plain markers intact.
					if (!noNeighbors) {
						deleteAllButTheSimplePoints();
					}
					if (selectedPoint != null) {
						// Once placed, the selected marker decides which neighbours are skipped
						// for overlap.
						pointFactoryMap.get(selectedPoint.getClass()).addSelectedPoint(
								selectedPoint);
						mapView.getAccuracyOverlay().setAccuracyPoint(selectedPoint);
						// The neighbours are positions around the selection in the filtered list.
						// The search relies on that list being sorted in the order binarySearch
						// expects. A track not found gives a negative index, and getNeighbor then
						// returns null for each direction.
						int index = Collections.binarySearch(
								allPointsProvider.getFilteredPoints(tripId, false), selectedPoint);
						Track primaryLeft = getNeighbor(Direction.BACKWARD, index, 1);
						Track primaryRight = getNeighbor(Direction.FORWARD, index, 1);
						Track secondaryLeft = getNeighbor(Direction.BACKWARD, index, 2);
						Track secondaryRight = getNeighbor(Direction.FORWARD, index, 2);
						// Each neighbour is shown only if its marker does not overlap a larger or
						// earlier-placed one. The right primary additionally requires a left
						// primary, and both secondaries require both primaries.
						if (primaryLeft != null
								&& !checkOverlapSelectedPrimary(selectedPoint, primaryLeft)) {
							pointFactoryMap.get(primaryLeft.getClass())
									.addPrimaryNeighbor(primaryLeft);
						}
						if (primaryLeft != null && primaryRight != null
								&& !checkOverlapPrimary(primaryLeft, primaryRight)
								&& !checkOverlapSelectedPrimary(selectedPoint, primaryRight)) {
							pointFactoryMap.get(primaryRight.getClass()).addPrimaryNeighbor(
									primaryRight);
						}
						if (secondaryLeft != null && primaryRight != null
								&& primaryLeft != null
								&& !checkOverlapPrimarySecondary(primaryRight, secondaryLeft)
								&& !checkOverlapPrimarySecondary(primaryLeft, secondaryLeft)
								&& !checkOverlapSelectedSecondary(selectedPoint, secondaryLeft)) {
							pointFactoryMap.get(secondaryLeft.getClass()).addSecondaryNeighbor(
									secondaryLeft);
						}
						if (secondaryRight != null && secondaryLeft != null
								&& primaryRight != null && primaryLeft != null
								&& !checkOverlapSecondary(secondaryLeft, secondaryRight)
								&& !checkOverlapPrimarySecondary(primaryRight, secondaryRight)
								&& !checkOverlapPrimarySecondary(primaryLeft, secondaryRight)
								&& !checkOverlapSelectedSecondary(selectedPoint, secondaryRight)) {
							pointFactoryMap.get(secondaryRight.getClass()).addSecondaryNeighbor(
									secondaryRight);
						}
						// Shows the current-location dot only when the last recorded track
						// overlaps one of the candidate markers around the selection.
						if (lastTrack != null
								&& (secondaryRight != null
										&& checkOverlapLastLocationSecondary(lastTrack,
												secondaryRight)
										|| secondaryLeft != null
										&& checkOverlapLastLocationSecondary(lastTrack,
												secondaryLeft)
										|| primaryRight != null
										&& checkOverlapLastLocationPrimary(lastTrack, primaryRight)
										|| primaryLeft != null
										&& checkOverlapLastLocationPrimary(lastTrack, primaryLeft) || selectedPoint != null
										&& checkOverlapLastLocationSelectedPoint(lastTrack,
												selectedPoint))) {
							mapView.getCurrentLocationOverlay().setDrawDot(true);
						} else {
							mapView.getCurrentLocationOverlay().setDrawDot(false);
						}
					}
					else if (!mapView.isFollowingModeOn()
							&& mapView.getLastEvent() != MapEvent.CURRENT_LOCATION
							&& (lastTrack == null || !mapView.getCurrentLocationOverlay()
									.isVisible())) {
						// No selection and no visible location to show, so the accuracy circle is
						// removed.
						mapView.getAccuracyOverlay().setAccuracyPoint(null);
					} else {
						// No selection, but a current location exists: the accuracy circle follows
						// the last track instead.
						mapView.getAccuracyOverlay().setAccuracyPoint(lastTrack);
						if (mapView.getCurrentLocationOverlay().isDrawDot()) {
							mapView.getCurrentLocationOverlay().setDrawDot(false);
						}
					}
				} else {
					// In following mode, or after a CURRENT_LOCATION event, the last track acts as
					// the selection. The neighbours are the last and second-to-last filtered
					// points.
					if (lastTrack != null) {
						// Passing the list size as the index makes BACKWARD with n=1 return the
						// last element and n=2 the one before it. Example: size 5 gives indices 4
						// and 3.
						Track primaryN = getNeighbor(Direction.BACKWARD,
								allPointsProvider.getFilteredPoints(tripId, false).size(), 1);
						Track secondaryN = getNeighbor(Direction.BACKWARD,
								allPointsProvider.getFilteredPoints(tripId, false).size(), 2);
						if (primaryN != null
								&& !checkOverlapLastLocationPrimary(lastTrack, primaryN)) {
							pointFactoryMap.get(primaryN.getClass()).addPrimaryNeighbor(primaryN);
						}
						if (primaryN != null && secondaryN != null
								&& !checkOverlapPrimarySecondary(primaryN, secondaryN)
								&& !checkOverlapLastLocationSecondary(lastTrack, secondaryN)) {
							pointFactoryMap.get(secondaryN.getClass())
									.addSecondaryNeighbor(secondaryN);
						}
						// The current-location overlay takes the role of the selected marker here,
						// and any selected track is dropped.
						mapView.changeCurrentLocationOverlay(lastTrack);
						mapView.getAccuracyOverlay().setAccuracyPoint(lastTrack);
						if (selectedPoint != null) {
							selectedPoint = null;
						}
						if (mapView.getCurrentLocationOverlay().isDrawDot()) {
							mapView.getCurrentLocationOverlay().setDrawDot(false);
						}
					}
				}
				if (!noNeighbors) {
					notifySelectedPointListeners();
					if (shouldUpdateStatusBar) {
						shouldUpdateStatusBar = false;
					}
				}
				// Makes ItemizedOverlay re-read size() and createItem, so the markers added above
				// appear on the next draw.
				populate();
			}
			// Remembered for the next pass, so that a selection changed from elsewhere, such as a
			// tap or next/previous, triggers a rebuild.
			lastSelectedPoint = selectedPoint;
		}
	}

	/**
	 * Reports the selection with its index in the filtered list and the list size. The index is -1
	 * when nothing is selected, and negative when binarySearch does not find the track.
	 */
	public void notifySelectedPointListeners() {
		int index = -1;
		if (selectedPoint != null) {
			index = Collections.binarySearch(allPointsProvider.getFilteredPoints(tripId, false),
					selectedPoint);
		}
		int size = allPointsProvider.getFilteredPoints(tripId, false).size();
		for (SelectedPointListener l : allListeners) {
			l.onSelectedPointChanged(selectedPoint, index, size);
		}
	}

	private void notifyTapListeners(Track t) {
		for (TapListener tl : allTapListeners) {
			tl.onTap(t);
		}
	}

	private void notifyDoubleTapListeners(Track t) {
		for (TapListener tl : allTapListeners) {
			tl.onDoubleTap(t);
		}
	}

	private void notifyLongTapListeners(Track t) {
		for (TapListener tl : allTapListeners) {
			tl.onLongTap(t);
		}
	}

	/**
	 * Registers a tap listener that is notified about taps, double taps and
	 * long taps on the special markers of this overlay.
	 * 
	 * @param tl
	 *            the new tap listener
	 */
	public void addTapListener(TapListener tl) {
		allTapListeners.add(tl);
	}

	public void addSelectedPointListener(SelectedPointListener spl) {
		allListeners.add(spl);
	}

	/**
	 * Linear scan over all markers, plain ones included. Returns null when allItems is empty.
	 */
	private Track getClosestTrackToScreenCenter() {
		double minDistance = Double.MAX_VALUE;
		Track closestTrack = null;
		for (PointOverlayItem oi : allItems) {
			double distance = MapUtils.computeApproxDistanceInPixelsToScreenCetner(oi.getTrack()
					.getLocation().toGeoPoint(), mapView);
			if (distance < minDistance) {
				minDistance = distance;
				closestTrack = oi.getTrack();
			}
		}
		return closestTrack;
	}

	/**
	 * The overlap checks pass each marker's width and height in the same argument slots. 60x69 is
	 * used for the selected marker, 35x45 for primaries, 27x35 for secondaries, and the
	 * LOCATION_OVERLAY constants for the current location.
	 */
	private boolean checkOverlapLastLocationSecondary(Track lastLocation, Track secondary) {
		return MapUtils.pointMarkersAreOverlapped(mapView, mapView.getZoomLevel(),
				lastLocation.getLocation().toGeoPoint(), secondary.getLocation().toGeoPoint(),
				LOCATION_OVERLAY_WIDTH, LOCATION_OVERLAY_HEIGHT, 35, 45);
	}

	private boolean checkOverlapLastLocationPrimary(Track lastLocation, Track primary) {
		return MapUtils.pointMarkersAreOverlapped(mapView, mapView.getZoomLevel(),
				lastLocation.getLocation().toGeoPoint(), primary.getLocation().toGeoPoint(),
				LOCATION_OVERLAY_WIDTH, LOCATION_OVERLAY_HEIGHT, 35, 45);
	}

	private boolean checkOverlapLastLocationSelectedPoint(Track lastLocation, Track selectedPoint) {
		return MapUtils.pointMarkersAreOverlapped(mapView, mapView.getZoomLevel(),
				lastLocation.getLocation().toGeoPoint(), selectedPoint.getLocation().toGeoPoint(),
				LOCATION_OVERLAY_WIDTH, LOCATION_OVERLAY_HEIGHT, 60, 69);
	}

	private boolean checkOverlapSelectedPrimary(Track selectedPoint, Track primaryNeighbor) {
		return MapUtils.pointMarkersAreOverlapped(mapView, mapView.getZoomLevel(),
				selectedPoint.getLocation().toGeoPoint(), primaryNeighbor.getLocation()
						.toGeoPoint(), 60, 69, 35, 45);
	}

	private boolean checkOverlapSelectedSecondary(Track selectedPoint, Track secondaryNeighbor) {
		return MapUtils.pointMarkersAreOverlapped(mapView, mapView.getZoomLevel(),
				selectedPoint.getLocation().toGeoPoint(), secondaryNeighbor.getLocation()
						.toGeoPoint(), 60, 69, 27, 35);
	}

	private boolean checkOverlapPrimarySecondary(Track primary, Track secondary) {
		return MapUtils.pointMarkersAreOverlapped(mapView, mapView.getZoomLevel(),
				primary.getLocation().toGeoPoint(), secondary.getLocation().toGeoPoint(),
				35, 45, 27, 35);
	}

	private boolean checkOverlapPrimary(Track firstPrimary, Track secondPrimary) {
		return MapUtils.pointMarkersAreOverlapped(mapView, mapView.getZoomLevel(), firstPrimary
				.getLocation().toGeoPoint(), secondPrimary.getLocation().toGeoPoint(),
				35, 45, 35, 45);
	}

	private boolean checkOverlapSecondary(Track firstSecondary, Track secondSecondary) {
		return MapUtils.pointMarkersAreOverlapped(mapView, mapView.getZoomLevel(), firstSecondary
				.getLocation().toGeoPoint(), secondSecondary.getLocation().toGeoPoint(),
				27, 35, 27, 35);
	}

	/**
	 * Removes trailing items until a WAYPOINT or PHOTOPOINT is reached. This relies on every
	 * special marker having been appended after all plain ones.
	 */
	private void deleteAllButTheSimplePoints() {
		while (allItems.size() > 0
				&& !OverlayPointType.WAYPOINT.equals(allItems.get(allItems.size() - 1).getType())
				&& !OverlayPointType.PHOTOPOINT.equals(allItems.get(allItems.size() - 1).getType())) {
			allItems.remove(allItems.size() - 1);
		}
	}

	public Track getLastTrack() {
		return lastTrack;
	}

	/**
	 * Sets the selected point to the next neighbour in the trip.
	 */
	public void goToNextPoint() {
		// The event is set before the selection changes, so the next refresh keeps the chosen
		// point instead of the one nearest the centre.
		mapView.setLastEvent(MapEvent.NEXT_POINT);
		if (selectedPoint != null) {
			// Index of the track after the selection in the filtered list.
			int selectedPointIndexInAllTripTracksList = findSelectedPointIndex() + 1;
			// Past the end of the list, the method tries to switch to the current location
			// instead.
			if (selectedPointIndexInAllTripTracksList < allPointsProvider.getFilteredPoints(tripId,
					false).size()) {
				Track nextPoint = allPointsProvider.getFilteredPoints(tripId, false).get(
						selectedPointIndexInAllTripTracksList);
				if (!MapUtils.isInCurrentWindowFrame(nextPoint.getLocation().toGeoPoint(), 40,
						mapView)) {
					mapView.animateToAndUpdateOverlays(nextPoint.getLocation().toGeoPoint());
				}
				selectedPoint = nextPoint;
			} else {
				// Switches to current-location mode only when the last track and the last
				// track-route point have the same creation time.
				Track lastTrackRoutePoint = PersistenceClient.getDaoFactory().getTrackDao()
						.getLastTrackRoutePoint(tripId);
				lastTrack = PersistenceClient.getDaoFactory().getTrackDao()
						.getLastTrack(tripId, false, false);
				if (lastTrackRoutePoint != null
						&& lastTrack.getCreated().equals(lastTrackRoutePoint.getCreated())) {
					selectedPoint = null;
					mapView.setLastEvent(MapEvent.CURRENT_LOCATION);
					// Following mode is turned back on only for a live trip while recording is
					// active.
					if (!mapView.isStartedFromArchiveTrip()
							&& TrackRouteClient.getTrackRouteService().isRecording()) {
						mapView.setFollowingModeOn(true);
						mapView.getCurrentLocationOverlay().setAnimating(true);
					}
					if (!MapUtils.isInCurrentWindowFrame(lastTrack.getLocation().toGeoPoint(), 40,
							mapView)) {
						mapView.animateToAndUpdateOverlays(lastTrack.getLocation().toGeoPoint());
					} else {
						mapView.updateOverlays(false);
					}
				}
			}
		}
	}

	/**
	 * With a selection, steps one point back and stops at the first point. With no selection, as
	 * in current-location mode, it jumps to the last filtered point and leaves following mode.
	 */
	public void goToPrevPoint() {
		mapView.setLastEvent(MapEvent.PREV_POINT);
		if (selectedPoint != null) {
			int selectedPointIndexInAllTripTracksList = findSelectedPointIndex() - 1;
			if (selectedPointIndexInAllTripTracksList >= 0) {
				Track nextPoint = allPointsProvider.getFilteredPoints(tripId, false).get(
						selectedPointIndexInAllTripTracksList);
				if (!MapUtils.isInCurrentWindowFrame(nextPoint.getLocation().toGeoPoint(), 40,
						mapView)) {
					mapView.animateToAndUpdateOverlays(nextPoint.getLocation().toGeoPoint());
				}
				selectedPoint = nextPoint;
			}

		} else if (allPointsProvider.getFilteredPoints(tripId, false).size() > 0) {

			// turn off following mode
			if (mapView.isFollowingModeOn()) {
				mapView.setFollowingModeOn(false);
				mapView.getCurrentLocationOverlay().setAnimating(false);
			}

			// This becomes the selection with PREV_POINT as the last event, so it is not replaced
			// on the next refresh.
			Track lastPoint = allPointsProvider.getFilteredPoints(tripId, false).get(
					allPointsProvider.getFilteredPoints(tripId, false).size() - 1);

			if (!MapUtils.isInCurrentWindowFrame(lastPoint.getLocation().toGeoPoint(), 40, mapView)) {
				mapView.animateToAndUpdateOverlays(lastPoint.getLocation().toGeoPoint());
			}

			selectedPoint = lastPoint;
		}
	}

	private int findSelectedPointIndex() {
		return Collections.binarySearch(allPointsProvider.getFilteredPoints(tripId, false),
				selectedPoint);
	}

	/**
	 * Returns the point n positions before or after selectedIndex in the filtered list, or null
	 * when that position is out of range. Example: size 5, index 3, FORWARD n=2 needs index 5 and
	 * gives null. A negative selectedIndex can pass the FORWARD check, and the resulting
	 * IndexOutOfBoundsException is caught and turned into null.
	 */
	private Track getNeighbor(Direction d, int selectedIndex, int n) {
		try {
			switch (d) {
				case FORWARD:
					if (allPointsProvider.getFilteredPoints(tripId, false).size() - 1 >= selectedIndex
							+ n) {
						return allPointsProvider.getFilteredPoints(tripId, false).get(
								selectedIndex + n);
					}
					break;
				case BACKWARD:
					if (selectedIndex - n >= 0) {
						return allPointsProvider.getFilteredPoints(tripId, false).get(
								selectedIndex - n);
					}
					break;
			}
		} catch (IndexOutOfBoundsException e) {
			LoggingUtil.e(TAG, "Array index out of bounds", e);
		}
		return null;
	}

	/**
	 * Rebuilds all markers for the visible area. Plain markers come first from the provider, then
	 * the special markers are added without notifying listeners. Listener notification is deferred
	 * to the next draw through shouldUpdateStatusBar.
	 */
	public synchronized void updatePoints(Projection projection, int zoomLevel,
			boolean forceUpdate) {
		// The screen's corner pixels converted to map coordinates give the visible bounding box.
		GeoPoint upperLeft = projection.fromPixels(0, 0);
		GeoPoint lowerRight = projection.fromPixels(mapView.getWidth(), mapView.getHeight());
		// A box whose upper-left corner lies south or east of its lower-right corner cannot be
		// queried as a simple range. The query then falls back to latitudes ±80° and longitudes
		// from just above -180° to 180°.
		if (upperLeft.getLatitudeE6() < lowerRight.getLatitudeE6()
				|| upperLeft.getLongitudeE6() > lowerRight.getLongitudeE6()) {
			upperLeft = new GeoPoint(SMALLEST_LATITUDE, -LARGEST_LONGITUDE + 1);
			lowerRight = new GeoPoint(-SMALLEST_LATITUDE, LARGEST_LONGITUDE);
		}
		List<? extends Track> allTracks = allPointsProvider.getFilteredPointsInArea(tripId,
				upperLeft,
				lowerRight, forceUpdate);
		// Clearing first means the specials added afterwards land at the tail. That ordering is
		// what deleteAllButTheSimplePoints and the tap scans depend on.
		allItems.clear();
		if (allTracks != null) {
			for (Track t : allTracks) {
				pointFactoryMap.get(t.getClass()).addNormalPoint(t);
			}
		}
		addSelectedPointAndNeighbours(true);
		shouldUpdateStatusBar = true;
	}

	/**
	 * Called by populate() for each index below size().
	 */
	@Override
	protected OverlayItem createItem(int i) {
		return allItems.get(i);
	}

	/**
	 * Scans from the end of allItems so that special markers, which sit at the tail, are tested
	 * first. Only the first hit is reported, and plain markers are never hit.
	 */
	private void handleLongPressAt(TimeStampedCoordinate c) {
		int counter = allItems.size() - 1;
		Point p = new Point();
		while (counter >= 0) {
			PointOverlayItem currentItem = allItems.get(counter);
			if (isSpecialMarker(currentItem)) {
				mapView.getProjection().toPixels(currentItem.getPoint(), p);
				if (hitTest(currentItem, drawableMap.get(currentItem.getType()), (int) c.x,
						((int) c.y))) {
					notifyLongTapListeners(currentItem.getTrack());
					return;
				}
			}
			counter--;
		}
	}

	/**
	 * Finds the special marker under the tap, scanning from the end, and queues its index for
	 * TapHandler. The single/double-tap decision is made there after the wait.
	 */
	private void handleTapAt(TimeStampedCoordinate c) {
		int counter = allItems.size() - 1;
		Point p = new Point();
		while (counter >= 0) {
			PointOverlayItem currentItem = allItems.get(counter);
			if (isSpecialMarker(currentItem)) {
				mapView.getProjection().toPixels(currentItem.getPoint(), p);
				if (hitTest(currentItem, drawableMap.get(currentItem.getType()), (int) c.x,
						((int) c.y))) {
					doubleTapHandler.addTapCall(new TimeStampedIndex(counter, System
							.currentTimeMillis()));
					break;
				}
			}
			counter--;
		}
		LoggingUtil.d(TAG, "handling a single tap at " + c.x + " " + c.y);
	}

	/**
	 * The hit area is the marker's intrinsic-size rectangle, sitting above the item's point and
	 * centred on it horizontally. Example: point (100,200) with a 20x30 marker accepts 90<x<110
	 * and 170<y<200; the bounds are exclusive.
	 */
	@Override
	protected boolean hitTest(OverlayItem item, Drawable marker, int hitX, int hitY) {

		boolean result = false;
		Point p = new Point();
		mapView.getProjection().toPixels(item.getPoint(), p);

		if ((marker != null) && (p != null)) {
			/* Touch occurs inside the marker rectangle. */
			if (hitY < p.y && hitY > p.y - marker.getIntrinsicHeight() && hitX > p.x - marker.getIntrinsicWidth()/2 && hitX < p.x + marker.getIntrinsicWidth()/2) {
				result = true;
			} else {
				result = false;
			}
		}

		return result;
	}

	/**
	 * Plain categories are excluded, so only the selected and neighbour markers react to touches.
	 */
	private boolean isSpecialMarker(PointOverlayItem poi) {
		return !Arrays.asList(OverlayPointType.WAYPOINT, OverlayPointType.PHOTOPOINT,
				OverlayPointType.VIDEOPOINT).contains(poi.getType());
	}

	/**
	 * Handle a single tap event at the given index. Automatically starts an
	 * animation if the touched point is out of the current map view.
	 * 
	 * @param index
	 *            the index where the tap occurred
	 */
	private synchronized void handleTapEvent(int index) {
		// Runs on the tap thread about 500 ms after the touch, so allItems may have been rebuilt
		// meanwhile. The bounds check keeps a stale index from throwing.
		if (allItems != null && index >= 0 && index < allItems.size()) {
			PointOverlayItem item = allItems.get(index);
			notifyTapListeners(item.getTrack());
			// Tapping a neighbour leaves following mode. Within the 40-unit frame margin it
			// selects the neighbour directly; otherwise it only pans there with
			// TAP_OUTSIDE_RECTANGLE, which is not in the keep-selection list, so the refresh after
			// panning selects the marker nearest the centre.
			if (item.getType() == OverlayPointType.PRIMARY_NEIGHBOR_PHOTOPOINT
					|| item.getType() == OverlayPointType.PRIMARY_NEIGHBOR_VIDEOPOINT
					|| item.getType() == OverlayPointType.SECONDARY_NEIGHBOR_VIDEOPOINT
					|| item.getType() == OverlayPointType.PRIMARY_NEIGHBOR_WAYPOINT
					|| item.getType() == OverlayPointType.SECONDARY_NEIGHBOR_PHOTOPOINT
					|| item.getType() == OverlayPointType.SECONDARY_NEIGHBOR_WAYPOINT) {

				// turn off following mode
				if (mapView.isFollowingModeOn()) {
					mapView.setFollowingModeOn(false);
					mapView.getCurrentLocationOverlay().setAnimating(false);
				}

				if (!MapUtils.isInCurrentWindowFrame(item.getTrack().getLocation().toGeoPoint(),
						40, mapView)) {
					mapView.setLastEvent(MapEvent.TAP_OUTSIDE_RECTANGLE);
					mapView.animateToAndUpdateOverlays(item.getTrack().getLocation().toGeoPoint());
				} else {
					selectedPoint = item.getTrack();
					mapView.setLastEvent(MapEvent.TAP_INSIDE_RECTANGLE);
				}
			}
			// postInvalidate is used because this method runs on the tap thread, not the UI
			// thread.
			mapView.postInvalidate();
		}
	}

	/**
	 * Handle a double tap event at the given index.
	 * 
	 * @param index
	 *            the index on which double tap occurred
	 */
	private synchronized void handleDoubleTapEvent(int index) {
		// The same stale-index guard as in handleTapEvent, since this also runs after the
		// double-tap wait.
		if (allItems == null || index < 0 || index >= allItems.size()) {
			return;
		}
		PointOverlayItem item = allItems.get(index);
		notifyDoubleTapListeners(item.getTrack());
		if (item.getType() == OverlayPointType.PRIMARY_NEIGHBOR_PHOTOPOINT
				|| item.getType() == OverlayPointType.PRIMARY_NEIGHBOR_WAYPOINT
				|| item.getType() == OverlayPointType.SECONDARY_NEIGHBOR_PHOTOPOINT
				|| item.getType() == OverlayPointType.SECONDARY_NEIGHBOR_WAYPOINT
				|| item.getType() == OverlayPointType.PRIMARY_NEIGHBOR_VIDEOPOINT
				|| item.getType() == OverlayPointType.SECONDARY_NEIGHBOR_VIDEOPOINT) {
			// A double tap on a visible neighbour selects it and centres the map on it. Off-frame
			// neighbours are ignored.
			if (MapUtils.isInCurrentWindowFrame(item.getTrack().getLocation().toGeoPoint(), 40,
					mapView)) {
				mapView.setLastEvent(MapEvent.DOUBLE_TAP_INSIDE_RECTANGLE);
				selectedPoint = item.getTrack();
				mapView.animateToAndUpdateOverlays(item.getTrack().getLocation().toGeoPoint());
			}
		}
		// animate to double tapped selected point
		else if (item.getType() == OverlayPointType.SELECTED_POINT_PHOTOPOINT
				|| item.getType() == OverlayPointType.SELECTED_POINT_WAYPOINT
				|| item.getType() == OverlayPointType.SELECTED_POINT_VIDEOPOINT) {

			// Double-tapping the selected marker toggles between zoom level 19 centred on it and
			// the zoom level saved on the first double tap.
			if (doubleTappedSelectedPoint) {
				mapView.getController().setZoom(zoomLevelWhenDoubleTappedSelectedPoint);
				doubleTappedSelectedPoint = false;
			} else {
				if (MapUtils.isInCurrentWindowFrame(item.getTrack().getLocation().toGeoPoint(), 40,
						mapView)) {
					doubleTappedSelectedPoint = true;
					zoomLevelWhenDoubleTappedSelectedPoint = mapView.getZoomLevel();
					mapView.getController().setZoom(19);
					mapView.setLastEvent(MapEvent.DOUBLE_TAP_SELECTED_POINT);
					mapView.getController().setCenter(item.getTrack().getLocation().toGeoPoint());
				}
			}

		}
		mapView.postInvalidate();
	}

	/**
	 * Read by populate(). It must match the number of items createItem can return.
	 */
	public int size() {
		return allItems.size();
	}

	/**
	 * Falls back to the last recorded track when nothing is selected, so it is null only when both
	 * are null.
	 */
	public Track getSelectedTrack() {
		return selectedPoint != null ? selectedPoint : lastTrack;
	}

	public GeoPoint getSelectedPoint() {
		return selectedPoint == null ? null : selectedPoint.getLocation().toGeoPoint();
	}

	/**
	 * Creates the tap thread at most once per overlay. cleanUp stops it and nulls the handler.
	 */
	private void initTappingQueue() {
		if (doubleTapHandler == null) {
			// The 20 is only the initial capacity; PriorityBlockingQueue grows as needed.
			doubleTapHandler = new TapHandler(new PriorityBlockingQueue<TimeStampedIndex>(20), this);
			doubleTapThread = new Thread(doubleTapHandler);
			doubleTapThread.start();
		}
	}

	/**
	 * Reloads the last track and centres on it, clearing the selection. Without a recorded
	 * location the selection is left unchanged.
	 */
	public void goToCurrentLocation() {
		lastTrack = PersistenceClient.getDaoFactory().getTrackDao()
				.getLastTrack(tripId, false, false);
		if (lastTrack != null && lastTrack.getLocation() != null) {
			mapView.animateToAndUpdateOverlays(lastTrack.getLocation().toGeoPoint());
			selectedPoint = null;
		}
	}
}
