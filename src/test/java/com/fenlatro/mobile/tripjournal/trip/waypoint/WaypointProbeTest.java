package com.fenlatro.mobile.tripjournal.trip.waypoint;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.os.Looper;

import com.fenlatro.mobile.tripjournal.AppDriver;
import com.fenlatro.mobile.tripjournalfull.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class WaypointProbeTest {
    @Test
    public void probe() throws Exception {
        Activity menu = AppDriver.start();
        menu.findViewById(R.id.NewTrip_button).performClick();
        Activity newTrip = AppDriver.follow(menu);
        System.out.println("PROBE " + newTrip);
        newTrip.findViewById(R.id.nav_next_button).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        Activity trip = AppDriver.follow(newTrip);
        System.out.println("PROBE " + trip);
        trip.findViewById(R.id.current_trip_new_waypoint_button).performClick();
        Activity nw = AppDriver.follow(trip);
        System.out.println("PROBE " + nw);
    }
}
