/*
 * Robolectric tests of the trip journal's camera flow. Each test mimics a camera app by writing a
 * file into DCIM/Camera and inserting its media store row. It then polls the trip's media DAO
 * until the app's background savers have stored the item, and checks its name, orientation, sizes,
 * location, place link and mini-thumb. The camera button must be clicked before an item counts,
 * since a photo taken before the click is never stored. The static lastDropped, set by comeBack,
 * lets the after-class hook sleep until dropped savers have made their last pass.
 */
package com.fenlatro.mobile.tripjournal.photo;

import static com.fenlatro.mobile.tripjournal.AppDriver.click;
import static com.fenlatro.mobile.tripjournal.AppDriver.text;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.graphics.drawable.BitmapDrawable;
import android.location.Location;
import android.location.LocationManager;
import android.net.Uri;
import android.os.Environment;
import android.os.Looper;
import android.provider.MediaStore;
import android.widget.ImageView;
import android.widget.ListView;

import com.fenlatro.mobile.tripjournal.AppDriver;
import com.fenlatro.mobile.tripjournal.model.LocationData;
import com.fenlatro.mobile.tripjournal.model.Picture;
import com.fenlatro.mobile.tripjournal.model.Waypoint;
import com.fenlatro.mobile.tripjournal.persistence.MediaDao;
import com.fenlatro.mobile.tripjournal.persistence.PersistenceClient;
import com.fenlatro.mobile.tripjournal.persistence.sql.ObjectMapper;
import com.fenlatro.mobile.tripjournal.photo.image.gallery.TripMiniThumbFile;
import com.fenlatro.mobile.tripjournal.trip.CurrentTripActivity;
import com.fenlatro.mobile.tripjournal.trip.TripManager;
import com.fenlatro.mobile.tripjournal.trip.waypoint.WaypointDetailsActivity;
import com.fenlatro.mobile.tripjournalfull.R;

import org.junit.AfterClass;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowMediaMetadataRetriever;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.nio.file.Files;

/**
 * Native graphics make Bitmap compress and decode produce real pixels and sizes, which assertSize
 * and the colour check on the trip picture depend on.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class CameraMediaTest {

    /** When savers were last dropped; they make a last pass 5 s later on their own threads. */
    static long lastDropped;

    /**
     * Runs before every test, so each one starts from a new app process set up by AppDriver.
     */
    @Before
    public void freshProcess() {
        AppDriver.freshProcess();
    }

    /** Lets the last pass of dropped savers end here rather than in the next test class, whose own
     * media store it would read. */
    @AfterClass
    public static void awaitDroppedSavers() throws InterruptedException {
        // Math.max keeps the sleep from going negative, since Thread.sleep rejects negative
        // values. If lastDropped was never set it is 0, the sum is far in the past, and nothing
        // waits. If comeBack ran 2000 ms ago, this sleeps 3500 ms, which is the 5 s pass plus a
        // 500 ms margin.
        Thread.sleep(Math.max(0, lastDropped + 5500 - System.currentTimeMillis()));
    }

    @Test
    public void cameraPhotoAndVideoAreStoredForTheTripWithMiniThumbs() throws Exception {
        ActivityController<CurrentTripActivity> trip = openCurrentTrip();
        CurrentTripActivity current = trip.get();
        // The trip screen's intent carries the trip id; -1 would match no stored media.
        int tripId = current.getIntent().getIntExtra("TRIP_ID", -1);

        // click returns the intent the button launched, so this proves the button asks for the
        // still-image camera.
        assertEquals(MediaStore.INTENT_ACTION_STILL_IMAGE_CAMERA, click(current, R.id.Camera_button).getAction());
        takePhoto(current, "IMG_0001.jpg", 90);
        // awaitMedia returns the newest row, so waiting for count 1 yields the photo and, below,
        // count 2 yields the video.
        Picture photo = awaitMedia(tripId, 1);
        takeVideo(current, "VID_0001.mp4", true);
        Picture video = awaitMedia(tripId, 2);
        // Runs only after both items are stored; it also stamps lastDropped for the after-class
        // wait.
        comeBack(trip);

        assertEquals("Photo 001", photo.getName());
        assertEquals(90, photo.getOrientation());
        assertFalse(photo.isVideo());
        // the 1280x960 camera picture is scaled by the media service to the phone screen
        assertEquals(640 + "x" + 480, photo.getWidth() + "x" + photo.getHeight());
        // The stored item data is a JPEG; assertSize decodes it to check the 640x480 scale.
        assertSize(PersistenceClient.getDaoFactory().getMediaDao().getMediaItemData(photo.getId()), 640, 480);
        assertTrue(video.isVideo());
        assertEquals("Video 001", video.getName());
        // the video's frame is its picture
        assertSize(PersistenceClient.getDaoFactory().getMediaDao().getMediaItemData(video.getId()), 320, 240);
        // Both photo and video mini-thumbs come out 100x100, whatever the source size.
        assertSize(miniThumb(photo), 100, 100);
        assertSize(miniThumb(video), 100, 100);
        // back on the trip screen: the count, and the photo's mini-thumb as the trip's picture
        assertEquals("2", text(current, R.id.cts_media_label));
        // The source photo was erased to blue and the video frame to green. A centre pixel with
        // high blue and low red at (50, 50) shows the shown 100-pixel bitmap is the photo's
        // mini-thumb.
        Bitmap shown = ((BitmapDrawable) ((ImageView) current.findViewById(R.id.WaypointDefaultPic_image)).getDrawable()).getBitmap();
        assertEquals(100, shown.getWidth());
        assertTrue(Color.blue(shown.getPixel(50, 50)) > 200 && Color.red(shown.getPixel(50, 50)) < 50);
    }

    @Test
    public void placeCameraStoresThePhotoAtThePlace() throws Exception {
        // Opens the first row of the trip's place list and reads its place id from the details
        // screen's intent.
        WaypointDetailsActivity place = openStartPlace(openCurrentTrip().get());
        Waypoint start = PersistenceClient.getDaoFactory().getWaypointDao().getWaypoint(place.getIntent().getIntExtra("WAYPOINT_ID", -1));

        // The place screen's own camera button ties the next photo to this place rather than to
        // the trip alone.
        place.findViewById(R.id.ws_from_camera_button).performClick();
        takePhoto(place, "IMG_0002.jpg", 0);
        Picture photo = awaitMedia(start.getTripId(), 1);

        assertEquals(start.getId(), photo.getWaypointId());
        // the place's position is the photo's; the first photo of a place stands for it
        assertEquals(start.getLocation().getGeoLatitude(), photo.getLocation().getGeoLatitude());
        assertTrue(photo.isDefaultForWaypoint());
        Waypoint saved = PersistenceClient.getDaoFactory().getWaypointDao().getWaypoint(start.getId());
        assertEquals(1, saved.getNumberOfPictures());
        // The place keeps the photo's mini-thumb magic as its default picture key.
        assertEquals(photo.getMiniThumbMagic(), saved.getDefaultPictureThumbMagic());
    }

    @Test
    public void photosTakenBeforeTheFirstFixGetItAndLaterOnesTheLastFix() throws Exception {
        CurrentTripActivity current = openCurrentTrip().get();
        int tripId = current.getIntent().getIntExtra("TRIP_ID", -1);
        MediaDao media = PersistenceClient.getDaoFactory().getMediaDao();

        current.findViewById(R.id.Camera_button).performClick();
        takePhoto(current, "IMG_0006.jpg", 0);
        int early = awaitMedia(tripId, 1).getId();
        // saved one after the other: once the next is stored, the first waits for a fix
        takePhoto(current, "IMG_0007.jpg", 0);
        awaitMedia(tripId, 2);
        // The trip's stored fix at 46.77, 23.59 does not count here: the first photo stays without
        // a location until a live fix arrives.
        assertNull(media.getMediaItem(early, false).getLocation());
        Location fix = new Location(LocationManager.GPS_PROVIDER);
        fix.setLatitude(46.5);
        fix.setLongitude(23.1);
        fix.setAccuracy(8);
        // The simulated GPS fix at 46.5, 23.1 is only delivered once the main looper is idled on
        // the next line.
        shadowOf(current.getSystemService(LocationManager.class)).simulateLocation(fix);
        shadowOf(Looper.getMainLooper()).idle();
        takePhoto(current, "IMG_0008.jpg", 0);
        Picture late = awaitMedia(tripId, 3);

        for (Picture photo : new Picture[] {media.getMediaItem(early, false), late}) {
            // Coordinates are stored as degrees times a million, so 46.5 becomes 46500000 and 23.1
            // becomes 23100000. The early photo gets them once the fix arrives, and the late one
            // from the fix already held.
            assertEquals(46500000, photo.getLocation().getGeoLatitude());
            assertEquals(23100000, photo.getLocation().getGeoLongitude());
        }
    }

    @Test
    public void onlyNewReadablePhotosAreStoredAndEachOnce() throws Exception {
        CurrentTripActivity current = openCurrentTrip().get();
        int tripId = current.getIntent().getIntExtra("TRIP_ID", -1);
        // Taken before the camera button is clicked, so it must not be stored.
        takePhoto(current, "IMG_OLD.jpg", 0);

        current.findViewById(R.id.Camera_button).performClick();
        takePhoto(current, "IMG_GONE.jpg", 0);
        // The row stays but its file is gone, so this item is unreadable and must be skipped.
        new File(cameraFolder(), "IMG_GONE.jpg").delete();
        Uri first = takePhoto(current, "IMG_0003.jpg", 0);
        // the camera app touches its row again: another change notice
        current.getContentResolver().notifyChange(first, null);
        shadowOf(Looper.getMainLooper()).idle();
        Uri second = takePhoto(current, "IMG_0004.jpg", 0);
        awaitMedia(tripId, 2);

        Cursor c = PersistenceClient.getDaoFactory().getMediaDao().getMediaItems(tripId);
        // Exactly two rows means the old photo and the deleted file were skipped, and the repeated
        // notice for the first photo did not store it twice.
        assertEquals(2, c.getCount());
        c.moveToFirst();
        // getFullSizeId holds the media store row id, so the rows come back in the order the
        // photos were taken.
        assertEquals(ContentUris.parseId(first), ObjectMapper.mapPicture(c, false).getFullSizeId());
        c.moveToNext();
        assertEquals(ContentUris.parseId(second), ObjectMapper.mapPicture(c, false).getFullSizeId());
        c.close();
    }

    @Test
    public void videoWithoutFrameIsRetriedOnceThenGetsThePlaceholderThumb() throws Exception {
        CurrentTripActivity current = openCurrentTrip().get();
        int tripId = current.getIntent().getIntExtra("TRIP_ID", -1);

        current.findViewById(R.id.Camera_button).performClick();
        // No frame is registered for this path, so the frame grab fails.
        Uri video = takeVideo(current, "VID_0002.mp4", false);
        // the saver's pass runs 500 ms after the notice; its frame grab fails and it is left for later
        Thread.sleep(1500);
        // A failed first pass stores nothing.
        assertEquals(0, PersistenceClient.getDaoFactory().getMediaDao().getTotalNumberOfMediaItems(tripId));

        // the camera app updates the row: another notice, another pass
        current.getContentResolver().notifyChange(video, null);
        shadowOf(Looper.getMainLooper()).idle();
        Picture stored = awaitMedia(tripId, 1);
        assertTrue(stored.isVideo());
        // After the retry the stored data has the size of the video_thumb drawable, which shows
        // the placeholder replaced the missing frame.
        Bitmap placeholder = BitmapFactory.decodeResource(current.getResources(), R.drawable.video_thumb);
        assertSize(PersistenceClient.getDaoFactory().getMediaDao().getMediaItemData(stored.getId()),
                placeholder.getWidth(), placeholder.getHeight());
        assertNotNull(miniThumb(stored));
    }

    static WaypointDetailsActivity openStartPlace(CurrentTripActivity current) {
        // Follows the waypoint button to the place list, clicks position 0, then follows that
        // click to the details screen.
        current.findViewById(R.id.WaypointButton).performClick();
        Activity list = AppDriver.follow(current);
        ListView places = list.findViewById(R.id.WaypointList);
        places.performItemClick(places.getChildAt(0), 0, places.getItemIdAtPosition(0));
        return AppDriver.follow(list);
    }

    static ActivityController<CurrentTripActivity> openCurrentTrip() {
        // A fix stamped with the current time is saved with the new trip "Lakes" before the app
        // starts.
        Location fix = new Location("gps");
        fix.setLatitude(46.77);
        fix.setLongitude(23.59);
        fix.setAccuracy(10);
        fix.setTime(System.currentTimeMillis());
        TripManager.getInstance().saveNewTrip("Lakes", new LocationData(fix));
        Activity menu = AppDriver.start();
        // The intent from the menu's continue button builds the trip screen, and setup() takes it
        // through create, start and resume.
        ActivityController<CurrentTripActivity> trip =
                Robolectric.buildActivity(CurrentTripActivity.class, click(menu, R.id.ContinueTrip_button)).setup();
        // Runs work the screen posted while starting up.
        shadowOf(Looper.getMainLooper()).idle();
        return trip;
    }

    /** The user comes back to the screen from another app or screen; a trip or place screen drops its savers. */
    static void comeBack(ActivityController<? extends Activity> screen) {
        // A full pause, stop, restart, start and resume cycle, so the screen drops its savers and
        // creates new ones.
        screen.pause().stop().restart().start().resume();
        lastDropped = System.currentTimeMillis();
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** What the camera app does for a photo: a JPEG file on the card and its row in the media store. */
    static Uri takePhoto(Context context, String name, int orientation) throws IOException {
        File file = new File(cameraFolder(), name);
        // A 1280x960 picture, which the media service is expected to scale down to 640x480.
        Bitmap bitmap = Bitmap.createBitmap(1280, 960, Bitmap.Config.ARGB_8888);
        bitmap.eraseColor(Color.BLUE);
        try (FileOutputStream out = new FileOutputStream(file)) {
            bitmap.compress(Bitmap.CompressFormat.JPEG, 90, out);
        }
        ContentValues row = new ContentValues();
        // DATA gives the file path and ORIENTATION the rotation that the stored Picture should
        // report.
        row.put(MediaStore.Images.Media.DATA, file.getAbsolutePath());
        row.put(MediaStore.Images.Media.ORIENTATION, orientation);
        Uri uri = context.getContentResolver().insert(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, row);
        // The insert raises a change notice; idling the main looper delivers it to the app's
        // observer. The returned URI's id is what getFullSizeId is compared to.
        shadowOf(Looper.getMainLooper()).idle();
        return uri;
    }

    /** A video file and its row; with a frame, the phone's decoder gives a 320x240 picture of it. */
    static Uri takeVideo(Context context, String name, boolean decodable) throws IOException {
        File file = new File(cameraFolder(), name);
        // Writes a short header so the path holds a non-empty file; any frame comes from the
        // shadow retriever, not from these bytes.
        Files.write(file.toPath(), new byte[] {0, 0, 0, 24, 'f', 't', 'y', 'p'});
        if (decodable) {
            Bitmap frame = Bitmap.createBitmap(320, 240, Bitmap.Config.ARGB_8888);
            frame.eraseColor(Color.GREEN);
            // the frame MediaMetadataRetriever.getFrameAtTime() hands out
            ShadowMediaMetadataRetriever.addFrame(file.getAbsolutePath(), 1, frame);
        }
        ContentValues row = new ContentValues();
        row.put(MediaStore.Video.Media.DATA, file.getAbsolutePath());
        // The duration is in milliseconds, so the row describes a 3-second video.
        row.put(MediaStore.Video.Media.DURATION, 3000);
        Uri uri = context.getContentResolver().insert(MediaStore.Video.Media.EXTERNAL_CONTENT_URI, row);
        shadowOf(Looper.getMainLooper()).idle();
        return uri;
    }

    private static File cameraFolder() {
        // mkdirs on every call is harmless when the folder exists and creates it after a fresh
        // process.
        File dir = new File(Environment.getExternalStorageDirectory(), "DCIM/Camera");
        dir.mkdirs();
        return dir;
    }

    /** Waits for the savers' worker thread to store the given number of media items; returns the newest. */
    static Picture awaitMedia(int tripId, int count) throws InterruptedException {
        // 100 tries at 100 ms each give about 10 s before failing. The >= check lets extra rows
        // pass, and moveToLast picks the newest.
        for (int i = 0; i < 100; i++) {
            Cursor c = PersistenceClient.getDaoFactory().getMediaDao().getMediaItems(tripId);
            try {
                if (c.getCount() >= count && c.moveToLast()) {
                    return ObjectMapper.mapPicture(c, false);
                }
            } finally {
                // The cursor is closed on every try, including the one that returns.
                c.close();
            }
            Thread.sleep(100);
        }
        throw new AssertionError("no media saved");
    }

    static byte[] miniThumb(Picture media) {
        TripMiniThumbFile file = new TripMiniThumbFile(media.getTripId());
        try {
            // Looks up the thumb by the item's position in the trip's mini-thumb file and its
            // magic; deactivate runs even if the read throws.
            return file.getMiniThumbFromFile(media.getPosition(), null, media.getMiniThumbMagic());
        } finally {
            file.deactivate();
        }
    }

    private static void assertSize(byte[] jpeg, int width, int height) {
        Bitmap bitmap = BitmapFactory.decodeByteArray(jpeg, 0, jpeg.length);
        // Comparing "WxH" strings reports both dimensions together when a size check fails.
        assertEquals(width + "x" + height, bitmap.getWidth() + "x" + bitmap.getHeight());
    }
}
