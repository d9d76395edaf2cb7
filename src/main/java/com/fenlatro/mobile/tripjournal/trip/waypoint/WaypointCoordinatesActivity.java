/*
 * Shows a waypoint's stored coordinates, name and visit time, and can re-measure its location.
 * Re-measuring is offered only when the waypoint is current, its trip is open and its track type
 * is not manual. The recalculate button switches the back label to "Cancel" and calls
 * refreshLocation, which asks TrackRouteService for one fix. The result is posted to mHandler and
 * passed to handleNewLocation, which keeps the old location or replaces and saves it based on
 * distance and accuracy. While the label reads "Cancel", the back navigation callback switches the
 * recalculating flag off instead of on, so the label text acts as shared state between the button,
 * the callbacks and navigation.
 */
package com.fenlatro.mobile.tripjournal.trip.waypoint;

import android.location.Location;
import android.os.Bundle;
import android.os.Handler;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;

import com.fenlatro.mobile.tripjournal.common.IntentFactory;
import com.fenlatro.mobile.tripjournal.common.LocationActivity;
import com.fenlatro.mobile.tripjournal.common.LoggingUtil;
import com.fenlatro.mobile.tripjournal.common.NavigationDecorator;
import com.fenlatro.mobile.tripjournal.gps.TrackRouteClient;
import com.fenlatro.mobile.tripjournal.gps.TrackRouteService;
import com.fenlatro.mobile.tripjournal.model.LocationData;
import com.fenlatro.mobile.tripjournal.model.Waypoint;
import com.fenlatro.mobile.tripjournal.persistence.PersistenceClient;
import com.fenlatro.mobile.tripjournalfull.R;

import java.text.DateFormat;
import java.text.MessageFormat;
import java.text.SimpleDateFormat;

public class WaypointCoordinatesActivity extends LocationActivity {
    /**
     * Loaded in finishViewUpdate and read later by getNavigationDecorator, handleNewLocation and
     * showWaypointLocation.
     */
    private Waypoint wp;
	Button recalculateButton;

	/**
	 * Initialize sub-views and sets the appropriate data.
	 */
	@Override
    protected void finishViewUpdate(Bundle savedInstanceState) {
        // A missing extra yields -100, which is passed unchanged to getWaypoint.
        int waypointId = getIntent().getIntExtra("WAYPOINT_ID", -100);
        wp = PersistenceClient.getDaoFactory().getWaypointDao().getWaypoint(waypointId);
        final LocationData ld = wp.getLocation();

        // The stored location is drawn through a post, so it runs after the current message
        // finishes, while showNoSignal runs immediately.
        Handler h = new Handler();
        if (ld != null) {
        	h.post(
    			new Runnable() {
    				@Override
    				public void run() {
                        showLocationData(ld);

                    }
    			});
        } else {
    		showNoSignal();
        }

        //recalculate location
        recalculateButton = (Button)findViewById(R.id.waypoint_coordinates_recalculate_button);
        // backButtonLabel is an inherited field, and its text also signals whether a recalculation
        // is running (it reads "Cancel" while one is).
        backButtonLabel = (TextView)findViewById(R.id.nav_next_button);

        // If the layout has no such button, the recalculate feature is skipped entirely.
        if(recalculateButton != null){
            if (wp.isCurrent() &&
                    PersistenceClient.getDaoFactory().getTripDao().getTrip(wp.getTripId()).isOpen() &&
                    !wp.getTrackType().isManual()) {
                recalculateButton.setVisibility(View.VISIBLE);
                recalculateButton.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        // The button stays disabled until a location callback re-enables it, so
                        // only one request is started at a time from this button.
                        backButtonLabel.setText(getText(R.string.Cancel_label));
                        recalculateButton.setEnabled(false);
                        // In this class refreshLocation requests a fix only while
                        // isRecalculating() is true.
                        refreshLocation();

                    }
                });
            } else {
                recalculateButton.setVisibility(View.INVISIBLE);
            }

        }

        //update waypoint name;
        TextView waypointName = (TextView)findViewById(R.id.waypoint_name);
        waypointName.setText(wp.getName());

        //update visited on text
        TextView visitedOnText = (TextView)findViewById(R.id.visited_on_text);
        DateFormat dateFormatter = new SimpleDateFormat(getText(R.string.Date_format_with_time).toString());
        String dateOut = dateFormatter.format(wp.getCreated());

        // The date, formatted with the resource's pattern, is substituted into the visited-on
        // message pattern.
        visitedOnText.setText(MessageFormat.format(getString(R.string.WaypointCoordinates_visited_on_text),dateOut));
    }
	
	@Override
    protected int[] getBackgrounds(){
        return new int[]{
            R.drawable.book_background_left,
            R.drawable.book_background_right};
    }

    @Override
    protected int getContentViewId() {
        return R.layout.waypoint_coordinates;
    }

    @Override
    protected int getLayoutId() {
        return R.id.waypointCoordinates_layout;
    }

    /**
     * Compares the back label with the Cancel text to tell whether a recalculation is running. If
     * it is, the flag is cleared and refreshLocation is called, which then skips the request
     * because the flag is off. Otherwise the flag is set to true. It always returns true, so
     * navigation proceeds in both cases.
     */
    private NavigationDecorator.NavigationItem.Callback cancelRecalculateLocation(){
        return new NavigationDecorator.NavigationItem.Callback(){
            @Override
            public boolean beforeStartNavigation() {
                if(backButtonLabel.getText().toString().equals(getText(R.string.Cancel_label).toString())){
                    setRecalculating(false);
                    refreshLocation();
                } else {
                    setRecalculating(true);
                }

                return true;
            }
        };
    }


    @Override
    protected NavigationDecorator getNavigationDecorator() {
        NavigationDecorator.NavigationItem prevItem = new NavigationDecorator.NavigationItem();
        prevItem.targetIntent = IntentFactory.PREVIOUS_SCREEN_INTENT;
        prevItem.navigationCallback = cancelRecalculateLocation();
        // The previous screen's label is also restored onto the back button when a recalculation
        // ends.
        prevItem.targetLabel = getIntent().getStringExtra("current_activity_label");

        DateFormat dateFormatter = new SimpleDateFormat(getText(R.string.TripStatistics_date_format).toString());
            dateFormatter.format(wp.getCreated());
        return new NavigationDecorator(getString(R.string.Waypoint_coordinates_title), prevItem);
    }

	@Override
	protected void handleNewLocation(LocationData locationData) {
        // A null argument, passed when no fix is available, leaves the waypoint and the display
        // untouched.
        if (locationData != null) {
        	LocationData oldLocation = wp.getLocation();
        	boolean updateIt = false;
    		Location newGps = locationData.toLocation();
        	if (oldLocation == null) {
        		updateIt = true;
        	} else {
        		Location oldGps = oldLocation.toLocation();
        		float dist = newGps.distanceTo(oldGps); // distance between the old and the new position.
        		// Replace only if the new fix lies within the old fix's accuracy radius and is
        		// more accurate (distanceTo and getAccuracy are in metres). Example: old accuracy
        		// 30 m, new fix 12 m away with accuracy 8 m, so the location is replaced; a new
        		// fix 40 m away is kept out even at 8 m. With no old location, any fix is taken.
        		if (dist < oldGps.getAccuracy() &&  // if old gps is nearer to the position than the accuracy of the old gps
        			newGps.getAccuracy() < oldGps.getAccuracy()) { // and the old one is less accurate than the new one
        			updateIt = true; // Update waypoint location!!
        		}
        	}
        	if (updateIt) { // change the saved waypoint coordinates?
                LoggingUtil.d("WaypointCoordinatesActivity", "Location is going to be changed.");
        		// The coordinates come from the converted Location, and the street, city and
        		// country are copied from the incoming data.
        		LocationData newLocationData = new LocationData(newGps);
        		newLocationData.setStreet(locationData.getStreet());
        		newLocationData.setCity(locationData.getCity());
        		newLocationData.setCountry(locationData.getCountry());
        		wp.setLocation(newLocationData, true);
                // The new location is written to storage immediately, not only to the in-memory
                // waypoint.
                PersistenceClient.getDaoFactory().getWaypointDao().updateWaypointLocation(wp);
        	} else { // the old and the new position are near to each others and the old accuracy is better than the new one's
                LoggingUtil.d("WaypointCoordinatesActivity", "The old location is kept.");
                showLocationData(oldLocation);
            }
        }
	}
	
	
    @Override
	protected void refreshLocation() {
        if(isRecalculating()){
            initilizeLocationViews();
            // Cleared so the field holds only the result of this request.
            locationData = null;

            // The callbacks do their UI work through mHandler.post, so the views are updated on
            // the handler's thread.
            TrackRouteClient.getTrackRouteService().getCurrentLocation(new TrackRouteService.LocationCallback() {
                @Override
                public void onDataReceived(Location location) {
                    locationData = new LocationData(location);
                    // Geocoding runs on the callback's thread, before anything is posted to the
                    // handler.
                    fillGeoCodeData(locationData);
                    mHandler.post(new Runnable() {
                        @Override
                        public void run() {
                            handleNewLocation(locationData);
                            // The display is redrawn from wp, so it shows whichever location
                            // handleNewLocation kept.
                            showWaypointLocation();
                            backButtonLabel.setText(getIntent().getStringExtra("current_activity_label"));
                            // Restoring the label and re-enabling the button ends "Cancel" mode
                            // for the navigation callback.
                            recalculateButton.setEnabled(true);
                        }
                    });
                }

                @Override
                public void onDataUnavailable() {
                    mHandler.post(new Runnable() {
                        @Override
                        public void run() {
                            // Passing null lets handleNewLocation skip any change, and the stored
                            // location is redrawn as it is.
                            handleNewLocation(null);
                            showWaypointLocation();
                            backButtonLabel.setText(getIntent().getStringExtra("current_activity_label"));
                            recalculateButton.setEnabled(true);
                        }
                    });
                }
            }, 10000L);
        }

	}

    /**
     * Shows the no-signal view when the waypoint has no stored location, and otherwise its
     * coordinates.
     */
    private void showWaypointLocation(){
        LocationData ld = wp.getLocation();

        if (ld == null) {
            showNoSignal();
        } else {
            showLocationData(ld);
        }
    }
}
