/*
 * Drives an in-place edit overlay for one trip, handling renaming with live validation, deletion,
 * and ending or reopening. enable attaches click listeners and a text watcher to the overlay's
 * views and shows the name layout; disable removes the watcher, hides the layout and the keyboard.
 * As the user types, the watcher sets isDuplicate and isInvalid and toggles the Done button. Done
 * saves the name through the trip DAO only when both flags are clear. Ending, reopening and
 * post-rename work go to Runnables set by the owner, while deletion runs on a background thread
 * and returns to the main screen through a Handler.
 */
package com.fenlatro.mobile.tripjournal.trip;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.os.Handler;
import android.os.Message;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.Toast;

import com.fenlatro.mobile.tripjournal.common.IntentFactory;
import com.fenlatro.mobile.tripjournal.common.TextInputValidator;
import com.fenlatro.mobile.tripjournal.model.Trip;
import com.fenlatro.mobile.tripjournal.persistence.PersistenceClient;
import com.fenlatro.mobile.tripjournal.persistence.TripDao;
import com.fenlatro.mobile.tripjournalfull.R;

import java.text.MessageFormat;

public class TripAdminHandler {
   
	/**
	 * Set by the text watcher and read by validateName. isDuplicate is recomputed on every edit
	 * that passes the space checks, but isInvalid is cleared only when a name under the length
	 * limit passes the validator.
	 */
	private boolean isDuplicate = false;
	private boolean isInvalid = false;

	private EditTripOverlay editTripOverlay;
	private Activity parentActivity;
	private Trip currentTrip;
	private TextWatcher newTripTextWatcher;
	private Runnable tripRenameCallback;
	private Runnable tripEndCallback;
	private Runnable tripReopenCallback;

	/**
	 * Names of 26 characters or more trigger the length warning.
	 */
	private static final int MAX_NR_CHARS = 26;




	/**
	 * The trip is stored as given; setCurrentTrip can replace it, and the listeners read the field
	 * at click time.
	 */
	public TripAdminHandler(EditTripOverlay editTripOverlay,
			Activity parentActivity, Trip currentTrip) {
		super();
		this.editTripOverlay = editTripOverlay;
		this.parentActivity = parentActivity;
		this.currentTrip = currentTrip;
	}

	public void setTripRenameCallback(Runnable tripRenameCallback) {
        this.tripRenameCallback = tripRenameCallback;
    }


	public Trip getCurrentTrip() {
		return currentTrip;
	}

	public void setCurrentTrip(Trip currentTrip) {
		this.currentTrip = currentTrip;
	}
	
	public void setTripEndCallback(Runnable tripEndCallback) {
        this.tripEndCallback = tripEndCallback;
    }
	
	public Runnable getTripReopenCallback() {
		return tripReopenCallback;
	}

	public void setTripReopenCallback(Runnable tripReopenCallback) {
		this.tripReopenCallback = tripReopenCallback;
	}


	/**
	 * Pair each call with disable: every enable adds a new text watcher, and disable removes only
	 * the one stored last.
	 */
	public void enable() {
		registerEventHandlers();
		editTripOverlay.getEditNameLayout().setVisibility(View.VISIBLE);
	}

	public void disable() {
		unregisterEventHandlers();
		editTripOverlay.getEditNameLayout().setVisibility(View.INVISIBLE);
		hideKeyboard();
	}
	
	private void registerEventHandlers() {
		
		// The confirmation's OK builds a UI-thread Handler that opens the main screen with
		// CLEAR_TOP once the background delete reports back.
		editTripOverlay.getDeleteTripDialogOk().setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				Handler handler = new Handler() {
					@Override
					public void handleMessage(Message msg) {
						Intent intent = IntentFactory.getInstance().createIntent(parentActivity, com.fenlatro.mobile.tripjournal.common.IntentFactory.MAIN_SCREEN);
						intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                        parentActivity.startActivity(intent);
					}
				};
				startDeleteTrip(
						handler,
						parentActivity,
						parentActivity.getString(R.string.Warning_title),
                        parentActivity.getString(R.string.TripAdmin_delete_trip_dialog_message),
                        parentActivity.getString(R.string.Warning_yes_button_label),
                        parentActivity.getString(R.string.Warning_no_button_label),
                        parentActivity.getString(R.string.deleting),
                        parentActivity.getString(R.string.deleting_trip),
						currentTrip);
			}
		});
		
		// Delete only reveals the overlay's own confirmation view; nothing is deleted until its OK
		// is pressed.
		editTripOverlay.getDeleteButton().setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				editTripOverlay.getDeleteTripDialog().setVisibility(View.VISIBLE);

			}
		});
		
		editTripOverlay.getDeleteTripDialogCancel().setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				editTripOverlay.getDeleteTripDialog().setVisibility(View.INVISIBLE);
			}
		});
		
		editTripOverlay.getDeleteTripDialogOk().setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				Handler handler = new Handler() {
					@Override
					public void handleMessage(Message msg) {
						Intent intent = IntentFactory.getInstance().createIntent(parentActivity, com.fenlatro.mobile.tripjournal.common.IntentFactory.MAIN_SCREEN);
						intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                        parentActivity.startActivity(intent);
					}
				};
				startDeleteTrip(
						handler,
						parentActivity,
						parentActivity.getString(R.string.Warning_title),
                        parentActivity.getString(R.string.TripAdmin_delete_trip_dialog_message),
                        parentActivity.getString(R.string.Warning_yes_button_label),
                        parentActivity.getString(R.string.Warning_no_button_label),
                        parentActivity.getString(R.string.deleting),
                        parentActivity.getString(R.string.deleting_trip),
						currentTrip);
			}
		});
		
		// Cancel leaves through disable without saving the typed name.
		editTripOverlay.getCancelButton().setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				disable();

			}
		});


		// Done does not save directly; validateName first checks the flags left by the last text
		// change.
		editTripOverlay.getDoneButton().setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				validateName();
			}
		});
		
		//set the initial state of the button
		if (currentTrip.isOpen()) {
			editTripOverlay.getEndButton().setText(parentActivity.getString(R.string.CurrentTrip_end_button_text));
		} else {
			editTripOverlay.getEndButton().setText(parentActivity.getString(R.string.CurrentTrip_reopen_button_text));
		}
		// The label is fixed when registration runs, but each click rechecks isOpen. An open trip
		// runs the end callback and a closed one runs the reopen callback; if that callback is
		// null, the click does nothing.
		editTripOverlay.getEndButton().setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				if (currentTrip.isOpen() && tripEndCallback != null) {
                    tripEndCallback.run();
                } else if (!currentTrip.isOpen() && tripReopenCallback != null) {
                    tripReopenCallback.run();
                }
			}
		}); 
		
		// The instance is kept so unregisterEventHandlers can remove exactly this watcher.
		newTripTextWatcher = new NewTripTextWatcher();
        editTripOverlay.getNewTripName().addTextChangedListener(newTripTextWatcher);
        
	}
	
	/**
	 * Checks run in a fixed order and the first match wins: a single space, only spaces,
	 * duplicate, length, blank, then the character validator. For example, "   " gets the
	 * only-spaces warning, and so does "", because containsOnlySpaces returns true for an empty
	 * string.
	 */
	private final class NewTripTextWatcher implements TextWatcher {
        @Override
        public void beforeTextChanged(CharSequence s, int start, int count, int after) {
        }

        @Override
        public void onTextChanged(CharSequence s, int start, int before, int count) {
        }

        @Override
        public void afterTextChanged(Editable s) {
            String newTrip = editTripOverlay.getNewTripName().getText().toString();
            if (newTrip.equals(" ")) {
                setWarning(MessageFormat.format(parentActivity.getString(R.string.Name_cannot_start_with_space), "Trip"));
                editTripOverlay.getDoneButton().setEnabled(false);
                isInvalid = true;

            } else if ( containsOnlySpaces(newTrip)) {
                setWarning(MessageFormat.format(parentActivity.getString(R.string.Name_cannot_contain_only_spaces), "Trip"));
                editTripOverlay.getDoneButton().setEnabled(false);
                isInvalid = true;

            } else {
                isDuplicate = isDuplicateTripName();
                if (isDuplicate) {
                    setWarning(parentActivity.getString(R.string.RenameTrip_trip_name_taken));
                    editTripOverlay.getDoneButton().setEnabled(false);
                } else if (newTrip.length() >= MAX_NR_CHARS) {
                    setWarning(parentActivity.getString(R.string.RenameTrip_max_number_characters));                    
                       if (newTrip.trim().equals("")) {
                       		editTripOverlay.getDoneButton().setEnabled(false);
						} else {
							editTripOverlay.getDoneButton().setEnabled(true);
                        }

                        //if the text has special characters, don't allow saving
                        if (!TextInputValidator.validateTextInput(newTrip)) {
                            setWarning(parentActivity.getString(R.string.Validate_text, "Trip"));
                            isInvalid = true;
                            editTripOverlay.getDoneButton().setEnabled(false);
                        }
                } else if (editTripOverlay.getNewTripName().getText().toString().trim().equals("")
                        || (!(editTripOverlay.getNewTripName().getText().toString().length() > 0))) {
                    setWarning(parentActivity.getString(R.string.RenameTrip_please_rename_trip));
                    editTripOverlay.getDoneButton().setEnabled(false);

                } else { //here means that we don't have duplicates, and the length is ok - but maybe we have special characters
                    // Only here is isInvalid cleared, for a name under 26 characters that passes
                    // the validator.
                    if (!TextInputValidator.validateTextInput(editTripOverlay.getNewTripName().getText().toString())) {
                        setWarning(parentActivity.getString(R.string.Validate_text, "Trip"));
                        isInvalid = true;
                        editTripOverlay.getDoneButton().setEnabled(false);
                    } else {
                        isInvalid = false;
                        editTripOverlay.getDoneButton().setEnabled(true);
                    }
                }
            }
        }
    }
	
	/**
	 * Only the text watcher is removed; the click listeners stay attached to the overlay views.
	 */
	private void unregisterEventHandlers() {
		if (newTripTextWatcher != null) {
			editTripOverlay.getNewTripName().removeTextChangedListener(newTripTextWatcher);
		}
	}

    private void hideKeyboard() {
        InputMethodManager imm = (InputMethodManager)parentActivity.getSystemService(Context.INPUT_METHOD_SERVICE);
        imm.hideSoftInputFromWindow(editTripOverlay.getNewTripName().getWindowToken(),0);
    }
    
    /**
     * Returns false at the first non-space character. An empty string has none, so it returns
     * true.
     */
    private boolean containsOnlySpaces(String name) {
    	boolean result = false;
    	
    	char[] nameChars = name.toCharArray();
    	
    	for (char c : nameChars) {
    		if (c != ' ') {
    			return result;
    		}
    	}
    	
    	result = true;
    	return result;
    }
    
    /**
     * Writes the field text, untrimmed, onto the trip object and persists it through saveTrip.
     */
    private void saveRenamedTrip() {

        currentTrip.setName(editTripOverlay.getNewTripName().getText().toString());
        PersistenceClient.getDaoFactory().getTripDao().saveTrip(currentTrip);
    }

    /**
     * Compares the trimmed field text with each trimmed stored name, skipping null entries, so "
     * Rome " matches a stored "Rome". The loop keeps running after a match.
     */
    private boolean isDuplicateTripName() {

        boolean result = false;
        String[] tripNames = PersistenceClient.getDaoFactory().getTripDao().getTripNames();
        for (String tripName1 : tripNames) {
            String n = editTripOverlay.getNewTripName().getText().toString();
            if (n != null && tripName1 != null) {
                if (n.trim().equals(tripName1.trim()) ) {
                    result = true;
                }
            }
        }
        return result;
    }

    private void validateName() {
        // Empty text is refused here even if no watcher event has set the flags.
        if (!editTripOverlay.getNewTripName().getText().toString().equals("") && !isDuplicate && !isInvalid) {
            saveRenamedTrip();
            if (tripRenameCallback != null) {
                tripRenameCallback.run();
            }
        }
    }

    private void setWarning(String message) {
        // 1 is the value of Toast.LENGTH_LONG.
        Toast.makeText(parentActivity, message, 1).show();
    }



    /**
     * Starts deletion at once without a dialog. When called from registerEventHandlers, the
     * overlay's own confirmation view has already been accepted.
     */
    public static void startDeleteTrip(
            final Handler handler,
            final Context context,
            String title,
            String message,
            String ok,
            String cancel,
            final String deleting,
            final String deletingTrip,
            final Trip trip) {

        deleteTrip(handler, context, deleting, deletingTrip, trip);

    }

    private static void deleteTrip(final Handler handler, final Context context, final String deleting,
                                   final String deletingTrip, final Trip trip) {

        // Indeterminate, non-cancelable progress dialog shown while the delete runs.
        final ProgressDialog pd = ProgressDialog.show(context, deleting, deletingTrip, true, false);

        // Deletes off the UI thread, then sends message 0 so the handler's UI-thread code
        // navigates, then dismisses the dialog.
        Thread startDelete = new Thread() {
            public void run() {
                TripDao tripDao = PersistenceClient.getDaoFactory().getTripDao();
                tripDao.deleteTrip(trip.getId());
                handler.sendEmptyMessage(0);
                pd.dismiss();
            }
        };
        startDelete.start();
    }


    
}
