/*
 * Drives the trip import end to end: zip writes a trip XML and a JPEG into external storage, view
 * opens the file with a VIEW intent, finds the TripImportService start that TripImportActivity
 * queued, builds and starts that service and polls its notification until the finished title
 * appears. The tests then read the stored trip back through the DAOs and replay the end
 * notification's saved intent through TripImportStopServiceActivity. They also cover the failure
 * notice and a system restart without an intent. view keeps the service it built in a field so a
 * test can inspect its foreground notification afterwards.
 */
package com.fenlatro.mobile.tripjournal.importtrip;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.net.Uri;
import android.os.Environment;
import android.os.Looper;
import android.view.View;
import android.widget.FrameLayout;

import com.fenlatro.mobile.tripjournal.AppDriver;
import com.fenlatro.mobile.tripjournal.common.ErrorMessageActivity;
import com.fenlatro.mobile.tripjournal.importtrip.service.TripImportService;
import com.fenlatro.mobile.tripjournal.persistence.DaoFactory;
import com.fenlatro.mobile.tripjournal.persistence.PersistenceClient;
import com.fenlatro.mobile.tripjournal.persistence.sql.ObjectMapper;
import com.fenlatro.mobile.tripjournal.trip.CurrentTripActivity;
import com.fenlatro.mobile.tripjournalfull.R;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

/**
 * Native graphics mode is set so that jpeg can create a Bitmap and compress it to JPEG bytes.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class TripImportTest {

    /**
     * Trip document the import reads: a name and two dates, one photo whose comment and date are
     * checked later, a route with a covered distance and one segment of three space-separated
     * points, one waypoint with its own note, and one trip note. In each point the third
     * comma-separated value is the altitude that the first test asserts: 2500 for the last route
     * point and 2350 for the waypoint.
     */
    private static final String TRIP_XML = "<?xml version=\"1.0\" encoding=\"UTF-8\"?>\n"
            + "<trip>\n"
            + "  <name>Alps</name>\n"
            + "  <start-date>2015-06-01T09:00:00GMT</start-date>\n"
            + "  <end-date>2015-06-03T06:00:00GMT</end-date>\n"
            + "  <photos>\n"
            + "    <photo><name>Peak</name><comment>Above the clouds</comment>\n"
            + "      <large-src-url>file://peak.jpg</large-src-url>\n"
            + "      <date-taken>2015-06-02T12:00:00GMT</date-taken></photo>\n"
            + "  </photos>\n"
            + "  <route>\n"
            + "    <distance-covered>1520.5</distance-covered>\n"
            + "    <segment>7.6500,45.9700,1200,1433149200000 7.6600,45.9750,1350,1433152800000"
            + " 7.6700,45.9800,2500,1433156400000</segment>\n"
            + "  </route>\n"
            + "  <waypoints>\n"
            + "    <waypoint><name>Hut</name><creation-date>2015-06-01T11:00:00GMT</creation-date>\n"
            + "      <coordinate>7.6600,45.9750,2350,1433152800000</coordinate>\n"
            + "      <notes><note><text>Warm tea</text><creation-date>2015-06-01T11:10:00GMT</creation-date></note></notes>\n"
            + "    </waypoint>\n"
            + "  </waypoints>\n"
            + "  <notes><note><text>Great trip</text><creation-date>2015-06-03T05:00:00GMT</creation-date></note></notes>\n"
            + "</trip>\n";

    /**
     * Set by each view call and read after it returns, so it holds the service of the latest
     * import only.
     */
    private TripImportService service;

    @Before
    public void freshProcess() {
        AppDriver.freshProcess();
    }

    @Test
    public void viewedTripZipIsImportedAndItsNotificationOpensTheTrip() throws Exception {
        AppDriver.start();
        // zip takes name and content pairs; both entries sit in the Alps folder inside the
        // archive.
        File zip = zip("Alps.zip", "Alps/TripJournal.xml", TRIP_XML.getBytes(StandardCharsets.UTF_8), "Alps/peak.jpg", jpeg());
        Notification end = view(zip);

        assertEquals("1 trip(s) imported.", end.extras.getString(Notification.EXTRA_TEXT));
        // the import's steps went through the foreground notification up to its end
        Application app = RuntimeEnvironment.getApplication();
        // The last foreground notification's RemoteViews is inflated into a throwaway FrameLayout
        // so its text views can be read; at the end of the import it must show 100% and the notes
        // step.
        View progress = shadowOf(service).getLastForegroundNotification().contentView.apply(app, new FrameLayout(app));
        assertEquals("100%", AppDriver.text(progress, R.id.import_percentage));
        assertEquals(app.getString(R.string.import_trip_importing_notes),
                AppDriver.text(progress, R.id.text));
        DaoFactory daos = PersistenceClient.getDaoFactory();
        // The PendingIntent keeps the intent it would send; its TRIP_ID extra names the imported
        // trip, and -1 comes back if the extra is missing.
        Intent tap = shadowOf(end.contentIntent).getSavedIntent();
        int tripId = tap.getIntExtra("TRIP_ID", -1);
        assertEquals("Alps", daos.getTripDao().getTrip(tripId).getName());
        // 2015-06-01 09:00 to 2015-06-03 06:00 GMT
        assertEquals(45 * 3600_000L, daos.getTripDao().getTrip(tripId).getEndDate().getTime()
                - daos.getTripDao().getTrip(tripId).getStartDate().getTime());
        // The route's three segment points are expected under segment 1 of the new trip.
        assertEquals(3, count(daos.getTrackDao().getAllTracksForSegmentId(tripId, 1)));
        assertEquals(1520.5, daos.getStatisticsDao().getTripStatistics(tripId).getDistance(), 0.01);
        assertEquals(1, daos.getWaypointDao().getWaypointCount(tripId));
        // With only one waypoint stored, the last waypoint is the Hut, and its id is used for the
        // notes lookup below.
        int hutId = daos.getWaypointDao().getLastWaypoint(tripId, false, false).getId();
        assertEquals("Hut", daos.getWaypointDao().getWaypoint(hutId).getName());
        // heights past 2147 m, where micro-metres outgrow an int
        assertEquals(2350f, daos.getWaypointDao().getWaypoint(hutId).getLocation().getAltitude(), 0.01f);
        assertEquals(2500f, daos.getTrackDao().getLastTrackRoutePoint(tripId).getLocation().getAltitude(), 0.01f);
        assertEquals("Warm tea", text(daos.getNoteDao().getWaypointNotes(hutId, tripId)));
        assertEquals("Great trip", text(daos.getNoteDao().getTripNotesWithoutWaypointNotes(tripId)));
        assertEquals("Above the clouds", daos.getMediaDao().getLastPhotoTakenForTrip(tripId).getComment());
        // taken at noon, 2015-06-02 12:00 GMT
        assertEquals(1433246400000L, daos.getMediaDao().getLastPhotoTakenForTrip(tripId).getCreated().getTime());

        // a tap on the notification opens the imported trip
        Activity stop = Robolectric.buildActivity(TripImportStopServiceActivity.class, tap).setup().get();
        // follow moves on to the activity that the stop activity started, which must be the trip
        // screen of the imported trip.
        Activity current = AppDriver.follow(stop);
        assertTrue(current instanceof CurrentTripActivity);
        assertEquals("Alps", AppDriver.text(current, R.id.Screenname_tag));
        // Opening the trip from the notification also stops the import service.
        assertEquals(TripImportService.class.getName(), shadowOf(app).getNextStoppedService().getComponent().getClassName());

        // the same file again: its trip name is taken, so the trip gets the next free trip name
        Intent again = shadowOf(view(zip).contentIntent).getSavedIntent();
        String name = daos.getTripDao().getTrip(again.getIntExtra("TRIP_ID", -1)).getName();
        // The actual name is passed as the message, so a failure shows what the second import
        // produced.
        assertTrue(name, name.startsWith("Trip "));
    }

    @Test
    public void serviceRestartedByTheSystemWithoutAnIntentImportsNothing() {
        // The service is created but never given a start intent, which is the state in which the
        // system restarts it.
        TripImportService restarted = Robolectric.buildService(TripImportService.class).create().get();
        // A null intent with START_FLAG_RETRY mimics the restart; the service must stay sticky and
        // must not go to the foreground.
        assertEquals(Service.START_STICKY, restarted.onStartCommand(null, Service.START_FLAG_RETRY, 1));
        assertNull(shadowOf(restarted).getLastForegroundNotification());
    }

    @Test
    public void fileThatIsNotATripEndsInFailureNotice() throws Exception {
        AppDriver.start();
        // Plain text under a .zip name still resolves to the import screen, but it holds no trip.
        File notes = new File(Environment.getExternalStorageDirectory(), "notes.zip");
        Files.write(notes.toPath(), "just some text".getBytes(StandardCharsets.UTF_8));
        Notification end = view(notes);

        // The expected text keeps its leading space, exactly as the notification reports it.
        assertEquals(" 1 trip(s) could not be imported.", end.extras.getString(Notification.EXTRA_TEXT));
        Activity stop = Robolectric.buildActivity(TripImportStopServiceActivity.class,
                shadowOf(end.contentIntent).getSavedIntent()).setup().get();
        // Tapping the failure notice starts ErrorMessageActivity with the message's string
        // resource id under MESSAGE_KEY (0 if it is absent).
        Intent error = shadowOf(stop).getNextStartedActivity();
        assertEquals(R.string.trip_import_error_message, error.getIntExtra(ErrorMessageActivity.MESSAGE_KEY, 0));
    }

    /**
     * Opens the file as a file manager does (VIEW with the zip type), follows the import service it
     * starts and waits for the end of the import; returns the notification it ends with.
     */
    private Notification view(File file) throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        Intent view = new Intent(Intent.ACTION_VIEW).setDataAndType(Uri.fromFile(file), "application/zip");
        // The manifest must route a VIEW of application/zip to TripImportActivity, as a file
        // manager's request would be.
        assertEquals(TripImportActivity.class.getName(),
                app.getPackageManager().resolveActivity(view, 0).activityInfo.name);
        Robolectric.buildActivity(TripImportActivity.class, view).setup();
        Intent start;
        do { // the services the app started before
            start = shadowOf(app).getNextStartedService();
        } while (!start.getComponent().getClassName().equals(TripImportService.class.getName()));
        // startCommand passes flags 0 and start id 1.
        service = Robolectric.buildService(TripImportService.class, start).create()
                .startCommand(0, 1).get();
        NotificationManager manager = (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);
        String finished = app.getString(R.string.import_trip_import_finished);
        // The import runs apart from this thread, so the loop idles the main looper to let posted
        // notification updates land, then waits 10 ms. It tries at most 3000 times, about 30
        // seconds of sleep, before failing.
        for (int i = 0; i < 3000; i++) {
            shadowOf(Looper.getMainLooper()).idle();
            // The service posts its notification under the id
            // R.layout.import_trip_notification_layout.
            Notification shown = shadowOf(manager).getNotification(R.layout.import_trip_notification_layout);
            if (finished.equals(shown.extras.getString(Notification.EXTRA_TITLE))) {
                return shown;
            }
            Thread.sleep(10);
        }
        throw new AssertionError("the import did not end");
    }

    /**
     * Entries alternate between an entry name (String) and its bytes (byte[]); each pair becomes
     * one zip entry in the order given.
     */
    private static File zip(String name, Object... entries) throws IOException {
        File file = new File(Environment.getExternalStorageDirectory(), name);
        try (ZipOutputStream out = new ZipOutputStream(new FileOutputStream(file))) {
            for (int i = 0; i < entries.length; i += 2) {
                out.putNextEntry(new ZipEntry((String) entries[i]));
                out.write((byte[]) entries[i + 1]);
                out.closeEntry();
            }
        }
        return file;
    }

    /**
     * A 64 by 48 green bitmap compressed at quality 90 gives a small, valid JPEG for the photo
     * entry.
     */
    private static byte[] jpeg() {
        Bitmap bitmap = Bitmap.createBitmap(64, 48, Bitmap.Config.ARGB_8888);
        bitmap.eraseColor(Color.GREEN);
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        bitmap.compress(Bitmap.CompressFormat.JPEG, 90, out);
        return out.toByteArray();
    }

    /**
     * Reads the row count and closes the cursor, including when getCount throws.
     */
    private static int count(Cursor cursor) {
        try {
            return cursor.getCount();
        } finally {
            cursor.close();
        }
    }

    /**
     * Requires exactly one note row, maps the first row with ObjectMapper, and closes the cursor
     * even when the assertion fails.
     */
    private static String text(Cursor notes) {
        try {
            assertEquals(1, notes.getCount());
            notes.moveToFirst();
            return ObjectMapper.mapNote(notes).getText();
        } finally {
            notes.close();
        }
    }
}
