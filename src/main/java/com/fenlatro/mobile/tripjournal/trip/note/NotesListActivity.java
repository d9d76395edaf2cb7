/*
 * Lists the notes of a trip, or of one waypoint when a waypoint id is given, from a DAO cursor
 * shown through NotesListAdapter. finishViewUpdate reads TRIP_ID and WAYPOINT_ID, opens the cursor
 * in initCursor and binds the adapter; onResume refreshes the count heading and rebuilds the
 * adapter. Tapping an item opens the note view screen. A long press offers edit or delete; delete
 * is confirmed by a dialog, whose handler requeries the cursor and redraws the list.
 * refreshNoteCount finishes the screen once the cursor has no rows.
 */
package com.fenlatro.mobile.tripjournal.trip.note;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.Cursor;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.ContextMenu;
import android.view.MenuItem;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ListView;
import android.widget.TextView;

import com.fenlatro.mobile.tripjournal.common.BaseActivity;
import com.fenlatro.mobile.tripjournal.common.IntentFactory;
import com.fenlatro.mobile.tripjournal.common.LoggingUtil;
import com.fenlatro.mobile.tripjournal.common.NavigationDecorator;
import com.fenlatro.mobile.tripjournal.model.Note;
import com.fenlatro.mobile.tripjournal.persistence.PersistenceClient;
import com.fenlatro.mobile.tripjournal.trip.widgets.NotesListAdapter;
import com.fenlatro.mobile.tripjournalfull.R;

/**
 * Activity that lists all the notes for a given trip.
 */
public class NotesListActivity extends BaseActivity {
	private static final String TAG = "NotesListActivity";

	/**
	 * Item ids added to the context menu and matched in the switch of onContextItemSelected.
	 */
	private static final int CONTEXTMENU_EDIT_NOTE_ITEM = 0;
	private static final int CONTEXTMENU_DELETE_NOTE_ITEM = 1;

	/**
	 * -100 when the extra is missing; any negative waypoint id selects trip-wide listing in
	 * initCursor.
	 */
	private int currentTripId;
	private int currentWaypointId;
	/**
	 * One cursor serves the adapter, the count heading and the refresh after a delete; it is tied
	 * to the activity through startManagingCursor.
	 */
	private Cursor notes;
	private ListView listView;
	private NotesListAdapter notesListAdapter;
	private TextView notesNumber;
	private TextView notesLabel;

	@Override
	protected void finishViewUpdate(Bundle savedInstanceState) {
		currentTripId = getIntent().getIntExtra("TRIP_ID", -100);
		currentWaypointId = getIntent().getIntExtra("WAYPOINT_ID", -100);
		listView = (ListView) findViewById(R.id.NotesList);

		notesNumber = (TextView) findViewById(R.id.notes_top);
		notesLabel = (TextView) findViewById(R.id.notes_list_notes_label_top);

		addContextMenu(listView);

		AdapterView.OnItemClickListener onItemSelectedListener = new AdapterView.OnItemClickListener() {
			public void onItemClick(final AdapterView<?> parent, View view, int position, long id) {
				// Adapter items are note ids as Integer, not rows; a null or negative id opens
				// nothing.
				Integer noteId = (Integer) parent.getItemAtPosition(position);
				if (noteId != null && noteId >= 0) {
					Intent createIntent = IntentFactory.getInstance().createIntent(getApplicationContext(), IntentFactory.NOTE_VIEW);
					// The next screen gets this activity's index plus one, e.g. 2 when this list
					// is at index 1.
					createIntent.putExtra("CURRENT_ACTVITY_INDEX", activityIndex + 1);
					createIntent.putExtra("TRIP_ID", currentTripId);
					createIntent.putExtra("NOTE_ID", noteId);
					startActivity(createIntent);
				}
			}
		};
		listView.setOnItemClickListener(onItemSelectedListener);
		// Dividers and the list background are removed, so rows sit directly on the book
		// background drawables.
		listView.setDivider(null);
		listView.setDividerHeight(0);
		listView.setBackgroundDrawable(null);

		// The cursor must exist before populateNoteList builds the adapter on it.
		initCursor();
		populateNoteList();
	}

	private void addContextMenu(ListView listView) {
		listView.setOnCreateContextMenuListener(new View.OnCreateContextMenuListener() {
			@Override
			public void onCreateContextMenu(ContextMenu menu, View v, ContextMenu.ContextMenuInfo menuInfo) {
				menu.setHeaderTitle(R.string.NoteAdmin_title);
				// Order values 0 and 1 put Edit above Delete.
				menu.add(0, CONTEXTMENU_EDIT_NOTE_ITEM, 0, getString(R.string.ContextMenu_Edit_note));
				menu.add(0, CONTEXTMENU_DELETE_NOTE_ITEM, 1, getString(R.string.ContextMenu_Delete_note));
			}
		});
	}

	@Override
	public boolean onContextItemSelected(MenuItem item) {
		boolean retVal = true;
		AdapterView.AdapterContextMenuInfo menuInfo = (AdapterView.AdapterContextMenuInfo) item.getMenuInfo();
		// The pressed row's position is mapped to a note id through the adapter, the same Integer
		// items the click listener uses; it is final so the dialog listener can read it.
		final int noteId = (Integer)listView.getAdapter().getItem(menuInfo.position);
		Note note;
		switch (item.getItemId()) {
			case CONTEXTMENU_EDIT_NOTE_ITEM:
				note = PersistenceClient.getDaoFactory().getNoteDao().getNote(currentTripId, noteId);
                // Any non-null image array counts as an image. Draw mode is passed as false, so an
                // image note opens in text mode.
                boolean hasImage = note.getImage()!=null;
				// The waypoint comes from the stored note, not from currentWaypointId.
				new WriteNoteDispatcher().startWriteNote(this, currentTripId, note.getWaypointId(), noteId, WriteNoteActivity.NoteOperationEnum.EDIT_NOTE, hasImage, false);
				break;

			case CONTEXTMENU_DELETE_NOTE_ITEM:
				// Runs on the UI thread after the delete: requery reloads the cursor rows, then a
				// new adapter and heading are built. The count check closes the screen when the
				// last note is gone.
				final Handler handler = new Handler() {
					@Override
					public void handleMessage(Message msg) {
						// Requery and refresh the list of notes.
						if (notes != null){
								notes.requery();
						}
						notesListAdapter.notifyDataSetChanged(); 
						populateNoteList();
						refreshNoteCount();
					}
				};

				// Create a new dialog to warn the user about deleting a note.
				AlertDialog.Builder builder = new AlertDialog.Builder(this);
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
						// Note id first, trip id second, the reverse of getNote's order.
						PersistenceClient.getDaoFactory().getNoteDao().deleteNote(noteId,
								currentTripId);
						// Create a messages to communicate with the UI thread.
						handler.sendEmptyMessage(0);
					}
				});

				builder.show();
				break;

			default:
				// Returning false lets other handlers process items this menu did not add.
				retVal = false;
				break;
		}

		return retVal;
	}

	public static String CALLING_FROM_CONTEXT_MENU = "context_menu";

	@Override
	protected void onResume() {
		super.onResume();
		// Update the heading and then populate note list.
		refreshNoteCount();
		// The adapter is rebuilt on each resume, so changes made on the edit or view screens
		// appear.
		populateNoteList();
	}

	private void populateNoteList() {
		// Each call makes a new adapter over the same cursor.
		notesListAdapter = new NotesListAdapter(getApplicationContext(), notes);
		listView = (ListView) findViewById(R.id.NotesList);
		listView.setAdapter(notesListAdapter);
	}

	private void initCursor() {
		// A previous cursor is released from activity management and closed before being replaced;
		// an exception from stopManagingCursor is swallowed, so close still runs.
		if (notes != null){
			try {
				stopManagingCursor(notes);
			} catch (Exception e) {
			}
			notes.close();
		}
		int waypointId = currentWaypointId;
		// A negative id, including -100 for a missing extra, lists the whole trip.
		if (waypointId < 0) {
			// If we have been given an invalid waypoint ID, then display all the notes for the current trip ...
			notes = PersistenceClient.getDaoFactory().getNoteDao().getNotes(currentTripId);
		} else {
			// We have been given a waypoint ID. Display all the notes for the current waypoint ...
			notes = PersistenceClient.getDaoFactory().getWaypointDao().getWaypointNotes(waypointId);
		}
		// The managed cursor then follows the activity's lifecycle.
		startManagingCursor(notes);
	}

	private void refreshNoteCount() {
		// If the trip has no notes, then warn the user and then close the notes list screen ...
		if (notes.getCount() == 0) {
			// finish() only requests the close; the heading below is still updated in this call.
			LoggingUtil.w(TAG, "Closing screen due to no notes.");
			this.finish();
		}

		// Only a count of exactly one gets the singular label; 0 or 2+ use the plural, e.g. "0"
		// with the plural label.
		if (notes.getCount() == 1) {
			notesLabel.setText(getString(R.string.SingleNote));
		} else {
			notesLabel.setText(getString(R.string.NotesList_notes_label));
		}
		notesNumber.setText("" + notes.getCount());
	}

	@Override
	protected int[] getBackgrounds() {
		return new int[]{R.drawable.book_background_left, R.drawable.book_background_right};
	}

	@Override
	protected int getContentViewId() {
		return R.layout.notes_list;
	}

	@Override
	protected int getLayoutId() {
		return R.id.notes_list_layout;
	}

	@Override
	protected NavigationDecorator getNavigationDecorator() {
		NavigationDecorator.NavigationItem previousItem = new NavigationDecorator.NavigationItem();
		previousItem.targetIntent = IntentFactory.PREVIOUS_SCREEN_INTENT;

		if (getIntent().getStringExtra("current_activity_label") != null) {
			previousItem.targetLabel = getText(R.string.TripView_title).toString();
		}

		return new NavigationDecorator(getText(R.string.NotesList_title).toString(), null);
	}

}
