/*
 * Draws a trip's route on a Google map as two cached Android paths: lines between consecutive
 * points of the same segment go into one path drawn with pathPaint, and jumps from one segment to
 * the next go into another drawn with notTrackingPaint. updatePoints reloads the sorted point list
 * for the visible area and zoom, and addLocationToPath appends a new point; neither list change
 * shows until updatePaths turns the list into pixel paths. draw reuses those paths on every frame,
 * scaling and shifting them by how far the map moved since the reference corners were last taken.
 * While a waypoint is being placed or moved, setEditModeOn switches updatePaths and draw into a
 * preview mode that hides the old lines around the point and draws rubber-band lines to the
 * dragged screen position. setEditModeOff ends that preview.
 */
package com.fenlatro.mobile.tripjournal.newmap.overlay;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.Point;

import com.google.android.maps.GeoPoint;
import com.google.android.maps.MapView;
import com.google.android.maps.Overlay;
import com.google.android.maps.Projection;
import com.fenlatro.mobile.tripjournal.common.LoggingUtil;
import com.fenlatro.mobile.tripjournal.model.LocationData;
import com.fenlatro.mobile.tripjournal.model.Track;
import com.fenlatro.mobile.tripjournal.newmap.provider.AllPointsProvider;
import com.fenlatro.mobile.tripjournal.newmap.provider.TrackPointProvider;
import com.fenlatro.mobile.tripjournal.persistence.PersistenceClient;
import com.fenlatro.mobile.tripjournal.settings.configuration.ConfigurationService;
import com.fenlatro.mobile.tripjournal.settings.configuration.SettingsGroupMapOverlays;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Iterator;
import java.util.List;

public class TrackOverlay extends Overlay {
	private static String TAG = TrackOverlay.class.getSimpleName();
	
	/**
	 * Held by updatePaths and draw, so a frame never paints a path that is half rebuilt.
	 */
	private Object mutex =new Object();
	
	private Paint	pathPaint				= null;
	private Paint	notTrackingPaint		= null;
	private Path	trackingPath			= null;
	private Path	notTrackingPath			= null;
	/**
	 * End of the last line added to each path, so that addToTrackingPath and addToNonTrackingPath
	 * only start a new subpath when a line does not continue from where the previous one ended.
	 */
	private Point	trackingPathLastPoint	= new Point();
	private Point	notTrackingPathLastPoint= new Point();
	private PointsFilter lastPointsFilter;
	private Path	editedPointPath				= null;
	private Path	editedPointSecondPath				= null;
	/**
	 * NORMAL_MODE draws only the route; the other two are set by setEditModeOn, depending on
	 * whether the edited track already has an id.
	 */
	public enum DrawMode {NEW_WAYPOINT_MODE,EDIT_WAYPOINT_MODE,NORMAL_MODE};
	
	private DrawMode drawMode = DrawMode.NORMAL_MODE;
	/**
	 * Position of the waypoint before the edit began; draw and updatePaths dereference it whenever
	 * drawMode is not NORMAL_MODE.
	 */
	private LocationData basePointLocation = null;
	private Track editedTrack = null;
	private Track editedTrackLeftNeighbor = null;
	private Track editedTrackRightNeighbor = null;
	/**
	 * Screen pixel position of the dragged point, written by updateEditedTrackLocation; it is null
	 * outside edit mode.
	 */
	private Point editedTrackLocation = null;
	
	/**
	 * Geographic positions of the screen's top-left and bottom-right corners. They set the query
	 * area in updatePoints and the "in view" box in isPointIn, and draw uses them to measure how
	 * far the map has panned or zoomed since they were taken.
	 */
	GeoPoint upperLeftReferencePoint = new GeoPoint(0, 0);
	GeoPoint lowerRightReferencePoint = new GeoPoint(0, 0);
	/**
	 * Pixel position, in the current projection, of the upper-left reference point, reused on
	 * every draw.
	 */
	Point currentReferencePointLocation = new Point();
	
	private List<Track> allTracks = new ArrayList<Track>();
	private Track lastTrack = null;
	private Matrix transformationMatrix = new Matrix();

	protected TrackPointProvider pointProvider;
	private AllPointsProvider allPointsProvider;
	SettingsGroupMapOverlays settingGroupOverlays;
	/**
	 * Loaded once in the constructor and appended on every reload, so segment starts and ends stay
	 * in the list at any zoom level.
	 */
	private List<Track> segmentBoundaries;
	/**
	 * Width and height are the map view size in pixels; updateReferencePoints and
	 * computePixelDistanceFactor both rely on them.
	 */
	private int width;
	private int height;
	protected int tripId;

	/**
	 * Reads the overlay settings, the segment boundaries and the trip's last track once, here.
	 * Later reloads reuse the first two as they are, and lastTrack changes only through
	 * addLocationToPath or setEditModeOff.
	 */
	public TrackOverlay(final int tripId, AllPointsProvider allPointsProvider, Context context, int width, int height) {
		super();
		this.tripId = tripId;
		pointProvider = new TrackPointProvider();

		allTracks = new ArrayList<Track>();
		trackingPath = new Path();
		notTrackingPath =  new Path();
		editedPointPath =  new Path();
		editedPointSecondPath =  new Path();
		notTrackingPaint = new Paint();
		notTrackingPaint.setAntiAlias(true);
		pathPaint = new Paint();
		pathPaint.setAntiAlias(true);
		setPathStyles();
		this.allPointsProvider = allPointsProvider;
		settingGroupOverlays = ConfigurationService.getInstance().get(new SettingsGroupMapOverlays(),context);
		segmentBoundaries = pointProvider.getSegmentBoundaries(tripId);
		lastTrack = PersistenceClient.getDaoFactory().getTrackDao().getLastTrack(tripId, false,false);
		this.width = width;
		this.height = height;
	}

	/**
	 * Drops the paints, the path and the point list. updatePaths returns early once allTracks is
	 * null, and the route part of draw is skipped once trackingPath is null.
	 */
	public void cleanUp() {
		pathPaint = null;
		notTrackingPaint = null;
		trackingPath = null;
		notTrackingPaint = null;
		allTracks.clear();
		allTracks = null;
		pointProvider = null;
		allPointsProvider = null;
	}

	/**
	 * Rebuilds both paths from scratch in absolute pixel coordinates of the given projection. It
	 * does this by walking the sorted list and deciding for each consecutive pair whether to skip
	 * it, add it to the segment path, or add it to the connector path.
	 */
	public synchronized void updatePaths(Projection projection) {
		synchronized (mutex) {
		if(allTracks != null) {
			List<Track> allTracksCopy;
			synchronized (allTracks) {
				// The list is copied under its own lock, so a concurrent updatePoints or
				// addLocationToPath cannot change it during the walk.
				allTracksCopy = new ArrayList<Track>(allTracks);				
			}
			// With zero or one point there is no line to draw, so the paths are not rewound and
			// keep their previous content.
			if (allTracksCopy.size() > 1) {
				LoggingUtil.d(TAG, "Drawing route from "+allTracksCopy.size());
				trackingPath.rewind();
				notTrackingPath.rewind();
				// Both end markers reset to (0,0), so the first line added to each path starts
				// with a moveTo unless it begins at that pixel.
				trackingPathLastPoint = new Point();
				notTrackingPathLastPoint = new Point();
				Point currentPoint = new Point();
				boolean currentPointIn;
				Iterator<Track> tracksIterator = allTracksCopy.iterator();
				Track currentTrack = tracksIterator.next();
				int currentSegmentId = currentTrack.getSegmentId();;
				currentPoint = getPoint(projection, currentPoint,
								currentTrack);
				currentPointIn = isPointIn(currentTrack);
				Point editedPoint = null;
				Point editedPointLeftNeighbor = null;
				Point editedPointRightNeighbor = null;
				// In either edit mode the base point and its neighbors are projected once, so each
				// pair in the loop can be compared to them in pixels.
				if (drawMode == DrawMode.EDIT_WAYPOINT_MODE || drawMode == DrawMode.NEW_WAYPOINT_MODE) {
					editedPoint = new Point();
					editedPoint = projection.toPixels(basePointLocation.toGeoPoint(), editedPoint);
					if (editedTrackLeftNeighbor != null && editedTrackLeftNeighbor.getLocation() != null) {
						editedPointLeftNeighbor = new Point();
						editedPointLeftNeighbor = projection.toPixels(editedTrackLeftNeighbor.getLocation().toGeoPoint(), editedPointLeftNeighbor);
					}
					if (editedTrackRightNeighbor != null && editedTrackRightNeighbor.getLocation() != null) {
						editedPointRightNeighbor = new Point();
						editedPointRightNeighbor = projection.toPixels(editedTrackRightNeighbor.getLocation().toGeoPoint(), editedPointRightNeighbor);						
					}
					
				}

				trackingPath.moveTo(currentPoint.x, currentPoint.y);
				notTrackingPath.moveTo(currentPoint.x, currentPoint.y);
				// getPoint writes into currentPoint in place, so the previous position has to be
				// kept in a separate Point.
				Point previousPoint = new Point(currentPoint.x, currentPoint.y);
				boolean previousPointIn;
				int repeated = 0;
				boolean skippedPrevPoint = false;
				boolean skippedNextPoint = false;
				// Branches are checked in order for each pair: same pixel in the same segment is
				// counted and skipped. In EDIT_WAYPOINT_MODE, the first left-neighbor-to-base and
				// base-to-right-neighbor lines are skipped, because draw shows the preview
				// instead. In NEW_WAYPOINT_MODE, the line between the two neighbors is skipped.
				// Otherwise, a pair is drawn when either end is in the extended view box.
				while (tracksIterator.hasNext()) {
					previousPoint.x = currentPoint.x;
					previousPoint.y = currentPoint.y;
					previousPointIn = currentPointIn;
					Track nextTrack = tracksIterator.next();
					currentPointIn = isPointIn(nextTrack);
					currentPoint = getPoint(projection, currentPoint, nextTrack);
					
					// For example, two points 3 m apart at a low zoom often project to the same
					// pixel; the later one then adds nothing to the path.
					if (currentPoint.x == previousPoint.x && currentPoint.y == previousPoint.y && currentSegmentId == nextTrack.getSegmentId()) {
					    repeated++;
					}
					else if (!skippedPrevPoint && drawMode == DrawMode.EDIT_WAYPOINT_MODE && editedPointLeftNeighbor != null && pointsAreEqual(previousPoint,editedPointLeftNeighbor)
							&& pointsAreEqual(currentPoint,editedPoint)) { 
						// Set once, so only the first matching pair is hidden, even if the same
						// pixel pair appears again later in the list.
						skippedPrevPoint = true;
					}
					else if (!skippedNextPoint && drawMode == DrawMode.EDIT_WAYPOINT_MODE && editedPointRightNeighbor != null &&  pointsAreEqual(previousPoint,editedPoint)
							&& pointsAreEqual(currentPoint,editedPointRightNeighbor)) { 
						skippedNextPoint = true;
					}
					else if (drawMode == DrawMode.NEW_WAYPOINT_MODE && editedPointRightNeighbor != null && editedPointLeftNeighbor != null && pointsAreEqual(previousPoint,editedPointLeftNeighbor)
							&& pointsAreEqual(currentPoint,editedPointRightNeighbor)) { 
					}
					else if (currentPointIn || previousPointIn) {
						// A change of segment id marks a gap in recording. That pair becomes a
						// connector line, and the new id is adopted so the following pairs in that
						// segment go back to the segment path.
						if (currentSegmentId == nextTrack.getSegmentId()) 
						{
						    addToTrackingPath(previousPoint, currentPoint);
						} 
						else 
						{
						    addToNonTrackingPath(previousPoint, currentPoint);
						    currentSegmentId = nextTrack.getSegmentId();
						}
					}
					else {
						// both points are off screen, only follow the segment
						currentSegmentId = nextTrack.getSegmentId();
					}
				}
				LoggingUtil.d(TAG, "Redundant points:"+repeated);
			}
		}
		}
	}

	private boolean pointsAreEqual(Point point1, Point point2) {
		return point1.x == point2.x && point1.y == point2.y;
	}

	/**
	 * The edit preview and the track paths are drawn under mutex, the edit preview first.
	 */
	@Override
	public void draw(Canvas canvas, MapView mapView, boolean shadow) {
		// The preview is drawn before the route, so the route lines appear above it.
		synchronized (mutex) {
			if (drawMode == DrawMode.EDIT_WAYPOINT_MODE) {			
				editedPointPath.rewind();
				editedPointSecondPath.rewind();
				Point point = new Point();
				// The full preview (base point through both neighbors) is drawn only when both
				// neighbors exist and at least one of them shares the edited track's segment.
				// Otherwise, each existing neighbor gets only a line to the dragged position.
				if (editedTrackLeftNeighbor != null && editedTrackRightNeighbor != null && (editedTrackLeftNeighbor.getSegmentId() == editedTrack.getSegmentId() 
						|| editedTrackRightNeighbor.getSegmentId() == editedTrack.getSegmentId()))
				{
					// Line from the base point to the dragged location, and the route through the base point between both neighbors
					mapView.getProjection().toPixels(basePointLocation.toGeoPoint(), point);
					editedPointPath.moveTo(point.x, point.y);
					editedPointPath.lineTo(editedTrackLocation.x, editedTrackLocation.y);
					mapView.getProjection().toPixels(editedTrackLeftNeighbor.getLocation().toGeoPoint(), point);
					editedPointSecondPath.moveTo(point.x, point.y);
					mapView.getProjection().toPixels(basePointLocation.toGeoPoint(), point);
					editedPointSecondPath.lineTo(point.x, point.y);
					mapView.getProjection().toPixels(editedTrackRightNeighbor.getLocation().toGeoPoint(), point);
					editedPointSecondPath.lineTo(point.x, point.y);
					canvas.drawPath(editedPointPath, notTrackingPaint);
					canvas.drawPath(editedPointSecondPath, pathPaint);
				}
				
				else 
				{
					// Both fallback lines go into the same path, each with its own moveTo, so they
					// stay two separate lines even when they meet at the dragged point.
					if (editedTrackLeftNeighbor != null)
					{
						mapView.getProjection().toPixels(editedTrackLeftNeighbor.getLocation().toGeoPoint(), point);
						editedPointPath.moveTo(point.x, point.y);
						editedPointPath.lineTo(editedTrackLocation.x, editedTrackLocation.y);
					}
					if (editedTrackRightNeighbor != null)
					{
						mapView.getProjection().toPixels(editedTrackRightNeighbor.getLocation().toGeoPoint(), point);
						editedPointPath.moveTo(editedTrackLocation.x, editedTrackLocation.y);
						editedPointPath.lineTo(point.x, point.y);
					}
					canvas.drawPath(editedPointPath, notTrackingPaint);
				}
			}
			if (drawMode == DrawMode.NEW_WAYPOINT_MODE) {			
				editedPointPath.rewind();
				editedPointSecondPath.rewind();
				Point point = new Point();
				// Unlike edit mode, the test here compares the two neighbors with each other,
				// because a new track has no segment to compare yet.
				if (editedTrackLeftNeighbor != null && editedTrackRightNeighbor != null && editedTrackLeftNeighbor.getSegmentId() == editedTrackRightNeighbor.getSegmentId())
				{
					// after and before points are in the same segment - display red. 
					mapView.getProjection().toPixels(basePointLocation.toGeoPoint(), point);
					editedPointPath.moveTo(point.x, point.y);
					editedPointPath.lineTo(editedTrackLocation.x, editedTrackLocation.y);
					mapView.getProjection().toPixels(editedTrackLeftNeighbor.getLocation().toGeoPoint(), point);
					editedPointSecondPath.moveTo(point.x, point.y);
					mapView.getProjection().toPixels(basePointLocation.toGeoPoint(), point);
					editedPointSecondPath.lineTo(point.x, point.y);
					mapView.getProjection().toPixels(editedTrackRightNeighbor.getLocation().toGeoPoint(), point);
					editedPointSecondPath.lineTo(point.x, point.y);
					canvas.drawPath(editedPointPath, notTrackingPaint);
					canvas.drawPath(editedPointSecondPath, pathPaint);
				}
				
				else 
				{
					if (editedTrackLeftNeighbor != null)
					{
						mapView.getProjection().toPixels(editedTrackLeftNeighbor.getLocation().toGeoPoint(), point);
						editedPointPath.moveTo(point.x, point.y);
						editedPointPath.lineTo(editedTrackLocation.x, editedTrackLocation.y);
					}
					if (editedTrackRightNeighbor != null)
					{
						mapView.getProjection().toPixels(editedTrackRightNeighbor.getLocation().toGeoPoint(), point);
						editedPointPath.moveTo(editedTrackLocation.x, editedTrackLocation.y);
						editedPointPath.lineTo(point.x, point.y);
					}
					canvas.drawPath(editedPointPath, notTrackingPaint);
				}
			}
		if (trackingPath != null && notTrackingPath != null) {
			// Finds where the old top-left corner now falls on screen. After a pan of 30 px right
			// and 10 px down, this gives (30,10).
			mapView.getProjection().toPixels(upperLeftReferencePoint, currentReferencePointLocation);
			boolean shouldAdjustSize = computePixelDistanceFactor(mapView.getProjection(),transformationMatrix);
			
			// The scale is applied only when the zoom changed and the old corner is not at pixel
			// (0,0). The reference points are then retaken, so the following offset and the next
			// frame's scale test work from this zoom.
			if (shouldAdjustSize && (currentReferencePointLocation.x != 0 || currentReferencePointLocation.y !=0)) {
  			    trackingPath.transform(transformationMatrix);
    		    notTrackingPath.transform(transformationMatrix);
	    	    updateReferencePoints(mapView.getProjection(), width, height);
			}
    		// The path is shifted by the pan measured above. Since the reference points are
    		// retaken afterwards, each frame shifts the path only by the movement since the last
    		// frame.
    		trackingPath.offset(currentReferencePointLocation.x, currentReferencePointLocation.y);
    		notTrackingPath.offset(currentReferencePointLocation.x, currentReferencePointLocation.y);
			// odswiezenie punktow referencyjnych po aktualzicaji siezych
			updateReferencePoints(mapView.getProjection(), width, height);
			canvas.drawPath(notTrackingPath, notTrackingPaint);
			canvas.drawPath(trackingPath, pathPaint);
		}
		}
		// The shadow flag is passed as false, so the base overlay runs with shadow off whichever
		// pass called draw.
		super.draw(canvas, mapView, false);
	}

	/**
	 * Appends the new point and makes it lastTrack, so later reloads in updatePoints keep it. The
	 * paths are then rebuilt at once with the given projection.
	 */
	public void addLocationToPath(Track track, Projection projection) {
			synchronized (allTracks) {						
				allTracks.add(track);
			}
			lastTrack = track;
			updatePaths(projection);
	}	

	
	/**
	 * Reloads the point list for the current view and zoom but does not rebuild the paths;
	 * updatePaths must run afterwards for the change to be drawn.
	 */
	public void updatePoints(final Projection projection, final int zoomLevel, boolean forceUpdate) {		
			// pobranie wspolrzednych ekranu glownego policzeni punktow referencyjnych
			updateReferencePoints(projection, width, height);
			PointsFilter newFilter = new PointsFilter(zoomLevel, lowerRightReferencePoint, upperLeftReferencePoint);
			// A filter equal to the last one means the same zoom and corners. In that case the
			// reload is skipped unless forceUpdate is true.
			if (newFilter.equals(lastPointsFilter) && !forceUpdate) {
				LoggingUtil.e(TAG, "Duplicated called for retrieving points.");	
			} else {
				lastPointsFilter = newFilter;
				
				synchronized (allTracks) {
					// wyczyszczenie listy punktow
					allTracks.clear();
					// pobranie punktow dla podgranego zoom levelu i wspolrzednych
					allTracks.addAll(pointProvider.getTracks(tripId, zoomLevel,
							upperLeftReferencePoint, lowerRightReferencePoint));
					// Waypoints, pictures, edit neighbors and the last track are merged into the
					// same list. The sort below puts them among the route points, so the route
					// passes through them.
					allTracks.addAll(segmentBoundaries);
					if (settingGroupOverlays.isWaypointVisible()) {
						allTracks.addAll(allPointsProvider.getAllWaypoints(tripId, forceUpdate));
					}
					if (settingGroupOverlays.isPhotoVisible()) {
						allTracks.addAll(allPointsProvider.getAllPictures(tripId, forceUpdate));
					}
					// Adding the neighbors makes sure the pixel pairs skipped in updatePaths are
					// present, even if the provider's query left them out.
					if (drawMode == DrawMode.EDIT_WAYPOINT_MODE) {
						if (editedTrackLeftNeighbor != null) {
							allTracks.add(editedTrackLeftNeighbor);
						} 
						if (editedTrackRightNeighbor != null) {
							allTracks.add(editedTrackRightNeighbor);
						} 
					}
					if (lastTrack != null) {
						allTracks.add(lastTrack);					
					}

					// Uses Track's natural ordering; updatePaths relies on this order to connect
					// consecutive points.
					Collections.sort(allTracks);
				}
				LoggingUtil.d(TAG,"All tracks size:"+allTracks.size());
		
		}
	}


	/**
	 * Compares the current pixel distance between the reference corners with the view size. For
	 * example, on a 480 px wide view, a span that now measures 960 px gives scaleX 2.0. The scale
	 * is written into outMatrix only when a factor differs from 1, and the method reports whether
	 * it did.
	 */
	private boolean computePixelDistanceFactor(Projection projection,Matrix outMatrix)
	{
		Point p1 = new Point();
		Point p2 = new Point();
		projection.toPixels(upperLeftReferencePoint, p1);
		projection.toPixels(lowerRightReferencePoint, p2);
		float distXInPixel = p2.x - p1.x;
		float distYInPixel = p2.y - p1.y;
		float scaleX = (distXInPixel * 1.0f) / width;
		float scaleY = (distYInPixel * 1.0f) / height;
		boolean result;
		// This is an exact float compare. Any rounding away from 1.0 counts as a zoom change and
		// rescales the paths.
		if (scaleX == 1.0 && scaleY == 1.0) {
			result = false;
		} else {
			result = true;
		}
		if (result) {
		   outMatrix.setScale(scaleX, scaleY);
		}
		return result;
	}

	/**
	 * Takes the geographic positions of the screen corners, pixel (0,0) and (width,height), from
	 * the given projection.
	 */
	private void updateReferencePoints(Projection projection, int width, int height) {
		upperLeftReferencePoint = projection.fromPixels(0, 0);
		lowerRightReferencePoint = projection.fromPixels(width, height);
	}

	/**
	 * Called from the constructor once both paints exist. pathPaint is fully opaque and
	 * notTrackingPaint has alpha 191 of 255, both drawn as 4 px strokes.
	 */
	protected void setPathStyles() {
		pathPaint.setARGB(255, 185, 56, 6);
		pathPaint.setStyle(Paint.Style.STROKE);
		pathPaint.setStrokeWidth(4.0f);

		notTrackingPaint.setARGB(191, 0, 0, 0);
		notTrackingPaint.setStyle(Paint.Style.STROKE);
		notTrackingPaint.setStrokeWidth(4.0f);
	}

	/**
	 * Fills the given Point, if one is passed, and returns the result, so callers can reuse one
	 * Point across many tracks.
	 */
	private Point getPoint(final Projection projection, Point point,
			final Track track) {
		return projection.toPixels(track.getLocation().toGeoPoint(), point);
	}

	/**
	 * Continues the current polyline when the line starts where the last one ended. Otherwise it
	 * starts a new subpath with moveTo, so lines between distant pairs are not joined.
	 */
	private void addToTrackingPath(final Point from, final Point to) {
		if (!pointsAreEqual(trackingPathLastPoint, from)) {
			trackingPath.moveTo(from.x, from.y);
		}
		trackingPath.lineTo(to.x, to.y);
		trackingPathLastPoint.x = to.x;
		trackingPathLastPoint.y = to.y;
	}

	private void addToNonTrackingPath(final Point from, final Point to) {
		if (!pointsAreEqual(notTrackingPathLastPoint, from)) {
			notTrackingPath.moveTo(from.x, from.y);
		}
		notTrackingPath.lineTo(to.x, to.y);
		notTrackingPathLastPoint.x = to.x;
		notTrackingPathLastPoint.y = to.y;
	}

	/**
	 * Accepts points in a box one full view span larger on every side. For example, with corner
	 * latitudes 50,000,000 and 49,990,000 (E6), the span is 10,000, so latitudes from 49,980,000
	 * to 50,010,000 pass. This lets a line to a point just off screen still be drawn.
	 */
	private boolean isPointIn(final Track track) {
		final int latitudeCache = upperLeftReferencePoint.getLatitudeE6()
				- lowerRightReferencePoint.getLatitudeE6();
		final int longitudeCache = lowerRightReferencePoint.getLongitudeE6()
				- upperLeftReferencePoint.getLongitudeE6();
		final GeoPoint trackPoint = track.getLocation().toGeoPoint();
		return trackPoint.getLatitudeE6() <= upperLeftReferencePoint
				.getLatitudeE6()
				+ latitudeCache
				&& trackPoint.getLatitudeE6() >= lowerRightReferencePoint
						.getLatitudeE6()
						- latitudeCache
				&& trackPoint.getLongitudeE6() >= upperLeftReferencePoint
						.getLongitudeE6()
						- longitudeCache
				&& trackPoint.getLongitudeE6() <= lowerRightReferencePoint
						.getLongitudeE6()
						+ longitudeCache;
	}

	/**
	 * Must be called before draw or updatePaths run in edit mode, since both dereference the
	 * fields set here. The dragged position starts at pixel (0,0) until updateEditedTrackLocation
	 * moves it.
	 */
	public void setEditModeOn(final Track track, LocationData locationData, final Track left, final Track right) throws CloneNotSupportedException {
		editedTrack = track;
		basePointLocation = (LocationData) locationData.clone();
		editedTrackLocation = new Point(); 
		// An id above zero marks a track that already exists, which is edited. Zero or negative
		// means a new waypoint is being placed between the two neighbors.
		if (editedTrack.getId() > 0) {
			drawMode = DrawMode.EDIT_WAYPOINT_MODE;
		} else {
			drawMode = DrawMode.NEW_WAYPOINT_MODE; 
		}
		editedTrackLeftNeighbor = left;
		editedTrackRightNeighbor = right;
	}
	
	/**
	 * Clears the preview state and re-reads lastTrack from the track DAO. The next updatePoints
	 * then appends the stored last point instead of the one known before the edit.
	 */
	public void setEditModeOff() {
		drawMode = DrawMode.NORMAL_MODE;
		basePointLocation = null;
		editedTrackLocation = null;
		editedTrackLeftNeighbor = null;
		editedTrackRightNeighbor = null;
		lastTrack = PersistenceClient.getDaoFactory().getTrackDao().getLastTrack(tripId, false,false);
	}
	
	/**
	 * Ignored outside edit mode, because editedTrackLocation is then null. The x and y values are
	 * screen pixels, used directly as line ends in draw.
	 */
	public void updateEditedTrackLocation(int x, int y) {
		if (editedTrackLocation != null) {
			editedTrackLocation.x = x;
			editedTrackLocation.y = y;
		}
	}

}
