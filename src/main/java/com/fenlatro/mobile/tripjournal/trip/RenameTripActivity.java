/*
 * A screen for renaming a trip: a text watcher checks the typed name on every edit, and the Next
 * button validates the name and then acts on it. Each check shows a message through setWarning and
 * turns the Next button on or off. It also records its result in the isDuplicate and isInvalid
 * flags, which validateName reads. When the screen was opened with the admin name extra, Next
 * writes the new name into the stored trip and calls goBack. Otherwise it returns the name to the
 * caller as a result extra and finishes.
 */
package com.fenlatro.mobile.tripjournal.trip;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Color;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;

import com.fenlatro.mobile.tripjournal.common.BaseActivity;
import com.fenlatro.mobile.tripjournal.common.IntentFactory;
import com.fenlatro.mobile.tripjournal.common.LoggingUtil;
import com.fenlatro.mobile.tripjournal.common.NavigationDecorator;
import com.fenlatro.mobile.tripjournal.common.NavigationDecorator.NavigationItem;
import com.fenlatro.mobile.tripjournal.common.OrientationDecorator;
import com.fenlatro.mobile.tripjournal.common.OrientationDecorator.OrientationElement;
import com.fenlatro.mobile.tripjournal.common.OrientationDecorator.OrientationValue;
import com.fenlatro.mobile.tripjournal.common.TextInputValidator;
import com.fenlatro.mobile.tripjournal.model.Trip;
import com.fenlatro.mobile.tripjournal.persistence.PersistenceClient;
import com.fenlatro.mobile.tripjournalfull.R;

import java.text.MessageFormat;

public class RenameTripActivity extends BaseActivity {

	private static final String TAG = "RenameTripActivity";
	
	//extra key holding the trip name.
	public static final String TRIP_NAME = "trip_name";
	/**
	 * A name of this length or longer only shows a warning; the Next button stays enabled if the
	 * text is otherwise valid.
	 */
	private static final int MAX_NR_CHARS = 26;
	/**
	 * Set from isDuplicateTripName on each edit that passes the two space checks; validateName
	 * refuses to proceed while it is true.
	 */
	private boolean isDuplicate = false;
    
    /**
     * The duplicate branch does not reset this flag, so it keeps the value from an earlier edit.
     */
    private boolean isInvalid = false;  // check validate name

	private boolean callFromAdmin;
    //indicating the trip id of the trip to be rename
	private int tripId;
	/**
	 * Read from the extras with a default of false; navigate uses it to choose the argument for
	 * goBack.
	 */
	private boolean callingFromContextMenu; //indicate trip's archive menu

	private EditText newTripName;
	private Button nextButton;
	private Trip trip;
    private TextView duplicateName;
    private ImageView warningImage;
	
	@Override
	protected int[] getBackgrounds() {
		return new int[] { R.drawable.book_background_left, R.drawable.book_background_right };
	}
    
	@Override
	protected int getContentViewId() {
		return R.layout.rename_trip;
	}

	@Override
	protected int getLayoutId() {
		return R.id.rename_trip_layout;
	}

	@Override
	protected void finishViewUpdate(Bundle savedInstanceState) {
		
		LoggingUtil.i(TAG, "FINISH VIEW UPDATE");
	    //Identify trip
		this.tripId = getIntent().getIntExtra("TRIP_ID", -100);
		// -100 is the default used when the intent has no TRIP_ID extra; in that case trip stays
		// null and no views or listeners are wired up.
		if (this.tripId == -100) {
			LoggingUtil.e(TAG, "No trip ID has been set to intent. An empty screen is going to be displayed!!");
		} else {
			this.trip = PersistenceClient.getDaoFactory().getTripDao().getTrip(tripId);
		
			// is calling activity tripArchiveActivity, could be from admin activity or could be another trip(change trip pop-up)
			callingFromContextMenu = getIntent().getExtras().getBoolean(TripArchiveActivity.CALLING_FROM_CONTEXT_MENU, false);
			String tripNameFromAdmin = getIntent().getExtras().getString("trip_name_from_admin");
			String tripNameFromNewTrip = getIntent().getExtras().getString("trip_name");
			
			// If the admin extra is absent, callFromAdmin is false. If only the admin extra is
			// present, it is true. If both extras are present, the error is logged and
			// callFromAdmin keeps its default of false.
			if (tripNameFromAdmin == null) {
				callFromAdmin = false;
			} else if (tripNameFromNewTrip == null) {
				callFromAdmin = true;
			} else {
				LoggingUtil.e(TAG, "Call to rename trip activity with unhandled intent.");
			}
			newTripName = (EditText) findViewById(R.id.NewTripName_editText);
			nextButton = (Button) findViewById(R.id.nav_next_button);
			
			newTripName.setBackgroundColor(Color.TRANSPARENT);
			
			// Next starts disabled when the field begins blank, so an empty name cannot be
			// submitted before the first edit.
			if(newTripName.getText().toString().trim().equals("")){
				nextButton.setEnabled(false);
			}
			
			duplicateName = (TextView) findViewById(R.id.DuplicateName_label);
			warningImage = (ImageView) findViewById(R.id.RenameWarning_imageView);
			
			((TextView) findView(R.id.NewTripName_label)).setText(R.string.RenameTrip_new_trip_name);
			
			newTripName.addTextChangedListener(new TextWatcher() {
				@Override
				public void beforeTextChanged(CharSequence s, int start, int count, int after) {
					//do nothing
				}
				@Override
				public void onTextChanged(CharSequence s, int start, int before, int count) {
					//do nothing
				}
				@Override
				public void afterTextChanged(Editable s) {
					String newTrip = newTripName.getText().toString();
					// This matches only a name that is exactly one space. A name such as " a"
					// falls through to the later checks.
					if(newTrip.equals(" ")){
						setWarning(MessageFormat.format(getString(R.string.Name_cannot_start_with_space), "Trip"));
						nextButton.setEnabled(false);
						isInvalid = true;
					} else if(containsOnlySpaces(newTrip)){
						setWarning(MessageFormat.format(getString(R.string.Name_cannot_contain_only_spaces), "Trip"));
						nextButton.setEnabled(false);
						isInvalid = true;
					} else {
						// The duplicate check runs before the length and character checks, so a
						// taken name always shows the duplicate warning.
						isDuplicate = isDuplicateTripName();
						if (isDuplicate) {
							setWarning(getString(R.string.RenameTrip_trip_name_taken));
							nextButton.setEnabled(false);
						} else if (newTrip.length() >= MAX_NR_CHARS) {
								setWarning(getString(R.string.RenameTrip_max_number_characters));
								if(newTrip.trim().equals("")){
									nextButton.setEnabled(false);
								} else {
									isInvalid = false;
									nextButton.setEnabled(true);
								}
								if(!TextInputValidator.validateTextInput(newTrip)){
									setWarning(getString(R.string.Validate_text, "Trip"));
									isInvalid = true;
									nextButton.setEnabled(false);
				
								}
						} else if (newTripName.getText().toString().trim().equals("") || newTripName.getText().toString().length() <= 0){
							setWarning(getString(R.string.RenameTrip_please_rename_trip));
							duplicateName.setTextColor(Color.BLACK);
							nextButton.setEnabled(false);
						} else {
							if (!TextInputValidator.validateTextInput(newTripName.getText().toString())){
								setWarning(getString(R.string.Validate_text, "Trip"));
								isInvalid = true;
								nextButton.setEnabled(false);
							} else {
								warningImage.setVisibility(View.INVISIBLE);
								duplicateName.setText("");
								isInvalid = false;
								nextButton.setEnabled(true);
							}
						}
					}
				}
			});
		}
	}
	
	/**
	 * Returns false at the first character that is not a space, and true otherwise. For example, "
	 * " gives true, "" gives true because the loop never runs, and " x" gives false.
	 */
	private boolean containsOnlySpaces(String name){
		
		boolean onlySpaces = false;
		
		char[] nameChars = name.toCharArray();
		for(char c : nameChars){
			if(c == ' '){
				
			} else {
				onlySpaces = false;
				return onlySpaces;
			}
		}
		onlySpaces = true;
		return onlySpaces;
	}
	
	/**
	 * Proceeds only when the raw text is non-empty and both flags are false. Otherwise it returns
	 * without any feedback, and the warning from the last edit stays on screen.
	 */
	private void validateName() {
		if (!(newTripName.getText().toString().equals(""))) { 
			if(!isDuplicate && !isInvalid){	
				if(callFromAdmin){
					saveRenamedTrip();
					navigate(); 
				} else {
					// set name to be created
					Bundle bundle = new Bundle();
					bundle.putString(TRIP_NAME, newTripName.getText().toString());
					setResult(Activity.RESULT_OK, new Intent().setAction(newTripName.getText().toString()));
					Intent intent = new Intent();
					intent.putExtras(bundle);
					setResult(Activity.RESULT_OK, intent);
					finish(); 
					}
			}

		}
	}
//navigate to tripArchiveActivity  only when we are from trip admin activity
	private NavigationItem.Callback getSaveNameCallback() {
		// beforeStartNavigation always returns true, even when validateName rejected the name or
		// already finished the activity.
		return new NavigationItem.Callback() {
			@Override
			public boolean beforeStartNavigation() {	
				validateName();

				return true;
			}
		};
	}
	
	@Override
    protected void onResume() {
       super.onResume();
    }
	/**
	 * Uses the trip loaded in finishViewUpdate and saves it through the trip DAO, overwriting the
	 * stored name.
	 */
	private void saveRenamedTrip() {  //save the name from admin activity
		trip.setName(newTripName.getText().toString());
		PersistenceClient.getDaoFactory().getTripDao().saveTrip(trip);
	}
	/**
	 * Sends the current text back under TRIP_NAME. The result code is RESULT_OK when commitChanges
	 * is true and RESULT_CANCELED otherwise. The callback then finishes the activity and returns
	 * false.
	 */
	private NavigationItem.Callback getRenameNewTripWaypointCallback(final boolean commitChanges) {
		return new NavigationItem.Callback() {
			@Override
			public boolean beforeStartNavigation() { //the trip is put to be archived and new trip creation is confirmed
				Bundle bundle = new Bundle();
				bundle.putString(TRIP_NAME, newTripName.getText().toString());
				Intent intent = new Intent();
				intent.putExtras(bundle);
				if (commitChanges) {
					setResult(Activity.RESULT_OK, intent); //everything is result ok
				} else {
					setResult(Activity.RESULT_CANCELED, intent);
				}
				finish(); 
				return false;
			}
		};
	}
	/**
	 * Loads all stored trip names on each call and compares them to the entered text after
	 * trimming both. The comparison is case-sensitive, so "Paris " matches "Paris" but "paris"
	 * does not. Null entries are skipped.
	 */
	private boolean isDuplicateTripName() {
		boolean result = false;
		boolean found = false;
		String[] tripNames = PersistenceClient.getDaoFactory().getTripDao().getTripNames();
		for (String tripName : tripNames) {
			String enteredName = newTripName.getText().toString();
			if (enteredName != null && tripName != null && enteredName.trim().equals(tripName.trim())) {
				found = true;
			}
		}
		if (found)
			result = true;

		return result;
	}
	
	/**
	 * Passes 1 to goBack when opened from the context menu and 2 otherwise.
	 */
	private void navigate() {
		if (callingFromContextMenu) {
			goBack(1);
		} else
			goBack(2);

	}

	/**
	 * Both navigation items target the previous-screen intent. The Next item carries the callback
	 * that runs validateName. In the non-admin branch, the previous item also gets the callback
	 * that returns the name with RESULT_CANCELED.
	 */
	@Override
	protected NavigationDecorator getNavigationDecorator() {
		NavigationItem previousItem = new NavigationItem();
		previousItem.targetIntent = IntentFactory.PREVIOUS_SCREEN_INTENT;
		previousItem.targetLabel = getText(R.string.RenameScreen_previous_label).toString();
		NavigationItem nextItem = new NavigationItem();
		nextItem.targetIntent = IntentFactory.PREVIOUS_SCREEN_INTENT;
		nextItem.targetLabel = getText(R.string.WriteNote_next_label).toString();
		nextItem.navigationCallback = getSaveNameCallback();
		
		NavigationDecorator decorator;
		if (callFromAdmin) {  // navigate to back to tripArchiveActivity
			decorator = new NavigationDecorator(getText(R.string.RenameTrip_title).toString(), nextItem);
		} else { // rename a trip when a newTrip is created
			previousItem.navigationCallback = getRenameNewTripWaypointCallback(false);
			// navigate to startTripActivity
			decorator = new NavigationDecorator(getText(R.string.RenameTrip_title).toString(), nextItem);
			
		}
		return decorator;
	}

	@Override
	public OrientationDecorator getOrientationDecorator() {
		// Adds entries for the name label and the edit text on top of the decorator from the base
		// class.
		OrientationDecorator orientationDecorator = super.getOrientationDecorator();

		// left padding and gravity for the new trip name label
		orientationDecorator.addOrientation(new OrientationValue(R.id.NewTripName_label, OrientationElement.LEFT_PADDING_MARGIN, 5, 32));
		orientationDecorator.addOrientation(new OrientationValue(R.id.NewTripName_label, OrientationElement.GRAVITY, 5, 3));

		orientationDecorator.addOrientation(new OrientationValue(R.id.NewTripName_editText, OrientationElement.LEFT_PADDING_MARGIN, 5, 23));
		orientationDecorator.addOrientation(new OrientationValue(R.id.NewTripName_editText, OrientationElement.RIGHT_PADDING_MARGIN, 25, 5));
		orientationDecorator.addOrientation(new OrientationValue(R.id.NewTripName_editText, OrientationElement.GRAVITY, 5, 3));
		
		return orientationDecorator;
	}
	
	/**
	 * Sets a message in the warning panel and makes it visible.
	 * @param message String message
	 */
	private void setWarning(String message) {
		// The warning colour is a fixed opaque ARGB value. The "please rename" branch overrides it
		// with black right after calling this method.
		duplicateName.setTextColor(0xFF64231C);
		duplicateName.setText(message);
		warningImage.setVisibility(View.VISIBLE);
	}
	
}
