/*
 * Drives the map screens under Robolectric with native graphics: most tests start the app, seed an
 * open, recording trip through recordedTrip, open the map through openMap or an intent the app
 * builds, and check both views and drawn pixels. render draws a view into a bitmap and count
 * tallies pixels of one exact colour, which is how markers, route and my-location dot are
 * detected. Touches are synthetic MotionEvents from drag and longPress. Map loading and point
 * selection finish on other threads, so loaded and waitFor alternate real sleeps with main-looper
 * idling and redraws. Screens started for a result are built by hand and their results handed back
 * with receiveResult.
 */
package com.fenlatro.mobile.tripjournal.newmap;

import static com.fenlatro.mobile.tripjournal.AppDriver.click;
import static com.fenlatro.mobile.tripjournal.AppDriver.text;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Point;
import android.graphics.drawable.BitmapDrawable;
import android.location.Location;
import android.location.LocationManager;
import android.os.Looper;
import android.os.SystemClock;
import android.view.Menu;
import android.view.MotionEvent;
import android.view.View;
import android.webkit.WebView;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.DatePicker;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.TimePicker;

import com.fenlatro.mobile.tripjournal.AppDriver;
import com.fenlatro.mobile.tripjournal.common.IntentFactory;
import com.fenlatro.mobile.tripjournal.gps.DatabaseTrackStore;
import com.fenlatro.mobile.tripjournal.gps.TrackRouteClient;
import com.fenlatro.mobile.tripjournal.model.LocationData;
import com.fenlatro.mobile.tripjournal.model.Picture;
import com.fenlatro.mobile.tripjournal.model.Track;
import com.fenlatro.mobile.tripjournal.model.Trip;
import com.fenlatro.mobile.tripjournal.model.Waypoint;
import com.fenlatro.mobile.tripjournal.persistence.PersistenceClient;
import com.fenlatro.mobile.tripjournal.persistence.WaypointDao;
import com.fenlatro.mobile.tripjournal.photo.OnePictureFullscreenActivity;
import com.fenlatro.mobile.tripjournal.photo.PhotoAdmin;
import com.fenlatro.mobile.tripjournal.photo.PlayVideoActivity;
import com.fenlatro.mobile.tripjournal.settings.configuration.ConfigurationService;
import com.fenlatro.mobile.tripjournal.settings.configuration.SettingsGroupMapOverlays;
import com.fenlatro.mobile.tripjournal.trip.NewTripMapViewActivity;
import com.fenlatro.mobile.tripjournal.trip.NewWaypointMapViewActivity;
import com.fenlatro.mobile.tripjournal.trip.TripManager;
import com.fenlatro.mobile.tripjournal.trip.waypoint.WaypointDetailsActivity;
import com.fenlatro.mobile.tripjournalfull.R;
import com.google.android.maps.GeoPoint;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.fakes.RoboMenu;
import org.robolectric.shadows.ShadowDialog;

import java.io.ByteArrayOutputStream;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;
import java.util.function.BooleanSupplier;

/** The map screens: viewing a trip's map, adding and editing places on it, its menu, options
 * and point list, the new-trip and new-place maps and the map help; with the pickers' future-time rule. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class MapViewTest {

    /**
     * Exact ARGB values the overlays paint; count compares with ==, so only unblended pixels of
     * these colours are counted and anti-aliased edges are not.
     */
    private static final int ROUTE = Color.rgb(185, 56, 6);
    private static final int PLACE = 0xFF1E8449;
    private static final int PHOTO = 0xFF2471A3;
    private static final int MY_LOCATION = Color.rgb(30, 90, 220);
    /**
     * Taken once when the class loads; fix stamps each location NOW - 600000 + afterStart, so a
     * fix at afterStart 0 lies ten minutes before NOW and every seeded point stays in the past.
     */
    private static final long NOW = System.currentTimeMillis();

    @Before
    public void freshProcess() {
        AppDriver.freshProcess();
    }

    @Test
    public void viewMapOfRecordedTrip() throws Exception {
        Activity menu = AppDriver.start();
        Trip trip = recordedTrip();
        ViewMapActivity map = openMap(menu);
        CustomMapView mv = map.findViewById(R.id.map_view);
        Picture photo = (Picture) PersistenceClient.getDaoFactory().getMediaDao().getLastPhotoTakenForTrip(trip.getId());

        // while recording the map follows the current position: the last fix, then a new one
        assertTrue(mv.isFollowingModeOn());
        // recordedTrip's last route fix is i = 5, that is 46.005, 7.005, which in micro-degrees
        // gives the centre 46005000, 7005000.
        assertEquals(new GeoPoint(46005000, 7005000), mv.getMapCenter());
        Bitmap drawn = render(mv);
        assertTrue(count(drawn, ROUTE) > 0 && count(drawn, PLACE) > 0 && count(drawn, PHOTO) > 0);
        // Stored straight through the track store at 590000 ms after the start, ten seconds before
        // NOW; the following map must move to it on the next frame.
        new DatabaseTrackStore().saveLocation(fix(46.03, 7.03, 590000), trip.getId());
        frame(mv);
        assertEquals(new GeoPoint(46030000, 7030000), mv.getMapCenter());

        // previous and next walk the places and photos
        TextView title = map.findViewById(R.id.Screenname_tag);
        // From the current position, previous steps back through places and photos by time: the
        // photo (150000 ms) and then the start place (0 ms), where previous is disabled because
        // nothing is earlier.
        map.findViewById(R.id.mps_prev_point_button).performClick();
        frame(mv);
        assertEquals(photo.getName(), title.getText().toString());
        map.findViewById(R.id.mps_prev_point_button).performClick();
        frame(mv);
        assertEquals("Start Waypoint", title.getText().toString());
        assertFalse(map.findViewById(R.id.mps_prev_point_button).isEnabled());
        map.findViewById(R.id.mps_next_point_button).performClick();
        frame(mv);
        assertEquals(photo.getName(), title.getText().toString());

        // the info button shows the photo's details; its thumbnail opens the picture
        map.findViewById(R.id.nav_next_button).performClick();
        View panel = map.findViewById(R.id.map_view_detail_panel_inner_relative_layout_portrait);
        assertEquals(View.VISIBLE, map.findViewById(R.id.mps_detail_panel_frame_relative_layout).getVisibility());
        assertEquals(View.VISIBLE, panel.getVisibility());
        // Every fix helper location has accuracy 10 and altitude 500, shown as these two labels.
        assertEquals("10 m", text(panel, R.id.mps_detail_panel_accuracy_text_view));
        assertEquals("500 m", text(panel, R.id.mps_detail_panel_altitude_text_view));
        ImageView thumb = panel.findViewById(R.id.mps_detail_panel_thumb);
        // The thumbnail comes from the blue JPEG; compression shifts exact values, so the pixel at
        // (20, 20) is checked by channel ranges instead of equality.
        int px = ((BitmapDrawable) thumb.getDrawable()).getBitmap().getPixel(20, 20);
        assertTrue(Color.blue(px) > 200 && Color.red(px) < 50);
        thumb.performClick();
        Intent picture = shadowOf(map).getNextStartedActivity();
        assertEquals(OnePictureFullscreenActivity.class.getName(), picture.getComponent().getClassName());
        // The photo's id must travel to the full-screen picture as the PHOTO_ID extra.
        assertEquals(photo.getId(), picture.getIntExtra("PHOTO_ID", -1));

        // dragging the map selects the point nearest the centre
        Point start = mv.getProjection().toPixels(new GeoPoint(46000000, 7000000), null);
        // The finger moves by the centre minus the start place's pixel, so the map content, which
        // follows the finger, brings that place to the centre; for a 400 px wide view with the
        // place at x = 120, the finger goes from 20 to 100.
        drag(mv, 20, 20, 20 + mv.getWidth() / 2 - start.x, 20 + mv.getHeight() / 2 - start.y);
        // Selection after a drag completes off the main thread, so the title is polled until it
        // changes or ten seconds pass.
        waitFor(mv, () -> "Start Waypoint".equals(title.getText().toString()));
        assertEquals("Start Waypoint", title.getText().toString());
    }

    @Test
    public void addPlaceOnMap() throws Exception {
        Activity menu = AppDriver.start();
        Trip trip = recordedTrip();
        ViewMapActivity map = openMap(menu);
        CustomMapView mv = map.findViewById(R.id.map_view);

        // the new place's marker starts at the centre and is dragged
        map.findViewById(R.id.mps_new_place_button).performClick();
        // The new-place button shows the add-place panel and puts the edit marker at the map's
        // centre.
        assertEquals(View.VISIBLE, map.findViewById(R.id.add_place_layout).getVisibility());
        Point marker = mv.getEditWaypointOverlay().getEditWaypointOverlayLocation();
        // The drag starts 10 px above the marker's tip, on its body, and moves it 40 px left and
        // 20 px down.
        drag(mv, marker.x, marker.y - 10, marker.x - 40, marker.y + 20);
        frame(mv);
        GeoPoint placed = mv.getProjection().fromPixels(marker.x, marker.y);

        // change time: a future moment cannot be set, a past one is taken
        map.findViewById(R.id.change_timestamp_btn).performClick();
        Dialog dialog = ShadowDialog.getLatestDialog();
        Button set = dialog.findViewById(R.id.setDateTime);
        Calendar when = Calendar.getInstance();
        // A date one year ahead is in the future, so the Set button must turn disabled.
        pick(dialog, when.get(Calendar.YEAR) + 1, when);
        assertFalse(set.isEnabled());
        // Reset brings the pickers back to a time the dialog accepts, re-enabling Set.
        dialog.findViewById(R.id.resetDateTime).performClick();
        assertTrue(set.isEnabled());
        pick(dialog, when.get(Calendar.YEAR), when);
        ((TimePicker) dialog.findViewById(R.id.date_time_picker_time)).setHour((when.get(Calendar.HOUR_OF_DAY) + 1) % 24);
        // The hour is moved one ahead within today: at 14 it becomes 15 today, still future, so
        // Set stays disabled; at 23 it wraps to 0 of today, which is past, so only then is Set
        // enabled.
        assertEquals(when.get(Calendar.HOUR_OF_DAY) == 23, set.isEnabled());
        // 450000 ms is seven and a half minutes before NOW, a past moment the dialog must accept.
        when.setTimeInMillis(NOW - 450000);
        pick(dialog, when.get(Calendar.YEAR), when);
        assertTrue(set.isEnabled());
        set.performClick();

        ((EditText) map.findViewById(R.id.add_place_name)).setText("Viewpoint");
        map.findViewById(R.id.add_place_save_button).performClick();
        frame(mv);
        assertEquals(View.INVISIBLE, map.findViewById(R.id.add_place_layout).getVisibility());
        Waypoint saved = PersistenceClient.getDaoFactory().getWaypointDao().getLastWaypoint(trip.getId(), false, false);
        assertEquals("Viewpoint", saved.getName());
        // Positions are compared within 5 micro-degrees, allowing for the round trip between
        // pixels and stored coordinates.
        assertEquals(placed.getLatitudeE6(), saved.getLocation().toGeoPoint().getLatitudeE6(), 5);
        assertEquals(placed.getLongitudeE6(), saved.getLocation().toGeoPoint().getLongitudeE6(), 5);
        // The pickers carry only whole minutes, so the expected time is NOW - 450000 with its
        // seconds and milliseconds dropped.
        when.set(Calendar.SECOND, 0);
        when.set(Calendar.MILLISECOND, 0);
        assertEquals(when.getTimeInMillis(), saved.getCreated().getTime());
    }

    @Test
    public void editPlaceOnMap() throws Exception {
        Activity menu = AppDriver.start();
        Trip trip = recordedTrip();
        ViewMapActivity map = openMap(menu);
        CustomMapView mv = map.findViewById(R.id.map_view);

        // long-press the start place's marker, then drag it
        Point p = mv.getProjection().toPixels(new GeoPoint(46000000, 7000000), null);
        // The press lands 8 px above the start place's point, on its marker, and opens that place
        // for editing with its name filled in.
        longPress(mv, p.x, p.y - 8);
        assertEquals(View.VISIBLE, map.findViewById(R.id.add_place_layout).getVisibility());
        EditText name = map.findViewById(R.id.add_place_name);
        assertEquals("Start Waypoint", name.getText().toString());
        Point marker = mv.getEditWaypointOverlay().getEditWaypointOverlayLocation();
        // The marker is moved 30 px right and 40 px up before the details panel is opened.
        drag(mv, marker.x, marker.y - 10, marker.x + 30, marker.y - 40);
        frame(mv);
        GeoPoint moved = mv.getProjection().fromPixels(marker.x, marker.y);

        // the details panel's options button leads to the place's options and its time screen
        map.findViewById(R.id.nav_next_button).performClick();
        assertTrue(map.findViewById(R.id.mps_waypoint_options_btn).isShown());
        map.findViewById(R.id.mps_waypoint_options_btn).performClick();
        // Robolectric does not run a started activity, so the options screen is built from the
        // captured intent and its result later passed back by hand.
        Intent toOptions = shadowOf(map).getNextStartedActivityForResult().intent;
        Activity options = Robolectric.buildActivity(EditManualWaypointActivity.class, toOptions).setup().get();
        options.findViewById(R.id.emw_change_timestamp_button).performClick();
        Intent toTime = shadowOf(options).getNextStartedActivityForResult().intent;
        Activity time = Robolectric.buildActivity(EditManualWaypointTimestampActivity.class, toTime).setup().get();
        Calendar when = Calendar.getInstance();
        ((DatePicker) time.findViewById(R.id.emwt_datepicker)).updateDate(when.get(Calendar.YEAR) + 1, 0, 1);
        // The first of January of next year is in the future: OK is disabled and the warning
        // shown.
        assertFalse(time.findViewById(R.id.emwt_ok_button).isEnabled());
        assertEquals(View.VISIBLE, time.findViewById(R.id.emwt_warning_message).getVisibility());
        // The time screen is then set to seven and a half minutes ago, date first and then hour
        // and minute.
        when.setTimeInMillis(NOW - 450000);
        ((DatePicker) time.findViewById(R.id.emwt_datepicker)).updateDate(when.get(Calendar.YEAR), when.get(Calendar.MONTH), when.get(Calendar.DAY_OF_MONTH));
        ((TimePicker) time.findViewById(R.id.emwt_timepicker)).setHour(when.get(Calendar.HOUR_OF_DAY));
        ((TimePicker) time.findViewById(R.id.emwt_timepicker)).setMinute(when.get(Calendar.MINUTE));
        time.findViewById(R.id.emwt_ok_button).performClick();
        // Results are handed back innermost first, time screen to options screen and then options
        // screen to the map, the order in which the phone would return them.
        shadowOf(options).receiveResult(toTime, Activity.RESULT_OK, shadowOf(time).getResultIntent());
        options.findViewById(R.id.emw_ok_button).performClick();
        shadowOf(map).receiveResult(toOptions, Activity.RESULT_OK, shadowOf(options).getResultIntent());
        frame(mv);

        // rename and save
        name.setText("Trailhead");
        map.findViewById(R.id.add_place_save_button).performClick();
        frame(mv);
        Waypoint saved = PersistenceClient.getDaoFactory().getWaypointDao().getFirstWaypointForTrip(trip.getId());
        assertEquals("Trailhead", saved.getName());
        assertEquals(moved.getLatitudeE6(), saved.getLocation().toGeoPoint().getLatitudeE6(), 5);
        assertEquals(moved.getLongitudeE6(), saved.getLocation().toGeoPoint().getLongitudeE6(), 5);
        // Both sides are divided by 60000, comparing whole minutes since the pickers hold no
        // seconds.
        assertEquals(when.getTimeInMillis() / 60000, saved.getCreated().getTime() / 60000);
        assertEquals(View.INVISIBLE, map.findViewById(R.id.add_place_layout).getVisibility());
    }

    @Test
    public void mapMenuAndOptions() throws Exception {
        Activity menu = AppDriver.start();
        recordedTrip();
        ViewMapActivity map = openMap(menu);
        CustomMapView mv = map.findViewById(R.id.map_view);
        Menu options = new RoboMenu(map);
        // The RoboMenu is filled by the map's own onCreateOptionsMenu, and items are then fetched
        // by their ids.
        map.onCreateOptionsMenu(options);

        // my location: the fix is drawn as a blue dot until the item is chosen again
        LocationManager lm = (LocationManager) map.getSystemService(Context.LOCATION_SERVICE);
        // The first selection turns my location on, and the simulated fix at 46.004, 7.001 is
        // drawn as the dot.
        map.onOptionsItemSelected(options.findItem(1));
        shadowOf(lm).simulateLocation(fix(46.004, 7.001, 500000));
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(count(render(mv), MY_LOCATION) > 0);
        // Selecting the same item again turns it off, leaving no pixel of the dot's colour.
        map.onOptionsItemSelected(options.findItem(1));
        assertEquals(0, count(render(mv), MY_LOCATION));

        // map or satellite
        assertEquals("Satellite view", options.findItem(2).getTitle().toString());
        // Switching to satellite also changes the item's title to offer the map view.
        map.onOptionsItemSelected(options.findItem(2));
        assertTrue(mv.isSatellite());
        assertEquals("Map view", options.findItem(2).getTitle().toString());

        // show places, show photos: kept in the overlay settings, the markers go and come back
        map.onOptionsItemSelected(options.findItem(5));
        frame(mv);
        assertFalse(overlaySettings(map).isWaypointVisible());
        assertEquals(0, count(render(mv), PLACE));
        map.onOptionsItemSelected(options.findItem(6));
        frame(mv);
        assertFalse(overlaySettings(map).isPhotoVisible());
        assertEquals(0, count(render(mv), PHOTO));
        // Items 5 and 6 toggle, so a second selection of each shows places and photos again.
        map.onOptionsItemSelected(options.findItem(5));
        map.onOptionsItemSelected(options.findItem(6));
        frame(mv);
        Bitmap drawn = render(mv);
        assertTrue(count(drawn, PLACE) > 0 && count(drawn, PHOTO) > 0);

        // the more-bar's list: filter, sort by name or date; a tap selects that point on the map
        map.findViewById(R.id.mps_more_point_button).performClick();
        map.findViewById(R.id.map_list_button).performClick();
        Intent toList = shadowOf(map).getNextStartedActivityForResult().intent;
        Activity list = Robolectric.buildActivity(WaypointsListActivity.class, toList).setup().get();
        ListView rows = list.findViewById(R.id.mps_wp_list_view);
        // The list starts in date order: the start place at 0 ms precedes the photo at 150000 ms,
        // and names reads the rows as "[a, b]".
        assertEquals("[Start Waypoint, Photo 001]", names(rows));
        list.findViewById(R.id.mps_wp_list_sort_name_btn).performClick();
        // Name order puts "Photo 001" before "Start Waypoint" alphabetically.
        assertEquals("[Photo 001, Start Waypoint]", names(rows));
        // The photos label toggles photos out of the list and, on the second tap, back in.
        list.findViewById(R.id.mps_wp_list_photos_label).performClick();
        assertEquals("[Start Waypoint]", names(rows));
        list.findViewById(R.id.mps_wp_list_photos_label).performClick();
        list.findViewById(R.id.mps_wp_list_sort_date_btn).performClick();
        assertEquals("[Start Waypoint, Photo 001]", names(rows));
        // Tapping row 0 in date order picks the start place; the list's result then selects it on
        // the map and ends following.
        rows.performItemClick(null, 0, 0);
        shadowOf(map).receiveResult(toList, Activity.RESULT_OK, shadowOf(list).getResultIntent());
        frame(mv);
        assertFalse(mv.isFollowingModeOn());
        assertEquals("Start Waypoint", text(map, R.id.Screenname_tag));

        // the more-bar's settings: back to the map, photos hidden
        map.findViewById(R.id.mps_more_point_button).performClick();
        map.findViewById(R.id.map_settings_button).performClick();
        Intent toSettings = shadowOf(map).getNextStartedActivityForResult().intent;
        Activity settings = Robolectric.buildActivity(MapOptionsActivity.class, toSettings).setup().get();
        // The options screen reflects the map's state: satellite was chosen earlier and photos
        // were shown again before the list.
        assertTrue(settings.findViewById(R.id.mps_options_satellite_button).isSelected());
        assertTrue(((CheckBox) settings.findViewById(R.id.mps_options_pictures_checkbox)).isChecked());
        settings.findViewById(R.id.mps_options_map_button).performClick();
        // The photos label unchecks the pictures box, so OK returns map view with photos hidden
        // and places still visible.
        settings.findViewById(R.id.mps_options_photos_label).performClick();
        settings.findViewById(R.id.mps_options_ok_button).performClick();
        shadowOf(map).receiveResult(toSettings, Activity.RESULT_OK, shadowOf(settings).getResultIntent());
        frame(mv);
        assertFalse(mv.isSatellite());
        assertFalse(overlaySettings(map).isPhotoVisible());
        assertTrue(overlaySettings(map).isWaypointVisible());
        assertEquals(0, count(render(mv), PHOTO));
    }

    @Test
    public void newTripAndNewPlaceMaps() throws Exception {
        Activity menu = AppDriver.start();
        menu.findViewById(R.id.NewTrip_button).performClick();
        // The new-trip button leads to the new-trip map, which follow opens with its generic
        // return type.
        NewTripMapViewActivity tripMap = AppDriver.follow(menu);
        CustomMapView mv = tripMap.findViewById(R.id.new_trip_map);

        // the first fix brings the map and the marker to my location
        LocationManager lm = (LocationManager) tripMap.getSystemService(Context.LOCATION_SERVICE);
        // The first fix at 45.5, 6.5 must move both map and marker there, 45500000 and 6500000 in
        // micro-degrees.
        shadowOf(lm).simulateLocation(fix(45.5, 6.5, 599000));
        frame(mv);
        assertEquals(new GeoPoint(45500000, 6500000), markerPoint(mv));
        // dragged away, the my-location button brings it back; the trip starts where it stands
        Point marker = mv.getEditWaypointOverlay().getEditWaypointOverlayLocation();
        drag(mv, marker.x, marker.y - 10, marker.x + 50, marker.y - 30);
        assertNotEquals(new GeoPoint(45500000, 6500000), markerPoint(mv));
        // The my-location button puts the dragged marker back on the last fix.
        tripMap.findViewById(R.id.new_trip_my_location).performClick();
        frame(mv);
        assertEquals(new GeoPoint(45500000, 6500000), markerPoint(mv));
        // Next saves the trip and its first place where the marker stands.
        tripMap.findViewById(R.id.nav_next_button).performClick();
        Trip trip = PersistenceClient.getDaoFactory().getTripDao().getCurrentTrip();
        Waypoint start = PersistenceClient.getDaoFactory().getWaypointDao().getFirstWaypointForTrip(trip.getId());
        assertEquals(45500000, start.getLocation().toGeoPoint().getLatitudeE6(), 5);
        assertEquals(6500000, start.getLocation().toGeoPoint().getLongitudeE6(), 5);

        // a new place: its marker dragged, the place stored where it stands
        Activity current = AppDriver.follow(tripMap);
        current.findViewById(R.id.current_trip_new_waypoint_button).performClick();
        NewWaypointMapViewActivity placeMap = AppDriver.follow(current);
        CustomMapView placeView = placeMap.findViewById(R.id.new_trip_map);
        // The place map's point overlay is null until its setup has run, and dragging its marker
        // needs it.
        waitFor(placeView, () -> placeView.getPointOverlay() != null);
        mv = placeView;
        marker = mv.getEditWaypointOverlay().getEditWaypointOverlayLocation();
        drag(mv, marker.x, marker.y - 10, marker.x - 60, marker.y + 40);
        GeoPoint placed = markerPoint(mv);
        String name = ((EditText) placeMap.findViewById(R.id.entity_name)).getText().toString();
        // click returns the intent of the started details screen; its WAYPOINT_ID extra names the
        // stored place.
        Intent details = click(placeMap, R.id.nav_next_button);
        Waypoint place = PersistenceClient.getDaoFactory().getWaypointDao().getWaypoint(details.getIntExtra("WAYPOINT_ID", -1));
        assertEquals(name, place.getName());
        assertEquals(placed.getLatitudeE6(), place.getLocation().toGeoPoint().getLatitudeE6(), 5);
        assertEquals(placed.getLongitudeE6(), place.getLocation().toGeoPoint().getLongitudeE6(), 5);
    }

    @Test
    public void mapHelpShowsHelpPage() throws Exception {
        Activity menu = AppDriver.start();
        Activity help = Robolectric.buildActivity(MapHelpActivity.class,
                IntentFactory.getInstance().createIntent(menu, IntentFactory.MAP_HELP_ACTIVITY)).setup().get();
        WebView page = help.findViewById(R.id.user_guide_webview);
        assertEquals("file:///android_asset/userguide/maphelp_index.html", shadowOf(page).getLastLoadedUrl());
        // Opening the asset proves the page exists; a missing file throws and fails the test, and
        // the stream is closed at once.
        help.getAssets().open("userguide/maphelp_index.html").close();
        help.findViewById(R.id.mh_ok_button).performClick();
        // The OK button finishes the help screen.
        assertTrue(help.isFinishing());
    }

    @Test
    public void tappedVideoMarkerShowsDetailsAndPlays() throws Exception {
        Activity menu = AppDriver.start();
        Trip trip = recordedTrip();
        // The video gets full-size id 77, a spot at 46.004, 7.0035 and a blue frame, stored like
        // the seeded photo before the map is opened.
        Picture video = trip.newPicture(null);
        video.setWaypointId(-100);
        video.setVideo(true);
        video.setFullSizeId(77);
        video.setLocation(new LocationData(fix(46.004, 7.0035, 250000)), true);
        video.setData(jpeg(160, 90));
        video.setSegmentId(1);
        PersistenceClient.getDaoFactory().getMediaDao().saveMediaItem(video, true);
        ViewMapActivity map = openMap(menu);
        CustomMapView mv = map.findViewById(R.id.map_view);

        Point p = mv.getProjection().toPixels(new GeoPoint(46004000, 7003500), null);
        // Equal start and end points make drag a tap: down, two moves and up on one spot, 8 px
        // above the marker's point.
        drag(mv, p.x, p.y - 8, p.x, p.y - 8); // a tap
        View panel = map.findViewById(R.id.map_view_detail_panel_inner_relative_layout_landscape);
        // The tap's selection completes off the main thread, so the landscape detail panel is
        // polled until shown.
        waitFor(mv, panel::isShown);
        assertTrue(panel.isShown());
        assertTrue(panel.findViewById(R.id.mps_detail_play_video_btn).isShown());
        panel.findViewById(R.id.mps_detail_play_video_btn).performClick();
        Intent play = shadowOf(map).getNextStartedActivity();
        assertEquals(PlayVideoActivity.class.getName(), play.getComponent().getClassName());
        // The play button passes the video's full-size id 77 as the long extra VideoId.
        assertEquals(77L, play.getLongExtra("VideoId", -1));
    }

    @Test
    public void mapOpenedForAPlaceOrAPhotoSelectsIt() throws Exception {
        Activity menu = AppDriver.start();
        Trip trip = recordedTrip();
        Waypoint start = PersistenceClient.getDaoFactory().getWaypointDao().getFirstWaypointForTrip(trip.getId());
        Picture photo = PersistenceClient.getDaoFactory().getMediaDao().getLastPhotoTakenForTrip(trip.getId());
        // Each row pairs a map intent built by the app's own starters for a place or a photo with
        // the title the map must then show.
        Object[][] openings = {{WaypointDetailsActivity.startViewMap(menu, 2, start), start.getName()},
                {PhotoAdmin.startLocateOnMap(menu, photo.getId(), 1), photo.getName()}};
        for (Object[] opening : openings) {
            // loaded waits out the map's loading dialog before anything is read from the map.
            ViewMapActivity map = loaded(Robolectric.buildActivity(ViewMapActivity.class, (Intent) opening[0]).setup().get());
            CustomMapView mv = map.findViewById(R.id.map_view);
            assertFalse(mv.isFollowingModeOn());
            assertEquals(opening[1], text(map, R.id.Screenname_tag));
            // The selected point is centred and following is off, unlike the map opened from the
            // current trip.
            assertEquals(mv.getPointOverlay().getSelectedTrack().getLocation().toGeoPoint(), mv.getMapCenter());
        }
    }

    @Test
    public void addPlaceCancelledOrSavedWithDefaults() throws Exception {
        Activity menu = AppDriver.start();
        Trip trip = recordedTrip();
        ViewMapActivity map = openMap(menu);
        CustomMapView mv = map.findViewById(R.id.map_view);
        View place = map.findViewById(R.id.mps_new_place_button);
        WaypointDao waypoints = PersistenceClient.getDaoFactory().getWaypointDao();

        place.performClick();
        map.findViewById(R.id.add_place_cancel_button).performClick();
        frame(mv);
        assertEquals(View.INVISIBLE, map.findViewById(R.id.add_place_layout).getVisibility());
        // Cancel hides the panel and clears the edit marker, and no place is stored: the trip
        // keeps its start place only.
        assertNull(mv.getEditWaypointOverlay().getEditWaypointOverlayLocation());
        assertEquals(1, waypoints.getWaypointCount(trip.getId()));

        // no name typed and no time chosen: the trip's next name, the time of the route nearby
        place.performClick();
        // The trip's next generated name is read before saving, so it matches what the save
        // assigns.
        String generated = trip.getNextWaypointName();
        ((EditText) map.findViewById(R.id.add_place_name)).setText("");
        map.findViewById(R.id.add_place_save_button).performClick();
        frame(mv);
        Waypoint saved = waypoints.getLastWaypoint(trip.getId(), false, false);
        assertEquals(generated, saved.getName());
        long t = saved.getCreated().getTime();
        // The place takes the time of the route near the centre; route points lie 60000 to 300000
        // ms after the start, so the time must fall between NOW - 540000 and NOW - 300000.
        assertTrue(t >= NOW - 600000 + 60000 && t <= NOW - 600000 + 300000);
    }

    @Test
    public void mapOfEndedTripIsReadOnly() throws Exception {
        Activity menu = AppDriver.start();
        Trip trip = recordedTrip();
        // Ending the trip moves it to the archive, whose first row is then opened.
        TripManager.getInstance().endTrip(trip);
        menu.findViewById(R.id.TripArchive_button).performClick();
        Activity archive = AppDriver.follow(menu);
        ListView trips = archive.findViewById(R.id.PhotoList);
        // performItemClick is given the first row's view from the adapter, as a real tap would
        // supply.
        trips.performItemClick(trips.getAdapter().getView(0, null, trips), 0, 0);
        Activity tripScreen = AppDriver.follow(archive);
        assertTrue(shadowOf(tripScreen).clickMenuItem(5)); // show route
        ViewMapActivity map = loaded(AppDriver.<ViewMapActivity>follow(tripScreen));
        CustomMapView mv = map.findViewById(R.id.map_view);

        assertFalse(mv.isFollowingModeOn());
        assertEquals("Start Waypoint", text(map, R.id.Screenname_tag));
        // On an ended trip the new-place and current-point buttons are disabled.
        assertFalse(map.findViewById(R.id.mps_new_place_button).isEnabled());
        assertFalse(map.findViewById(R.id.mps_current_point_button).isEnabled());
        Point p = mv.getProjection().toPixels(new GeoPoint(46000000, 7000000), null);
        // A long press on the start place's marker opens no editing panel on an ended trip.
        longPress(mv, p.x, p.y - 8);
        assertEquals(View.INVISIBLE, map.findViewById(R.id.add_place_layout).getVisibility());
    }

    /** Where the edit marker's tip stands on the map. */
    private static GeoPoint markerPoint(CustomMapView mv) {
        Point marker = mv.getEditWaypointOverlay().getEditWaypointOverlayLocation();
        // The marker location is in view pixels; the map's projection turns the tip into a
        // geographic point.
        return mv.getProjection().fromPixels(marker.x, marker.y);
    }

    private static SettingsGroupMapOverlays overlaySettings(Context context) {
        // The overlay settings are read through ConfigurationService, so the assertions see what
        // the map's toggles stored for this context.
        return ConfigurationService.getInstance().get(new SettingsGroupMapOverlays(), context);
    }

    private static String names(ListView rows) {
        List<String> names = new ArrayList<>();
        for (int i = 0; i < rows.getAdapter().getCount(); i++) {
            // Each row item is a Track; List.toString gives the "[a, b]" form the tests compare
            // literally.
            names.add(((Track) rows.getAdapter().getItem(i)).getName());
        }
        return names.toString();
    }

    /** Sets the date-time dialog's pickers to the given year and the day, hour and minute of {@code at}. */
    private static void pick(Dialog dialog, int year, Calendar at) {
        ((DatePicker) dialog.findViewById(R.id.date_time_picker_date)).updateDate(year, at.get(Calendar.MONTH), at.get(Calendar.DAY_OF_MONTH));
        TimePicker time = dialog.findViewById(R.id.date_time_picker_time);
        // Hour and minute are set after the date, so the dialog's checks see the full date and
        // time chosen.
        time.setHour(at.get(Calendar.HOUR_OF_DAY));
        time.setMinute(at.get(Calendar.MINUTE));
    }

    /** A trip being recorded: its start place, five route points and a photo, stored as the app stores them. */
    private static Trip recordedTrip() {
        // The trip starts at 46.0, 7.0, ten minutes before NOW, with that spot as its start place.
        Trip trip = TripManager.getInstance().saveNewTrip("Alps", new LocationData(fix(46.0, 7.0, 0)));
        // Starting tracking makes the trip record, so its map opens in following mode.
        TrackRouteClient.getTrackRouteService().startTracking(trip.getId());
        DatabaseTrackStore store = new DatabaseTrackStore();
        // Five points one minute apart, i = 1 to 5, at 46.001, 7.001 up to 46.005, 7.005.
        for (int i = 1; i <= 5; i++) {
            store.saveLocation(fix(46.0 + i * 0.001, 7.0 + i * 0.001, i * 60000L), trip.getId());
        }
        // The trip is read back from its DAO after the route points are stored, and the photo is
        // made from that stored trip.
        trip = PersistenceClient.getDaoFactory().getTripDao().getTrip(trip.getId());
        Picture p = trip.newPicture(null);
        p.setWaypointId(-100);
        p.setLocation(new LocationData(fix(46.002, 7.0025, 150000)), true);
        p.setData(jpeg(60, 90));
        p.setWidth(60);
        p.setHeight(90);
        // The photo is put in the trip's last segment, taken from its statistics, so it belongs to
        // the recorded route.
        p.setSegmentId(PersistenceClient.getDaoFactory().getStatisticsDao().getTripStatistics(trip.getId()).getLastSegment());
        PersistenceClient.getDaoFactory().getMediaDao().saveMediaItem(p, true);
        return trip;
    }

    /** A blue JPEG picture. */
    private static byte[] jpeg(int width, int height) {
        Bitmap image = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
        // Every pixel is blue; JPEG compression then changes exact values, which is why the
        // thumbnail test checks ranges.
        image.eraseColor(Color.BLUE);
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        image.compress(Bitmap.CompressFormat.JPEG, 90, out);
        return out.toByteArray();
    }

    /** Main menu, continue trip, map button; waits for the map's loading thread. */
    private static ViewMapActivity openMap(Activity menu) throws InterruptedException {
        menu.findViewById(R.id.ContinueTrip_button).performClick();
        // follow opens the current-trip screen started by Continue trip; its map button then
        // starts the map.
        Activity current = AppDriver.follow(menu);
        current.findViewById(R.id.map_button).performClick();
        return loaded(AppDriver.<ViewMapActivity>follow(current));
    }

    /** A finger held still on one spot for longer than the map's long-press time. */
    private static void longPress(View v, float x, float y) throws InterruptedException {
        long t = SystemClock.uptimeMillis();
        // DOWN, a MOVE on the same spot and UP share one down time t, with event times 600 and 650
        // ms later.
        v.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, x, y, 0));
        // Sleeping in real time as long as the event times span lets the hold count whether the
        // map measures it by event time or by the clock.
        Thread.sleep(600);
        v.dispatchTouchEvent(MotionEvent.obtain(t, t + 600, MotionEvent.ACTION_MOVE, x, y, 0));
        v.dispatchTouchEvent(MotionEvent.obtain(t, t + 650, MotionEvent.ACTION_UP, x, y, 0));
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** A finger drag, with the frames a phone lays out between its events. */
    private static void drag(View v, float x0, float y0, float x1, float y1) {
        long t = SystemClock.uptimeMillis();
        // Down at the start, a move halfway, a move to the end and up at the end, each 50 ms apart
        // in event time.
        float[][] steps = {{x0, y0}, {(x0 + x1) / 2, (y0 + y1) / 2}, {x1, y1}, {x1, y1}};
        int[] actions = {MotionEvent.ACTION_DOWN, MotionEvent.ACTION_MOVE, MotionEvent.ACTION_MOVE, MotionEvent.ACTION_UP};
        for (int i = 0; i < steps.length; i++) {
            v.dispatchTouchEvent(MotionEvent.obtain(t, t + 50 * i, actions[i], steps[i][0], steps[i][1], 0));
            // Idling after each event runs what the map posts between events, as frames would on a
            // phone.
            shadowOf(Looper.getMainLooper()).idle();
        }
    }

    /** Lets the app's worker threads run and the main looper take what they post, the map drawn
     * as the screen draws it, until done holds (ten seconds at most). */
    private static void waitFor(View map, BooleanSupplier done) throws InterruptedException {
        // 200 rounds of 50 ms give ten seconds at most; on timeout it simply returns and the
        // caller's assertion reports the failure.
        for (int i = 0; i < 200 && !done.getAsBoolean(); i++) {
            Thread.sleep(50);
            frame(map);
        }
    }

    /** The main looper runs what is posted to it, then the screen draws the map. */
    private static void frame(View map) {
        shadowOf(Looper.getMainLooper()).idle();
        // loaded passes null while no map is wanted, and then only the looper runs.
        if (map != null) {
            render(map);
        }
    }

    /** Waits for the map's loading thread to close its progress dialog. */
    private static <T extends Activity> T loaded(T map) throws InterruptedException {
        // The latest dialog is taken to be the map's loading dialog and is captured before
        // waiting, so a later dialog cannot replace it.
        Dialog loading = ShadowDialog.getLatestDialog();
        waitFor(null, () -> !loading.isShowing());
        // One frame after loading draws the map with its loaded points before the test reads it.
        frame(map.findViewById(R.id.map_view));
        return map;
    }

    private static Bitmap render(View v) {
        // The bitmap takes the view's laid-out size; a view with zero width or height makes
        // createBitmap throw.
        Bitmap b = Bitmap.createBitmap(v.getWidth(), v.getHeight(), Bitmap.Config.ARGB_8888);
        v.draw(new Canvas(b));
        return b;
    }

    private static int count(Bitmap b, int color) {
        int n = 0;
        for (int x = 0; x < b.getWidth(); x++) {
            for (int y = 0; y < b.getHeight(); y++) {
                // Pixels are counted only on exact equality, so blended edge pixels add nothing.
                n += b.getPixel(x, y) == color ? 1 : 0;
            }
        }
        return n;
    }

    private static Location fix(double lat, double lon, long afterStart) {
        Location l = new Location("gps");
        l.setLatitude(lat);
        l.setLongitude(lon);
        l.setAccuracy(10);
        l.setAltitude(500);
        // The time counts from ten minutes before NOW; every fix is a GPS fix with 10 m accuracy
        // and 500 m altitude, which the detail panel shows.
        l.setTime(NOW - 600000 + afterStart);
        return l;
    }
}
