package com.fenlatro.mobile.tripjournal.gps;

import static com.fenlatro.mobile.tripjournal.AppDriver.text;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.location.Location;
import android.location.LocationManager;
import android.location.LocationRequest;
import android.os.IBinder;
import android.os.Looper;

import com.fenlatro.mobile.tripjournal.AppDriver;
import com.fenlatro.mobile.tripjournal.model.Track;
import com.fenlatro.mobile.tripjournal.model.Trip;
import com.fenlatro.mobile.tripjournal.model.TripStatistics;
import com.fenlatro.mobile.tripjournal.persistence.DaoFactory;
import com.fenlatro.mobile.tripjournal.persistence.PersistenceClient;
import com.fenlatro.mobile.tripjournalfull.R;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/**
 * Recording from the current trip's track-route button. The service stamps each fix with the wall
 * clock and its speed filter and one-second signal refresh measure wall time between fixes, so
 * the tests wait briefly (in real time) before the fixes that must be accepted or shown.
 */
@RunWith(RobolectricTestRunner.class)
public class RecordingTest {

    private static final double LAT = 46.77, LON = 23.59, STEP = 0.00006; // about 6.7 m north

    private LocationManager locationManager;
    private long fixCount;

    @Before
    public void freshProcess() {
        AppDriver.freshProcess();
        locationManager = RuntimeEnvironment.getApplication().getSystemService(LocationManager.class);
    }

    @Test
    public void trackRouteButtonRecordsFixesIntoTripAndShowsSignal() throws Exception {
        Activity current = AppDriver.openNewTrip();
        DaoFactory daos = PersistenceClient.getDaoFactory();
        Trip trip = daos.getTripDao().getCurrentTrip();
        int tracksBefore = daos.getTrackDao().getTrackCount(trip.getId());

        AppDriver.tapTrackRoute(current);
        TrackRouteServiceImpl service = boundService();
        assertTrue(service.isRecording());
        assertNotNull(shadowOf(service).getLastForegroundNotification());
        assertFalse(shadowOf(service).isForegroundStopped());
        // the default settings: highest frequency (1 s) and 5 m
        LocationRequest request = serviceRequest();
        assertEquals(1000, request.getIntervalMillis());
        assertEquals(5f, request.getMinUpdateDistanceMeters(), 0f);

        Thread.sleep(1100); // past the service's one-second signal refresh
        for (int i = 0; i < 3; i++) {
            fix("gps", i, 5f, 2400); // above 2147 m, where micro-metres outgrow an int
            Thread.sleep(150);
        }
        assertEquals(tracksBefore + 3, daos.getTrackDao().getTrackCount(trip.getId()));
        Track last = daos.getTrackDao().getLastTrackRoutePoint(trip.getId());
        assertEquals(LAT + 2 * STEP, last.getLocation().getLatitude(), 1e-5);
        assertEquals(2400f, last.getLocation().getAltitude(), 0.01f);
        TripStatistics statistics = daos.getStatisticsDao().getTripStatistics(trip.getId());
        assertEquals(tracksBefore + 3, statistics.getTrackCount());
        assertEquals(2 * 6.67, statistics.getAutoRouteDistance(), 0.2);
        assertEquals(current.getString(R.string.signal_good),
                text(current, R.id.current_trip_signal_label));

        AppDriver.tapTrackRoute(current);
        assertFalse(service.isRecording());
        assertTrue(shadowOf(service).isForegroundStopped());
        assertNull(serviceRequest());
        assertEquals("", text(current, R.id.current_trip_signal_label));
    }

    @Test
    public void filtersStoreOnlyPlausibleFixes() throws Exception {
        Activity current = AppDriver.openNewTrip();
        DaoFactory daos = PersistenceClient.getDaoFactory();
        int tripId = daos.getTripDao().getCurrentTrip().getId();
        AppDriver.tapTrackRoute(current);
        int before = daos.getTrackDao().getTrackCount(tripId);

        // each fix but the last comes at walking speed, so only the rule named beside it rejects it
        fix("network", 0, 300f, 0);     // stored: a network fix may be up to 4 km off
        Thread.sleep(250);
        fix("gps", 1, 250f, 0);         // rejected: a GPS fix must be better than 200 m
        Thread.sleep(250);
        fix("gps", 2, 5f, -300);        // rejected: below -200 m
        Thread.sleep(250);
        fix("gps", 1, 8f, 0);           // rejected: moved less than its accuracy
        Thread.sleep(250);
        fix("gps", 3, 5f, 0);           // stored
        fix("gps", 3000, 5f, 0);        // rejected: 20 km within a moment is over 100 m/s
        assertEquals(before + 2, daos.getTrackDao().getTrackCount(tripId));
        Track last = daos.getTrackDao().getLastTrackRoutePoint(tripId);
        assertEquals(LAT + 3 * STEP, last.getLocation().getLatitude(), 1e-5);
    }

    /** A fix the device reports, `steps` STEPs north of the start. */
    private void fix(String provider, int steps, float accuracy, double altitude) {
        Location location = new Location(provider);
        location.setLatitude(LAT + steps * STEP);
        location.setLongitude(LON);
        location.setAccuracy(accuracy);
        location.setAltitude(altitude);
        location.setTime(System.currentTimeMillis());
        // the location manager delivers at most one fix a second to each request
        location.setElapsedRealtimeNanos(++fixCount * 2_000_000_000L);
        shadowOf(locationManager).simulateLocation(location);
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** The service's GPS request (the one with a minimum distance), or null. */
    private LocationRequest serviceRequest() {
        for (LocationRequest request : shadowOf(locationManager).getLocationRequests(LocationManager.GPS_PROVIDER)) {
            if (request.getMinUpdateDistanceMeters() > 0) {
                return request;
            }
        }
        return null;
    }

    private static TrackRouteServiceImpl boundService() {
        final TrackRouteServiceImpl[] found = new TrackRouteServiceImpl[1];
        Application app = RuntimeEnvironment.getApplication();
        app.bindService(new Intent(app, TrackRouteServiceImpl.class), new ServiceConnection() {
            @Override
            public void onServiceConnected(ComponentName name, IBinder binder) {
                found[0] = ((TrackRouteServiceImpl.TrackRouteServiceBinder) binder).getService();
            }

            @Override
            public void onServiceDisconnected(ComponentName name) {
            }
        }, Context.BIND_AUTO_CREATE);
        shadowOf(Looper.getMainLooper()).idle();
        return found[0];
    }
}
