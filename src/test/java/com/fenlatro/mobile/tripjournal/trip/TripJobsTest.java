/*
 * Robolectric tests that drive the trip screens through their buttons, dialogs and intents, then
 * check what the persistence layer holds afterwards. Each test starts from AppDriver.freshProcess
 * and reads results through the DaoFactory fetched right after it. Trips are saved with
 * TripManager.saveNewTrip at one fixed place and ended with endTrip before the screens are opened.
 * A screen is either reached from the main menu with AppDriver.start and follow, or built directly
 * with Robolectric.buildActivity from an intent. Started screens are identified by the class named
 * in the intent's component, and trip deletion is awaited by polling the database while the main
 * looper is idled.
 */
package com.fenlatro.mobile.tripjournal.trip;

import static com.fenlatro.mobile.tripjournal.AppDriver.answer;
import static com.fenlatro.mobile.tripjournal.AppDriver.click;
import static com.fenlatro.mobile.tripjournal.AppDriver.text;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.graphics.Point;
import android.location.Location;
import android.location.LocationManager;
import android.net.Uri;
import android.os.Looper;
import android.provider.MediaStore;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ListView;

import com.fenlatro.mobile.tripjournal.AppDriver;
import com.fenlatro.mobile.tripjournal.common.IntentFactory;
import com.fenlatro.mobile.tripjournal.gps.TrackRouteClient;
import com.fenlatro.mobile.tripjournal.menu.MainMenuActivity;
import com.fenlatro.mobile.tripjournal.model.LocationData;
import com.fenlatro.mobile.tripjournal.model.Note;
import com.fenlatro.mobile.tripjournal.model.Picture;
import com.fenlatro.mobile.tripjournal.model.Trip;
import com.fenlatro.mobile.tripjournal.model.TripStatistics;
import com.fenlatro.mobile.tripjournal.model.Waypoint;
import com.fenlatro.mobile.tripjournal.newmap.ViewMapActivity;
import com.fenlatro.mobile.tripjournal.persistence.DaoFactory;
import com.fenlatro.mobile.tripjournal.persistence.PersistenceClient;
import com.fenlatro.mobile.tripjournal.photo.NewGallery;
import com.fenlatro.mobile.tripjournal.trip.note.NotesListActivity;
import com.fenlatro.mobile.tripjournal.trip.note.WriteNoteActivity;
import com.fenlatro.mobile.tripjournal.trip.waypoint.WaypointListActivity;
import com.fenlatro.mobile.tripjournalfull.R;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.fakes.FakeMediaProvider;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.ShadowView;

import java.util.ArrayList;
import java.util.Date;

@RunWith(RobolectricTestRunner.class)
public class TripJobsTest {

    /**
     * Set again before every test, after freshProcess, so each test reads the persistence of its
     * own fresh state.
     */
    private DaoFactory dao;

    @Before
    public void freshProcess() {
        // Runs before getDaoFactory so the factory fetched next comes after whatever freshProcess
        // sets up.
        AppDriver.freshProcess();
        dao = PersistenceClient.getDaoFactory();
    }

    @Test
    public void newTripIsCheckedAndCreatedAtMyLocation() {
        // An ended trip named Alps gives the name check below a taken name; with that one earlier
        // trip, the suggested default name is Trip 002.
        TripManager.getInstance().endTrip(trip("Alps"));
        Activity menu = AppDriver.start();
        menu.findViewById(R.id.NewTrip_button).performClick();
        NewTripMapViewActivity map = AppDriver.follow(menu);
        EditText name = map.findViewById(R.id.entity_name);
        Button create = map.findViewById(R.id.nav_next_button);
        assertEquals("Trip 002", name.getText().toString());

        // An empty name disables Create, a name equal to an existing trip's also disables it and
        // shows the name-taken toast, and an unused name enables it.
        name.setText("");
        assertFalse(create.isEnabled());
        name.setText("Alps");
        assertFalse(create.isEnabled());
        assertEquals(map.getString(R.string.RenameTrip_trip_name_taken), ShadowToast.getTextOfLatestToast());
        name.setText("Rome");
        assertTrue(create.isEnabled());
        // the device's first fix, then the marker dragged away and brought back by "my location"
        LocationManager lm = (LocationManager) map.getSystemService(Context.LOCATION_SERVICE);
        // The fix at 41.9, 12.5 is delivered and the main looper idled so the location callback
        // runs before the marker is moved.
        shadowOf(lm).simulateLocation(fix(41.9, 12.5));
        shadowOf(Looper.getMainLooper()).idle();
        // Screen point (5,5) puts the start somewhere else, so the 41.9 / 12.5 asserts at the end
        // pass only if the my-location click put it back on the fix.
        map.editWaypointOverlay.changeLocation(new Point(5, 5), false);
        map.findViewById(R.id.new_trip_my_location).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        // Create goes on to the current-trip screen and leaves Rome current, with statistics and a
        // current start waypoint at the fix, within 1e-4 degrees.
        create.performClick();

        assertEquals(CurrentTripActivity.class, AppDriver.follow(map).getClass());
        Trip rome = dao.getTripDao().getCurrentTrip();
        assertEquals("Rome", rome.getName());
        assertNotNull(dao.getStatisticsDao().getTripStatistics(rome.getId()));
        Waypoint start = dao.getWaypointDao().getFirstWaypointForTrip(rome.getId());
        assertEquals(TripManager.START_WAYPOINT_NAME, start.getName());
        assertTrue(start.isCurrent());
        assertEquals(41.9, start.getLocation().getLatitude(), 1e-4);
        assertEquals(12.5, start.getLocation().getLongitude(), 1e-4);
    }

    @Test
    public void newTripWithAnOpenTripFirstAsksToEndIt() {
        Trip rome = trip("Rome");
        Activity menu = AppDriver.start();

        // While Rome is open, New Trip first raises a dialog: the negative answer starts nothing
        // and keeps Rome open, the positive one ends Rome and then opens the new-trip map.
        menu.findViewById(R.id.NewTrip_button).performClick();
        answer(AlertDialog.BUTTON_NEGATIVE);
        assertNull(shadowOf(menu).getNextStartedActivity());
        assertTrue(dao.getTripDao().getTrip(rome.getId()).isOpen());

        menu.findViewById(R.id.NewTrip_button).performClick();
        answer(AlertDialog.BUTTON_POSITIVE);
        assertFalse(dao.getTripDao().getTrip(rome.getId()).isOpen());
        assertEquals(NewTripMapViewActivity.class, screenOf(shadowOf(menu).getNextStartedActivity()));
    }

    @Test
    public void currentTripButtonsReachTheirScreens() {
        Trip rome = trip("Rome");
        CurrentTripActivity screen = openCurrentTrip();

        // no photos and no notes yet: the camera and a new note
        assertEquals(MediaStore.INTENT_ACTION_STILL_IMAGE_CAMERA, click(screen, R.id.photobutton).getAction());
        assertEquals(WriteNoteActivity.class, screenOf(click(screen, R.id.notesbutton)));
        assertEquals(WaypointListActivity.class, screenOf(click(screen, R.id.WaypointButton)));
        Intent map = click(screen, R.id.map_button);
        assertEquals(ViewMapActivity.class, screenOf(map));
        // A default of -1 makes a missing TRIP_ID extra fail the comparison.
        assertEquals(rome.getId(), map.getIntExtra("TRIP_ID", -1));

        // After one photo and one note the screen is built again so its counts are read anew; the
        // media label then shows 1, and the same buttons lead to the gallery and the notes list.
        addPhoto(rome, 41);
        addNote(rome);
        screen = openCurrentTrip();
        assertEquals("1", text(screen, R.id.cts_media_label));
        assertEquals(NewGallery.class, screenOf(click(screen, R.id.photobutton)));
        assertEquals(NotesListActivity.class, screenOf(click(screen, R.id.notesbutton)));
    }

    @Test
    public void quickAdminBarEndsSharesShowsStatisticsAndReopens() {
        Trip rome = trip("Rome");
        // With the fake media provider registered, the insert returns a real row URI whose id
        // becomes the photo's full-size id, and the shared stream URI is expected to end with the
        // display name.
        Robolectric.setupContentProvider(FakeMediaProvider.class, MediaStore.AUTHORITY);
        ContentValues shot = new ContentValues();
        shot.put(MediaStore.Images.Media.DISPLAY_NAME, "IMG_0001.jpg");
        shot.put(MediaStore.Images.Media.MIME_TYPE, "image/jpeg");
        Uri row = RuntimeEnvironment.getApplication().getContentResolver().insert(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, shot);
        Picture photo = addPhoto(rome, ContentUris.parseId(row));
        TripStatistics stats = dao.getStatisticsDao().getTripStatistics(rome.getId());
        // Known statistics let the info screen's formatting be checked: a distance of 12500.0
        // shows as 12.5 km, altitudes 100 and 250 as whole metres, and 7 tracks as 7.
        stats.setDistance(12500.0);
        stats.setMinAltitude(100f);
        stats.setMaxAltitude(250f);
        stats.setTrackCount(7);
        dao.getStatisticsDao().saveTripStatistics(stats);
        CurrentTripActivity screen = openCurrentTrip();

        View bar = screen.findViewById(R.id.cts_trip_admin_actionbar_rl);
        // The lock button reveals the admin bar, whose end button passes the trip id on to the
        // confirmation screen.
        screen.findViewById(R.id.Lock_button).performClick();
        assertEquals(View.VISIBLE, bar.getVisibility());
        Intent end = click(screen, R.id.cts_tripadmin_end_btn);
        assertEquals(EndTripConfirmationActivity.class, screenOf(end));
        assertEquals(rome.getId(), end.getIntExtra("TRIP_ID", -1));

        // The share button's intent carries the ACTION_SEND_MULTIPLE intent under EXTRA_INTENT;
        // that inner intent holds one stream URI, for the one photo.
        Intent share = click(screen, R.id.cts_tripadmin_share_btn).getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_SEND_MULTIPLE, share.getAction());
        ArrayList<Uri> media = share.getParcelableArrayListExtra(Intent.EXTRA_STREAM);
        assertEquals(1, media.size());
        assertTrue(media.get(0).getLastPathSegment().startsWith("IMG_0001"));

        screen.findViewById(R.id.cts_tripadmin_info_btn).performClick();
        Activity statistics = AppDriver.follow(screen);
        assertEquals(TripStatisticsActivity.class, statistics.getClass());
        assertEquals("Rome", text(statistics, R.id.ts_trip_name_value));
        assertEquals("12.5 km", text(statistics, R.id.ts_distance_value));
        assertEquals("100 m", text(statistics, R.id.ts_min_altitude_value));
        assertEquals("250 m", text(statistics, R.id.ts_max_altitude_value));
        assertEquals("7", text(statistics, R.id.ts_track_count_value));
        // The trip has no end date yet, so the end field shows the in-progress text.
        assertEquals(statistics.getString(R.string.TripStatistics_in_progress), text(statistics, R.id.ts_end_date_value));

        // an archived trip shows the archive bar, whose reopen opens the trip again
        TripManager.getInstance().endTrip(rome);
        // The ended trip is opened by its id rather than through the menu's continue button.
        screen = openTrip(rome);
        assertEquals(View.VISIBLE, screen.findViewById(R.id.trip_view_actionbar).getVisibility());
        screen.findViewById(R.id.cts_archive_tripadmin_reopen_btn).performClick();
        assertTrue(dao.getTripDao().getTrip(rome.getId()).isOpen());
    }

    @Test
    public void inlineEditRenamesEndsAndDeletesTheTrip() throws Exception {
        // Alps is saved and ended before Rome, leaving Rome the open trip and Alps a name that is
        // taken.
        trip("Alps");
        TripManager.getInstance().endTrip(dao.getTripDao().getCurrentTrip());
        Trip rome = trip("Rome");
        CurrentTripActivity screen = openCurrentTrip();
        screen.findViewById(R.id.nav_next_button).performClick();
        assertEquals(View.VISIBLE, screen.findViewById(R.id.edit_name_layout).getVisibility());
        EditText name = screen.findViewById(R.id.trip_name_edit_text);
        Button done = screen.findViewById(R.id.done_button);

        // Done stays disabled for a taken name and for whitespace only; a valid rename is stored
        // and shown in the screen's title at once.
        name.setText("Alps");
        assertFalse(done.isEnabled());
        name.setText("  ");
        assertFalse(done.isEnabled());
        name.setText("Roma");
        done.performClick();
        assertEquals("Roma", dao.getTripDao().getTrip(rome.getId()).getName());
        assertEquals("Roma", text(screen, R.id.Screenname_tag));

        // With the trip open, the inline editor's end button leads to the confirmation screen.
        screen.findViewById(R.id.nav_next_button).performClick();
        assertEquals(EndTripConfirmationActivity.class, screenOf(click(screen, R.id.end_button)));

        // an archived trip's inline edit reopens it instead
        TripManager.getInstance().endTrip(rome);
        screen = openTrip(rome);
        screen.findViewById(R.id.nav_next_button).performClick();
        Button reopen = screen.findViewById(R.id.end_button);
        assertEquals(screen.getString(R.string.CurrentTrip_reopen_button_text), reopen.getText().toString());
        reopen.performClick();
        assertTrue(dao.getTripDao().getTrip(rome.getId()).isOpen());

        // Rome is open again, so the menu's continue path reaches it; delete shows an in-layout
        // confirmation, No hides it as INVISIBLE, and OK deletes and returns to the main menu.
        screen = openCurrentTrip();
        screen.findViewById(R.id.nav_next_button).performClick();
        screen.findViewById(R.id.delete_button).performClick();
        assertEquals(View.VISIBLE, screen.findViewById(R.id.delete_trip_dialog).getVisibility());
        screen.findViewById(R.id.delete_trip_dialog_no_button).performClick();
        assertEquals(View.INVISIBLE, screen.findViewById(R.id.delete_trip_dialog).getVisibility());
        screen.findViewById(R.id.delete_button).performClick();
        screen.findViewById(R.id.delete_trip_dialog_ok_btn).performClick();
        awaitDeleted(rome);
        assertEquals(MainMenuActivity.class, screenOf(shadowOf(screen).getNextStartedActivity()));
    }

    @Test
    public void endTripConfirmationEndsTheTripOrOnlyCloses() {
        Trip rome = trip("Rome");
        Activity menu = AppDriver.start();
        // Tracking is started so the OK path can be shown to stop it.
        TrackRouteClient.getTrackRouteService().startTracking(rome.getId());
        Intent ask = IntentFactory.getInstance().createIntent(menu, IntentFactory.END_TRIP_EXPORT_FACEBOOK)
                .putExtra("TRIP_ID", rome.getId());

        // Each answer gets a fresh confirmation screen built from the same intent; No only
        // finishes, starting nothing and leaving the trip open.
        Activity confirm = Robolectric.buildActivity(EndTripConfirmationActivity.class, ask).setup().get();
        confirm.findViewById(R.id.automatic_fb_export_no).performClick();
        assertTrue(confirm.isFinishing());
        assertNull(shadowOf(confirm).getNextStartedActivity());
        assertTrue(dao.getTripDao().getTrip(rome.getId()).isOpen());

        confirm = Robolectric.buildActivity(EndTripConfirmationActivity.class, ask).setup().get();
        // OK ends the trip with an end date, stops recording, and adds an End Waypoint after the
        // start one, two waypoints in all.
        confirm.findViewById(R.id.automatic_fb_export_ok).performClick();
        Trip ended = dao.getTripDao().getTrip(rome.getId());
        assertFalse(ended.isOpen());
        assertNotNull(ended.getEndDate());
        assertFalse(TrackRouteClient.getTrackRouteService().isRecording());
        Waypoint last = dao.getWaypointDao().getLastWaypoint(rome.getId(), false, false);
        assertEquals("End Waypoint", last.getName());
        assertEquals(2, dao.getWaypointDao().getWaypointCount(rome.getId()));
        Intent main = shadowOf(confirm).getNextStartedActivity();
        assertEquals(MainMenuActivity.class, screenOf(main));
        // A bit-mask test, since the intent may carry other flags besides CLEAR_TOP.
        assertTrue((main.getFlags() & Intent.FLAG_ACTIVITY_CLEAR_TOP) != 0);
    }

    @Test
    public void archiveListsEndedTripsOpensRenamesDeletesAndReopens() throws Exception {
        // Alps and Rome are ended and Lakes stays open, so the archive counts two and lists Alps
        // in row 0 and Rome in row 1.
        Trip alps = trip("Alps");
        TripManager.getInstance().endTrip(alps);
        Trip rome = trip("Rome");
        TripManager.getInstance().endTrip(rome);
        trip("Lakes");
        Activity menu = AppDriver.start();
        menu.findViewById(R.id.TripArchive_button).performClick();
        TripArchiveActivity archive = AppDriver.follow(menu);
        assertEquals("2", text(archive, R.id.trip_archive_trips_top));
        ListView list = archive.findViewById(R.id.PhotoList);
        assertEquals("Alps", text(list.getChildAt(0), R.id.trip_archive_trip_title));
        assertEquals("Rome", text(list.getChildAt(1), R.id.trip_archive_trip_title));

        // The arguments are the row view, its position and its id; position 1 is Rome.
        list.performItemClick(list.getChildAt(1), 1, 1);
        Intent open = shadowOf(archive).getNextStartedActivity();
        assertEquals(CurrentTripActivity.class, screenOf(open));
        assertEquals(rome.getId(), open.getIntExtra("TRIP_ID", -1));

        // Next starts disabled, the open trip's name Lakes is refused with the name-taken label,
        // and Roma is accepted, stored, and the rename screen finishes.
        longPress(list, 1, R.string.ContextMenu_Rename_trip);
        RenameTripActivity rename = AppDriver.follow(archive);
        EditText name = rename.findViewById(R.id.NewTripName_editText);
        Button next = rename.findViewById(R.id.nav_next_button);
        assertFalse(next.isEnabled());
        name.setText("Lakes");
        assertFalse(next.isEnabled());
        assertEquals(rename.getString(R.string.RenameTrip_trip_name_taken), text(rename, R.id.DuplicateName_label));
        name.setText("Roma");
        assertTrue(next.isEnabled());
        next.performClick();
        assertEquals("Roma", dao.getTripDao().getTrip(rome.getId()).getName());
        assertTrue(rename.isFinishing());

        // Row 0 is Alps; the archive count is read only after awaitDeleted has seen it gone.
        longPress(list, 0, R.string.ContextMenu_Delete_trip);
        answer(AlertDialog.BUTTON_POSITIVE);
        awaitDeleted(alps);
        assertEquals("1", text(archive, R.id.trip_archive_trips_top));

        // reopening while another trip is open asks first, then ends that one
        longPress(list, 0, R.string.TripAdmin_reopen_trip_button_text);
        // With Alps deleted, row 0 is Rome; the positive answer ends Lakes and reopens Rome, so
        // Lakes is the single archived trip.
        answer(AlertDialog.BUTTON_POSITIVE);
        assertEquals(rome.getId(), dao.getTripDao().getCurrentTrip().getId());
        assertEquals(1, dao.getTripDao().getArchivedTripCount());
    }

    @Test
    public void screensStartedByAliasOpenOnTheirTripAndDoWhatTheirButtonsSay() throws Exception {
        Trip rome = trip("Rome");
        Activity menu = AppDriver.start();
        IntentFactory aliases = IntentFactory.getInstance();

        // the compass turns in an endless chain of one-second animations: they run by the clock, as on a phone
        ShadowView.setUseRealViewAnimations(true);
        // The controller is kept so the compass can be paused, stopped and destroyed before real
        // view animations are switched off again.
        ActivityController<CompassActivity> lock = Robolectric.buildActivity(CompassActivity.class,
                aliases.createIntent(menu, IntentFactory.LOCK_SCREEN)).setup();
        Activity compass = lock.get();
        // With an open trip the locate button is enabled and hands that trip's id to the map.
        assertTrue(compass.findViewById(R.id.locate_on_map_button).isEnabled());
        assertEquals(rome.getId(), click(compass, R.id.locate_on_map_button).getIntExtra("TRIP_ID", -1));
        compass.findViewById(R.id.cancel_icon).performClick();
        assertTrue(compass.isFinishing());
        lock.pause().stop().destroy();
        ShadowView.setUseRealViewAnimations(false);

        // This intent is reused to rebuild the admin screen after the trip ends, when End is
        // hidden and Reopen is shown.
        Intent adminIntent = aliases.createIntent(menu, IntentFactory.TRIP_ADMIN).putExtra("TRIP_ID", rome.getId());
        Activity admin = Robolectric.buildActivity(TripAdminActivity.class, adminIntent).setup().get();
        assertEquals(View.VISIBLE, admin.findViewById(R.id.EndTrip_button).getVisibility());
        assertEquals(View.INVISIBLE, admin.findViewById(R.id.ReopenTrip_button).getVisibility());
        Intent rename = click(admin, R.id.RenameTrip_button);
        assertEquals(RenameTripActivity.class, screenOf(rename));
        // The rename screen receives the trip's current name under DEFAULT_TRIP_NAME_FROM_ADMIN.
        assertEquals("Rome", rename.getStringExtra(TripAdminActivity.DEFAULT_TRIP_NAME_FROM_ADMIN));
        assertEquals(EndTripConfirmationActivity.class, screenOf(click(admin, R.id.EndTrip_button)));
        TripManager.getInstance().endTrip(rome);
        admin = Robolectric.buildActivity(TripAdminActivity.class, adminIntent).setup().get();
        assertEquals(View.INVISIBLE, admin.findViewById(R.id.EndTrip_button).getVisibility());
        admin.findViewById(R.id.ReopenTrip_button).performClick();
        assertTrue(dao.getTripDao().getTrip(rome.getId()).isOpen());
        // Delete asks first; the positive answer deletes the trip and goes back to the main menu.
        admin.findViewById(R.id.DeleteTrip_button).performClick();
        answer(AlertDialog.BUTTON_POSITIVE);
        awaitDeleted(rome);
        assertEquals(MainMenuActivity.class, screenOf(shadowOf(admin).getNextStartedActivity()));

        Activity options = Robolectric.buildActivity(NewTripOptionsPopupActivity.class,
                aliases.createIntent(menu, IntentFactory.NEW_TRIP_OPTIONS_ACTIVITY)).setup().get();
        // The manual option starts the map for a result, tagged NEW_TRIP_SCREEN under
        // IntentSource; the GPS option goes straight to the new-trip map and finishes the popup.
        options.findViewById(R.id.newtripoptions_manual_btn).performClick();
        Intent manual = shadowOf(options).getNextStartedActivityForResult().intent;
        assertEquals(ViewMapActivity.class, screenOf(manual));
        assertEquals(ViewMapActivity.NEW_TRIP_SCREEN, manual.getIntExtra("IntentSource", -1));
        assertEquals(NewTripMapViewActivity.class, screenOf(click(options, R.id.newtripoptions_gps_btn)));
        assertTrue(options.isFinishing());
        // the place picked on the manual map goes on to the new-trip screen
        shadowOf(options).receiveResult(manual, Activity.RESULT_OK, new Intent());
        assertEquals(NewTripMapViewActivity.class, screenOf(shadowOf(options).getNextStartedActivity()));
        // Built with no intent at all, the popup's cancel only finishes it.
        options = Robolectric.buildActivity(NewTripOptionsPopupActivity.class).setup().get();
        options.findViewById(R.id.newtripoptions_cancel_btn).performClick();
        assertTrue(options.isFinishing());
    }

    /**
     * Saves and returns a new open trip at 46.77, 23.59 through TripManager, which the tests then
     * end, reopen or delete.
     */
    private Trip trip(String name) {
        return TripManager.getInstance().saveNewTrip(name, new LocationData(fix(46.77, 23.59)));
    }

    /**
     * A GPS-provider fix with 10 m accuracy, stamped with the current time.
     */
    private static Location fix(double latitude, double longitude) {
        Location fix = new Location(LocationManager.GPS_PROVIDER);
        fix.setLatitude(latitude);
        fix.setLongitude(longitude);
        fix.setAccuracy(10);
        fix.setTime(System.currentTimeMillis());
        return fix;
    }

    /**
     * Builds the picture from a copy of the trip read back from the DAO and returns what the media
     * DAO saved; mediaStoreId becomes the full-size id, which the share test points at a row of
     * the fake media provider.
     */
    private Picture addPhoto(Trip trip, long mediaStoreId) {
        Picture photo = dao.getTripDao().getTrip(trip.getId()).newPicture(null);
        photo.setWaypointId(-100);
        photo.setLocation(new LocationData(fix(46.78, 23.6)), true);
        photo.setFullSizeId(mediaStoreId);
        photo.setMiniThumbMagic(77);
        photo.setData(new byte[] {1, 2, 3});
        return dao.getMediaDao().saveMediaItem(photo, true);
    }

    /**
     * Stores one text note for the trip, dated now.
     */
    private void addNote(Trip trip) {
        Note note = new Note();
        note.setTripId(trip.getId());
        note.setWaypointId(-100);
        note.setText("Colosseum");
        note.setCreated(new Date());
        dao.getNoteDao().saveNote(note);
    }

    /**
     * Reaches the trip screen the way a user does, through the menu's Continue Trip button.
     */
    private static CurrentTripActivity openCurrentTrip() {
        Activity menu = AppDriver.start();
        menu.findViewById(R.id.ContinueTrip_button).performClick();
        return AppDriver.follow(menu);
    }

    /**
     * Builds the trip screen straight from the trip's id, then idles the main looper so work
     * posted during setup runs before the caller checks its views.
     */
    private static CurrentTripActivity openTrip(Trip trip) {
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), CurrentTripActivity.class).putExtra("TRIP_ID", trip.getId());
        CurrentTripActivity screen = Robolectric.buildActivity(CurrentTripActivity.class, intent).setup().get();
        shadowOf(Looper.getMainLooper()).idle();
        return screen;
    }

    /** Long-presses a row of the list and picks the entry with the given text from its context menu. */
    private static void longPress(ListView list, int position, int entry) {
        // Fails at once if the row does not handle the long click.
        assertTrue(list.getChildAt(position).performLongClick());
        // The context menu is taken to be the latest AlertDialog, and its entries are matched by
        // their shown text against the string resource.
        AlertDialog menu = (AlertDialog) ShadowAlertDialog.getLatestDialog();
        ListView entries = menu.getListView();
        for (int i = 0; i < entries.getAdapter().getCount(); i++) {
            if (entries.getAdapter().getItem(i).toString().equals(list.getContext().getString(entry))) {
                // Idling after the pick lets the chosen action's posted work run before returning.
                entries.performItemClick(null, i, i);
                shadowOf(Looper.getMainLooper()).idle();
                return;
            }
        }
        // Reached only when no entry matched the text.
        throw new AssertionError("no context menu entry " + list.getContext().getString(entry));
    }

    /** Waits for the delete's worker thread. */
    private void awaitDeleted(Trip trip) throws InterruptedException {
        // Polls at most 50 times, 100 ms apart (about five seconds), idling the main looper each
        // time, and stops early once the trip row is gone.
        for (int i = 0; i < 50 && dao.getTripDao().getTrip(trip.getId()) != null; i++) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(100);
        }
        // One more pause and idle lets work posted after the row disappears finish, such as
        // removing the waypoints checked below.
        Thread.sleep(100);
        shadowOf(Looper.getMainLooper()).idle();
        // Asserting afterwards turns a timeout into a failure rather than a silent pass.
        assertNull(dao.getTripDao().getTrip(trip.getId()));
        assertEquals(0, dao.getWaypointDao().getWaypointCount(trip.getId()));
    }

    /**
     * Resolves the started screen from the intent's explicit component; a class that cannot be
     * loaded becomes a test failure, and an intent with no component throws NullPointerException.
     */
    private static Class<?> screenOf(Intent intent) {
        try {
            return Class.forName(intent.getComponent().getClassName());
        } catch (ClassNotFoundException e) {
            throw new AssertionError(e);
        }
    }
}
