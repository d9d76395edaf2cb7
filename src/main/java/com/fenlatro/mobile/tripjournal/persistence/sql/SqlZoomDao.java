package com.fenlatro.mobile.tripjournal.persistence.sql;

import android.content.ContentResolver;
import android.database.Cursor;
import android.location.Location;

import com.google.android.maps.GeoPoint;
import com.fenlatro.mobile.tripjournal.common.LoggingUtil;

import java.util.HashMap;
import java.util.Map;

/**
 * Class for abstracting zoom level computation based on location.
 *
 */
public abstract class SqlZoomDao extends BaseSqlDao {

	/** Log tag. */
	private static final String TAG = SqlZoomDao.class.getSimpleName();

	/** Map with length of one pixel for each level of zoom in meters. */
	private static final Map<Integer, Double> PIXEL_METER_LENGTH;

	/** Map with distance factors for coordinates rapported to equator. */
	public static final Map<Integer, Double> LATITUDE_DISTANCE_FACTOR;

	/** The maximum zoom level. */
	private static final int LAST_ZOOM_LEVEL = 21;

	/** The minimum zoom level. */
	private static final int FIRST_ZOOM_LEVEL = 1;

	/** Fill in the distances for one pixel for each zoom level. */
	static {
		// Filled only in this static block and never written again; keys run 1 to 21, so a lookup
		// outside that range returns null.
		PIXEL_METER_LENGTH = new HashMap<Integer, Double>();

		// Each level halves the length of the one before, so level n is level 1 divided by
		// 2^(n-1); level 21 is about 0.15 m per pixel.
		PIXEL_METER_LENGTH.put(1, 156568.0288085173);
		PIXEL_METER_LENGTH.put(2, 78277.88649706458);
		PIXEL_METER_LENGTH.put(3, 39137.41145160659);
		PIXEL_METER_LENGTH.put(4, 19568.705725803295);
		PIXEL_METER_LENGTH.put(5, 9784.257130277383);
		PIXEL_METER_LENGTH.put(6, 4892.104632333876);
		PIXEL_METER_LENGTH.put(7, 2446.04633300964);
		PIXEL_METER_LENGTH.put(8, 1223.02316650482);
		PIXEL_METER_LENGTH.put(9, 611.51158325241);
		PIXEL_METER_LENGTH.put(10, 305.75569813962943);
		PIXEL_METER_LENGTH.put(11, 152.87782569818157);
		PIXEL_METER_LENGTH.put(12, 76.43890700618383);
		PIXEL_METER_LENGTH.put(13, 38.21945058163889);
		PIXEL_METER_LENGTH.put(14, 19.109725290819444);
		PIXEL_METER_LENGTH.put(15, 9.554862645409722);
		PIXEL_METER_LENGTH.put(16, 4.777431322704861);
		PIXEL_METER_LENGTH.put(17, 2.3887156613524305);
		PIXEL_METER_LENGTH.put(18, 1.1943578306762153);
		PIXEL_METER_LENGTH.put(19, 0.5971789153381076);
		PIXEL_METER_LENGTH.put(20, 0.2985894576690538);
		PIXEL_METER_LENGTH.put(21, 0.1492947288345269);
	}
	
	/** Fill in the distance factors for each latitude degree with conversion to latitude 0 */
	static {
		// Keys are whole latitude degrees 0 to 90, so callers must round and take the absolute
		// value of the latitude before the lookup.
		LATITUDE_DISTANCE_FACTOR = new HashMap<Integer, Double>();
		// Each value is the cosine of the degree, the share of the equator's east-west distance
		// left at that latitude; 60 degrees gives about 0.5.
		LATITUDE_DISTANCE_FACTOR.put(0, 1.0d);
		LATITUDE_DISTANCE_FACTOR.put(1, 0.999846682623508d);
		LATITUDE_DISTANCE_FACTOR.put(2, 0.9993867799403808d);
		LATITUDE_DISTANCE_FACTOR.put(3, 0.9986204402673147d);
		LATITUDE_DISTANCE_FACTOR.put(4, 0.9975479107243218d);
		LATITUDE_DISTANCE_FACTOR.put(5, 0.996169537123102d);
		LATITUDE_DISTANCE_FACTOR.put(6, 0.9944857638109303d);
		LATITUDE_DISTANCE_FACTOR.put(7, 0.9924971334702483d);
		LATITUDE_DISTANCE_FACTOR.put(8, 0.9902042868741712d);
		LATITUDE_DISTANCE_FACTOR.put(9, 0.9876079625981923d);
		LATITUDE_DISTANCE_FACTOR.put(10, 0.9847089966884044d);
		LATITUDE_DISTANCE_FACTOR.put(11, 0.9815083222866038d);
		LATITUDE_DISTANCE_FACTOR.put(12, 0.9780069692126997d);
		LATITUDE_DISTANCE_FACTOR.put(13, 0.9742060635048868d);
		LATITUDE_DISTANCE_FACTOR.put(14, 0.9701068269180954d);
		LATITUDE_DISTANCE_FACTOR.put(15, 0.9657105763812651d);
		LATITUDE_DISTANCE_FACTOR.put(16, 0.9610187234140498d);
		LATITUDE_DISTANCE_FACTOR.put(17, 0.9560327735035817d);
		LATITUDE_DISTANCE_FACTOR.put(18, 0.950754325441987d);
		LATITUDE_DISTANCE_FACTOR.put(19, 0.9451850706253646d);
		LATITUDE_DISTANCE_FACTOR.put(20, 0.9393267923149983d);
		LATITUDE_DISTANCE_FACTOR.put(21, 0.9331813648615886d);
		LATITUDE_DISTANCE_FACTOR.put(22, 0.9267507528933479d);
		LATITUDE_DISTANCE_FACTOR.put(23, 0.9200370104688179d);
		LATITUDE_DISTANCE_FACTOR.put(24, 0.9130422801953166d);
		LATITUDE_DISTANCE_FACTOR.put(25, 0.905768792313941d);
		LATITUDE_DISTANCE_FACTOR.put(26, 0.8982188637520858d);
		LATITUDE_DISTANCE_FACTOR.put(27, 0.8903948971444686d);
		LATITUDE_DISTANCE_FACTOR.put(28, 0.8822993798236693d);
		LATITUDE_DISTANCE_FACTOR.put(29, 0.8739348827812236d);
		LATITUDE_DISTANCE_FACTOR.put(30, 0.8653040596003236d);
		LATITUDE_DISTANCE_FACTOR.put(31, 0.8564096453612028d);
		LATITUDE_DISTANCE_FACTOR.put(32, 0.8472544555202989d);
		LATITUDE_DISTANCE_FACTOR.put(33, 0.8378413847642997d);
		LATITUDE_DISTANCE_FACTOR.put(34, 0.828173405840193d);
		LATITUDE_DISTANCE_FACTOR.put(35, 0.8182535683624498d);
		LATITUDE_DISTANCE_FACTOR.put(36, 0.8080849975984782d);
		LATITUDE_DISTANCE_FACTOR.put(37, 0.7976708932334902d);
		LATITUDE_DISTANCE_FACTOR.put(38, 0.7870145281159282d);
		LATITUDE_DISTANCE_FACTOR.put(39, 0.7761192469845982d);
		LATITUDE_DISTANCE_FACTOR.put(40, 0.7649884651786522d);
		LATITUDE_DISTANCE_FACTOR.put(41, 0.75362566733156d);
		LATITUDE_DISTANCE_FACTOR.put(42, 0.7420344060502098d);
		LATITUDE_DISTANCE_FACTOR.put(43, 0.7302183005802548d);
		LATITUDE_DISTANCE_FACTOR.put(44, 0.7181810354588228d);
		LATITUDE_DISTANCE_FACTOR.put(45, 0.705926359155688d);
		LATITUDE_DISTANCE_FACTOR.put(46, 0.6934580827039902d);
		LATITUDE_DISTANCE_FACTOR.put(47, 0.6807800783215603d);
		LATITUDE_DISTANCE_FACTOR.put(48, 0.6678962780239033d);
		LATITUDE_DISTANCE_FACTOR.put(49, 0.6548106722298546d);
		LATITUDE_DISTANCE_FACTOR.put(50, 0.6415273083609073d);
		LATITUDE_DISTANCE_FACTOR.put(51, 0.6280502894351804d);
		LATITUDE_DISTANCE_FACTOR.put(52, 0.6143837726569628d);
		LATITUDE_DISTANCE_FACTOR.put(53, 0.6005319680027469d);
		LATITUDE_DISTANCE_FACTOR.put(54, 0.5864991368046222d);
		LATITUDE_DISTANCE_FACTOR.put(55, 0.5722895903318691d);
		LATITUDE_DISTANCE_FACTOR.put(56, 0.5579076883715599d);
		LATITUDE_DISTANCE_FACTOR.put(57, 0.5433578378089258d);
		LATITUDE_DISTANCE_FACTOR.put(58, 0.5286444912082208d);
		LATITUDE_DISTANCE_FACTOR.put(59, 0.5137721453947661d);
		LATITUDE_DISTANCE_FACTOR.put(60, 0.4987453400388116d);
		LATITUDE_DISTANCE_FACTOR.put(61, 0.48356865624182205d);
		LATITUDE_DISTANCE_FACTOR.put(62, 0.46824671512573507d);
		LATITUDE_DISTANCE_FACTOR.put(63, 0.4527841764257042d);
		LATITUDE_DISTANCE_FACTOR.put(64, 0.4371857370867893d);
		LATITUDE_DISTANCE_FACTOR.put(65, 0.42145612986501374d);
		LATITUDE_DISTANCE_FACTOR.put(66, 0.4056001219331558d);
		LATITUDE_DISTANCE_FACTOR.put(67, 0.38962251349160004d);
		LATITUDE_DISTANCE_FACTOR.put(68, 0.37352813638452875d);
		LATITUDE_DISTANCE_FACTOR.put(69, 0.35732185272167466d);
		LATITUDE_DISTANCE_FACTOR.put(70, 0.3410085535058327d);
		LATITUDE_DISTANCE_FACTOR.put(71, 0.32459315726625115d);
		LATITUDE_DISTANCE_FACTOR.put(72, 0.3080806086980112d);
		LATITUDE_DISTANCE_FACTOR.put(73, 0.29147587730742947d);
		LATITUDE_DISTANCE_FACTOR.put(74, 0.2747839560634933d);
		LATITUDE_DISTANCE_FACTOR.put(75, 0.2580098600552884d);
		LATITUDE_DISTANCE_FACTOR.put(76, 0.24115862515533618d);
		LATITUDE_DISTANCE_FACTOR.put(77, 0.22423530668872135d);
		LATITUDE_DISTANCE_FACTOR.put(78, 0.2072449781078492d);
		LATITUDE_DISTANCE_FACTOR.put(79, 0.19019272967263715d);
		LATITUDE_DISTANCE_FACTOR.put(80, 0.1730836671359034d);
		LATITUDE_DISTANCE_FACTOR.put(81, 0.15592291043369583d);
		LATITUDE_DISTANCE_FACTOR.put(82, 0.13871559238025585d);
		LATITUDE_DISTANCE_FACTOR.put(83, 0.12146685736729665d);
		LATITUDE_DISTANCE_FACTOR.put(84, 0.10418186006724182d);
		LATITUDE_DISTANCE_FACTOR.put(85, 0.08686576414004708d);
		LATITUDE_DISTANCE_FACTOR.put(86, 0.06952374094320561d);
		LATITUDE_DISTANCE_FACTOR.put(87, 0.052160968244522536d);
		LATITUDE_DISTANCE_FACTOR.put(88, 0.03478262893721514d);
		LATITUDE_DISTANCE_FACTOR.put(89, 0.017393909756900392d);
		// Cosine of 90 degrees in double arithmetic is not exactly zero, so this entry is a tiny
		// positive value rather than 0.
		LATITUDE_DISTANCE_FACTOR.put(90, 6.102703937817246e-17d);
	}

	/**
	 * Default constructor.
	 *
	 * @param resolver A Content resolver used to access the persistence handler.
	 */
	SqlZoomDao(ContentResolver resolver) {
		super(resolver);
	}

	/**
	 * retrieves last location for specific zoom level.
	 *
	 * @param zoomLevel
	 * 			The zoom level.
	 * @param tripId
	 *            the trip id.
	 * @return The last location for a specific zoom level.
	 */
	protected Location getLastLocationForZoomLevel(int zoomLevel, int tripId) {
		// retrieve the local cache
		Location toReturn = getLocalLastLocation(zoomLevel);

		// if the local cache is incosistent, it needs to be retrieved from the db and set.
		if (toReturn == null) {
			LoggingUtil.d(TAG, "Last location for zoom level " + zoomLevel + " was null, retrieving from db.");
			// A null from the database means the trip has no stored point on this level yet, and
			// the caller gets null as well.
			toReturn = getLastDBLocationForZoomLevel(zoomLevel, tripId);

			// the local cache is only set if the database returned a location.
			if (toReturn != null) {
				// A null result is not cached, so the next call asks the database again.
				setLocalLastLocation(toReturn, zoomLevel);
			}
		}

		return toReturn;
	}

    /**
     * Retrieves the distance in meters represented on screen on a specific zoom level.
     *
     * @param zoomLevel
     *       the zoom level.
     *
     * @return
     *       the distance in meters for a specific zoom level.
     */
    protected double getMeterPixelDistanceForZoomLevel(int zoomLevel) {
        // Gives the minimum distance in meters two points must be apart to count as distinct on
        // this level; with a constant of 10 at level 15 that is about 95.5 m.
        return getPointDistanceConstant() * getPixelMeterLength(zoomLevel);
    }

	/**
	 * Determines the appropriate zoom level for a location increasing the zoom level until enough difference has occurred between two subsequent points and each zoom level
	 * has stored its own last location which is useful on trip switches.
	 *
	 * @param location
	 * 			the new location provided by the coord update notifier.
	 * @param tripId
	 *            the trip id.
	 * @return the new zoom level.
	 */
	public int computeLocationZoomLevel(Location location, int tripId) {
		int toReturn = FIRST_ZOOM_LEVEL;
		double distance = 0;

        // Has to run before any cache lookup, or points cached for another trip would be measured
        // against this location.
        if (getTripIdForLastLocation() != tripId) {
            // invalidate the last location and consider a move between trips.
            // the two trips may be positioned far one from the other.
            setTripIdForLastLocation(tripId);

            // After the clear, the level 1 lookup below falls back to the database for the new
            // trip.
            clearLocalCache();

            LoggingUtil.d(TAG, "Call made from a different trip:" + tripId + " Clearing map.");
        }

		Location lastLocationOnZoom1 = getLastLocationForZoomLevel(FIRST_ZOOM_LEVEL, tripId);

		// Level 1 is used as the marker for an empty cache; every level is seeded with this
		// location and level 1 is returned.
		if (lastLocationOnZoom1 == null) {
			LoggingUtil.d(TAG, "Populating last location map for the first time");
			// if the map was cleared completely or no trip has been selected, populate the map with the all points
			// on the zoom levels.
			for (int i = 1; i <= LAST_ZOOM_LEVEL; i++) {
				setLocalLastLocation(location, i);
			}
		} else {
			// Levels run coarse to fine, so the first level whose threshold the move passes is the
			// coarsest one that can show it, and the search stops there.
			for (int i = FIRST_ZOOM_LEVEL; i <= LAST_ZOOM_LEVEL; i++) {
				Location previousLocation = getLastLocationForZoomLevel(i, tripId);

				if (previousLocation == null) {
					// A missing point on a level is seeded with the current location without being
					// counted as a move, and the search goes on to the next level.
					setLocalLastLocation(location, i);
				} else {
					distance = previousLocation.distanceTo(location);
					if (distance > getMeterPixelDistanceForZoomLevel(i)) {
						toReturn = i;
						// Only the chosen level gets its stored location moved; finer levels keep
						// their older points, so distance keeps piling up on them across calls.
						setLocalLastLocation(location, toReturn);
						return toReturn;
					}
				}
			}

			LoggingUtil.d(TAG, "Returning " + LAST_ZOOM_LEVEL + ". Distance was " + String.valueOf(distance));
			// Reached when no level saw enough movement, including when the point barely moved;
			// the finest level is returned because it has no finer level to pass to.
			toReturn = LAST_ZOOM_LEVEL;
		}
		// since the last zoom level does not have an interval to switch to a greater one switch to the last zoom level.
		return toReturn;
	}

    /**
     * Returns pixel length for a given zoom level.
     * @param zoomLevel
     *          Zoom level
     * @return
     *          Pixel length at that zoom level
     */
    public static double getPixelMeterLength(int zoomLevel) {
        // Levels above 21 are clamped to 21, but levels below 1 return null, and unboxing that
        // null into a double throws a NullPointerException.
        return zoomLevel > LAST_ZOOM_LEVEL ? PIXEL_METER_LENGTH.get(LAST_ZOOM_LEVEL) : PIXEL_METER_LENGTH.get(zoomLevel);
    }

	/**
	 * Retrieves the track points of a trip for a zoom level within the given bounds.
	 */
	public abstract Cursor getAllForZoomLevelAndCoordinates(int zoomLevel, int tripId, GeoPoint topLeft, GeoPoint bottomRight);

	/**
	 * Getter for the trip id the last location was queried for.
	 * @return the trip id the last location was queried for.
	 */
	protected abstract int getTripIdForLastLocation();

	/**
	 * Setter for trip id for last location.
	 * @param id the trip id.
	 */
	protected abstract void setTripIdForLastLocation(int id);

	/**
	 * Retrieves the local cache for the most recent data for a zoom level.
	 * This data has the role of expediting the process of zoom level detection.
	 *
	 * @param zoomLevel
	 *           the zoom level.
	 * @return
	 *       the last received location for a zoom level.
	 */
	protected abstract Location getLocalLastLocation(int zoomLevel);

	/**
	 * Retrieves the last inserted location for a specific zoom level from the database.
	 *
	 * @param zoomLevel
	 *           the zoom level.
	 * @param tripId
	 *            the trip id.
	 * @return
	 *       the last received location for a zoom level on a specific trip.
	 */
	protected abstract Location getLastDBLocationForZoomLevel(int zoomLevel, int tripId);

	/**
	 * Sets the cache for the location and zoom level.
	 * @param location the last received location.
	 * @param zoomLevel the zoom level.
	 */
	protected abstract void setLocalLastLocation(Location location, int zoomLevel);

	/**
	 * getter for the image distance representation between two points for a specific image size.
	 * @return the image distance representation between two points for a specific image size.
	 */
	protected abstract int getPointDistanceConstant();

	/**
	 * Void the local tables for refreshing the zoom levels using the most recent data.
	 */
	protected abstract void clearLocalCache();

}
