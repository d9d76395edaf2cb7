/*
 * Robolectric tests, with native graphics so decoded bitmaps hold real pixels, that write, list,
 * edit, view and delete trip notes through their screens. Each test resets with
 * AppDriver.freshProcess, opens a new trip with openNewTrip and reads results back through the
 * note and waypoint DAOs, mapping cursor rows with ObjectMapper. The pen tests set the device
 * maker or model through ShadowBuild before the trip opens, after which the write button leads to
 * a drawing screen instead of the text writer. There, stroke feeds touch events through the
 * activity, and assertDrawnNoteIsShown decodes the saved image and opens it in the note view.
 */
package com.fenlatro.mobile.tripjournal.trip.note;

import static com.fenlatro.mobile.tripjournal.AppDriver.answer;
import static com.fenlatro.mobile.tripjournal.AppDriver.openNewTrip;
import static com.fenlatro.mobile.tripjournal.AppDriver.text;
import static com.fenlatro.mobile.tripjournal.trip.waypoint.WaypointTest.comeBack;
import static com.fenlatro.mobile.tripjournal.trip.waypoint.WaypointTest.longPress;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.content.DialogInterface;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.graphics.drawable.BitmapDrawable;
import android.os.SystemClock;
import android.telephony.TelephonyManager;
import android.view.MotionEvent;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ListView;

import com.fenlatro.mobile.tripjournal.AppDriver;
import com.fenlatro.mobile.tripjournal.model.Note;
import com.fenlatro.mobile.tripjournal.persistence.PersistenceClient;
import com.fenlatro.mobile.tripjournal.persistence.sql.ObjectMapper;
import com.fenlatro.mobile.tripjournal.trip.waypoint.WaypointDetailsActivity;
import com.fenlatro.mobile.tripjournal.trip.waypoint.WaypointTest;
import com.fenlatro.mobile.tripjournalfull.R;
import com.htc.painting.engine.HtcPaintingView;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowBuild;

import java.util.Arrays;

@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class NoteTest {

    @Before
    public void freshProcess() {
        AppDriver.freshProcess();
    }

    @Test
    public void textNotesAreWrittenForTheTripAndForAPlace() throws Exception {
        Activity trip = openNewTrip();
        // The trip id is read from the DAO's current trip, since openNewTrip gives back only the
        // screen.
        int tripId = PersistenceClient.getDaoFactory().getTripDao().getCurrentTrip().getId();
        trip.findViewById(R.id.WriteNote_button).performClick();
        WriteNoteActivity write = AppDriver.follow(trip);
        EditText text = write.findViewById(R.id.note_editText);
        View save = write.findViewById(R.id.nav_next_button);
        // an empty or blank note is refused, and so is one over 500 characters
        assertFalse(save.isEnabled());
        text.setText("   ");
        assertFalse(save.isEnabled());
        // 501 letters is one past the 500 limit; the first 500 of them enable save, which pins the
        // bound exactly.
        char[] letters = new char[501];
        Arrays.fill(letters, 'a');
        text.setText(new String(letters));
        assertFalse(save.isEnabled());
        text.setText(new String(letters, 0, 500));
        assertTrue(save.isEnabled());
        text.setText("Sunny at the lake");
        save.performClick();
        assertTrue(write.isFinishing());
        Note tripNote = onlyNote(PersistenceClient.getDaoFactory().getNoteDao().getNotes(tripId));
        assertEquals("Sunny at the lake", tripNote.getText());
        // A note written from the trip screen is stored with waypoint id 0.
        assertEquals(0, tripNote.getWaypointId());

        // A waypoint saved through WaypointTest's helper opens its details screen with a
        // WAYPOINT_ID, and a note written from there is stored under that place.
        trip.findViewById(R.id.current_trip_new_waypoint_button).performClick();
        WaypointDetailsActivity details = WaypointTest.saveNewWaypoint(AppDriver.follow(trip));
        int placeId = details.getIntent().getIntExtra("WAYPOINT_ID", -1);
        details.findViewById(R.id.writeNote_button).performClick();
        write = AppDriver.follow(details);
        ((EditText) write.findViewById(R.id.note_editText)).setText("Boats");
        write.findViewById(R.id.nav_next_button).performClick();
        assertEquals("Boats", onlyNote(PersistenceClient.getDaoFactory().getWaypointDao().getWaypointNotes(placeId)).getText());
        // comeBack is called before the notes label is read, which then shows 1.
        comeBack(details);
        assertEquals("1", text(details, R.id.cts_notes_label));
    }

    @Test
    public void notesListOpensEditsAndDeletesNotes() throws Exception {
        Activity trip = openNewTrip();
        int tripId = PersistenceClient.getDaoFactory().getTripDao().getCurrentTrip().getId();
        // Two notes give two rows; row 0 opens First as a text note, with the image layout hidden.
        writeNote(trip, "First");
        writeNote(trip, "Second");
        trip.findViewById(R.id.notesbutton).performClick();
        NotesListActivity list = AppDriver.follow(trip);
        assertEquals("2", text(list, R.id.notes_top));
        ListView rows = list.findViewById(R.id.NotesList);

        rows.performItemClick(rows.getChildAt(0), 0, 0);
        NoteViewActivity view = AppDriver.follow(list);
        assertEquals("First", text(view, R.id.note_textView));
        assertEquals(View.VISIBLE, view.findViewById(R.id.note_textView).getVisibility());
        assertEquals(View.INVISIBLE, view.findViewById(R.id.image_note_layout).getVisibility());

        // The edit entry opens the writer filled with the note's text, and saving updates that
        // same note.
        longPress(rows, 1, list.getString(R.string.ContextMenu_Edit_note));
        WriteNoteActivity edit = AppDriver.follow(list);
        EditText text = edit.findViewById(R.id.note_editText);
        assertEquals("Second", text.getText().toString());
        text.setText("Second, longer");
        edit.findViewById(R.id.nav_next_button).performClick();
        // The list item at a position is the note id, boxed as an Integer.
        int secondId = (Integer) rows.getItemAtPosition(1);
        assertEquals("Second, longer", PersistenceClient.getDaoFactory().getNoteDao().getNote(tripId, secondId).getText());

        // The positive answer deletes the note and the count label drops to 1.
        longPress(rows, 1, list.getString(R.string.ContextMenu_Delete_note));
        answer(DialogInterface.BUTTON_POSITIVE);
        assertNull(PersistenceClient.getDaoFactory().getNoteDao().getNote(tripId, secondId));
        assertEquals("1", text(list, R.id.notes_top));
        // the note view deletes its note too
        view.findViewById(R.id.DeleteNote_button).performClick();
        answer(DialogInterface.BUTTON_POSITIVE);
        // The note view opened earlier holds First, the one note left; deleting it finishes the
        // view and leaves none.
        assertTrue(view.isFinishing());
        assertEquals(0, PersistenceClient.getDaoFactory().getNoteDao().getNoteCount(tripId));
    }

    @Test
    public void samsungPenDrawsAnImageNote() throws Exception {
        // The Samsung maker and model, and a US SIM country, are set before the trip opens, and
        // the write button then reaches the Samsung drawing screen.
        ShadowBuild.setManufacturer("samsung");
        ShadowBuild.setModel("SM-N9005");
        Activity trip = openNewTrip();
        shadowOf((TelephonyManager) trip.getSystemService(Context.TELEPHONY_SERVICE)).setSimCountryIso("us");
        trip.findViewById(R.id.WriteNote_button).performClick();
        SamsungWriteImageNoteActivity write = AppDriver.follow(trip);
        assertEquals(View.VISIBLE, write.findViewById(R.id.note_draw_mode_layout).getVisibility());
        View save = write.findViewById(R.id.nav_next_button);
        assertFalse(save.isEnabled());
        // One finger stroke with no buttons held is enough to enable save.
        stroke(write.findViewById(R.id.note_drawView), MotionEvent.TOOL_TYPE_FINGER, 0);
        assertTrue(save.isEnabled());
        save.performClick();

        assertDrawnNoteIsShown(trip);
    }

    @Test
    public void htcPenDrawsAnImageNote() throws Exception {
        // Setting only the model leads the write button to the HTC drawing screen.
        ShadowBuild.setModel("HTC Flyer");
        Activity trip = openNewTrip();
        trip.findViewById(R.id.WriteNote_button).performClick();
        HtcWriteImageNoteActivity write = AppDriver.follow(trip);
        HtcPaintingView painting = write.findViewById(R.id.paintingView);
        View save = write.findViewById(R.id.nav_next_button);
        // with its first button held the pen hides the strokes and draws nothing
        stroke(painting, MotionEvent.TOOL_TYPE_STYLUS, MotionEvent.BUTTON_STYLUS_PRIMARY);
        assertFalse(save.isEnabled());
        // The same stroke without the button draws, which enables save.
        stroke(painting, MotionEvent.TOOL_TYPE_STYLUS, 0);
        assertTrue(save.isEnabled());
        save.performClick();

        assertDrawnNoteIsShown(trip);
    }

    /** Opens the trip's only note and checks that it shows its drawing, a dark stroke across the middle. */
    private static void assertDrawnNoteIsShown(Activity trip) {
        int tripId = PersistenceClient.getDaoFactory().getTripDao().getCurrentTrip().getId();
        Note note = onlyNote(PersistenceClient.getDaoFactory().getNoteDao().getNotes(tripId));
        assertNotNull(note.getImage());
        Bitmap image = BitmapFactory.decodeByteArray(note.getImage(), 0, note.getImage().length);
        // The centre pixel lies on the stroke drawn across the middle, so it must be fully opaque
        // with red below 128.
        int middle = image.getPixel(image.getWidth() / 2, image.getHeight() / 2);
        assertTrue(Color.alpha(middle) == 255 && Color.red(middle) < 128);
        trip.findViewById(R.id.notesbutton).performClick();
        NotesListActivity list = AppDriver.follow(trip);
        ListView rows = list.findViewById(R.id.NotesList);
        // Row 0 is the drawn note, which the note view shows as a bitmap in the image layout.
        rows.performItemClick(rows.getChildAt(0), 0, 0);
        NoteViewActivity view = AppDriver.follow(list);
        assertEquals(View.VISIBLE, view.findViewById(R.id.image_note_layout).getVisibility());
        assertTrue(((ImageView) view.findViewById(R.id.image_note)).getDrawable() instanceof BitmapDrawable);
    }

    /** Draws a line across the middle of the view with the given tool, as the window hands it on. */
    private static void stroke(View view, int tool, int buttons) {
        int[] at = new int[2];
        view.getLocationInWindow(at);
        // Window coordinates are used because the events enter through the activity's
        // dispatchTouchEvent rather than the view itself.
        int y = at[1] + view.getHeight() / 2;
        Activity activity = (Activity) view.getContext();
        long down = SystemClock.uptimeMillis();
        int[] actions = {MotionEvent.ACTION_DOWN, MotionEvent.ACTION_MOVE, MotionEvent.ACTION_UP};
        for (int i = 0; i < actions.length; i++) {
            MotionEvent.PointerProperties pointer = new MotionEvent.PointerProperties();
            pointer.toolType = tool;
            MotionEvent.PointerCoords coords = new MotionEvent.PointerCoords();
            // The three events fall at a quarter, a half and three quarters of the width, all at
            // mid-height: for a width of 400, x is at[0] plus 100, 200 and 300.
            coords.x = at[0] + view.getWidth() * (i + 1) / 4f;
            coords.y = y;
            // All three share the down time and come 1 ms apart, each with one pointer of the
            // given tool and buttons passed as the button state.
            activity.dispatchTouchEvent(MotionEvent.obtain(down, down + i, actions[i], 1,
                    new MotionEvent.PointerProperties[] {pointer}, new MotionEvent.PointerCoords[] {coords},
                    0, buttons, 1, 1, 0, 0, 0, 0));
        }
    }

    /**
     * Writes and saves one text note through the trip screen's write button, which here opens the
     * plain text writer.
     */
    private static void writeNote(Activity trip, String text) {
        trip.findViewById(R.id.WriteNote_button).performClick();
        WriteNoteActivity write = AppDriver.follow(trip);
        ((EditText) write.findViewById(R.id.note_editText)).setText(text);
        write.findViewById(R.id.nav_next_button).performClick();
    }

    /**
     * Fails unless the cursor holds exactly one row, then maps that row to a Note and closes the
     * cursor before returning it.
     */
    private static Note onlyNote(Cursor notes) {
        assertEquals(1, notes.getCount());
        notes.moveToFirst();
        Note note = ObjectMapper.mapNote(notes);
        notes.close();
        return note;
    }
}
