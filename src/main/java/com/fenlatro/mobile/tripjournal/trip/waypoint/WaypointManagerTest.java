/*
 * Instrumented test that saves a waypoint through WaypointManager and reads it back from the
 * waypoint DAO. setUp creates the application before fetching the DAOs and the manager singleton,
 * and tearDown drops those references. The test builds its own trip and statistics row, and at the
 * end it deletes the waypoint and the trip.
 */
package com.fenlatro.mobile.tripjournal.trip.waypoint;

import android.test.ApplicationTestCase;

import com.fenlatro.mobile.tripjournal.TripJournalApplication;
import com.fenlatro.mobile.tripjournal.common.LoggingUtil;
import com.fenlatro.mobile.tripjournal.model.LocationData;
import com.fenlatro.mobile.tripjournal.model.Trip;
import com.fenlatro.mobile.tripjournal.model.TripStatistics;
import com.fenlatro.mobile.tripjournal.model.Waypoint;
import com.fenlatro.mobile.tripjournal.persistence.PersistenceClient;
import com.fenlatro.mobile.tripjournal.persistence.TripDao;
import com.fenlatro.mobile.tripjournal.persistence.WaypointDao;
import com.fenlatro.mobile.tripjournal.trip.TripManager;

/**
 * This class tests the functionality of the WaypointManager
 *
 */
public class WaypointManagerTest extends
		ApplicationTestCase<TripJournalApplication> {

	private static final String TAG = "WaypointManagerTest";

	private Trip trip;
	private TripDao tripDao;
	private WaypointDao wpDao;
	private Waypoint w;

	private WaypointManager wpManager;

	private TripManager tripManager;
	private LocationData locationData;

	public WaypointManagerTest() {
		super(TripJournalApplication.class);
	}

	@Override
	protected void setUp() throws Exception {
		super.setUp();

		this.createApplication();

		tripDao = PersistenceClient.getDaoFactory().getTripDao();
		wpDao = PersistenceClient.getDaoFactory().getWaypointDao();
		tripManager = TripManager.getInstance();

		wpManager = WaypointManager.getInstace();

	}

	@Override
	protected void tearDown() throws Exception {
		super.tearDown();

		tripDao = null;
		tripManager = null;
		wpManager = null;
		trip = null;

	}

	public void testSaveNewWaypoint() throws Exception {
		trip = tripDao.makeNewTrip();
		trip = tripDao.saveTrip(trip);

		// saveNewWaypoint loads this trip's statistics and reads the last segment from them, so a
		// statistics row for the new trip has to be stored first.
		TripStatistics stats = new TripStatistics();
		stats.setTripId(trip.getId());
		PersistenceClient.getDaoFactory().getStatisticsDao()
				.saveTripStatistics(stats);

		Waypoint wp1 = trip.newWaypoint();

		// No location data is passed, so this case covers a waypoint saved with only a name and a
		// segment.
		wp1 = wpManager.saveNewWaypoint(wp1, null, "Waypoint 1234");

		LoggingUtil.e(TAG, "Retrieving the saved waypoint");

		Waypoint w2 = wpDao.getWaypoint(wp1.getId());

		assertEquals(wp1.getTripId(), trip.getId());
		assertNotNull(wp1);
		// Compares the returned waypoint with a fresh load by id, so the outcome depends on how
		// Waypoint.equals compares the two objects.
		assertEquals("Wrong waypoint returned", wp1, w2);

		// Cleanup deletes the saved waypoint through the statistics DAO and then deletes the test
		// trip by its id.
		PersistenceClient.getDaoFactory().getStatisticsDao()
				.deleteWaypoint(wp1);

		tripDao.deleteTrip(trip.getId());
	}
}
