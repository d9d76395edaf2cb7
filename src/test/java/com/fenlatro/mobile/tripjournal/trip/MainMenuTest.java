/*
 * Exercises the main menu: the intents its buttons start, and the Backup (menu item 10) and
 * Restore (menu item 20) options. Backup copies the database file and the per-trip thumbnail files
 * into a backup folder under the application folder, and Restore brings them back. Each backup
 * test makes AsyncTasks run inline, so every click returns only after the work has finished. The
 * tests cover restoring a backup whose database must be upgraded, restoring a backup with no
 * thumbnails, and a backup that cannot be written, which must show an error toast.
 */
package com.fenlatro.mobile.tripjournal.trip;

import static com.fenlatro.mobile.tripjournal.AppDriver.click;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.database.sqlite.SQLiteDatabase;
import android.net.Uri;

import com.fenlatro.mobile.tripjournal.AppDriver;
import com.fenlatro.mobile.tripjournal.TripJournalApplication;
import com.fenlatro.mobile.tripjournal.menu.UserGuideActivity;
import com.fenlatro.mobile.tripjournal.model.LocationData;
import com.fenlatro.mobile.tripjournal.model.Note;
import com.fenlatro.mobile.tripjournal.model.Picture;
import com.fenlatro.mobile.tripjournal.model.Trip;
import com.fenlatro.mobile.tripjournal.persistence.DaoFactory;
import com.fenlatro.mobile.tripjournal.persistence.PersistenceClient;
import com.fenlatro.mobile.tripjournal.persistence.sql.ContentProviderBase;
import com.fenlatro.mobile.tripjournal.photo.image.gallery.MiniThumbFile;
import com.fenlatro.mobile.tripjournal.settings.SettingsScreenActivity;
import com.fenlatro.mobile.tripjournalfull.R;

import org.apache.commons.io.FileUtils;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowPausedAsyncTask;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.util.Date;

@RunWith(RobolectricTestRunner.class)
public class MainMenuTest {

    @Before
    public void freshProcess() {
        AppDriver.freshProcess();
    }

    @Test
    public void buttonsOpenTheirScreens() {
        TripManager tm = TripManager.getInstance();
        // One ended trip and one open trip, so Continue has to pick the open Rome trip and not
        // just any trip.
        tm.endTrip(tm.saveNewTrip("Alps", new LocationData()));
        Trip open = tm.saveNewTrip("Rome", new LocationData());
        Activity menu = AppDriver.start();

        // click returns the intent that the button started.
        Intent next = click(menu, R.id.ContinueTrip_button);
        assertEquals(CurrentTripActivity.class.getName(), next.getComponent().getClassName());
        assertEquals(open.getId(), next.getIntExtra("TRIP_ID", -1));
        assertEquals(TripArchiveActivity.class.getName(), click(menu, R.id.TripArchive_button).getComponent().getClassName());
        assertEquals(SettingsScreenActivity.class.getName(), click(menu, R.id.Settings_button).getComponent().getClassName());
        assertEquals(UserGuideActivity.class.getName(), click(menu, R.id.UserGuide_button).getComponent().getClassName());
        Intent market = click(menu, R.id.mms_feedback_button);
        assertEquals(Intent.ACTION_VIEW, market.getAction());
        // The feedback button opens the store page for the full app's package through a market
        // URI.
        assertEquals(Uri.parse("market://details?id=com.fenlatro.mobile.tripjournalfull"), market.getData());
    }

    @Test
    public void backupCopiesDatabaseAndThumbnailsAndRestoreBringsThemBack() {
        // With the executor running each task on the calling thread, clickMenuItem returns after
        // the backup or restore work is done.
        ShadowPausedAsyncTask.overrideExecutor(Runnable::run);
        DaoFactory dao = PersistenceClient.getDaoFactory();
        Trip trip = TripManager.getInstance().saveNewTrip("Rome", new LocationData());
        Picture photo = trip.newPicture(null);
        photo.setData(new byte[] {1, 2, 3});
        // Saving a photo that has a mini-thumb magic writes the trip's thumbs file, named trip_
        // plus the trip id plus .thumbs, which is checked to exist.
        photo.setMiniThumbMagic(77);
        dao.getMediaDao().saveMediaItem(photo, true);
        File thumbs = new File(MiniThumbFile.APPLICATION_THUMBS_FOLDER, "trip_" + trip.getId() + ".thumbs");
        assertTrue(thumbs.exists());
        Activity menu = AppDriver.start();

        assertTrue(shadowOf(menu).clickMenuItem(10)); // Backup
        File backup = new File(TripJournalApplication.APPLICATION_FOLDER, "backup");
        File backupDb = new File(backup, "tripjournal.db");
        assertTrue(backupDb.exists());
        // Thumbnails are copied into backup/thumbs/Thumbs under their own file names.
        assertTrue(new File(backup, "thumbs/Thumbs/" + thumbs.getName()).exists());

        // the backup is of an older version, before notes held images: restore must upgrade it
        SQLiteDatabase old = SQLiteDatabase.openDatabase(backupDb.getPath(), null, SQLiteDatabase.OPEN_READWRITE);
        // Dropping the Image column and setting version 53 makes the backup look like an older
        // schema, so the restore has to upgrade it to version 54.
        old.execSQL("ALTER TABLE Note DROP COLUMN Image");
        old.setVersion(53);
        old.close();
        // Deleting the trip also removes its thumbs file, so the later exists check shows that the
        // restore brought the file back.
        dao.getTripDao().deleteTrip(trip.getId());
        assertFalse(thumbs.exists());

        assertTrue(shadowOf(menu).clickMenuItem(20)); // Restore, then Yes
        // Restore asks for confirmation first; answering with the positive button lets it run.
        AppDriver.answer(AlertDialog.BUTTON_POSITIVE);

        assertEquals("Rome", dao.getTripDao().getTrip(trip.getId()).getName());
        assertEquals(1, dao.getMediaDao().getTotalNumberOfMediaItems(trip.getId()));
        assertTrue(thumbs.exists());
        assertEquals(54, ContentProviderBase.getDBManager().getReadableDatabase().getVersion());
        Note note = new Note();
        note.setTripId(trip.getId());
        note.setText("restored");
        note.setCreated(new Date());
        // Saving a note with an image works only if the restored database got its Image column
        // back during the upgrade.
        note.setImage(new byte[] {4});
        dao.getNoteDao().saveNote(note);
        assertEquals(1, dao.getNoteDao().getNoteCount(trip.getId()));
        assertEquals(menu.getString(R.string.RESTORE_message),
                shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString());
    }

    @Test
    public void backupWithoutThumbnailsIsRestored() throws Exception {
        ShadowPausedAsyncTask.overrideExecutor(Runnable::run);
        Trip trip = TripManager.getInstance().saveNewTrip("Rome", new LocationData());
        // Without a thumbnails folder, the backup has no thumbs to copy, and the restore must
        // still succeed.
        FileUtils.deleteDirectory(new File(MiniThumbFile.APPLICATION_THUMBS_FOLDER)); // no photo yet
        Activity menu = AppDriver.start();
        assertTrue(shadowOf(menu).clickMenuItem(10)); // Backup
        PersistenceClient.getDaoFactory().getTripDao().deleteTrip(trip.getId());

        assertTrue(shadowOf(menu).clickMenuItem(20)); // Restore, then Yes
        AppDriver.answer(AlertDialog.BUTTON_POSITIVE);
        assertEquals(menu.getString(R.string.RESTORE_message),
                shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString());
        assertEquals("Rome", PersistenceClient.getDaoFactory().getTripDao().getTrip(trip.getId()).getName());
    }

    @Test
    public void backupThatCannotBeWrittenSaysSo() {
        ShadowPausedAsyncTask.overrideExecutor(Runnable::run);
        TripManager.getInstance().saveNewTrip("Rome", new LocationData());
        // a folder stands where the backup's database file goes
        File backup = new File(TripJournalApplication.APPLICATION_FOLDER, "backup");
        FileUtils.deleteQuietly(backup);
        // A non-empty directory named tripjournal.db takes the place of the database copy, so the
        // backup cannot write it.
        assertTrue(new File(backup, "tripjournal.db/old").mkdirs());
        Activity menu = AppDriver.start();
        try {
            assertTrue(shadowOf(menu).clickMenuItem(10)); // Backup
            assertEquals(menu.getString(R.string.BACKUP_error_message), ShadowToast.getTextOfLatestToast());
        } finally {
            // The blocking folder is removed whether or not the assertions pass.
            FileUtils.deleteQuietly(backup);
        }
    }
}
