/*
 * Robolectric tests for the settings screen and the code that reads its values. One test picks
 * units, recording frequency and minimum distance, reopens the screen to check that the choices
 * were kept, then records a short trip. It checks that the GPS request uses the chosen interval
 * and distance and that statistics show imperial units. The other tests cover a stored value
 * missing from the list and how MeasurementsUtil formats distances, altitudes and accuracy in each
 * unit system.
 */
package com.fenlatro.mobile.tripjournal.settings;

import static com.fenlatro.mobile.tripjournal.AppDriver.text;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.location.Location;
import android.location.LocationManager;
import android.location.LocationRequest;
import android.os.Looper;
import android.preference.ListPreference;
import android.preference.PreferenceActivity;
import android.widget.ListView;

import com.fenlatro.mobile.tripjournal.AppDriver;
import com.fenlatro.mobile.tripjournal.common.MeasurementsUtil;
import com.fenlatro.mobile.tripjournalfull.R;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

@RunWith(RobolectricTestRunner.class)
public class SettingsTest {

    @Before
    public void freshProcess() {
        AppDriver.freshProcess();
    }

    @Test
    public void chosenSettingsAreKeptAndChangeRecordingAndShownUnits() throws Exception {
        Activity menu = AppDriver.start();
        PreferenceActivity settings = openSettings(menu);
        // Each pick taps the preference row, then the matching entry in its dialog.
        pick(settings, SettingsScreenActivity.UNITS_PREFERENCE_KEY, "Imperial");
        pick(settings, SettingsScreenActivity.RECORDING_FREQUENCY_PREFERENCE_KEY, "10 s");
        pick(settings, SettingsScreenActivity.MINIMUM_DISTANCE_PREFERENCE_KEY, "100 m");
        // Closing and reopening the screen makes the summaries come from stored values, not from
        // the old screen's state.
        settings.finish();

        settings = openSettings(menu);
        assertEquals("Imperial", summary(settings, SettingsScreenActivity.UNITS_PREFERENCE_KEY));
        assertEquals("10 s", summary(settings, SettingsScreenActivity.RECORDING_FREQUENCY_PREFERENCE_KEY));
        assertEquals("100 m", summary(settings, SettingsScreenActivity.MINIMUM_DISTANCE_PREFERENCE_KEY));
        settings.finish();

        // a new trip, recorded with the chosen frequency and distance
        menu.findViewById(R.id.NewTrip_button).performClick();
        Activity newTrip = AppDriver.follow(menu);
        newTrip.findViewById(R.id.nav_next_button).performClick();
        Activity current = AppDriver.follow(newTrip);
        // The first tap starts route recording; the second, after the fix, stops it.
        AppDriver.tapTrackRoute(current);
        LocationManager locationManager = (LocationManager) current.getSystemService(Context.LOCATION_SERVICE);
        // Only the request with a positive minimum distance is taken, which selects the one built
        // from the chosen settings.
        LocationRequest request = shadowOf(locationManager).getLocationRequests(LocationManager.GPS_PROVIDER).stream()
                .filter(r -> r.getMinUpdateDistanceMeters() > 0).findFirst().get();
        // 10 s becomes 10000 ms.
        assertEquals(10000, request.getIntervalMillis());
        assertEquals(100f, request.getMinUpdateDistanceMeters(), 0f);
        Location fix = new Location(LocationManager.GPS_PROVIDER);
        fix.setLatitude(46.77);
        fix.setLongitude(23.59);
        fix.setAccuracy(5);
        // An altitude of 100 m gives the trip a known maximum for the statistics check.
        fix.setAltitude(100);
        fix.setTime(System.currentTimeMillis());
        shadowOf(locationManager).simulateLocation(fix);
        shadowOf(Looper.getMainLooper()).idle();
        AppDriver.tapTrackRoute(current);

        // the trip's statistics are shown in imperial units
        current.findViewById(R.id.cts_tripadmin_info_btn).performClick();
        Activity statistics = AppDriver.follow(current);
        // 100 m is about 328.08 ft, shown as "328 feet".
        assertEquals("328 feet", text(statistics, R.id.ts_max_altitude_value));
        // The distance from a single fix is not fixed, so only the number format and an imperial
        // unit are checked.
        assertTrue(text(statistics, R.id.ts_distance_value).matches("[0-9.,]+ (feet|miles)"));
    }

    @Test
    public void aStoredValueTheListNoLongerHoldsShowsItsFirstEntry() {
        Activity menu = AppDriver.start();
        // "3 s" is written straight into storage even though the list has no such entry.
        SharedPreferencesManager.getInstance().save(menu, "GeneralSettingsPreference", "RecordingFrequencyPreference", "3 s");
        PreferenceActivity settings = openSettings(menu);
        // A value the list does not hold shows the list's first entry as the summary.
        assertEquals("Highest (recommended)", summary(settings, SettingsScreenActivity.RECORDING_FREQUENCY_PREFERENCE_KEY));
    }

    @Test
    public void measurementsFollowUnitSystem() {
        Context context = RuntimeEnvironment.getApplication();
        assertTrue(MeasurementsUtil.isMetric(context)); // the first entry is the default
        // Below 1000 m the value stays in metres and is cut rather than rounded: 999.9 becomes
        // "999".
        assertArrayEquals(new String[] {"999", "m"}, MeasurementsUtil.getDistanceString(999.9, context));
        // 1500 m switches to kilometres with one decimal place: "1.5".
        assertArrayEquals(new String[] {"1.5", "km"}, MeasurementsUtil.getDistanceString(1500.0, context));
        // Altitude keeps metres with digit grouping: 1500.5 becomes "1,500".
        assertArrayEquals(new String[] {"1,500", "m"}, MeasurementsUtil.getAltitudeString(1500.5f, context));

        SharedPreferencesManager.getInstance().save(context, "GeneralSettingsPreference", "UnitSystemPreference", "Imperial");
        // 1000 m is about 3280.8 ft, shown as "3,280 feet".
        assertArrayEquals(new String[] {"3,280", "feet"}, MeasurementsUtil.getDistanceString(1000.0, context));
        // 2000 m is about 1.24 miles, shown as "1.2".
        assertArrayEquals(new String[] {"1.2", "miles"}, MeasurementsUtil.getDistanceString(2000.0, context));
        // Accuracy uses the short unit: 500 m is about 1640.4 ft, shown as "1,640".
        assertArrayEquals(new String[] {"1,640", "ft"}, MeasurementsUtil.getAccuracyString(500, context));
        // 1610 m is just over one mile, shown as "1" with the singular "mile".
        assertArrayEquals(new String[] {"1", "mile"}, MeasurementsUtil.getAccuracyStringLong(1610, context));
        // A null altitude gives "N/A" with an empty unit.
        assertArrayEquals(new String[] {"N/A", ""}, MeasurementsUtil.getAltitudeString(null, context));
    }

    private static PreferenceActivity openSettings(Activity menu) {
        menu.findViewById(R.id.Settings_button).performClick();
        // AppDriver.follow returns the screen that the Settings button started.
        return AppDriver.follow(menu);
    }

    /** Taps the list preference, then the entry with the given label in its dialog. */
    private static void pick(PreferenceActivity settings, String key, String label) {
        ListView list = settings.getListView();
        for (int i = 0; i < list.getCount(); i++) {
            // Every row is cast to ListPreference, so each row on this screen must be a list
            // preference.
            if (key.equals(((ListPreference) list.getItemAtPosition(i)).getKey())) {
                // The row's child index is used as its position, which holds while all rows are on
                // screen.
                list.performItemClick(list.getChildAt(i), i, list.getItemIdAtPosition(i));
            }
        }
        shadowOf(Looper.getMainLooper()).idle();
        ListPreference preference = (ListPreference) settings.findPreference(key);
        // The label is looked up among the preference's values, so this relies on each picked
        // value equalling its shown label; findIndexOfValue gives -1 when none matches.
        shadowOf((AlertDialog) ShadowDialog.getLatestDialog()).clickOnItem(preference.findIndexOfValue(label));
        shadowOf(Looper.getMainLooper()).idle();
    }

    private static String summary(PreferenceActivity settings, String key) {
        return settings.findPreference(key).getSummary().toString();
    }

}
