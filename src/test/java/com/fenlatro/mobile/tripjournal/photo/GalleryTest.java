/*
 * Robolectric UI tests for the trip gallery screen and the screens it opens. They cover the
 * thumbnail grid, grouping by place, the per-place strip, the long-press menu (rename, comment,
 * delete), the swipeable detail gallery, video playback and the map's full-screen view. Every test
 * builds the same media through openGallery: a camera photo and a video on the trip, and a photo
 * picked from the phone at the start place. Each test then checks the views and re-reads rows
 * through the DAOs. The helpers tile, picture and choose turn grid positions into stored Picture
 * rows and pick long-press menu entries by their label.
 */
package com.fenlatro.mobile.tripjournal.photo;

import static com.fenlatro.mobile.tripjournal.AppDriver.answer;
import static com.fenlatro.mobile.tripjournal.AppDriver.click;
import static com.fenlatro.mobile.tripjournal.AppDriver.text;
import static com.fenlatro.mobile.tripjournal.photo.CameraMediaTest.awaitMedia;
import static com.fenlatro.mobile.tripjournal.photo.CameraMediaTest.comeBack;
import static com.fenlatro.mobile.tripjournal.photo.CameraMediaTest.openCurrentTrip;
import static com.fenlatro.mobile.tripjournal.photo.CameraMediaTest.openStartPlace;
import static com.fenlatro.mobile.tripjournal.photo.CameraMediaTest.takePhoto;
import static com.fenlatro.mobile.tripjournal.photo.CameraMediaTest.takeVideo;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.ContentUris;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.drawable.BitmapDrawable;
import android.net.Uri;
import android.os.Looper;
import android.os.SystemClock;
import android.provider.MediaStore;
import android.view.MotionEvent;
import android.view.View;
import android.widget.Gallery;
import android.widget.EditText;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.ListAdapter;
import android.widget.VideoView;

import com.fenlatro.mobile.tripjournal.AppDriver;
import com.fenlatro.mobile.tripjournal.menu.NotificationActivity;
import com.fenlatro.mobile.tripjournal.model.Picture;
import com.fenlatro.mobile.tripjournal.model.Waypoint;
import com.fenlatro.mobile.tripjournal.newmap.ViewInFullScreenHandler;
import com.fenlatro.mobile.tripjournal.persistence.MediaDao;
import com.fenlatro.mobile.tripjournal.persistence.PersistenceClient;
import com.fenlatro.mobile.tripjournal.trip.CurrentTripActivity;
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
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAlertDialog;

import java.time.Duration;

/**
 * Native graphics mode gives decoded bitmaps real pixel sizes, which the width checks on
 * thumbnails and full images depend on.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class GalleryTest {

    @Before
    public void freshProcess() {
        // Every test assumes the state AppDriver resets here, since each one builds its own trip
        // and media from scratch.
        AppDriver.freshProcess();
    }

    @AfterClass
    public static void awaitDroppedSavers() throws InterruptedException {
        // Runs once after the whole class and hands over to CameraMediaTest's wait; openGallery
        // stamps CameraMediaTest.lastDropped when it feeds in the picked photo.
        CameraMediaTest.awaitDroppedSavers();
    }

    @Test
    public void gridShowsThumbsAndGroupsByPlace() throws Exception {
        NewGallery gallery = openGallery(false).get();
        GridView grid = gallery.findViewById(R.id.trip_gallery);

        // Tile order follows the order in which openGallery adds the media: camera photo, then
        // video, then the photo picked at the place.
        assertEquals(3, grid.getChildCount());
        String[] names = {"Photo 001", "Video 001", "Photo 002"};
        for (int i = 0; i < 3; i++) {
            View tile = grid.getChildAt(i);
            assertEquals(names[i], text(tile, R.id.photo_name));
            // Each tile shows a thumbnail decoded at width 100, not the full image.
            assertEquals(100, ((BitmapDrawable) ((ImageView) tile.findViewById(R.id.photo_thumb_img)).getDrawable()).getBitmap().getWidth());
            // Only the video tile at index 1 shows the play button; photo tiles keep it INVISIBLE
            // rather than GONE.
            assertEquals(i == 1 ? View.VISIBLE : View.INVISIBLE, tile.findViewById(R.id.play_btn).getVisibility());
        }

        // grouped: the place's photo stands for the place, under its name; a tap opens its strip
        gallery.findViewById(R.id.gallery_cluster_toggle).performClick();
        // Idling the main looper lets the regrouped grid lay out before its children are read.
        shadowOf(Looper.getMainLooper()).idle();
        // With grouping on, the third tile stands for the start place and carries its name rather
        // than the photo's.
        View placeTile = grid.getChildAt(2);
        assertEquals("Start Waypoint", text(placeTile, R.id.photo_name));
        placeTile.performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(View.VISIBLE, gallery.findViewById(R.id.waypoint_gallery_layout).getVisibility());
        GridView strip = gallery.findViewById(R.id.waypoint_gallery);
        // The strip holds just the one photo that belongs to the place.
        assertEquals(1, strip.getChildCount());
        strip.getChildAt(0).performClick();
        // A tap in the strip opens the waypoint detail gallery, which holds only that place's
        // photo, so the count is 1.
        WaypointPhotoDetailsGalleryActivity details = AppDriver.follow(gallery);
        Gallery pages = details.findViewById(R.id.photo_details_main_gallery);
        assertEquals(1, pages.getCount());
        View page = pages.getSelectedView();
        assertEquals("Photo 002", text(page, R.id.full_screen_picture_title));
        // The detail page loads the full image, 1280 wide, against 100 for the grid thumbnail.
        assertEquals(1280, ((BitmapDrawable) ((ImageView) page.findViewById(R.id.full_screen_image)).getDrawable()).getBitmap().getWidth());
    }

    @Test
    public void placeGalleryShowsOnlyThePlaceMediaWithoutGrouping() throws Exception {
        // Opened from the place's details, so the gallery is scoped to that waypoint.
        NewGallery gallery = openGallery(true).get();

        // Grouping has no use in a single place's gallery, so the toggle is GONE; the header shows
        // the place name instead of the trip's.
        assertEquals(View.GONE, gallery.findViewById(R.id.gallery_cluster_toggle).getVisibility());
        assertEquals("Start Waypoint", text(gallery, R.id.Screenname_tag));
        assertEquals(1, ((GridView) gallery.findViewById(R.id.trip_gallery)).getChildCount());
        assertEquals("Photo 002", text(tile(gallery, 0), R.id.photo_name));
    }

    @Test
    public void longPressRenamesCommentsAndDeletes() throws Exception {
        ActivityController<NewGallery> screen = openGallery(false);
        NewGallery gallery = screen.get();
        MediaDao media = PersistenceClient.getDaoFactory().getMediaDao();
        // The id is captured up front so the same row can be re-read after each menu action.
        int photoId = picture(tile(gallery, 0)).getId();

        choose(gallery, 0, R.string.ContextMenu_Rename_photo);
        RenamePhotoActivity rename = AppDriver.follow(gallery);
        EditText name = rename.findViewById(R.id.New_photo_name_editText);
        // Video 001 already exists, so the duplicate check spans videos as well as photos: Next is
        // disabled and the taken-name label is shown.
        name.setText("Video 001");
        assertFalse(rename.findViewById(R.id.nav_next_button).isEnabled());
        assertEquals(rename.getString(R.string.RenameMedia_media_name_taken),
                text(rename, R.id.DuplicatePhotoName_label));
        // A free name re-enables Next, and saving finishes the rename screen.
        name.setText("Lake shore");
        rename.findViewById(R.id.nav_next_button).performClick();
        assertTrue(rename.isFinishing());
        // Resuming the gallery reloads its tiles, so the new name shows on tile 0.
        comeBack(screen);
        assertEquals("Lake shore", text(tile(gallery, 0), R.id.photo_name));

        choose(gallery, 0, R.string.ContextMenu_Attach_comment);
        PhotoCommentActivity comment = AppDriver.follow(gallery);
        ((EditText) comment.findViewById(R.id.comment_editText)).setText("  Calm water  ");
        comment.findViewById(R.id.nav_next_button).performClick();
        // The comment is stored trimmed: "  Calm water  " becomes "Calm water".
        assertEquals("Calm water", media.getMediaItem(photoId, false).getComment());
        choose(gallery, 0, R.string.ContextMenu_Edit_comment);
        comment = AppDriver.follow(gallery);
        // Edit comment opens the same screen, filled in with the stored text.
        assertEquals("Calm water", ((EditText) comment.findViewById(R.id.comment_editText)).getText().toString());
        choose(gallery, 0, R.string.ContextMenu_Delete_comment);
        answer(DialogInterface.BUTTON_POSITIVE);
        // Confirming the delete clears the comment to null while the picture itself stays.
        assertNull(media.getMediaItem(photoId, false).getComment());

        choose(gallery, 1, R.string.ContextMenu_Delete_video);
        // Declining the video delete keeps it; the later count of two tiles shows it survived.
        answer(DialogInterface.BUTTON_NEGATIVE);
        // The row is read before deletion so its thumbnail and trip ids stay available once the
        // row is gone.
        Picture photo = media.getMediaItem(photoId, false);
        choose(gallery, 0, R.string.ContextMenu_Delete_photo);
        answer(DialogInterface.BUTTON_POSITIVE);
        assertNull(media.getMediaItem(photoId, false));
        // Deleting the photo also removes its mini thumbnail.
        assertNull(CameraMediaTest.miniThumb(photo));
        // Two tiles remain, and the video moves up to position 0.
        assertEquals(2, ((GridView) gallery.findViewById(R.id.trip_gallery)).getChildCount());
        assertEquals("Video 001", text(tile(gallery, 0), R.id.photo_name));
        // the trip's picture passes to its next photo, the place's
        Picture next = picture(tile(gallery, 1));
        // The trip's default picture moves to the thumb magic of the remaining photo at index 1,
        // which is the place's Photo 002.
        assertEquals(next.getMiniThumbMagic(), PersistenceClient.getDaoFactory().getTripDao().getTrip(photo.getTripId()).getDefaultPictureThumbMagic());
    }

    @Test
    public void deletingThePlaceLastPhotoInItsStripClosesTheStrip() throws Exception {
        NewGallery gallery = openGallery(false).get();
        gallery.findViewById(R.id.gallery_cluster_toggle).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        // In grouped mode, index 2 is the place tile; tapping it opens the strip.
        tile(gallery, 2).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        GridView strip = gallery.findViewById(R.id.waypoint_gallery);
        // The place id is read before deletion, because the strip's tile will be gone afterwards.
        int placeId = picture(strip.getChildAt(0)).getWaypointId();

        // The strip is a separate grid, so the overload that takes a view is used instead of a
        // trip-grid position.
        choose(gallery, strip.getChildAt(0), R.string.ContextMenu_Delete_photo);
        answer(DialogInterface.BUTTON_POSITIVE);

        // Once the strip's last photo is gone, the strip layout is hidden.
        assertEquals(View.INVISIBLE, gallery.findViewById(R.id.waypoint_gallery_layout).getVisibility());
        assertEquals(2, ((GridView) gallery.findViewById(R.id.trip_gallery)).getChildCount());
        Waypoint place = PersistenceClient.getDaoFactory().getWaypointDao().getWaypoint(placeId);
        assertEquals(0, place.getNumberOfPictures());
        // The place keeps no default picture: its picture count and thumb magic both fall to 0.
        assertEquals(0, place.getDefaultPictureThumbMagic());
    }

    @Test
    public void detailGallerySwipesShowsTheCommentAndPlaysTheVideo() throws Exception {
        NewGallery gallery = openGallery(false).get();
        Picture photo = picture(tile(gallery, 0));
        photo.setComment("Calm water");
        // The comment is saved straight through the DAO, so the detail screen must read it from
        // storage rather than from the grid.
        PersistenceClient.getDaoFactory().getMediaDao().saveMediaItem(photo, false);

        tile(gallery, 0).performClick();
        // A plain tap opens the trip-wide detail gallery with all three items, selected on the
        // tapped one.
        TripPhotoDetailsGalleryActivity details = AppDriver.follow(gallery);
        FullImageGallery pages = details.findViewById(R.id.photo_details_main_gallery);
        assertEquals(3, pages.getCount());
        View page = pages.getSelectedView();
        assertEquals("Photo 001", text(page, R.id.full_screen_picture_title));
        // Tapping the note icon opens the comment panel with the stored text.
        page.findViewById(R.id.full_screen_note_icon_1).performClick();
        assertEquals(View.VISIBLE, details.findViewById(R.id.comment_layout).getVisibility());
        assertEquals("Calm water", text(details, R.id.photo_comment_text));

        // a swipe to the left shows the next item, the video, with its play button
        swipeLeft(pages);
        assertEquals(1, pages.getSelectedItemPosition());
        page = pages.getSelectedView();
        assertEquals("Video 001", text(page, R.id.full_screen_video_title));
        // The play button is enabled only on the video page; tapping it starts the player on that
        // item's file.
        assertTrue(page.findViewById(R.id.full_screen_play_btn).isEnabled());
        page.findViewById(R.id.full_screen_play_btn).performClick();
        PlayVideoActivity player = AppDriver.follow(details);
        // The player's path ends with the file name given to takeVideo in openGallery.
        assertTrue(shadowOf((VideoView) player.findViewById(R.id.video_view)).getVideoPath().endsWith("VID_0001.mp4"));
    }

    @Test
    public void fullScreenShowsOnePictureOrTheVideoDeletedNotice() throws Exception {
        NewGallery gallery = openGallery(false).get();
        Picture photo = picture(tile(gallery, 0));
        Picture video = picture(tile(gallery, 1));

        // the map's full-screen view of a photo
        new ViewInFullScreenHandler().showSelectedPointInFullscreen(photo, gallery);
        // For a photo it opens a one-page gallery holding only that picture.
        OnePictureFullscreenActivity one = AppDriver.follow(gallery);
        Gallery pages = one.findViewById(R.id.photo_details_main_gallery);
        assertEquals(1, pages.getCount());
        assertEquals("Photo 001", text(pages.getSelectedView(), R.id.full_screen_picture_title));

        // the user deleted the video from the phone
        gallery.getContentResolver().delete(ContentUris.withAppendedId(MediaStore.Video.Media.EXTERNAL_CONTENT_URI, video.getFullSizeId()), null, null);
        // For a video the handler still opens the player, which then starts the notice for a
        // result.
        new ViewInFullScreenHandler().showSelectedPointInFullscreen(video, gallery);
        PlayVideoActivity player = AppDriver.follow(gallery);
        ShadowActivity.IntentForResult notice = shadowOf(player).getNextStartedActivityForResult();
        // The notice type travels as the StorageNotificationType extra.
        assertEquals(NotificationActivity.Notification.VIDEO_DELETED.name(), notice.intent.getStringExtra("StorageNotificationType"));
        // The notice is built from the intent the player sent, so its OK result can be fed back to
        // the player.
        Activity shown = Robolectric.buildActivity(NotificationActivity.class, notice.intent).setup().get();
        shown.findViewById(R.id.main_menu_popup_ok_button).performClick();
        shadowOf(player).receiveResult(notice.intent, shadowOf(shown).getResultCode(), shadowOf(shown).getResultIntent());
        // Once the notice is dismissed, the player closes itself instead of playing.
        assertTrue(player.isFinishing());
    }

    /** A finger moving from the right edge to the left one. */
    private static void swipeLeft(View view) {
        // All events share one down time, and the event times step by 20 ms, so the UP comes 80 ms
        // after the DOWN.
        long down = SystemClock.uptimeMillis();
        // The finger travels 280 px leftward at a fixed y of 200, fast enough for the gallery to
        // treat it as a fling to the next item.
        int[] xs = {300, 240, 160, 80, 20};
        for (int i = 0; i < xs.length; i++) {
            // The first point is DOWN, the last is UP, and the three in between are MOVE.
            int action = i == 0 ? MotionEvent.ACTION_DOWN : i == xs.length - 1 ? MotionEvent.ACTION_UP : MotionEvent.ACTION_MOVE;
            view.dispatchTouchEvent(MotionEvent.obtain(down, down + 20 * i, action, xs[i], 200, 0));
        }
        // Advancing the looper clock by a second lets the scroll animation settle before the
        // selection is read.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
    }

    private static Picture picture(View tile) {
        // Each tile's tag is a NewGallery.ThumbViewHolder; its picture id is loaded fresh from
        // MediaDao, so the result reflects the stored state.
        return PersistenceClient.getDaoFactory().getMediaDao().getMediaItem(((NewGallery.ThumbViewHolder) tile.getTag()).getPictureId(), false);
    }

    private static View tile(NewGallery gallery, int position) {
        // The position is a child index of the laid-out trip grid, which here matches the adapter
        // position because all tiles fit on screen.
        return ((GridView) gallery.findViewById(R.id.trip_gallery)).getChildAt(position);
    }

    /** Long-presses the tile and picks the menu entry. */
    private static void choose(NewGallery gallery, int position, int entry) {
        choose(gallery, tile(gallery, position), entry);
    }

    /**
     * The menu is found as the latest AlertDialog after the long press, and entries are matched by
     * their label text.
     */
    private static void choose(NewGallery gallery, View tile, int entry) {
        tile.performLongClick();
        shadowOf(Looper.getMainLooper()).idle();
        AlertDialog menu = ShadowAlertDialog.getLatestAlertDialog();
        ListAdapter items = menu.getListView().getAdapter();
        for (int i = 0; i < items.getCount(); i++) {
            if (items.getItem(i).toString().equals(gallery.getString(entry))) {
                shadowOf(menu).clickOnItem(i);
                shadowOf(Looper.getMainLooper()).idle();
                return;
            }
        }
        // A missing entry fails the test and names the label it looked for.
        throw new AssertionError("no menu entry " + gallery.getString(entry));
    }

    /** The trip's or its start place's gallery: the trip has a camera photo and video and, at its start
     * place, a photo picked from the phone's gallery. */
    private static ActivityController<NewGallery> openGallery(boolean ofPlace) throws Exception {
        ActivityController<CurrentTripActivity> trip = openCurrentTrip();
        CurrentTripActivity current = trip.get();
        // -1 is only the fallback when the intent carries no TRIP_ID extra.
        int tripId = current.getIntent().getIntExtra("TRIP_ID", -1);
        // taken before this trip's camera session, so only the place takes it
        Uri older = takePhoto(current, "IMG_OLDER.jpg", 0);
        // Opens the camera session that the next photo and video are recorded in.
        current.findViewById(R.id.Camera_button).performClick();
        takePhoto(current, "IMG_0001.jpg", 0);
        // awaitMedia is called with the running total after each addition (1, 2, then 3), so each
        // item is stored before the next one is added.
        awaitMedia(tripId, 1);
        takeVideo(current, "VID_0001.mp4", true);
        awaitMedia(tripId, 2);
        comeBack(trip);

        WaypointDetailsActivity place = openStartPlace(current);
        // This tap starts a picker for a result; answering with RESULT_OK and the older photo's
        // Uri adds that photo to the place.
        place.findViewById(R.id.ws_from_gallery_photo_btn).performClick();
        shadowOf(place).receiveResult(shadowOf(place).getNextStartedActivityForResult().intent, Activity.RESULT_OK,
                new Intent().setData(older));
        // Stamped after the picked photo is handed over, for CameraMediaTest's after-class wait.
        CameraMediaTest.lastDropped = System.currentTimeMillis();
        awaitMedia(tripId, 3);
        comeBack(trip);

        // The place gallery is launched from the place's detail screen, the trip gallery from the
        // current-trip screen.
        Activity from = ofPlace ? openStartPlace(current) : current;
        ActivityController<NewGallery> gallery = Robolectric.buildActivity(NewGallery.class,
                click(from, ofPlace ? R.id.waypoint_details_photos_button : R.id.photobutton)).setup();
        // Lets the posted grid and thumbnail work finish before callers inspect the tiles.
        shadowOf(Looper.getMainLooper()).idle();
        return gallery;
    }
}
