package com.fenlatro.mobile.tripjournal.newmap;

import android.content.Context;
import android.graphics.Point;
import android.location.Location;
import android.location.LocationManager;
import android.view.LayoutInflater;
import android.view.View;

import com.google.android.maps.GeoPoint;
import com.google.android.maps.MapView;
import com.google.android.maps.Projection;
import com.fenlatro.mobile.tripjournal.common.LoggingUtil;
import com.fenlatro.mobile.tripjournal.model.Track;
import com.fenlatro.mobile.tripjournal.persistence.sql.SqlZoomDao;

import java.util.ArrayList;
import java.util.List;

/**
 * Static helpers for converting between map pixels, GeoPoints and Location objects, and for
 * screen-space visibility and overlap tests. Pixel results depend on the MapView's current
 * projection and zoom.
 */
public class MapUtils {
    //TODO move these constants somewhere else
    private static final double ONE_EQUATOR_LONGITUDINAL_DEGREE_IN_METERS = 111319.0;

    private static final double ONE_LATITUDINAL_DEGREE_IN_METERS = 110574.0;

    /**
     * Calculates the distance between two GeoPoints (in pixels)
     * @param geoPoint1 - first GeoPoint.
     * @param geoPoint2 - second GeoPoint.
     * @param mapView - mapview to use (to use projection)
     * @return the distance between two points (in pixels).
     */
    public static double getDistanceInPixels(final GeoPoint geoPoint1, final GeoPoint geoPoint2,
                                             final MapView mapView) {
        Projection projection = mapView.getProjection();

        Point p1 = new Point();
        Point p2 = new Point();

        projection.toPixels(geoPoint1, p1);
        projection.toPixels(geoPoint2, p2);

        // Euclidean distance in screen pixels, e.g. points at (0,0) and (3,4) give 5.0. Both
        // points go through the same projection, so the result is only valid for the current zoom
        // and scroll.
        return Math.sqrt(Math.pow(p1.x - p2.x, 2) + Math.pow(p1.y - p2.y, 2));
    }

    /**
     * Calculates the distance between two points (in pixels).
     * @param p1 - first point.
     * @param p2 - second point.
     * @return - distance between two points.
     */
    public static double getDistance(final Point p1, final Point p2) {
        return Math.sqrt(Math.pow(p1.x - p2.x, 2) + Math.pow(p1.y - p2.y, 2));
    }

    /**
     * Constructs a list of GeoPoints out of list of items.
     * @param trackList - list of Track(Track, Waypoint)s to construct.
     * @return the list of GeoPoints.
     */
    public static List<GeoPoint> getGeoPointsList(final List<? extends Track> trackList) {
        // Returns null, not an empty list, when the input is null or empty. An input of only
        // location-less items gives an empty list, so callers must handle both cases.
        List<GeoPoint> geoPointList = null;
        if(trackList != null && trackList.size() > 0) {
            geoPointList = new ArrayList<GeoPoint>();
            for(Track t : trackList) {
                if(t.getLocation() != null) {
                    geoPointList.add(t.getLocation().toGeoPoint());
                }
            }
        }
        return geoPointList;
    }

    /**
     * Creates a new Location object (with GPS provider) and assigns to it
     * the values of a given GeoPoint.
     * @param point - the GeoPoint to use.
     * @return the corresponding location object
     */
    public static Location createNewLocationBasedOnPoint(final GeoPoint point) {
        // A null point leaves latitude and longitude at the Location defaults rather than failing.
        Location l = new Location(LocationManager.GPS_PROVIDER);
        if(point != null) {
            // GeoPoint stores microdegrees as ints, e.g. 52500000 becomes 52.5 degrees. The double
            // cast keeps the fraction that integer division would drop.
            l.setLatitude((double)point.getLatitudeE6() /  1E6);
            l.setLongitude((double)point.getLongitudeE6() / 1E6);
        }
        return l;
    }


    /**
     * Computes the distance between point (based on longitude and latitude) and MapView's center (in meters).
     * This method may not give accurate results for large distances.
     * @param point - the point to calculate distance for.
     * @param mapView - the mapview to use.
     * @return the distance between point and current center of the screen.
     */
    public static double computeDistanceToScreenCenter(final GeoPoint point, final MapView mapView) {
        // The centre is taken from the projection at half width and height. Integer division
        // floors odd sizes, e.g. width 481 gives x 240.
        GeoPoint centerPoint = mapView.getProjection().fromPixels(mapView.getWidth() / 2, mapView.getHeight() / 2);

        Location centerLocation = createNewLocationBasedOnPoint(centerPoint);
        Location currentLocation = createNewLocationBasedOnPoint(point);

        // Great-circle distance in meters between the two Location objects.
        return currentLocation.distanceTo(centerLocation);
    }


    /**
     * Computes approximate distance in pixels from point to the center of the mapView
     * (the center is taken as half of the mapView's width and height).
     * @param point - the point to calculate from.
     * @param mapView - mapView to use.
     * @return - distance in pixels between the given point and the centre.
     */
    public static double computeApproxDistanceInPixelsToScreenCetner(final GeoPoint point,
                                                                     final MapView mapView) {
        Point givenPoint = new Point();
        mapView.getProjection().toPixels(point, givenPoint);

        // Measures straight to the view's pixel centre without converting the centre to a
        // GeoPoint, so no projection round trip is involved.
        return Math.sqrt(Math.pow(givenPoint.x - (mapView.getWidth() / 2), 2)
                + Math.pow(givenPoint.y - (mapView.getHeight() / 2), 2));
    }


    /**
     * Computing distance in pixels between given point and center of the screen.
     * @param point - point to calculate from.
     * @param mapView - mapView used.
     * @return - distance between center and given point.
     */
    public static double computeDistanceInPixelsToScreenCenter(final GeoPoint point, final MapView mapView) {
        GeoPoint centerPoint = mapView.getProjection().fromPixels(mapView.getWidth() / 2, mapView.getHeight() / 2);
        return MapUtils.getDistanceInPixels(centerPoint, point, mapView);
    }

    /**
     *  Calculates if given point is inside current view frame (considering given tolerance).
     * @param point - point to check.
     * @param tolerance - in pixels.
     * @param mapView - the mapView. to use.
     * @return - true if point is inside current view frame.
     */
    public static boolean isInCurrentWindowFrame(final GeoPoint point, final int tolerance, final MapView mapView) {
        // An oversized tolerance only logs a warning. The corners below may then cross over, and
        // the test then returns false for every point.
        if(tolerance > mapView.getHeight() / 2 || tolerance > mapView.getWidth() / 2) {
            LoggingUtil.w("MAPUTILS", "Tolerance is too large");
        }
        GeoPoint upperLeftCorner = mapView.getProjection().fromPixels(tolerance, tolerance);
        GeoPoint lowerRightCorner = mapView.getProjection().fromPixels(mapView.getWidth() - tolerance,
                mapView.getHeight() - tolerance);
        // Latitude grows upward and longitude grows rightward, so the point must be below the
        // upper-left corner's latitude and above the lower-right one's. All comparisons are
        // strict, so points exactly on the inset border count as outside.
        return point.getLatitudeE6() < upperLeftCorner.getLatitudeE6()
                && point.getLatitudeE6() > lowerRightCorner.getLatitudeE6()
                && point.getLongitudeE6() > upperLeftCorner.getLongitudeE6()
                && point.getLongitudeE6() < lowerRightCorner.getLongitudeE6();
    }

    /**
     * Checks whether p2 would fall inside a frame of mapWidth x mapHeight centred on p1, inset by
     * tolerance pixels on each side. This calls getRelativePointAt, which changes the map's zoom
     * level as a side effect.
     */
    public static boolean isSecondPointVisible(final MapView mapView, final int zoomLevel, final int tolerance,
                                               final GeoPoint p1, final GeoPoint p2, final int mapWidth,
                                               final int mapHeight) {
        GeoPoint upperLeftCorner = getRelativePointAt(mapView, p1, zoomLevel,
                - mapWidth / 2 + tolerance, - mapHeight / 2 + tolerance);
        GeoPoint lowerRightCorner = getRelativePointAt(mapView, p1, zoomLevel,
                mapWidth / 2 - tolerance, mapHeight / 2 - tolerance);
        return p2.getLatitudeE6() < upperLeftCorner.getLatitudeE6()
                && p2.getLatitudeE6() > lowerRightCorner.getLatitudeE6()
                && p2.getLongitudeE6() > upperLeftCorner.getLongitudeE6()
                && p2.getLongitudeE6() < lowerRightCorner.getLongitudeE6();

    }

    /**
     * Tests whether p2's marker box overlaps p1's. Horizontally, the box spans half of each
     * marker's width on either side. Vertically, it spans from p1MarkerHeight above p1 to
     * p2MarkerHeight below it, which suits markers anchored at their bottom edge. This also sets
     * the map zoom.
     */
    public static boolean pointMarkersAreOverlapped(final MapView mapView, final int zoomLevel, final GeoPoint p1,
                                                    final GeoPoint p2,
                                                    final int p1MarkerWidth, final int p1MarkerHeight,
                                                    final int p2MarkerWidth, final int p2MarkerHeight) {
        GeoPoint upperLeftCorner = getRelativePointAt(mapView, p1, zoomLevel,
                - p1MarkerWidth / 2 - p2MarkerWidth / 2, - p1MarkerHeight);
        GeoPoint lowerRightCorner = getRelativePointAt(mapView, p1, zoomLevel,
                p1MarkerWidth / 2 + p2MarkerWidth / 2, p2MarkerHeight);
        return p2.getLatitudeE6() < upperLeftCorner.getLatitudeE6()
                && p2.getLatitudeE6() > lowerRightCorner.getLatitudeE6()
                && p2.getLongitudeE6() > upperLeftCorner.getLongitudeE6()
                && p2.getLongitudeE6() < lowerRightCorner.getLongitudeE6();
    }

    /**
     * Calculates longitude by given distance in meters and latitude (latitude is needed for precise measurements).
     * @param meters - meters to calculate distance in degrees for.
     * @param latitude - latitude used to look up the distance factor.
     * @return - the distance in longitude degrees.
     */
    public static double convertMetersToLongitudeDegrees(final double meters, final int latitude) {
        // The degree count for a given distance at the equator is scaled by a factor looked up for
        // the given latitude. The latitude must be a key in that table, otherwise get returns null
        // and doubleValue throws.
        return (meters / ONE_EQUATOR_LONGITUDINAL_DEGREE_IN_METERS) * SqlZoomDao.LATITUDE_DISTANCE_FACTOR.get(latitude).doubleValue();
    }

    /**
     * Calculates latitude by given distance in meters.
     * @param meters - meters to calculate distance in degrees for.
     * @return - the distance in latitude degrees.
     */
    public static double convertMetersToLatitudeDegrees(final double meters) {
        // Uses a fixed meters-per-degree value, e.g. 110574 m gives 1.0 degree.
        return meters / ONE_LATITUDINAL_DEGREE_IN_METERS;
    }

    /**
     * Returns a GeoPoint at relative coordinates to another GeoPoint specified by params.
     * Left and upper is '-', right and lower is '+'.
     * @param mapView - the mapview to use.
     * @param selectedPoint - point to start from.
     * @param zoomLevel - zoomLevel while calculation proccess.
     * @param dX - displacement along X axis.
     * @param dY - displacement along Y axis.
     * @return new GeoPoint displaced along X and Y relative to the specifies one.
     */
    public static GeoPoint getRelativePointAt(final MapView mapView, final GeoPoint selectedPoint, final int zoomLevel,
                                              final int dX, final int dY) {
        Point p = new Point();
        // Sets the zoom on the live map so the projection uses that zoom's scale. This is a
        // visible side effect on the MapView that persists after the call.
        mapView.getController().setZoom(zoomLevel);

        // The shift is applied in screen pixels and converted back through the same projection.
        // Per the javadoc, negative dX and dY move left and up.
        p = mapView.getProjection().toPixels(selectedPoint, p);

        p.x += (dX);
        p.y += (dY);

        return mapView.getProjection().fromPixels(p.x, p.y);
    }

    /**
     * Inflates the view given by layoutId theme in context.
     * @param layoutId - layout id to inflate.
     * @param context - the context to inflate with.
     * @return inflated view.
     */
    public static View inflateView(final int layoutId, final Context context) {
        LayoutInflater inflater = (LayoutInflater)context.getSystemService(
            Context.LAYOUT_INFLATER_SERVICE);
        // Inflated with no parent, so layout params from the root element are not applied.
        View layout = inflater.inflate(layoutId, null);
        return layout;
    }

}
