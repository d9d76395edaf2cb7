/*
 * Shows one stored note of a trip read-only, switching between its text and its drawn image, and
 * offers edit and delete. finishViewUpdate binds the views, reads TRIP_ID and NOTE_ID from the
 * launching intent and wires the buttons. onStart and onResume then reload the note from the note
 * DAO, so an edit saved on the write screen shows on return. onResume picks whether the text or
 * the image is shown from what the note holds, and the two mode buttons swap between them; which
 * button is hidden tells the edit handler which mode is on screen. Deleting goes through a
 * confirmation dialog and then closes the screen.
 */
package com.fenlatro.mobile.tripjournal.trip.note;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.Menu;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.RelativeLayout;

import com.fenlatro.mobile.tripjournal.common.BaseActivity;
import com.fenlatro.mobile.tripjournal.common.IntentFactory;
import com.fenlatro.mobile.tripjournal.common.LoggingUtil;
import com.fenlatro.mobile.tripjournal.common.NavigationDecorator;
import com.fenlatro.mobile.tripjournal.common.OrientationDecorator;
import com.fenlatro.mobile.tripjournal.model.Note;
import com.fenlatro.mobile.tripjournal.persistence.PersistenceClient;
import com.fenlatro.mobile.tripjournalfull.R;

/**
 * Note view activity
 */
public class NoteViewActivity extends BaseActivity {
	private static final String TAG = "NoteViewActivity";

	/**
	 * Last note loaded for currentTripId/currentNoteId; it is replaced on each onStart and
	 * onResume, so it follows edits saved on other screens.
	 */
	private Note note;
    private EditText noteText;

    private ImageView imageNote;
    private RelativeLayout imageNoteLayout;
    private ImageView noteViewBg;
    private ImageButton noteDrawBtn;
    private ImageButton noteTextBtn;

    private Button editNote;
    private Button deleteNote;

	/**
	 * Both ids come from the intent extras and are -100 when an extra is absent.
	 */
	private int currentTripId;
	private int currentNoteId;

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		return super.onCreateOptionsMenu(menu);
	}

    /**
     * Image mode and text mode exclude each other: true shows the image layout and hides both the
     * text field and the page background, and false does the reverse. Callers set the mode buttons
     * themselves.
     */
    private void setImageNoteVisible(boolean visible) {
        imageNoteLayout.setVisibility(visible?View.VISIBLE:View.INVISIBLE);
        noteText.setVisibility(visible?View.INVISIBLE:View.VISIBLE);
        noteViewBg.setVisibility(!visible?View.VISIBLE:View.INVISIBLE);
    }

	@Override
	protected void finishViewUpdate(Bundle savedInstanceState) {
		// The field is transparent and disabled, so the note reads as plain text on the book
		// background instead of as an input box.
		noteText = (EditText) findViewById(R.id.note_textView);
        noteText.setBackgroundColor(Color.TRANSPARENT);
		noteText.setEnabled(false);
		editNote = (Button) findViewById(R.id.EditNote_button);
		deleteNote = (Button) findViewById(R.id.DeleteNote_button);

        imageNote = (ImageView) findViewById(R.id.image_note);
        imageNoteLayout = (RelativeLayout) findViewById(R.id.image_note_layout);
        noteViewBg = (ImageView) findViewById(R.id.note_view_bg);

        noteDrawBtn = (ImageButton) findViewById(R.id.note_draw_mode_button);
        noteTextBtn = (ImageButton) findViewById(R.id.note_text_mode_button);

		// -100 marks a missing extra; the screen still goes on and queries the DAO with it.
		currentTripId = getIntent().getIntExtra("TRIP_ID", -100);
		currentNoteId = getIntent().getIntExtra("NOTE_ID", -100);

		if (currentTripId == -100 || currentNoteId == -100) {
			LoggingUtil.e(TAG, "No trip ID has been set to intent. An empty screen is going to be displayed!!");
		}

		note = PersistenceClient.getDaoFactory().getNoteDao().getNote(currentTripId, currentNoteId);

        // In draw mode the draw button is hidden and the text button shown; the edit handler reads
        // this visibility to learn which mode is on screen.
        noteDrawBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                setImageNoteVisible(true);
                noteDrawBtn.setVisibility(View.INVISIBLE);
                noteTextBtn.setVisibility(View.VISIBLE);
          }
        });

        noteTextBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                setImageNoteVisible(false);
                noteTextBtn.setVisibility(View.INVISIBLE);
                noteDrawBtn.setVisibility(View.VISIBLE);
            }
        });

		editNote.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
                boolean hasImage = false;
                boolean drawMode = false;

                // hasImage needs a drawable on the image view, which onResume sets only for a
                // non-empty image array; drawMode also needs the draw button hidden, meaning the
                // image is currently displayed.
                if (imageNote != null && imageNote.getDrawable() != null) {
                    hasImage = true;

                    if (noteDrawBtn != null && noteDrawBtn.getVisibility() == View.INVISIBLE) {
                        drawMode = true;
                    }
                }

				// -100 is passed as the waypoint id, the same marker used here for a missing id;
				// the current mode is passed so the edit screen can open in it.
				new WriteNoteDispatcher().startWriteNote(NoteViewActivity.this, currentTripId, -100,
                        currentNoteId, WriteNoteActivity.NoteOperationEnum.EDIT_NOTE, hasImage, drawMode);
			}
		});

		deleteNote.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				// The handler is built on the UI thread inside the click, so the message sent from
				// the dialog's yes button runs finish() there, after the delete.
				final Handler handler = new Handler() {
					@Override
					public void handleMessage(Message msg) {
						finish();
					}
				};

				// Create a new dialog to warn the user about deleting a note.
				AlertDialog.Builder builder = new AlertDialog.Builder(NoteViewActivity.this);
				builder.setTitle(getString(R.string.Warning_title));
				builder.setMessage(getString(R.string.NoteAdmin_delete_trip_dialog_message));
				builder.setNegativeButton(getString(R.string.Warning_no_button_label),
						new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int whichButton) {
						// We need to do nothing. The dialog will automatically close.
					}
				});
				builder.setPositiveButton(getString(R.string.Warning_yes_button_label),
						new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int whichButton) {
						// deleteNote takes the note id first and the trip id second, the reverse
						// of getNote's order.
						PersistenceClient.getDaoFactory().getNoteDao().deleteNote(currentNoteId, currentTripId);
						// Create a messages to communicate with the UI thread.
						handler.sendEmptyMessage(0);
					}
				});

				builder.show();
			}
		});
	}

	@Override
	protected void onResume() {
		super.onResume();

		// Make sure ALL details are refreshed whenever this screen is re-rendered (eg. after an edit)
		note = PersistenceClient.getDaoFactory().getNoteDao().getNote(currentTripId, currentNoteId);
		// The text is set even when the image will be shown; it waits in the hidden text field for
		// the text button.
		noteText.setText(note.getText());
        boolean hasImageNote = false;
        boolean hasTextNote = false;
        byte[] imageBytes = note.getImage();

        // A null array and an empty array both count as no image, so decodeByteArray only runs on
        // actual bytes.
        if (imageBytes != null && imageBytes.length > 0) {
            Bitmap imageNoteBmp = BitmapFactory.decodeByteArray(imageBytes, 0, imageBytes.length);
            imageNote.setImageBitmap(imageNoteBmp);
            hasImageNote = true;
        }

        // Empty text counts as no text note; getText() must return a non-null string here.
        if (note.getText().length() > 0) {
            hasTextNote = true;
        }

        // Image plus text opens on the image, with the text button offered to switch. An
        // image-only note gets the same layout, so its text button shows an empty field. A note
        // with neither matches no branch and keeps the layout's visibility.
        if (hasImageNote && hasTextNote) { //default note details layout state
            setImageNoteVisible(true);
            noteTextBtn.setVisibility(View.VISIBLE);
            noteDrawBtn.setVisibility(View.INVISIBLE);
        } else if (hasTextNote && !hasImageNote) {
            setImageNoteVisible(false);
            if (WriteNoteDispatcher.isSamsungPenEnabled(this) || WriteNoteDispatcher.isHTCPenEnabled(this)) {
                noteTextBtn.setVisibility(View.INVISIBLE);
                noteDrawBtn.setVisibility(View.VISIBLE);
            } else {
                noteTextBtn.setVisibility(View.INVISIBLE);
                noteDrawBtn.setVisibility(View.INVISIBLE);
            }
        } else if (hasImageNote && !hasTextNote) {
            setImageNoteVisible(true);
            noteTextBtn.setVisibility(View.VISIBLE);
            noteDrawBtn.setVisibility(View.INVISIBLE);
        }
	}

	@Override
	protected void onStart() {
		super.onStart();
		// The note and its text are also reloaded here; onResume follows and repeats the load,
		// adding the image and mode setup.
		note = PersistenceClient.getDaoFactory().getNoteDao().getNote(currentTripId, currentNoteId);
		noteText.setText(note.getText());
	}

	@Override
	protected int[] getBackgrounds() {
		// Left and right page drawables, handed to BaseActivity.
		return new int[]{R.drawable.book_background_left, R.drawable.book_background_right};
	}

	@Override
	protected int getContentViewId() {
		return R.layout.note_view;
	}

	@Override
	protected int getLayoutId() {
		return R.id.note_view_layout;
	}

	@Override
	protected NavigationDecorator getNavigationDecorator() {
		NavigationDecorator.NavigationItem previousItem = new NavigationDecorator.NavigationItem();
		previousItem.targetIntent = IntentFactory.PREVIOUS_SCREEN_INTENT;

		return new NavigationDecorator(getString(R.string.NoteView_title), null);
	}

	@Override
	protected OrientationDecorator getOrientationDecorator() {
		OrientationDecorator orientationDecorator = super.getOrientationDecorator();

		return orientationDecorator;
	}

}
