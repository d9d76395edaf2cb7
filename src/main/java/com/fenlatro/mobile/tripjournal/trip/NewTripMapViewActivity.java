/*
 * Builds a new trip from the map screen. onCreate retitles the inherited screen, shows and marks
 * the device location, and schedules a one-minute task that dismisses the progress dialog.
 * validateName attaches a text watcher that enables the save button only for a name that is not
 * blank, not already stored and accepted by TextInputValidator. On save, the draggable waypoint's
 * pixel position becomes map coordinates, TripManager stores the trip, and the current-trip screen
 * opens before this activity finishes.
 */
package com.fenlatro.mobile.tripjournal.trip;

import android.content.Intent;
import android.content.res.Configuration;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.View;
import android.view.WindowManager;

import com.fenlatro.mobile.tripjournal.common.IntentFactory;
import com.fenlatro.mobile.tripjournal.common.NetworkUtils;
import com.fenlatro.mobile.tripjournal.common.TextInputValidator;
import com.fenlatro.mobile.tripjournal.model.LocationData;
import com.fenlatro.mobile.tripjournal.model.Trip;
import com.fenlatro.mobile.tripjournal.persistence.PersistenceClient;
import com.fenlatro.mobile.tripjournalfull.R;

import java.text.MessageFormat;
import java.util.Timer;
import java.util.TimerTask;

public class NewTripMapViewActivity extends NewLocationMapViewActivity {
	
	/**
	 * Extra key paired with SAVE_TRIP when the current-trip screen is opened after a save.
	 */
	private static final String ACTION = "action";
	
  /** Time out for when waiting to get location for current location button.    */
	private static final int LOCATION_LISTENER_TIMEOUT = 60000; // 1min
	private static final String SAVE_TRIP = "save";
	/**
	 * Set to true by the text watcher for a single-space, all-space or validator-rejected name;
	 * the save click refuses to save while it is true.
	 */
	private boolean isInvalidTripName = false;
	
	public static final String TRIP_NAME = "trip_name";
	
	/**
	 * Dismisses the progress dialog and stops the timer once the timeout elapses,
	 * so the user is not left waiting on a dialog that never finishes.
	 */
	private TimerTask timeoutTask = new TimerTask() { 
		@Override
		public void run() {
			if (pd != null) {
				pd.dismiss();
				// The timer is cancelled only when a dialog exists to dismiss.
				if (timer != null) {
					timer.cancel();
				}
			}
		}
	};

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		screenName.setText(getString(R.string.NewTrip_title));
		saveButton.setText(R.string.NewTrip_create_trip_button_text);

		showMyLocation();
		setMyLocationMarkerOnMap();
		
	    timer = new Timer();	
	    // The task runs once after 60000 ms; a TimerTask cannot be scheduled twice, so onRestart
	    // does not schedule it again.
	    timer.schedule(timeoutTask, LOCATION_LISTENER_TIMEOUT);
		getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_HIDDEN);
		
	}
	
	@Override
	protected void onRestart() {
		super.onRestart();
		setMyLocationMarkerOnMap();
		showMyLocation();
	}
	
	@Override
	protected void onResume() {
		super.onResume();

        // The my-location button works only with GPS on and airplane mode off; otherwise the
        // location overlay is also taken off the map.
        if (isGPSEnabled() && NetworkUtils.isAirplaneModeOn(this) == false) {
        	myLocationButton.setEnabled(true);
        }  else {
        	customMapView.getOverlays().remove(myLocationOverlay);
        	myLocationButton.setEnabled(false);
        }
        
        /* Add draggable edit icon overlay. */
        customMapView.addEditWaypointOverlay(editWaypointOverlay);
        // The edit overlay is added and this activity registered as its drag listener on every
        // resume.
        customMapView.getEditWaypointOverlay().registerDragListener(this);
	}
	
	/**
	 * Validation for name EditText field
	 */
	@Override
	protected void validateName() {
		// Covers a name that is already blank when validation starts, since the watcher reacts
		// only to later edits.
		if (entityName.getText().toString().trim().equals("") == true) {
			disableSaveButton();
		}
		entityName.addTextChangedListener(new TextWatcher() {
			@Override
			public void onTextChanged(CharSequence s, int start, int before,
					int count) {
			}

			@Override
			public void beforeTextChanged(CharSequence s, int start, int count,
					int after) {
			}

			@Override
			public void afterTextChanged(Editable s) {
				String newTrip = entityName.getText().toString();

				// Matches only a name that is exactly one space, so the first typed space gets its
				// own message before the all-spaces check.
				if (newTrip.equals(" ")) {
					disableSaveButton();
					showWarningToast(MessageFormat.format(
							getString(R.string.Name_cannot_start_with_space),
							"Trip"));
					isInvalidTripName = true;
				} else if (containsOnlySpaces(newTrip)) {
					disableSaveButton();
					showWarningToast(MessageFormat.format(
							getString(R.string.Name_cannot_contain_only_spaces),
							"Trip"));
					isInvalidTripName = true;
				} else if (isDuplicateName()) {
					disableSaveButton();
					showWarningToast(getString(R.string.RenameTrip_trip_name_taken));
				} else if (newTrip.trim().equals("") || newTrip.length() <= 0) {
					disableSaveButton();
					showWarningToast(getString(R.string.RenameTrip_please_rename_trip));
				} else if (TextInputValidator.validateTextInput(newTrip) == false){
					isInvalidTripName = true;
					disableSaveButton();
					showWarningToast(getString(R.string.Validate_text,"Trip"));	
				} else {				
					isInvalidTripName = false;
					saveButton.setEnabled(true);
				}
			}
		});
	}
	
	@Override
    protected boolean isDuplicateName() {
		boolean exists = false;
		String[] tripNames = PersistenceClient.getDaoFactory().getTripDao().getTripNames();
		// check for duplicate name
		for (String name : tripNames) {
			String n = entityName.getText().toString();
			// Names are compared after trimming, so "Rome " matches a stored "Rome"; null entries
			// on either side never match.
			if (n!=null && name!=null && n.trim().equals(name.trim())) {
				exists = true;
			}
		}
		return exists;
    }
    
	@Override
	protected void setSaveButtonClickListener() {
		saveButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				if (editWaypointOverlay != null) { 
					// The edit overlay's screen pixel position is projected into map coordinates
					// and stored as endLocation before the location data is built.
					endLocation = customMapView.getProjection()
						.fromPixels(editWaypointOverlay.getEditWaypointOverlayLocation().x, 
									editWaypointOverlay.getEditWaypointOverlayLocation().y);
					LocationData locationData = createLocationData();
                    String name = entityName.getText().toString();
                    // Empty and duplicate names are checked again here because the watcher does
                    // not record them in isInvalidTripName.
                    if (name.equals("") || NewTripMapViewActivity.this.isDuplicateName()
                                        || NewTripMapViewActivity.this.isInvalidTripName) {
                    	return;
                    } else {
	                    Trip trip = TripManager.getInstance().saveNewTrip(name, 
	                                                                      locationData);
	                    showCurrentTrip(trip);
	                    // Finishing after starting the current-trip screen removes this form from
	                    // the back stack.
	                    finish();
                    }
                }
             
			}

		});
	}
	
	/**
	 * @param trip
	 *            - the trip to be viewed
	 */
	private void showCurrentTrip(Trip trip) {
		Intent currentTripIntent = IntentFactory.getInstance().createIntent(getApplicationContext(), IntentFactory.CURRENT_TRIP);
		currentTripIntent.putExtra(ACTION, SAVE_TRIP);
		// The trip id is passed under the literal "TRIP_ID" key, not a shared constant.
		currentTripIntent.putExtra("TRIP_ID", trip.getId()); 
		startActivity(currentTripIntent);
	}

	@Override
	protected void initEntity() {
		super.initEntity();
		// A new trip from the DAO supplies the default name prefilled in the name field, after the
		// parent has set up the entity.
		Trip trip = PersistenceClient.getDaoFactory().getTripDao().makeNewTrip();
		entityName.setText(trip.getName());
	}
	
	@Override
	public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
	}
	
	/** 
	 * Cleans up the current location overlay when the activity stops.
	 */
	@Override
	protected void onStop() {
		super.onStop();
		// Both the map view and its current-location overlay may be null here, so each is checked
		// before cleanup.
		if (customMapView != null && customMapView.getCurrentLocationOverlay() != null) {
			customMapView.getCurrentLocationOverlay().cleanup();
		}
	}

}
