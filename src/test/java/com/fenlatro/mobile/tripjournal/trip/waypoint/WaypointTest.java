/*
 * Drives the waypoint screens of the trip journal under Robolectric, end to end: placing a new
 * place on the map, the place list and its context menu, the details screen and its buttons,
 * inline renaming and deleting, and recalculating a place's coordinates from a GPS fix. Each test
 * opens a new trip, taps views, takes the next started screen with AppDriver.follow and checks
 * both the shown text and the rows read back through PersistenceClient's DAOs. The static helpers
 * fake the user's input (map drags, context menu choices, gallery picks, GPS fixes) and pump the
 * main looper, with waitFor polling where results arrive later.
 */
package com.fenlatro.mobile.tripjournal.trip.waypoint;

import static com.fenlatro.mobile.tripjournal.AppDriver.answer;
import static com.fenlatro.mobile.tripjournal.AppDriver.click;
import static com.fenlatro.mobile.tripjournal.AppDriver.openNewTrip;
import static com.fenlatro.mobile.tripjournal.AppDriver.text;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.ContentValues;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.Point;
import android.location.Address;
import android.location.Geocoder;
import android.location.Location;
import android.location.LocationManager;
import android.net.Uri;
import android.os.Looper;
import android.os.SystemClock;
import android.provider.MediaStore;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import com.fenlatro.mobile.tripjournal.AppDriver;
import com.fenlatro.mobile.tripjournal.gps.TrackRouteClient;
import com.fenlatro.mobile.tripjournal.model.Track;
import com.fenlatro.mobile.tripjournal.model.Trip;
import com.fenlatro.mobile.tripjournal.model.Waypoint;
import com.fenlatro.mobile.tripjournal.newmap.CustomMapView;
import com.fenlatro.mobile.tripjournal.newmap.ViewMapActivity;
import com.fenlatro.mobile.tripjournal.persistence.PersistenceClient;
import com.fenlatro.mobile.tripjournal.persistence.sql.ObjectMapper;
import com.fenlatro.mobile.tripjournal.photo.NewGallery;
import com.fenlatro.mobile.tripjournal.trip.NewWaypointMapViewActivity;
import com.fenlatro.mobile.tripjournal.trip.TripManager;
import com.fenlatro.mobile.tripjournal.trip.note.WriteNoteActivity;
import com.fenlatro.mobile.tripjournalfull.R;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowMediaMetadataRetriever;
import org.robolectric.util.ReflectionHelpers;
import org.robolectric.util.ReflectionHelpers.ClassParameter;

import java.io.File;
import java.io.FileOutputStream;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.Locale;
import java.util.function.BooleanSupplier;

@RunWith(RobolectricTestRunner.class)
public class WaypointTest {

    /**
     * Runs before every test, because the tests read the current trip and its waypoints straight
     * from the DAOs and expect names such as Place 002, so each depends on the state AppDriver
     * sets up here.
     */
    @Before
    public void freshProcess() {
        AppDriver.freshProcess();
    }

    @Test
    public void newWaypointOnTheRouteIsStoredBetweenItsNeighboursAndOpensDetails() throws Exception {
        Activity trip = openNewTrip();
        Trip current = PersistenceClient.getDaoFactory().getTripDao().getCurrentTrip();
        // Records three fixes, each 0.0002 degrees further east, and gets back the tracks in the
        // order getAllTracks returns them.
        List<Track> route = record(trip, 3);

        trip.findViewById(R.id.current_trip_new_waypoint_button).performClick();
        NewWaypointMapViewActivity map = AppDriver.follow(trip);
        CustomMapView mapView = map.findViewById(R.id.new_trip_map);
        // The marker overlay is added after the screen opens, so the test waits for it before
        // reading the marker's position.
        waitFor(() -> mapView.getOverlays().contains(mapView.getEditWaypointOverlay()));
        // the user drags the map until the marker sits on the route, nearer the second point
        Point marker = mapView.getEditWaypointOverlay().getEditWaypointOverlayLocation();
        Point first = mapView.getProjection().toPixels(route.get(0).getLocation().toGeoPoint(), null);
        Point second = mapView.getProjection().toPixels(route.get(1).getLocation().toGeoPoint(), null);
        // As the map pans with the finger, a drag of marker minus target brings the target under
        // the marker. The target's x is three quarters of the way from the first fix to the
        // second: with first.x 100, second.x 140 and marker.x 200 it is (100 + 420) / 4 = 130, so
        // dx is 70. dy lines the marker up with the second fix.
        drag(mapView, marker.x - (first.x + 3 * second.x) / 4, marker.y - second.y);
        map.findViewById(R.id.nav_next_button).performClick();

        WaypointDetailsActivity details = AppDriver.follow(map);
        Waypoint saved = PersistenceClient.getDaoFactory().getWaypointDao().getLastWaypoint(current.getId(), false, false);
        assertEquals("Place 002", saved.getName());
        assertEquals("Place 002", text(details, R.id.Screenname_tag));
        assertEquals(Track.TrackType.MANUAL_ON_ROUTE, saved.getTrackType());
        long created = saved.getCreated().getTime();
        // Both bounds are strict, so the created time must lie strictly between the first and
        // second fix, the neighbours the marker was dragged between.
        assertTrue(route.get(0).getCreated().getTime() < created && created < route.get(1).getCreated().getTime());
        // record() asserted 3 tracks for this trip, and after the place is saved the trip is
        // expected to count 5.
        assertEquals(5, PersistenceClient.getDaoFactory().getTrackDao().getTrackCount(current.getId()));
    }

    @Test
    public void waypointListOpensRenamesLocatesAndDeletes() throws Exception {
        Activity trip = openNewTrip();
        int tripId = PersistenceClient.getDaoFactory().getTripDao().getCurrentTrip().getId();
        trip.findViewById(R.id.WaypointButton).performClick();
        WaypointListActivity list = AppDriver.follow(trip);
        // + adds a place, not under a name the trip has; with no route to join it starts a segment of its own
        list.findViewById(R.id.nav_next_button).performClick();
        NewWaypointMapViewActivity map = AppDriver.follow(list);
        EditText placeName = map.findViewById(R.id.entity_name);
        // A leading space before the start waypoint's name still leaves next disabled, so the name
        // must be compared after trimming.
        placeName.setText(" " + TripManager.START_WAYPOINT_NAME);
        assertFalse(map.findViewById(R.id.nav_next_button).isEnabled());
        // View.performClick calls the listener even on a disabled view, so this checks that the
        // screen itself refuses the name and stays open.
        map.findViewById(R.id.nav_next_button).performClick();
        assertFalse(map.isFinishing());
        placeName.setText("Place 2");
        saveNewWaypoint(map);
        Waypoint place = PersistenceClient.getDaoFactory().getWaypointDao().getLastWaypoint(tripId, false, false);
        assertEquals(Track.TrackType.MANUAL_NOT_ON_ROUTE, place.getTrackType());
        // The count is checked after comeBack, which runs the stop and restart path of a return
        // from the map screen. The 2 is the start waypoint plus the new place.
        comeBack(list);
        assertEquals("2 places", text(list, R.id.waypoint_list_waypoints_top));

        ListView rows = list.findViewById(R.id.WaypointList);
        // Row 1 is the new place, as the WAYPOINT_ID extra of the started details screen confirms.
        rows.performItemClick(rows.getChildAt(1), 1, 1);
        Intent details = shadowOf(list).getNextStartedActivity();
        assertEquals(WaypointDetailsActivity.class.getName(), details.getComponent().getClassName());
        assertEquals(place.getId(), details.getIntExtra("WAYPOINT_ID", -1));
        // the start waypoint can be renamed but not deleted
        String rename = list.getString(R.string.ContextMenu_Rename_waypoint);
        String locate = list.getString(R.string.ContextMenu_Locate_on_map);
        // With a null choice, longPress only lists the titles. The start row must offer exactly
        // rename and locate, with no delete.
        assertEquals(Arrays.asList(rename, locate), longPress(rows, 0, null));

        longPress(rows, 1, rename);
        RenameWaypointActivity renaming = AppDriver.follow(list);
        EditText name = renaming.findViewById(R.id.newWaypointName_editText);
        Button next = renaming.findViewById(R.id.nav_next_button);
        // A padded start name and a blank name both keep next disabled. Only Lake is accepted, and
        // it closes the screen.
        name.setText(" Start Waypoint ");
        assertFalse(next.isEnabled());
        name.setText("   ");
        assertFalse(next.isEnabled());
        name.setText("Lake");
        next.performClick();
        assertTrue(renaming.isFinishing());
        assertEquals("Lake", PersistenceClient.getDaoFactory().getWaypointDao().getWaypoint(place.getId()).getName());

        // Locate starts a screen with the place's id and its latitude as a float extra, compared
        // with no tolerance.
        longPress(rows, 1, locate);
        Intent located = shadowOf(list).getNextStartedActivity();
        assertEquals(place.getId(), located.getIntExtra("WAYPOINT_ID", -1));
        assertEquals(place.getLocation().getLatitude(), located.getFloatExtra("LocationLatitude", 0), 0);

        longPress(rows, 1, list.getString(R.string.ContextMenu_Delete_waypoint));
        // Confirms the delete dialog. The count label is polled rather than asserted at once,
        // because the list updates some time after the answer.
        answer(DialogInterface.BUTTON_POSITIVE);
        waitFor(() -> "1 place".equals(text(list, R.id.waypoint_list_waypoints_top)));
        assertNull(PersistenceClient.getDaoFactory().getWaypointDao().getWaypoint(place.getId()));
    }

    @Test
    public void waypointDetailsOpenItsScreensAndAddMediaFromTheGallery() throws Exception {
        Activity trip = openNewTrip();
        trip.findViewById(R.id.current_trip_new_waypoint_button).performClick();
        WaypointDetailsActivity details = saveNewWaypoint(AppDriver.follow(trip));
        int placeId = details.getIntent().getIntExtra("WAYPOINT_ID", -1);

        // a place put on the map keeps its position: it offers no recalculation
        details.findViewById(R.id.waypoint_details_coordinates_button).performClick();
        WaypointCoordinatesActivity coordinates = AppDriver.follow(details);
        assertEquals(placeId, coordinates.getIntent().getIntExtra("WAYPOINT_ID", -1));
        assertEquals(View.INVISIBLE, coordinates.findViewById(R.id.waypoint_coordinates_recalculate_button).getVisibility());
        assertStarts(details, R.id.waypoint_details_view_map_button, ViewMapActivity.class, placeId);
        // without notes the notes button writes one, as the new-note button does
        assertStarts(details, R.id.waypoint_details_notes_button, WriteNoteActivity.class, placeId);
        assertStarts(details, R.id.writeNote_button, WriteNoteActivity.class, placeId);

        details.findViewById(R.id.ws_more_button).performClick();
        assertEquals(View.VISIBLE, details.findViewById(R.id.ws_actionbar).getVisibility());
        // The gallery buttons sit on the action bar that ws_more_button shows, so that bar is
        // opened first.
        pickFromGallery(details, R.id.ws_from_gallery_photo_btn, false);
        pickFromGallery(details, R.id.ws_from_gallery_video_btn, true);
        // The details intent carries the trip id, and 1 is only the default used if that extra is
        // absent.
        Cursor media = PersistenceClient.getDaoFactory().getMediaDao().getMediaItems(details.getIntent().getIntExtra("TRIP_ID", 1), placeId);
        assertEquals(2, media.getCount());
        media.close();
        // The media count label is checked after comeBack, which plays the return from the
        // gallery.
        comeBack(details);
        assertEquals("2", text(details, R.id.cts_media_label));
        assertStarts(details, R.id.waypoint_details_photos_button, NewGallery.class, placeId);

        // the camera is fired with the place's media savers watching the media store
        assertEquals(MediaStore.INTENT_ACTION_STILL_IMAGE_CAMERA, click(details, R.id.ws_from_camera_button).getAction());
        // Expects one observer on each of the images and videos tables, registered when the camera
        // button starts the still image camera.
        assertEquals(1, shadowOf(details.getContentResolver()).getContentObservers(MediaStore.Images.Media.EXTERNAL_CONTENT_URI).size());
        assertEquals(1, shadowOf(details.getContentResolver()).getContentObservers(MediaStore.Video.Media.EXTERNAL_CONTENT_URI).size());
    }

    @Test
    public void inlineEditRenamesThePlaceWithItsMediaAndDeletesIt() throws Exception {
        Activity trip = openNewTrip();
        int tripId = PersistenceClient.getDaoFactory().getTripDao().getCurrentTrip().getId();
        trip.findViewById(R.id.current_trip_new_waypoint_button).performClick();
        WaypointDetailsActivity details = saveNewWaypoint(AppDriver.follow(trip));
        int placeId = details.getIntent().getIntExtra("WAYPOINT_ID", -1);
        details.findViewById(R.id.ws_more_button).performClick();
        pickFromGallery(details, R.id.ws_from_gallery_photo_btn, false);

        // On this screen nav_next_button shows the inline edit layout, and the same button opens
        // it again before delete is pressed.
        details.findViewById(R.id.nav_next_button).performClick();
        assertEquals(View.VISIBLE, details.findViewById(R.id.edit_name_layout).getVisibility());
        EditText name = details.findViewById(R.id.waypoint_name_edit_text);
        Button done = details.findViewById(R.id.done_button);
        assertEquals("Place 002", name.getText().toString());
        // The start waypoint's name is refused here too, so done stays disabled.
        name.setText(TripManager.START_WAYPOINT_NAME);
        assertFalse(done.isEnabled());
        name.setText("Lake");
        done.performClick();
        assertEquals("Lake", text(details, R.id.Screenname_tag));
        assertEquals(View.INVISIBLE, details.findViewById(R.id.edit_name_layout).getVisibility());
        assertEquals("Lake", PersistenceClient.getDaoFactory().getWaypointDao().getWaypoint(placeId).getName());
        Cursor media = PersistenceClient.getDaoFactory().getMediaDao().getMediaItems(tripId, placeId);
        media.moveToFirst();
        // The photo added from the gallery now carries the place's new name.
        assertEquals("Lake", ObjectMapper.mapPicture(media, false).getName());
        media.close();

        details.findViewById(R.id.nav_next_button).performClick();
        details.findViewById(R.id.delete_button).performClick();
        answer(DialogInterface.BUTTON_POSITIVE);
        // The screen finishes only after the delete has run, so the test polls for it.
        waitFor(details::isFinishing);
        assertNull(PersistenceClient.getDaoFactory().getWaypointDao().getWaypoint(placeId));
        // The count is 0 across the whole trip, because the single gallery photo was removed along
        // with the place.
        assertEquals(0, PersistenceClient.getDaoFactory().getMediaDao().getTotalNumberOfMediaItems(tripId));
    }

    @Test
    @Config(shadows = PhoneGeocoder.class)
    public void coordinatesShowThePlaceAndRecalculateItFromOneFix() throws Exception {
        Activity trip = openNewTrip();
        int tripId = PersistenceClient.getDaoFactory().getTripDao().getCurrentTrip().getId();
        // a reopened trip goes on from its end point, which becomes its current place
        TripManager.getInstance().endTrip(PersistenceClient.getDaoFactory().getTripDao().getCurrentTrip());
        TripManager.getInstance().reopenTrip(tripId);
        Waypoint place = PersistenceClient.getDaoFactory().getWaypointDao().getCurrentWaypoint(tripId);
        trip.findViewById(R.id.WaypointButton).performClick();
        WaypointListActivity list = AppDriver.follow(trip);
        ListView rows = list.findViewById(R.id.WaypointList);
        // The list's items are waypoint ids. The row of the current place is found by id rather
        // than assumed to be first or second.
        int row = place.getId() == (Integer) rows.getItemAtPosition(0) ? 0 : 1;
        rows.performItemClick(rows.getChildAt(row), row, row);
        WaypointDetailsActivity details = AppDriver.follow(list);
        details.findViewById(R.id.waypoint_details_coordinates_button).performClick();
        WaypointCoordinatesActivity coordinates = AppDriver.follow(details);

        assertEquals(View.VISIBLE, coordinates.findViewById(R.id.gps).getVisibility());
        // Before any new fix, the accuracy label is expected to show 50 for the stored place.
        assertTrue(text(coordinates, R.id.LocationAccuracy_label).contains("50 "));
        assertEquals(coordinates.getString(R.string.location_latitude_s, Location.convert(
                place.getLocation().getLatitude(), Location.FORMAT_DEGREES)), text(coordinates, R.id.LocationLatitude_label));
        // the title bar's button leads back to the place, and cancels while a position is sought
        TextView back = coordinates.findViewById(R.id.nav_next_button);
        assertEquals(place.getName(), back.getText().toString());
        // While a position is sought, the back button reads Cancel and the progress view shows.
        coordinates.findViewById(R.id.waypoint_coordinates_recalculate_button).performClick();
        assertEquals(coordinates.getString(R.string.Cancel_label), back.getText().toString());
        assertEquals(View.VISIBLE, coordinates.findViewById(R.id.position_progress).getVisibility());

        Location fix = new Location(LocationManager.GPS_PROVIDER);
        // 0.00005 degrees of latitude is about 5.6 m north, and the fix has an accuracy of 5 m and
        // is stamped with the current elapsed realtime.
        fix.setLatitude(place.getLocation().getLatitude() + 0.00005);
        fix.setLongitude(place.getLocation().getLongitude());
        fix.setAccuracy(5);
        fix.setElapsedRealtimeNanos(SystemClock.elapsedRealtimeNanos());
        shadowOf((LocationManager) coordinates.getSystemService(Context.LOCATION_SERVICE)).simulateLocation(fix);
        // The recalculate button is enabled again once the fix has been used, so the test waits on
        // it.
        waitFor(() -> coordinates.findViewById(R.id.waypoint_coordinates_recalculate_button).isEnabled());
        assertTrue(text(coordinates, R.id.LocationAccuracy_label).contains(" 5 "));
        assertEquals("1 Main Street", text(coordinates, R.id.LocationStreet_label));
        // This text is PhoneGeocoder's locality and country, joined by a comma.
        assertEquals("Springfield, USA", text(coordinates, R.id.LocationCity_label));
        assertEquals(place.getName(), back.getText().toString());
        // The stored place now holds the fix's accuracy and the geocoded street.
        Waypoint moved = PersistenceClient.getDaoFactory().getWaypointDao().getWaypoint(place.getId());
        assertEquals(5, moved.getLocation().getAccuracy());
        assertEquals("1 Main Street", moved.getLocation().getStreet());
        // Once the search is over, the back button leaves the screen again.
        back.performClick();
        assertTrue(coordinates.isFinishing());
    }

    /** The phone's geocoder: every position is on one street. */
    @Implements(Geocoder.class)
    public static class PhoneGeocoder {
        /**
         * Robolectric calls this in place of Geocoder.getFromLocation. It ignores the position and
         * maxResults and always returns the same single US address.
         */
        @Implementation
        protected List<Address> getFromLocation(double latitude, double longitude, int maxResults) {
            Address address = new Address(Locale.US);
            address.setAddressLine(0, "1 Main Street");
            address.setLocality("Springfield");
            address.setCountryName("USA");
            return Collections.singletonList(address);
        }
    }

    private static void assertStarts(Activity from, int button, Class<?> screen, int waypointId) {
        // click returns the intent the button started. The -1 default makes a missing WAYPOINT_ID
        // extra fail the check for any real id.
        Intent next = click(from, button);
        assertEquals(screen.getName(), next.getComponent().getClassName());
        assertEquals(waypointId, next.getIntExtra("WAYPOINT_ID", -1));
    }

    /** Taps a gallery button and answers the chooser with a new item of the phone's media store. */
    public static void pickFromGallery(Activity from, int button, boolean video) throws Exception {
        from.findViewById(button).performClick();
        // The app starts a chooser for a result, and the GET_CONTENT request it wraps is read from
        // EXTRA_INTENT.
        ShadowActivity.IntentForResult pick = shadowOf(from).getNextStartedActivityForResult();
        Intent wanted = pick.intent.getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_GET_CONTENT, wanted.getAction());
        assertEquals(video ? "video/*" : "image/*", wanted.getType());
        // Answers that request with RESULT_OK and the URI of a new media store row, as a gallery
        // would. The idle call then runs whatever the result handler posted.
        shadowOf(from).receiveResult(pick.intent, Activity.RESULT_OK, new Intent().setData(addToPhone(from, video)));
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** What the phone's gallery holds: a JPEG file on the card and its row in the media store. */
    private static Uri addToPhone(Context context, boolean video) throws Exception {
        // Video items get a JPEG file too, and for them the shadow retriever is given a frame for
        // that path.
        File file = new File(context.getExternalFilesDir(null), "gallery" + SystemClock.uptimeMillis() + ".jpg");
        Bitmap picture = Bitmap.createBitmap(64, 48, Bitmap.Config.ARGB_8888);
        try (FileOutputStream out = new FileOutputStream(file)) {
            picture.compress(Bitmap.CompressFormat.JPEG, 90, out);
        }
        if (video) {
            // the frame MediaMetadataRetriever.getFrameAtTime() hands out
            ShadowMediaMetadataRetriever.addFrame(file.getPath(), 1, picture);
        }
        ContentValues row = new ContentValues();
        // Only the file path goes into the row, and the URI of the inserted row is what the picked
        // result carries.
        row.put(MediaStore.MediaColumns.DATA, file.getPath());
        return context.getContentResolver().insert(video ? MediaStore.Video.Media.EXTERNAL_CONTENT_URI
                : MediaStore.Images.Media.EXTERNAL_CONTENT_URI, row);
    }

    /** Saves the new waypoint where the map screen put its marker, and opens its details. */
    public static WaypointDetailsActivity saveNewWaypoint(NewWaypointMapViewActivity map) throws Exception {
        CustomMapView mapView = map.findViewById(R.id.new_trip_map);
        // Waits for the marker overlay, so that next is pressed only once the marker is on the
        // map.
        waitFor(() -> mapView.getOverlays().contains(mapView.getEditWaypointOverlay()));
        map.findViewById(R.id.nav_next_button).performClick();
        return AppDriver.follow(map);
    }

    /** Takes the screen through stop and restart, as when the user comes back to it from the next one. */
    public static void comeBack(Activity activity) {
        // Calls Activity's hidden lifecycle methods by reflection in the order pause, stop,
        // restart, resume, so the screen's restart and resume code runs as it would after a real
        // return. ReflectionHelpers throws if the SDK has no method with these parameter types.
        ReflectionHelpers.callInstanceMethod(activity, "performPause");
        ReflectionHelpers.callInstanceMethod(activity, "performStop",
                ClassParameter.from(boolean.class, false), ClassParameter.from(String.class, "covered"));
        ReflectionHelpers.callInstanceMethod(activity, "performRestart", ClassParameter.from(boolean.class, true));
        ReflectionHelpers.callInstanceMethod(activity, "performResume",
                ClassParameter.from(boolean.class, false), ClassParameter.from(String.class, "back"));
        // Runs the work the resumed screen posted to the main looper.
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Long-presses a row and taps the menu item with the given title (none when null); returns the titles shown. */
    public static List<String> longPress(ListView rows, int row, String choice) {
        // The row's context menu is shown in an AlertDialog, which getLatestDialog returns, and
        // its list items are MenuItems.
        rows.showContextMenuForChild(rows.getChildAt(row));
        AlertDialog menu = (AlertDialog) ShadowDialog.getLatestDialog();
        ListView items = menu.getListView();
        List<String> titles = new ArrayList<>();
        for (int i = 0; i < items.getCount(); i++) {
            titles.add(((MenuItem) items.getItemAtPosition(i)).getTitle().toString());
        }
        if (choice != null) {
            // indexOf gives -1 for a title the menu does not show, and that position is passed on
            // as it is.
            items.performItemClick(null, titles.indexOf(choice), 0);
        }
        // The menu is dismissed whether or not an item was chosen, and the idle call runs the
        // chosen item's work.
        menu.dismiss();
        shadowOf(Looper.getMainLooper()).idle();
        return titles;
    }

    /** Records a straight route of the given number of GPS fixes, eastwards from the start. */
    private static List<Track> record(Activity trip, int fixes) throws Exception {
        // The fixes start from the trip's first waypoint and keep its latitude.
        Trip current = PersistenceClient.getDaoFactory().getTripDao().getCurrentTrip();
        Waypoint start = PersistenceClient.getDaoFactory().getWaypointDao().getFirstWaypointForTrip(current.getId());
        trip.findViewById(R.id.TrackRoute_button).performClick();
        // The same button starts and stops recording. The service's state is polled because the
        // switch does not happen at once.
        waitFor(() -> TrackRouteClient.getTrackRouteService().isRecording());
        LocationManager locations = (LocationManager) trip.getSystemService(Context.LOCATION_SERVICE);
        for (int i = 1; i <= fixes; i++) {
            // the service times fixes by the wall clock and drops any faster than 100 m/s
            Thread.sleep(300);
            // idleFor moves Robolectric's clock on by 2 s, while the 300 ms sleep moves the wall
            // clock. Each step of 0.0002 degrees of longitude is at most about 22 m, which over
            // 0.3 s is about 74 m/s, under the 100 m/s limit.
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2));
            Location fix = new Location(LocationManager.GPS_PROVIDER);
            fix.setLatitude(start.getLocation().getLatitude());
            fix.setLongitude(start.getLocation().getLongitude() + 0.0002 * i);
            fix.setAccuracy(5);
            // Sets the wall-clock time the service expects, while the elapsed realtime comes from
            // Robolectric's clock.
            fix.setTime(System.currentTimeMillis());
            fix.setElapsedRealtimeNanos(SystemClock.elapsedRealtimeNanos());
            shadowOf(locations).simulateLocation(fix);
            shadowOf(Looper.getMainLooper()).idle();
        }
        trip.findViewById(R.id.TrackRoute_button).performClick();
        waitFor(() -> !TrackRouteClient.getTrackRouteService().isRecording());
        List<Track> route = new ArrayList<>();
        Cursor c = PersistenceClient.getDaoFactory().getTrackDao().getAllTracks(current.getId());
        while (c.moveToNext()) {
            route.add(ObjectMapper.mapTrack(c));
        }
        c.close();
        // Each fix must have been kept as exactly one track.
        assertEquals(fixes, route.size());
        return route;
    }

    /** Drags a finger across the map by the given distance, starting away from the marker. */
    private static void drag(CustomMapView mapView, int dx, int dy) {
        long now = SystemClock.uptimeMillis();
        mapView.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, 100, 100, 0));
        mapView.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_MOVE, 100 + dx, 100 + dy, 0));
        mapView.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_UP, 100 + dx, 100 + dy, 0));
    }

    /** Lets the main looper and the app's worker threads run until the condition holds. */
    public static void waitFor(BooleanSupplier condition) throws InterruptedException {
        // Runs at most 200 rounds of a 10 ms sleep and a main looper idle, about 2 s of real time.
        // A condition that is already true returns without any idling.
        for (int i = 0; i < 200 && !condition.getAsBoolean(); i++) {
            Thread.sleep(10);
            shadowOf(Looper.getMainLooper()).idle();
        }
        // Fails the test if the condition still does not hold after the last round.
        assertTrue(condition.getAsBoolean());
    }
}
