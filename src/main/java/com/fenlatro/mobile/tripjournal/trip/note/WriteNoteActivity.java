/*
 * Screen for adding or editing a text note on a trip or a waypoint. The base class hook
 * finishViewUpdate reads the IDs and operation from the intent and loads or creates the Note
 * through the persistence DAOs. It fills the editor, then attaches a text watcher that keeps
 * hasTextToSave, the save button and the warning label in step with the text length. The
 * navigation's next item runs a callback that saves the note and finishes. Subclasses can add
 * image bytes by overriding getImage, and can use the keyboard helpers and updateSaveButtonState.
 */
package com.fenlatro.mobile.tripjournal.trip.note;

import android.content.Context;
import android.graphics.Color;
import android.os.Bundle;
import android.text.Editable;
import android.text.Selection;
import android.text.TextWatcher;
import android.view.Display;
import android.view.Surface;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.fenlatro.mobile.tripjournal.common.BaseActivity;
import com.fenlatro.mobile.tripjournal.common.IntentFactory;
import com.fenlatro.mobile.tripjournal.common.LoggingUtil;
import com.fenlatro.mobile.tripjournal.common.NavigationDecorator;
import com.fenlatro.mobile.tripjournal.common.OrientationDecorator;
import com.fenlatro.mobile.tripjournal.model.Note;
import com.fenlatro.mobile.tripjournal.persistence.PersistenceClient;
import com.fenlatro.mobile.tripjournalfull.R;

public class WriteNoteActivity extends BaseActivity {
    private static final String TAG = "WriteNoteActivity";
    /**
     * Used only for the check on load; the text watcher uses MAX_NR_CHARS.
     */
    private static final int NOTE_MAX_NR_CHARS = 500;

    public enum NoteOperationEnum {
        ADD_NOTE, EDIT_NOTE;
    }

    /**
     * Intent extra keys shared with WriteNoteDispatcher, which puts these values when it starts
     * the screen.
     */
    public static final String NEW_NOTE_TEXT = "NewNoteText";
    public static final String HAS_IMAGE = "hasImage";
    public static final String DRAW_MODE = "drawMode";
    public static final String NOTE_OPERATION = "note_operation";

    /**
     * Set only by the text watcher, and read by updateSaveButtonState.
     */
    protected boolean hasTextToSave;
    protected RelativeLayout textMode;

    protected Note note;

    private int currentTripId;
    private int currentNoteId;
    protected Button saveNoteButton;

    private static final int MAX_NR_CHARS = 500;

    protected NoteOperationEnum operation;

    /**
     * Stays 0 when the intent has no waypoint extra; 0 and -100 both mean the note belongs to the
     * trip.
     */
    private int waypointId;

    private EditText noteText;

    @Override
    protected void finishViewUpdate(Bundle savedInstanceState) {

        // -100 marks a missing extra here and in the two reads below.
        if (this.getIntent().getIntExtra("WAYPOINT_ID", -100) != -100) {
            waypointId = this.getIntent().getIntExtra("WAYPOINT_ID", -100);
        }

        currentTripId = this.getIntent().getIntExtra("TRIP_ID", -100);
        currentNoteId = this.getIntent().getIntExtra("NOTE_ID", -100);

        // Only logs; loading continues with the -100 IDs.
        if (currentTripId == -100 || currentNoteId == -100) {
            LoggingUtil.e(TAG, "No trip or note ID has been set to intent. An empty screen is going to be displayed!!");
        }

        textMode = (RelativeLayout) findViewById(R.id.note_text_mode_layout);

        noteText = (EditText) findViewById(R.id.note_editText);

        noteText.setBackgroundColor(Color.TRANSPARENT);
        operation = (NoteOperationEnum) this.getIntent().getSerializableExtra(NOTE_OPERATION);
        TextView warningLabel = (TextView) findViewById(R.id.warning_label);
        ImageView warningImage = (ImageView) findViewById(R.id.warning_imageView);

        // A missing operation extra leaves operation null, which takes the edit branch and loads
        // an existing note.
        if (NoteOperationEnum.ADD_NOTE.equals(operation)) {
            // A waypoint ID of 0 or -100 creates a trip-level note; any other value creates a note
            // on that waypoint.
            if (waypointId == 0 || waypointId == -100) {
                note = PersistenceClient.getDaoFactory().getTripDao().getTrip(currentTripId).newNote();
            } else {
                note = PersistenceClient.getDaoFactory().getWaypointDao().getWaypoint(waypointId).newWaypointNote();
            }
            warningLabel.setText(getString(R.string.Note_please_type).toString());
            // 0 is View.VISIBLE.
            warningImage.setVisibility(0);
        } else {
            note = PersistenceClient.getDaoFactory().getNoteDao().getNote(currentTripId, currentNoteId);
            warningLabel.setText("");
            warningImage.setVisibility(View.INVISIBLE);
        }

        noteText.setText(note.getText());

        // A loaded note already at the limit shows the maximum-length warning in a fixed colour
        // straight away.
        if (noteText.getText().toString().length() >= NOTE_MAX_NR_CHARS) {
            warningLabel.setText(getString(R.string.Max_number_characters).toString());
            warningImage.setVisibility(0);
            warningLabel.setTextColor(0xff64231c);
        }

        positionCursorToEnd();

        saveNoteButton = (Button) findViewById(R.id.nav_next_button);
        // Stays disabled until the first edit, even for an existing note, because only the watcher
        // enables it.
        saveNoteButton.setEnabled(false);

        // Branches on the new text: lengths 1 to 499 with at least one non-space character enable
        // saving and hide the warning. Exactly 500 enables saving and shows the limit warning.
        // Anything else, such as empty or spaces only, clears hasTextToSave and shows the typing
        // prompt. For example, three spaces trim to empty and land in the last branch.
        noteText.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
            }

            @Override
            public void afterTextChanged(Editable s) {
                // update the buttons is for text changes
                if (noteText.getText().toString().length() != 0
                        && false == "".equals(noteText.getText().toString().trim())
                        && (noteText.getText().toString().length() < MAX_NR_CHARS)) {
                    hasTextToSave = true;
                    saveNoteButton.setEnabled(true);
                    warningImage.setVisibility(View.INVISIBLE);
                    warningLabel.setVisibility(View.INVISIBLE);

                } else if (noteText.getText().toString().length() == MAX_NR_CHARS) {
                    hasTextToSave = true;
                    saveNoteButton.setEnabled(true);
                    warningImage.setVisibility(0);
                    warningLabel.setVisibility(0);
                    warningLabel.setTextColor(0xff64231c);
                    warningLabel.setText(getString(R.string.Max_number_characters));

                } else {
                    hasTextToSave = false;
                    updateSaveButtonState();
                    if (NoteOperationEnum.ADD_NOTE.equals(operation)) {
                        warningImage.setVisibility(View.VISIBLE);
                    } else {
                        warningImage.setVisibility(View.INVISIBLE);
                    }
                    warningLabel.setVisibility(View.VISIBLE);
                    warningImage.setVisibility(View.VISIBLE);

                    // Reads the operation again from the intent and formats the prompt with its
                    // lowercased name, for example "add_note" for ADD_NOTE.
                    NoteOperationEnum oparation = (WriteNoteActivity.NoteOperationEnum) getIntent()
                            .getSerializableExtra(WriteNoteActivity.NOTE_OPERATION);
                    if (oparation != null) {
                        warningLabel.setText(getString(R.string.Note_please_type, oparation.toString().toLowerCase()));
                    }
                }
            }
        });

        setLayoutParameters();
    }

    /**
     * Sets the note width in pixels and the title's top margin by rotation: ROTATION_90 gives 400
     * and 0, and ROTATION_0 gives 250 and 2. Other rotations keep the layout's values.
     */
    private void setLayoutParameters() {
        Display display = ((WindowManager) getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();
        int orientation = display.getOrientation();

        ViewGroup.MarginLayoutParams paramsNote = (ViewGroup.MarginLayoutParams) noteText.getLayoutParams();
        TextView screenNameLabel = (TextView) findViewById(R.id.Screenname_tag);
        ViewGroup.MarginLayoutParams paramsTitle = (ViewGroup.MarginLayoutParams) screenNameLabel.getLayoutParams();

        if (orientation == Surface.ROTATION_90) {
            paramsNote.width = 400; // note width

            paramsTitle.topMargin = 0;
        } else if (orientation == Surface.ROTATION_0) {
            paramsNote.width = 250;

            paramsTitle.topMargin = 2;
        }

        // The changed params are set back on the views so the new sizes take effect.
        noteText.setLayoutParams(paramsNote);
        screenNameLabel.setLayoutParams(paramsTitle);
    }

    /**
     * Moves the cursor to the end of the text.
     */
    private void positionCursorToEnd() {
        Editable etext = noteText.getText();
        int position = etext.length();
        // Equal start and end give a bare cursor after the last character rather than a selection.
        Selection.setSelection(etext, position);

    }

    @Override
    protected int[] getBackgrounds() {
        return new int[] { R.drawable.book_background_left, R.drawable.book_background_right };
    }

    @Override
    protected int getContentViewId() {
        return R.layout.write_note;
    }

    @Override
    protected int getLayoutId() {
        return R.id.write_note_layout;
    }

    private NavigationDecorator.NavigationItem.Callback getSaveNoteCallback() {
        return new NavigationDecorator.NavigationItem.Callback() {

            // Saves before finishing, so the note is stored before the screen closes.
            @Override
            public boolean beforeStartNavigation() {
                saveNote();
                WriteNoteActivity.this.finish();
                return true;
            }

        };
    }

    @Override
    protected NavigationDecorator getNavigationDecorator() {
        NavigationDecorator.NavigationItem backItem = new NavigationDecorator.NavigationItem();

        backItem.targetIntent = IntentFactory.PREVIOUS_SCREEN_INTENT;
        backItem.targetLabel = getText(R.string.WriteNote_previous_label).toString();

        NavigationDecorator.NavigationItem nextItem = new NavigationDecorator.NavigationItem();
        // Only the next item gets the save callback.
        nextItem.targetIntent = IntentFactory.PREVIOUS_SCREEN_INTENT;
        nextItem.targetLabel = getText(R.string.WriteNote_next_label).toString();

        nextItem.navigationCallback = getSaveNoteCallback();

        String title;
        // Chooses the title by operation; any other value logs a warning and leaves the title
        // empty.
        switch (operation) {
            case EDIT_NOTE:
                title = getString(R.string.WriteNote_title_edit);
                break;
            case ADD_NOTE:
                title = getString(R.string.WriteNote_title_add);
                break;
            default:
                title = "";
                LoggingUtil.w(TAG, "Missing title resource for operation: " + operation);
                break;
        }

        return new NavigationDecorator(title, nextItem);
    }

    /**
     * Saves the current note to the database.
     * 
     * @return - the result of the save operation
     */
    private Note saveNote() {

        // update the object
        note.setText(noteText.getText().toString());
        note.setImage(getImage());

        // update the database
        return PersistenceClient.getDaoFactory().getNoteDao().saveNote(note);
    }

    /**
     * Gives null here, so notes saved by this class carry no image unless a subclass overrides it.
     */
    protected byte[] getImage() {
        return null;
    }

    protected void hideKeyboard() {
        InputMethodManager imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
        // HIDE_NOT_ALWAYS lets the platform keep a keyboard the user opened explicitly.
        imm.hideSoftInputFromWindow(noteText.getWindowToken(), InputMethodManager.HIDE_NOT_ALWAYS);
    }

    protected void showKeyboard() {
        // The field needs focus before showSoftInput can open the keyboard for it.
        noteText.requestFocus();
        InputMethodManager mgr = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
        mgr.showSoftInput(noteText, InputMethodManager.SHOW_IMPLICIT);
    }

    protected void updateSaveButtonState() {
        saveNoteButton.setEnabled(hasTextToSave);
    }

    @Override
    protected OrientationDecorator getOrientationDecorator() {
        return super.getOrientationDecorator();
    }

}
