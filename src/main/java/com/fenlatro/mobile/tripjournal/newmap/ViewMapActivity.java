/*
 * Runs the trip map screen. It builds a map view, status bar, details panel and toolbar, then
 * takes one of two paths. For a new trip it places one draggable point. For a stored trip it loads
 * the trip's points on a worker thread and attaches the overlays on the main thread. The required
 * intent-source extra picks most branches. Editing a place works on a copy held in mockTrack,
 * together with its photo id, photo orientation, timewise neighbours and base point. Drags move
 * the copy, worker threads reverse-geocode it, and handler posts refresh the status bar and panel.
 * Saving either returns the location to the caller or stores it through MockTrackSaver, and then
 * stopEditMode resets all shared edit state.
 */
package com.fenlatro.mobile.tripjournal.newmap;

import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Point;
import android.location.Address;
import android.location.Geocoder;
import android.location.Location;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.provider.MediaStore;
import android.view.Display;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.Window;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;

import com.google.android.maps.GeoPoint;
import com.google.android.maps.MapActivity;
import com.google.android.maps.MyLocationOverlay;
import com.fenlatro.mobile.tripjournal.common.CleanupUtils;
import com.fenlatro.mobile.tripjournal.common.DateTimePickerDialog;
import com.fenlatro.mobile.tripjournal.common.IntentFactory;
import com.fenlatro.mobile.tripjournal.common.LoggingUtil;
import com.fenlatro.mobile.tripjournal.common.NetworkUtils;
import com.fenlatro.mobile.tripjournal.common.PhotoUtils;
import com.fenlatro.mobile.tripjournal.common.StatisticsLog;
import com.fenlatro.mobile.tripjournal.gps.TrackRouteClient;
import com.fenlatro.mobile.tripjournal.model.LocationData;
import com.fenlatro.mobile.tripjournal.model.Track;
import com.fenlatro.mobile.tripjournal.model.Trip;
import com.fenlatro.mobile.tripjournal.model.Waypoint;
import com.fenlatro.mobile.tripjournal.newmap.overlay.AccuracyOverlay;
import com.fenlatro.mobile.tripjournal.newmap.overlay.CurrentLocationOverlay;
import com.fenlatro.mobile.tripjournal.newmap.overlay.EditWaypointOverlay;
import com.fenlatro.mobile.tripjournal.newmap.overlay.PointOverlay;
import com.fenlatro.mobile.tripjournal.newmap.overlay.TrackOverlay;
import com.fenlatro.mobile.tripjournal.newmap.provider.AllPointsProvider;
import com.fenlatro.mobile.tripjournal.newmap.provider.TrackPointProvider;
import com.fenlatro.mobile.tripjournal.newmap.toolbars.DetailsPanel;
import com.fenlatro.mobile.tripjournal.newmap.toolbars.PrimaryToolbar;
import com.fenlatro.mobile.tripjournal.newmap.toolbars.StatusBar;
import com.fenlatro.mobile.tripjournal.newmap.zoomlevelfilters.AccuracyZoomFilter;
import com.fenlatro.mobile.tripjournal.newmap.zoomlevelfilters.ArchiveTripZoomFilter;
import com.fenlatro.mobile.tripjournal.newmap.zoomlevelfilters.OtherPointsZoomFilter;
import com.fenlatro.mobile.tripjournal.newmap.zoomlevelfilters.PrimaryNeghborsZoomFilter;
import com.fenlatro.mobile.tripjournal.newmap.zoomlevelfilters.SecondaryNeighborsZoomFilter;
import com.fenlatro.mobile.tripjournal.newmap.zoomlevelfilters.SelectedPointZoomFilter;
import com.fenlatro.mobile.tripjournal.persistence.PersistenceClient;
import com.fenlatro.mobile.tripjournal.settings.configuration.ConfigurationService;
import com.fenlatro.mobile.tripjournal.settings.configuration.SettingsGroupMapOverlays;
import com.fenlatro.mobile.tripjournalfull.R;

import java.io.IOException;
import java.lang.reflect.AccessibleObject;
import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.List;

/**
 * Receives callbacks from the point overlay (selection, taps), the edit overlay (drags), the map
 * view (gestures), the details panel and the primary toolbar, and routes each one to the edit or
 * browse logic below.
 */
public class ViewMapActivity extends MapActivity implements SelectedPointListener, TapListener,
        DragListener, MapGesturesListener, DetailsPanel.OnTapListener, PrimaryToolbar.OnClickListener {

    private static final String TAG = "ViewMapActivity";

    public static final String CALLED_FROM_MAP = "called_from_map";
    /**
     * Upper bound of the candidate list built in computeDefaultZoomLevel, which holds levels 1
     * through 21 inclusive.
     */
    public static final int MAX_ZOOM_LEVEL = 21;
    public static final int MIN_ZOOM_LEVEL = 1;
    /**
     * Used as the zoom for new-trip maps and as the fallback whenever computeDefaultZoomLevel
     * finds no points or catches an error.
     */
    public static final int DEFAULT_ZOOM_LEVEL = 17;
    public static final int MACRO_ZOOM_LEVEL = 19;
    /**
     * Extra key sent to the map options screen with the current mode and read back from its result
     * to apply the user's choice.
     */
    public static final String IS_SATELLITE_MODE_ON = "isSatelliteModeOn";

    /**
     * Extra holding the creation time of the point to preselect; initSelectedPoint treats 0 or an
     * absent extra as "no point requested".
     */
    public static final String SELECTED_TRACK_TIMESTAMP = "SelectedTrackTimestamp";
    /**
     * Key of the index returned by the waypoints list screen, applied directly as the point
     * overlay's selection.
     */
    public static final String SELECTED_TRACK_INDEX = "SelectedTrackIndex";
    /**
     * Fallback for the edited timestamp when the edit screen's result carries no
     * "WaypointTimestamp".
     */
    private static final long DEFAULT_TIMESTAMP = -100;

    /**
     * These keys name the extras of the result intent that onSaveWaypointButtonTapped returns to a
     * new-trip caller.
     */
    public static final String LATITUDE = "LocationLatitude";
    public static final String LONGITUDE = "LocationLongitude";
    public static final String ALTITUDE = "LocationAltitude";
    public static final String ACCURACY = "LocationAccuracy";
    public static final String SIGNAL_TYPE = "SignalType";
    public static final String TIMESTAMP = "LocationTimestamp";
    public static final String STREET = "Address";
    public static final String CITY = "City";
    public static final String COUNTRY = "Country";

    /**
     * Screen codes compared with the INTENT_SOURCE extra; TRIP_SCREEN, LOCK_SCREEN,
     * ARCHIVED_TRIP_SCREEN and NEW_TRIP_SCREEN each select a different start-up path.
     */
    public static final int WAYPOINT_SCREEN = 11;
    public static final int PHOTO_SCREEN = 10;
    public static final int LOCK_SCREEN = 12;
    public static final int TRIP_SCREEN = 13;
    public static final int ARCHIVED_TRIP_SCREEN = 14;
    public static final int NEW_TRIP_SCREEN = 15;

    /**
     * Static, and rewritten on every onCreate by initMapDimensions; overlays and zoom filters
     * receive these values as constructor arguments.
     */
    public static int MAP_WIDTH;
    public static int MAP_HEIGHT;
    public static final int MAP_MARGIN_TOLERANCE = 30;
    /**
     * Subtracted from the display height for the map area; an 800 px tall display gives MAP_HEIGHT
     * 800 - 40 - 25 = 735.
     */
    private static final int MAP_MARGIN_TOP = 25;
    private static final int MAP_MARGIN_BOTTOM = 40;
    /**
     * Item ids for the options menu, dispatched in onOptionsItemSelected.
     */
    private static final int MENU_SHOW_PHOTOS = 6;
    private static final int MENU_SHOW_WAYPOINTS = 5;
    private static final int MENU_MAP_MODE = 2;
    private static final int MENU_MY_LOCATION = 1;
    private static final int EDIT_TIMESTAMP_REQUEST_CODE = 11;
    private static final int INVALID_TIMESTAMP = -100;

    // Zoom level options
    private static final int WP_NEIGHBOR_ZOOM_LEVEL_ACCURACY = 1;

    // Intent requests codes
    private static final int ACTIVITY_CHANGE_SETTINGS = 100;
    /**
     * Request codes for startActivityForResult; onActivityResult tests each one separately against
     * the returned request code.
     */
    private static final int ACTIVITY_WAYPOINTS_LIST = 101;
    private static final int EDIT_NEW_WAYPOINT = 102;

    /**
     * Required extra: getIntentSource throws when it is absent. The same key is reused, with the
     * edit screen's own values, when launching the waypoint options screen.
     */
    public static final String INTENT_SOURCE = "IntentSource";
    /**
     * Sentinel default that getIntentSource turns into an IllegalArgumentException.
     */
    public static final int NOT_SPECIFIED = 99;
    /**
     * Marks a missing "TRIP_ID" extra; the toolbar is then given -500 instead of this value.
     */
    private static final int DEFAULT_TRIP_ID = -100;

    /**
     * Means "no selected point". initSelectedPoint returns it in that case, and
     * computeDefaultZoomLevel then appends the trip's last track and zooms around that instead.
     */
    private int DEFAULT_INDEX = -1;
    /**
     * True while a placed or existing waypoint is being edited; taps, photo taps and title updates
     * are ignored while it is set.
     */
    private boolean editMode = false;
    /**
     * Dialog id handled by onCreateDialog and opened from the timestamp button of the add-place
     * panel.
     */
    private static final int CHANGE_TIMESTAMP_DIALOG = 48;
    
    /**
     * Nulled at the end of onDestroy, after cleanMemoryLeaks has used it.
     */
    private CustomMapView customMapView;
    private MenuItem mapMode;
    /**
     * Non-null only while the "my location" menu toggle is on; onPause and onResume then stop and
     * restart its updates.
     */
    private MyLocationOverlay mMyLocationOverlay;
    private PrimaryToolbar primaryToolbar;
    /**
     * Created on the main thread in onCreate; worker threads post every view change through it.
     */
    private Handler mHandler;
    private Button showDetailsPanelButton;
    private StatusBar statusBar;

    private AllPointsProvider allPointsProvider;
    /**
     * Captured by recordSelectedPoint before photo or waypoint visibility changes, so
     * updateSelectedPointAfterSettingsChanged can find the same point again by timestamp.
     */
    private Track selectedTrackBeforeChangingViewOptions;

    private DetailsPanel detailsPanel;
    /**
     * Working copy of the place being added or edited; null when no edit is in progress, which
     * onLongTap requires before it starts one.
     */
    private Track mockTrack;

    /**
     * Timewise neighbours of the edited place, passed to the track overlay and to
     * MockTrackSaver.saveNewTrack.
     */
    private Track mockTrackLeftNeighbor;
    private Track mockTrackRightNeighbor;
    private int tripId;
    private RouteTracksInitializer initializer = new RouteTracksInitializer();
    /**
     * Point the edited place is anchored to. For an existing waypoint it is the tapped track
     * itself; for a new one it comes from RouteTracksInitializer.getBasePointForNewWaypoint.
     */
    private Track basePoint;
    /**
     * Media store id of the photo chosen for the place; -1 means no photo, and the orientation
     * uses -1 in the same way.
     */
    private int mockWaypointImageFullsizeId;
    private int mockWaypointImageOrientation;
    /**
     * Creation time stamped by addManualWaypoint. While mockTrack's time still equals it, the user
     * has not picked a time, so save and options derive one from the nearest tracks.
     */
    private long mockTrackInitialTimestamp;

    /**
     * Looked up again on every initAddPlacePanel call; stopEditMode hides it and uses
     * newPlaceName's window token to close the keyboard.
     */
    private RelativeLayout addPlaceLayout;
    private EditText newPlaceName;    
    
    public boolean isEditMode() {
        return editMode;
    }

    public void setEditMode(boolean editMode) {
        this.editMode = editMode;
    }
   

    @Override
    public void onCreate(Bundle savedInstanceState) {
        // Map dimensions are set before any overlay or zoom filter reads MAP_WIDTH and MAP_HEIGHT.
        super.onCreate(savedInstanceState);

        initMapDimensions();
        StatisticsLog.logScreenView(this, "Map");
        CleanupUtils.releaseMemory();
        getResources().flushLayoutCache();

        // Window features must be requested before setContentView; Android throws if they are
        // requested after content is set.
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        requestWindowFeature(Window.FEATURE_INDETERMINATE_PROGRESS);
        setContentView(R.layout.view_map);

        RelativeLayout detailsPanelLayout = (RelativeLayout) findViewById(R.id.map_view_detail_panel_relative_layout);
        detailsPanel = new DetailsPanel(detailsPanelLayout, this);
        detailsPanel.setOnTapListener(this);        
        
        mHandler = new Handler();
        
        customMapView = (CustomMapView) findViewById(R.id.map_view);
        customMapView.registerMapGesturesListener(this);
        
        RelativeLayout statusBarRl = (RelativeLayout) findViewById(R.id.navigation_bar);
		statusBar = new StatusBar(statusBarRl);
		
        // The map always opens in street mode; the options menu title and the map options screen
        // read this state back.
        customMapView.setSatellite(false);
        customMapView.preLoad();
        
        // Opened from the trip or lock screen, the map starts on the current location.
        // getIntentSource throws here already if the extra is absent.
        if (getIntentSource() == TRIP_SCREEN || getIntentSource() == LOCK_SCREEN) {
        	customMapView.setStartedFromTripView(true);
        	customMapView.setLastEvent(CustomMapView.MapEvent.CURRENT_LOCATION);
        }

        // A missing trip id is only logged; loading continues with -100.
        tripId = getIntent().getIntExtra("TRIP_ID", DEFAULT_TRIP_ID);
        if (tripId == DEFAULT_TRIP_ID) {
        	LoggingUtil.e(TAG, "The trip id has not been sent");
        }

        LinearLayout buttons = (LinearLayout) findViewById(R.id.map_action_bar);
        // The toolbar gets -500 in place of the -100 sentinel when no trip id was sent.
        primaryToolbar = new PrimaryToolbar(this, buttons, (tripId == DEFAULT_TRIP_ID) ? -500 : tripId);
        primaryToolbar.setOnClickListener(this);
        // mapStartedFromArchivedTrip is also true when no trip is current or another trip is
        // current, so adding waypoints is disabled for every trip except the one being recorded.
        if (mapStartedFromArchivedTrip()) {
        	primaryToolbar.disableAddWaypointButton();
        }
        
        // A new trip has no stored points, so only the draggable start point is set up.
        if (mapStartedFromNewTrip()) {
            initNewTripMap();
        } else {
            initExistingTripMap(); 
        }
    }
    
        
    /**
     * Prepares a map that holds only the edit overlay. It places the start waypoint at the screen
     * centre at once and shows it in the status bar, so the user can drag it and save.
     */
    private void initNewTripMap() {
        initButtons();
        initButtonListeners();
        handleOrientation();
        detailsPanel.init();

        // Fixed zoom 17, the same value computeDefaultZoomLevel returns for new trips.
        customMapView.getController().setZoom(DEFAULT_ZOOM_LEVEL);
        customMapView.addEditWaypointOverlay(new EditWaypointOverlay(this));
        addManualWaypoint(getString(R.string.StartWaypoint_title));
        customMapView.getEditWaypointOverlay().registerDragListener(this);
        
        statusBar.setStatus(mockTrack);
    }
    
    /**
     * Creates a new unsaved place (id -1) at the display centre and opens the add-place panel for
     * it, without a name. The display size is used, so a 480x800 screen gives pixel (240, 400),
     * which is converted to coordinates through the map projection. The point gets accuracy 50,
     * altitude 0 and signal type "network", and its created time is fixed in
     * mockTrackInitialTimestamp. Photo fields are reset to -1. Geocoding runs on a worker thread
     * because the Geocoder call blocks on the network.
     */
    private void addManualWaypoint(String waypointName){
    	initAddPlacePanel(null);
        Display display = getWindowManager().getDefaultDisplay(); 
        Point screenCenter = new Point(display.getWidth()/2,display.getHeight()/2);
        customMapView.getEditWaypointOverlay().changeLocation(screenCenter, true);
        LocationData locationData = new LocationData();
        locationData.setSignalType("network");
        GeoPoint mapCenter = customMapView.getProjection().fromPixels(screenCenter.x, screenCenter.y);
        // Converts E6 integer degrees to float degrees, for example 52520000 becomes 52.52.
        locationData.setLatitude(mapCenter.getLatitudeE6() * 1f / 1E6f);
        locationData.setLongitude(mapCenter.getLongitudeE6() * 1f / 1E6f);
        locationData.setAccuracy(50);
        locationData.setAltitude(0f);
        
        mockTrackInitialTimestamp = System.currentTimeMillis();
        locationData.setTimestamp(mockTrackInitialTimestamp);
        
        // An id of -1 keeps onSaveWaypointButtonTapped on its new-track branch, which checks id <=
        // 0.
        mockTrack = new Waypoint(-1);
        mockTrack.setCreated(new Date(mockTrackInitialTimestamp));
        mockTrack.setLocation(locationData, false);
        mockTrack.setName(waypointName);
        mockTrack.setTripId(tripId);   

        mockWaypointImageFullsizeId = -1;
        mockWaypointImageOrientation = -1;

        // The address fields of mockTrack's location are filled in, or cleared, whenever the
        // lookup finishes; the UI is not refreshed from this thread.
        new Thread(new Runnable() {
			@Override
			public void run() {
		        fillGeoCodeData(mockTrack.getLocation());
			}
        }).start();
    }
    
    @Override
    protected Dialog onCreateDialog(int id){    	
    	Dialog dialog;
    	switch (id) {
    	case(CHANGE_TIMESTAMP_DIALOG):
            // A 12/24 setting of null or "12" gives a 12-hour picker; any other value, such as
            // "24", gives a 24-hour picker.
            String timeFormat = android.provider.Settings.System.getString(getContentResolver(), android.provider.Settings.System.TIME_12_24);
            boolean use24hours = timeFormat != null && !timeFormat.equals("12");
    		dialog = new DateTimePickerDialog(this, use24hours, new DateTimePickerDialog.OnDateTimeSetListener() {
                @Override
                public void onDateTimeSet(long milliseconds) {
                	// Compared before the new time is stored, so the neighbour lookup below runs
                	// only on a real change.
                	boolean timestampChanged = mockTrack.getCreated().getTime() != milliseconds;
                	mockTrack.setCreated(new Date(milliseconds));
                	mockTrack.getLocation().setTimestamp(milliseconds);
                	// On stored trips a new time means new timewise neighbours and a new base
                	// point, and the base point takes the chosen time. New-trip maps have no
                	// stored tracks to look up.
                	if (getIntentSource() != NEW_TRIP_SCREEN && timestampChanged) {
                		mockTrackLeftNeighbor = PersistenceClient.getDaoFactory().getTrackDao().getLeftTimewiseNeighborOf(mockTrack, true, false);
                		mockTrackRightNeighbor = PersistenceClient.getDaoFactory().getTrackDao().getRightTimewiseNeighborOf(mockTrack, true, false);
                		basePoint = initializer.getBasePointForNewWaypoint(customMapView, mockTrackLeftNeighbor, mockTrackRightNeighbor);
                		basePoint.setCreated(mockTrack.getCreated());
                		basePoint.getLocation().setTimestamp(mockTrack.getCreated().getTime());
                	}
            		dismissDialog(CHANGE_TIMESTAMP_DIALOG);
                }
            });
    		break;
    	default:
    		dialog = super.onCreateDialog(id);
    	}
    	return dialog;
    }
    
    /**
     * Shows the add-place panel and prefills the name. A null name leaves the field empty and
     * skips placing the cursor; "Lake" puts the cursor at 4. Click listeners are set again on each
     * call and replace the previous ones.
     */
    private void initAddPlacePanel(String name){

        addPlaceLayout = (RelativeLayout) findViewById(R.id.add_place_layout);
        addPlaceLayout.setVisibility(View.VISIBLE);
        detailsPanel.showEditWaypoint(true);

        newPlaceName = (EditText) findViewById(R.id.add_place_name);
        newPlaceName.setText(name);
        newPlaceName.setHint("Name");
        if(name!=null)
        newPlaceName.setSelection(name.length());
        
        Button save = (Button) findViewById(R.id.add_place_save_button);
        save.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
            	String placeName = newPlaceName.getText().toString();
            	// An empty field keeps the current name, for example the generated next-waypoint
            	// name.
            	if(placeName != null &&  !"".equals(placeName)){
            		mockTrack.setName(placeName);
            	}
                onSaveWaypointButtonTapped();
            }
        });

        Button cancel = (Button) findViewById(R.id.add_place_cancel_button);
        cancel.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
            	onCancelButtonTapped();
            }
        });
        
        ImageButton changetimeStamp = (ImageButton) findViewById(R.id.change_timestamp_btn);
        changetimeStamp.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
            	showDialog(CHANGE_TIMESTAMP_DIALOG);
            }
        });     
    }

    private void initExistingTripMap() {
    	customMapView.setStartedFromArchiveTrip(mapStartedFromArchivedTrip());
    	// Shown on the main thread before loading begins; performLoad dismisses it after the
    	// overlays are attached.
    	final ProgressDialog myDialog = ProgressDialog.show(this, " ", getString(R.string.ViewMap_loading_map), true);
        initButtons();
        initButtonListeners();
        handleOrientation();
        detailsPanel.init();
        PersistenceClient.getDaoFactory().getTripDao().getTrip(tripId);

        // Point loading and overlay construction run off the main thread; performLoad hands view
        // changes back through mHandler.
        Thread t = new Thread(new Runnable() {
            public void run() {
            	performLoad(myDialog);
            }
        });

        t.start();
    }

    @Override
    protected void onStop() {
        // Memory is released each time the screen leaves the foreground.
        super.onStop();
        CleanupUtils.releaseMemory();
        getResources().flushLayoutCache();
        
        // The current-location overlay is added only by performLoad, so only stored-trip maps
        // clean it up.
        if (!mapStartedFromNewTrip()) {
            customMapView.getCurrentLocationOverlay().cleanup();
        }
    }
    
	/**
	 * Runs on the loading thread. It persists "photos and waypoints visible", builds the points
	 * provider and all overlays, then posts one runnable that attaches the overlays, selects a
	 * point, sets the zoom, positions the location marker, starts following and finally closes the
	 * progress dialog.
	 */
	private void performLoad(final ProgressDialog myDialog) {
        showWaypointsAndPictures();

        this.allPointsProvider = new AllPointsProvider(this);
        
        // Create all kind of overlays and add them to the mapView
        final TrackOverlay trackOverlay = new TrackOverlay(tripId, allPointsProvider, this, MAP_WIDTH, MAP_HEIGHT);
        // The point overlay reports selection changes and taps back to this activity; the edit
        // overlay reports drags.
        final PointOverlay pointOverlay = new PointOverlay(getApplicationContext(), tripId, customMapView, allPointsProvider);
        final EditWaypointOverlay editWaypointOverlay = new EditWaypointOverlay(this);
        editWaypointOverlay.registerDragListener(this);
        pointOverlay.addSelectedPointListener(this);
        pointOverlay.addTapListener(this);

        final CurrentLocationOverlay currentLocationOverlay = new CurrentLocationOverlay(getApplicationContext(), mHandler);
        final AccuracyOverlay accuracyOverlay = new AccuracyOverlay();

        // Attaching overlays and moving the camera change views, so this work runs on the thread
        // that owns mHandler.
        mHandler.post(new Runnable() {
            public void run() {
        customMapView.addTrackOverlay(trackOverlay);
        customMapView.addAccuracyOverlay(accuracyOverlay);
        customMapView.addCurrentLocationOverlay(currentLocationOverlay);
        customMapView.addPointOverlay(pointOverlay);
        customMapView.addEditWaypointOverlay(editWaypointOverlay);
        // Must run after addPointOverlay, because initSelectedPoint selects through
        // getPointOverlay; its result then guides the zoom computation.
        int selectedIndex = initSelectedPoint();
        customMapView.getController().setZoom(computeDefaultZoomLevel(selectedIndex));       
        
        // This nested post is queued behind the current runnable, so the toolbar reads the zoom
        // level after setZoom has been applied.
        mHandler.post(new Runnable() {
            public void run() {
                primaryToolbar.adjustZoomButtonsState(customMapView.getZoomLevel(), customMapView.getMaxZoomLevel());
            }
         });

        Track lastTrack = PersistenceClient.getDaoFactory().getTrackDao().getLastTrack(tripId, true, false);
        Track lastRouteTrack = PersistenceClient.getDaoFactory().getTrackDao().getLastTrackRoutePoint(tripId);       
        
        // The location marker moves to the last track only when that track is also the newest
        // route point and the trip is the current one.
        if (lastRouteTrack != null && lastTrack.getCreated().equals(lastRouteTrack.getCreated()) && !mapStartedFromArchivedTrip()) {
        	customMapView.changeCurrentLocationOverlay(lastTrack);
        }
        
        // Following starts only while recording is on and this map shows the trip being recorded.
        if (TrackRouteClient.getTrackRouteService().isRecording() && 
        		PersistenceClient.getDaoFactory().getTripDao().getCurrentTrip() != null && 
        		tripId == PersistenceClient.getDaoFactory().getTripDao().getCurrentTrip().getId()) {
            customMapView.startFollowing(getIntentSource());
        }
        
        customMapView.updateOverlays(true);   
        // Dismissed last, so the progress dialog covers every step above.
        myDialog.dismiss();
            }
        });
    }
    
    /**
     * Example: a 480x800 display gives MAP_WIDTH 480 and MAP_HEIGHT 735.
     */
    private void initMapDimensions(){
        MAP_HEIGHT = this.getResources().getDisplayMetrics().heightPixels - MAP_MARGIN_BOTTOM - MAP_MARGIN_TOP;
        MAP_WIDTH = this.getResources().getDisplayMetrics().widthPixels;
    }

    private void initButtons() {
        // The navigation bar's next button is reused as the Info button.
        showDetailsPanelButton = (Button) findViewById(R.id.nav_next_button);
        showDetailsPanelButton.setText(R.string.info);
    }
    
    private void initButtonListeners(){
        // Toggles the details panel. While a place is being added (new trip) or edited, the panel
        // shows mockTrack, with its photo decoded when one was chosen. Otherwise it shows the
        // point overlay's selected track.
        showDetailsPanelButton.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                if (!detailsPanel.isVisible()) {
                	if (mockTrack != null && (mapStartedFromNewTrip() || isEditMode())) {
                        if (mockWaypointImageFullsizeId != -1) {
                        	detailsPanel.showTrack(mockTrack, getBitmapForFullsizeId(mockWaypointImageFullsizeId), false, false, true);
                        } else {
                            detailsPanel.showDetailPanel(mockTrack, true);
                        }
                	} else {
                        detailsPanel.showDetailPanel(customMapView.getPointOverlay().getSelectedTrack(), true);
                	}
                } else { 
                    detailsPanel.hideDetailPanel();
                }
            }
        });
    }

    private void handleOrientation() {
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Only RESULT_OK with a non-null intent is handled; any other result leaves the map
        // unchanged.
        switch (resultCode) {
            case RESULT_OK:
                if (data != null) {
                    Bundle extras = data.getExtras();
                    if (requestCode == ACTIVITY_CHANGE_SETTINGS) {
                        // Map options have been changed
                        boolean satelliteModeOn = extras.getBoolean(IS_SATELLITE_MODE_ON);
                        // Bundle.getBoolean returns false when the key is absent, so a missing
                        // flag switches to street mode.
                        customMapView.setSatellite(satelliteModeOn);
                        // Reselection needs allPointsProvider and the point overlay, which only
                        // stored-trip maps create.
                        if (!mapStartedFromNewTrip()) {
                            updateSelectedPointAfterSettingsChanged();
                        }
                    }

                    if (requestCode == ACTIVITY_WAYPOINTS_LIST) {
                        // There was a selected waypoint

                        //First cancel follow mode
                        if (customMapView.isFollowingModeOn()) {
                            // Following is turned off so the map stays on the waypoint chosen from
                            // the list.
                            customMapView.setFollowingModeOn(false);
                            customMapView.getCurrentLocationOverlay().setAnimating(false);
                        }

                        // The map should point to the selected waypoint
                        int selectedIndex = extras.getInt(SELECTED_TRACK_INDEX);
                        // getInt returns 0 when the index is missing, which selects the first
                        // point.
                        customMapView.getPointOverlay().setSelectedPoint(selectedIndex);
                    }
                    
                    if (requestCode == EDIT_NEW_WAYPOINT) {
                        // Edit details have been saved
                    	String waypointName = data.getStringExtra("EditedWaypointName");
                    	// Result of the waypoint options screen: its name and timestamp are
                    	// applied to mockTrack on every path.
                    	mockTrack.setName(waypointName); 
                		statusBar.setStatus(mockTrack);
                    	long waypointTimestamp = data.getLongExtra("WaypointTimestamp", DEFAULT_TIMESTAMP);
                    	// Checked before the time is overwritten. A missing extra yields -100,
                    	// which then counts as a change.
                    	boolean timestampChanged = mockTrack.getCreated().getTime() != waypointTimestamp;
                    	mockTrack.setCreated(new Date(waypointTimestamp));
                    	mockTrack.getLocation().setTimestamp(waypointTimestamp);
                    	if (getIntentSource() != NEW_TRIP_SCREEN) {
                            // For stored trips the result also carries the photo: -1 means no
                            // photo, and orientation defaults to 0. A change from -1 to 17, for
                            // example, marks the picture as changed.
                            int sentImageFullsizeId = data.getIntExtra("WaypointPhoto", -1);
                            int sentImageOrientation = data.getIntExtra("WaypointPhotoOrientation", 0);                        
                            boolean pictureChanged = mockWaypointImageFullsizeId != sentImageFullsizeId || mockWaypointImageOrientation != sentImageOrientation;  
                            mockWaypointImageFullsizeId = sentImageFullsizeId;
                            mockWaypointImageOrientation = sentImageOrientation;
                    		// A new time moves the place among the stored tracks, so its
                    		// neighbours and base point are computed again, and the base point
                    		// takes the new time.
                    		if (timestampChanged) {
                                mockTrackLeftNeighbor = PersistenceClient.getDaoFactory().getTrackDao().getLeftTimewiseNeighborOf(mockTrack, true, false);
                                mockTrackRightNeighbor = PersistenceClient.getDaoFactory().getTrackDao().getRightTimewiseNeighborOf(mockTrack, true, false);
                                basePoint = initializer.getBasePointForNewWaypoint(customMapView, mockTrackLeftNeighbor, mockTrackRightNeighbor);
                                basePoint.setCreated(mockTrack.getCreated());
                                basePoint.getLocation().setTimestamp(mockTrack.getCreated().getTime());
                    		}
                    		// Edit mode is entered or refreshed only when something visible
                    		// changed; this redraws the panel with the photo and anchors the
                    		// edited track line.
                    		if (timestampChanged || pictureChanged) {
                    			startEditNewWaypoint(mockTrack);
                    		}
                    	}
                    }
                }
                break;
        }
    }

    /**
     * Restores the selection after photo or waypoint visibility changed. The old point is searched
     * by created time with Collections.binarySearch over the filtered points, so those points must
     * be ordered by creation time for Track's ordering. If it is found, its index is used. If it
     * is missing, the point just before the insertion position is used: result -5 (insertion 4)
     * gives index 3, and -1 or -2 give 0. With nothing recorded but a selection present, the
     * selection moves to the last location. With neither, the map reports a touch event.
     */
    private void updateSelectedPointAfterSettingsChanged() {
        customMapView.setLastEvent(CustomMapView.MapEvent.CHANGE_VIEW_SETTINGS);
        List<Track> filteredPoints = allPointsProvider.getFilteredPoints(tripId, false);

        if (selectedTrackBeforeChangingViewOptions != null && filteredPoints.size() > 0) {
            long selectedPointTimeStamp = selectedTrackBeforeChangingViewOptions.getCreated().getTime();
            if (selectedPointTimeStamp != 0) {
                Track cloneTrack = new Track();
                cloneTrack.setCreated(new Date(selectedPointTimeStamp));
                int index = Collections.binarySearch(filteredPoints, cloneTrack);

                if (filteredPoints.size() > 0) {
                    PointOverlay pointOverlay = customMapView.getPointOverlay();
                    if (index <= 0) {
                        if (Math.abs(index) - 2 > 0) {
                            index = Math.abs(index) - 2;
                        } else {
                            index = 0;
                        }
                    }
                    pointOverlay.setSelectedPoint(index);
                } else {
                    customMapView.getPointOverlay().setSelectedPointToLastLocation();
                }
            }

        } else if (customMapView.getPointOverlay().getSelectedPoint() != null) {
            customMapView.getPointOverlay().setSelectedPointToLastLocation();
        } else {
            customMapView.setLastEvent(CustomMapView.MapEvent.TOUCH);
        }

        customMapView.updateOverlays(false);
    }

    /**
     * cleanMemoryLeaks still needs customMapView, so the field is nulled only at the end.
     */
    @Override
    protected void onDestroy() {
        super.onDestroy();

        customMapView.cleanUp();
        cleanMemoryLeaks();
        if (mMyLocationOverlay != null) {
            mMyLocationOverlay.disableMyLocation();
        }
        allPointsProvider = null;
        statusBar.cleanup();

        customMapView = null;
    }

    /**
     * Sets the status bar from the selected point. With no selection it shows "current position"
     * while recording this trip, or "last known position" when the newest track is a route point.
     * For archived or other non-current trips, or when the newest track is not a route point, it
     * clears the status, disables Info and hides the panel, then returns early so Info stays
     * disabled.
     */
    private void updateTitleAndIcon(Track selectedPoint) {
    	if (selectedPoint != null) {
    		statusBar.setStatus(selectedPoint);
        } else {
            if (TrackRouteClient.getTrackRouteService().isRecording() && !mapStartedFromArchivedTrip()) {
        		statusBar.setStatus(Track.class, getResources().getString(R.string.MapView_current_position));
            } else if (mapStartedFromArchivedTrip() || !lastTrackIsARoutePoint()) {
                showDetailsPanelButton.setEnabled(false);
                statusBar.setStatus(null, "");
                if (detailsPanel.isVisible()) {
                	detailsPanel.hideDetailPanel();
                }
                return;
            } else {
        		statusBar.setStatus(Track.class, getResources().getString(R.string.MapView_last_known_position));
            }
        }
        if (!showDetailsPanelButton.isEnabled()) {
            showDetailsPanelButton.setEnabled(true);
        }
    }

    @Override
    protected void onPause() {
        // Location updates from the "my location" overlay run only while the screen is in the
        // foreground.
        super.onPause();
        if (mMyLocationOverlay != null) {
            mMyLocationOverlay.disableMyLocation();
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
        if (mMyLocationOverlay != null) {
            mMyLocationOverlay.enableMyLocation();
        }
    }

    /**
     * Required by MapActivity; this map reports that it shows no driving route.
     */
    protected boolean isRouteDisplayed() {
        return false;
    }

    // Menu

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // The map-mode item is kept in mapMode so onOptionsItemSelected can rename it; its title
        // names the mode the item switches to.
        menu.add(0, MENU_MY_LOCATION, 0, getString(R.string.ViewMap_menu_my_location)).setIcon(android.R.drawable.ic_menu_mylocation);
        mapMode = menu.add(0, MENU_MAP_MODE, 0, customMapView.isSatellite() ? getString(R.string.ViewMap_menu_map_mode): getString(R.string.ViewMap_menu_sattelite_mode));
        mapMode.setIcon(android.R.drawable.ic_menu_mapmode);
        
        // Photo and waypoint toggles are offered only for stored trips, which have points to
        // filter.
        if (!mapStartedFromNewTrip()) {
        	menu.add(0, MENU_SHOW_WAYPOINTS, 0, R.string.ViewMap_menu_show_waypoints);
        	menu.add(0, MENU_SHOW_PHOTOS, 0, R.string.ViewMap_menu_show_pictures);
        }
        
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        switch (item.getItemId()) {
        case MENU_MY_LOCATION:
            showMyLocation();
            return true;
        case MENU_MAP_MODE:
            // Flips the mode, then retitles the item from the new state: in satellite mode the
            // item offers the street map.
            customMapView.setSatellite(!customMapView.isSatellite() ? true : false);
            mapMode.setTitle(customMapView.isSatellite() ? getString(R.string.ViewMap_menu_map_mode): getString(R.string.ViewMap_menu_sattelite_mode));
            return true;
        case MENU_SHOW_WAYPOINTS:
            if (!mapStartedFromNewTrip()) {
                // The current selection is recorded before the filter changes, so the reselection
                // after it can find the same point by timestamp.
                recordSelectedPoint();
            }
            toggleWaypoints();
            updateSelectedPointAfterSettingsChanged();
            return true;
        case MENU_SHOW_PHOTOS:
            recordSelectedPoint();
            togglePhotos();
            updateSelectedPointAfterSettingsChanged();
            return true;
        }
        return false;
    }

    private void toggleWaypoints() {
        // Reads the stored overlay settings, flips waypoint visibility and saves the group back.
        SettingsGroupMapOverlays settingGroupOverlays = (SettingsGroupMapOverlays) ConfigurationService.getInstance().
            get(new SettingsGroupMapOverlays(), getApplicationContext());

        if (settingGroupOverlays.isWaypointVisible()) {
            settingGroupOverlays.setWaypointVisible(false);
        } else {
            settingGroupOverlays.setWaypointVisible(true);
        }
        ConfigurationService.getInstance().save(settingGroupOverlays, getApplicationContext());
    }

    private void togglePhotos() {
        // Reads the stored overlay settings, flips photo visibility and saves the group back.
        SettingsGroupMapOverlays settingGroupOverlays = (SettingsGroupMapOverlays) ConfigurationService.getInstance().
            get(new SettingsGroupMapOverlays(), getApplicationContext());

        if (settingGroupOverlays.isPhotoVisible()) {
            settingGroupOverlays.setPhotoVisible(false);
        } else {
            settingGroupOverlays.setPhotoVisible(true);
        }
        ConfigurationService.getInstance().save(settingGroupOverlays, getApplicationContext());
    }

    /**
     * Each call toggles the overlay: the first adds it and starts updates, the next stops updates
     * and removes it. invalidate redraws the map either way.
     */
    private void showMyLocation() {
        if (mMyLocationOverlay == null) {
            mMyLocationOverlay = new MyLocationOverlay(this, customMapView);
            customMapView.getOverlays().add(mMyLocationOverlay);
            mMyLocationOverlay.enableMyLocation();
        } else {
            mMyLocationOverlay.disableMyLocation();
            customMapView.getOverlays().remove(mMyLocationOverlay);
            mMyLocationOverlay = null;
        }
        customMapView.invalidate();
    }

    /**
     * Forces both photos and waypoints visible and persists that, so every stored-trip map opens
     * with all points shown.
     */
    private void showWaypointsAndPictures() {
        SettingsGroupMapOverlays settingGroupOverlays = (SettingsGroupMapOverlays) ConfigurationService.getInstance().
            get(new SettingsGroupMapOverlays(), getApplicationContext());
        settingGroupOverlays.setPhotoVisible(true);
        settingGroupOverlays.setWaypointVisible(true);
        ConfigurationService.getInstance().save(settingGroupOverlays, getApplicationContext());
    }

    /**
     * Most branches depend on this value. An absent extra raises IllegalArgumentException and is
     * not defaulted.
     */
    private int getIntentSource() {
        int source = getIntent().getIntExtra(INTENT_SOURCE, NOT_SPECIFIED);
        if (source == NOT_SPECIFIED) {
            throw new IllegalArgumentException("Please provide intent source screen.");
        }
        return source;
    }

    /**
     * Returns the starting zoom. New trips get 17. Archived trips zoom around the first waypoint
     * that has a location, or else around the first track. Other trips chain the zoom filters over
     * the filtered points and ask the outermost filter with the candidate levels 1..21. Any error
     * falls back to 17.
     */
    private int computeDefaultZoomLevel(int sentSelectedIndex) {
        // Don't do anything if this is a new trip
        if (mapStartedFromNewTrip()) {
            return 17;
        }

        List<Integer> availableLevels = new ArrayList<Integer>();
        for (int i = 1; i <= MAX_ZOOM_LEVEL; i++) {
            availableLevels.add(Integer.valueOf(i));
        }

        try {
            int selectedIndex;

            // Different implementation for archived trips.
            if (getIntentSource() == ARCHIVED_TRIP_SCREEN) {
                // Archived trips use their own filter, which is given both point providers and the
                // trip id.
                Track firstWp = PersistenceClient.getDaoFactory().getWaypointDao().getFirstWaypointHavingLocationInformation(tripId);
                ArchiveTripZoomFilter archiveTripZoomFilter = new ArchiveTripZoomFilter(MAP_WIDTH, MAP_HEIGHT, customMapView, new TrackPointProvider(),
                        new AllPointsProvider(getApplicationContext()), tripId);

                if (firstWp.getLocation() != null) {
                    return archiveTripZoomFilter.getZoomLevel(firstWp.getLocation().toGeoPoint());
                } else {
                    Track firstTrack = PersistenceClient.getDaoFactory().getTrackDao().getFirstTrack(tripId);
                    if (firstTrack != null) {
                        return archiveTripZoomFilter.getZoomLevel(firstTrack.getLocation().toGeoPoint());
                    }
                }

            } else {
                List<Track> filteredPoints = new AllPointsProvider(getApplicationContext()).getFilteredPoints(tripId, false);
                // Without any points there is nothing to fit, so the default zoom is used.
                if (filteredPoints == null || filteredPoints.size() <= 0) {
                    return DEFAULT_ZOOM_LEVEL;
                }
                if (sentSelectedIndex != DEFAULT_INDEX) {
                    selectedIndex = sentSelectedIndex;
                } else {
                    // With no preselected index the trip's last track is appended and selected;
                    // for example, 8 filtered points give index 8 in a list of 9.
                    Track lastPoint = PersistenceClient.getDaoFactory().getTrackDao().getLastTrack(tripId, false, false);
                    if (lastPoint == null) {
                        return DEFAULT_ZOOM_LEVEL;
                    }
                    filteredPoints.add(lastPoint);
                    selectedIndex = filteredPoints.size() - 1;
                }

                // Each filter wraps the next: accuracy, selected point, primary neighbours,
                // secondary neighbours, then other points, where null ends the chain. Only the
                // accuracy filter is called.
                OtherPointsZoomFilter otherPointsZoomFilter = new OtherPointsZoomFilter(null, filteredPoints, MAP_WIDTH, MAP_HEIGHT, customMapView);
                SecondaryNeighborsZoomFilter secondaryNeighborsZoomFilter = new SecondaryNeighborsZoomFilter(otherPointsZoomFilter, filteredPoints, MAP_WIDTH, MAP_HEIGHT, customMapView);
                PrimaryNeghborsZoomFilter primaryNeghborsFilter = new PrimaryNeghborsZoomFilter(secondaryNeighborsZoomFilter, filteredPoints, MAP_WIDTH, MAP_HEIGHT, customMapView);
                SelectedPointZoomFilter selectedPointFilter = new SelectedPointZoomFilter(primaryNeghborsFilter, filteredPoints, MAP_WIDTH, MAP_HEIGHT, customMapView);
                AccuracyZoomFilter accuracyFilter = new AccuracyZoomFilter(selectedPointFilter, filteredPoints, MAP_WIDTH, MAP_HEIGHT, customMapView);

                return accuracyFilter.getDefaultZoomLevel(selectedIndex, availableLevels);
            }
    	} catch (Throwable t) {
    		// Do nothing. Use default zoom level.
    	}
    	return DEFAULT_ZOOM_LEVEL;
    }

    /**
     * True when the trip's last track was created at the same time as its last route point, that
     * is, when the newest track is a route point. It is false when the trip has no route point.
     */
    private boolean lastTrackIsARoutePoint() {
        Track lastRouteTrack = PersistenceClient.getDaoFactory().getTrackDao().getLastTrackRoutePoint(tripId);
        Track lastTrack = PersistenceClient.getDaoFactory().getTrackDao().getLastTrack(tripId, false, false);
        return (lastRouteTrack != null && lastTrack.getCreated().equals(lastRouteTrack.getCreated()));
    }

    /**
     * Called by the point overlay. The toolbar always follows the selection; the title and the
     * details panel are left alone while editing so they keep showing the edited place. An open
     * panel falls back to the overlay's last track when nothing is selected.
     */
    public void onSelectedPointChanged(Track t, int index, int size) {    	
        primaryToolbar.adjustZoomButtonsState(customMapView.getZoomLevel(), customMapView.getMaxZoomLevel());
        primaryToolbar.updateButtonsOnSelectedPointChanged(t, index, size);
        if (!isEditMode()) {
            updateTitleAndIcon(t);
            if (detailsPanel.isVisible()) {
                if (t == null) {
                    t = customMapView.getPointOverlay().getLastTrack();
                }
                if (t != null) {
                    detailsPanel.showDetailPanel(t, false);
                }
            }
        }
    }
    
    /**
     * True for the archived-trip source, when no trip is being recorded, or when a different trip
     * is current. Each call queries the trip DAO up to three times.
     */
    private boolean mapStartedFromArchivedTrip() {
    	return (getIntentSource() == ARCHIVED_TRIP_SCREEN || 
    			PersistenceClient.getDaoFactory().getTripDao().getCurrentTrip() == null || 
    			(PersistenceClient.getDaoFactory().getTripDao().getCurrentTrip() != null && tripId != PersistenceClient.getDaoFactory().getTripDao().getCurrentTrip().getId()));
    }

    /**
     * Picks the first selection in priority order: the timestamp sent in the intent, then the
     * first located waypoint of an archived trip, then, from the trip or lock screen, the newest
     * route point (animated to, returning -1) or the last filtered point. The binarySearch result
     * is passed to setSelectedPoint and returned as it is. Any other source without a timestamp
     * returns -1.
     */
    private int initSelectedPoint() {
    	int index = DEFAULT_INDEX;

        long selectedPointTimeStamp = getIntent().getLongExtra(SELECTED_TRACK_TIMESTAMP, 0);
        if (selectedPointTimeStamp != 0) {
            Track cloneTrack = new Track();
            cloneTrack.setCreated(new Date(selectedPointTimeStamp));
            index = Collections.binarySearch(allPointsProvider.getFilteredPoints(tripId, false), cloneTrack);
            customMapView.getPointOverlay().setSelectedPoint(index);

        } else if (getIntentSource() == ARCHIVED_TRIP_SCREEN) {
            Waypoint w = PersistenceClient.getDaoFactory().getWaypointDao().getFirstWaypointHavingLocationInformation(tripId);
            if (w != null) {
                index = Collections.binarySearch(allPointsProvider.getFilteredPoints(tripId, false), w);
                customMapView.getPointOverlay().setSelectedPoint(index);

            } else {
                return DEFAULT_INDEX;
            }
        } else if (getIntentSource() == TRIP_SCREEN || getIntentSource() == LOCK_SCREEN) {
            Track t = PersistenceClient.getDaoFactory().getTrackDao().getLastTrack(tripId, false, false);
            if (t != null && t.getLocation() != null && lastTrackIsARoutePoint()) {
                customMapView.animateToAndUpdateOverlays(t.getLocation().toGeoPoint());
            } else {
                int size = allPointsProvider.getFilteredPoints(tripId, false).size();
                if (size > 0) {
                    Track lastPoint = allPointsProvider.getFilteredPoints(tripId, false).get(size - 1);
                    index = Collections.binarySearch(allPointsProvider.getFilteredPoints(tripId, false), lastPoint);
                    customMapView.getPointOverlay().setSelectedPoint(index);
                    return index;
                }
                return DEFAULT_INDEX;
            }
        }

        return index;
    }
    
    /**
     * Nulls framework-held references in the map view and in this activity by field name, so a
     * destroyed screen does not keep them alive. Names that are not found are only logged.
     */
    private void cleanMemoryLeaks() {
        setFieldToNull(customMapView, "mMap");
        setFieldToNull(customMapView, "mConverter");
        setFieldToNull(customMapView, "mRepainter");
        setFieldToNull(customMapView, "mController");
        setFieldToNull(customMapView, "mZoomHelper");
        setFieldToNull(customMapView, "mContext");
        setFieldToNull(this, "mMapView");
        setFieldToNull(this, "mMap");

    }
    
    /**
     * Finds the field anywhere in the class chain, lifts access checks and sets it to null.
     * Failures are logged, not thrown.
     */
    private void setFieldToNull(Object targetObject, String fieldName) {
        Field f = findFieldRecursesilvely(targetObject.getClass(), fieldName);
        if (f != null) {
            try {
                AccessibleObject.setAccessible(new AccessibleObject[] { f }, true);
                f.set(targetObject, null);
            } catch (Exception e) {
                LoggingUtil.e(TAG, "An error has occured while setting field to NULL.", e);
            }
        } else {
            LoggingUtil.w(TAG, "Field: " + fieldName + " was not found in: " + targetObject.getClass());
        }
    }
    
    /**
     * getDeclaredField sees only one class's own fields, private ones included, so the search
     * walks up the superclasses until it finds the field or runs past Object. It returns null when
     * no class declares the name.
     */
    private Field findFieldRecursesilvely(Class targetClass, String fieldName) {
        Field result = null;
        while (result == null && targetClass != null) {
            try {
                result = targetClass.getDeclaredField(fieldName);
            } catch (Throwable e) {
                targetClass = targetClass.getSuperclass();
            }
        }
        return result;
    }
        
    public void onDoubleTap(Track t) {
       // Do nothing
    }

    /**
     * Ignored while editing; otherwise the panel toggle is posted through mHandler so it runs on
     * the handler's thread.
     */
    public void onTap(final Track t) {
        if (!isEditMode()) {
            mHandler.post(new Runnable() {
                public void run() {
                    detailsPanel.toggleDetailPanel(t, true);
                }
            });
        }
    }

    /**
     * Stores the selected track, or null when nothing is selected, for
     * updateSelectedPointAfterSettingsChanged.
     */
    private void recordSelectedPoint() {
        if (customMapView.getPointOverlay().getSelectedPoint() == null) {
            this.selectedTrackBeforeChangingViewOptions = null;
        } else {
            this.selectedTrackBeforeChangingViewOptions = customMapView.getPointOverlay().getSelectedTrack();
        }
    }

    /**
     * A long tap starts editing an existing point only when no place is being added or edited and
     * the trip is the one being recorded. The tapped track is its own base point.
     */
    public void onLongTap(Track t) {
    	if (mockTrack == null && !isEditMode() && !mapStartedFromArchivedTrip()) {
    		customMapView.getPointOverlay().setEditModeOn(t);
    		detailsPanel.hideDetailPanel();
    		startEditExistingWaypoint(t, t);
    	}
    }
    
    /**
     * Ends editing. It closes the keyboard and the add-place panel, turns off edit mode in both
     * overlays, hides the drag handle, re-enables adding and clears all mock state. newPlaceName
     * must already be set by initAddPlacePanel. Pending posts from updateAndShowMockTrack then
     * find mockTrack null and skip.
     */
    private void stopEditMode() {
        InputMethodManager imm = (InputMethodManager)getSystemService(
                INPUT_METHOD_SERVICE);
        imm.hideSoftInputFromWindow(newPlaceName.getWindowToken(), 0);
        addPlaceLayout.setVisibility(View.INVISIBLE);
        customMapView.getPointOverlay().setEditModeOff();
    	customMapView.getTrackOverlay().setEditModeOff();
        customMapView.getEditWaypointOverlay().changeLocation(null, false);
        setEditMode(false);
        primaryToolbar.enableAddWaypointButton();
        mockTrack = null;
        basePoint = null;
        mockWaypointImageFullsizeId = -1;
        mockWaypointImageOrientation = -1;
        customMapView.updateOverlays(true);
        
    }
        
    /**
     * Edits a copy so the stored track stays unchanged until it is saved. The copy gets its own
     * cloned location with accuracy 50. Geocoding for its position runs on a worker thread. The
     * track overlay draws the line between the original spot and its timewise neighbours. Errors
     * are logged.
     */
    private void startEditExistingWaypoint(final Track t, Track basePoint) {
        try { 
            setEditMode(true);
            
            mockTrack = (Track) t.clone();          
            initAddPlacePanel(mockTrack.getName());
            this.basePoint = basePoint;
            
        	LocationData locationClone = (LocationData)t.getLocation().clone();
        	locationClone.setAccuracy(50);
        	mockTrack.setLocation(locationClone, true);
        	mockWaypointImageFullsizeId = -1;
        	mockWaypointImageOrientation = -1;
            statusBar.setStatus(mockTrack);
            final Point mockTrackPoint = new Point();
            // The pixel position is computed here, on the calling thread, and handed to the
            // worker.
            customMapView.getProjection().toPixels(mockTrack.getLocation().toGeoPoint(), mockTrackPoint);
        	new Thread(new Runnable() {
    			@Override
    			public void run() {
    		        updateAndShowMockTrack(mockTrackPoint);
    			}
            }).start();
            customMapView.getEditWaypointOverlay().changeLocation(customMapView.getProjection().toPixels(t.getLocation().toGeoPoint(), new Point()), true);
            
        	Track editedTrackLeftNeighbor = PersistenceClient.getDaoFactory().getTrackDao().getLeftTimewiseNeighborOf(t, false, false);
        	Track editedTrackRightNeighbor = PersistenceClient.getDaoFactory().getTrackDao().getRightTimewiseNeighborOf(t, false, false);
            customMapView.getTrackOverlay().setEditModeOn(t, t.getLocation(), editedTrackLeftNeighbor, editedTrackRightNeighbor);
        	Point editTrackLocation = new Point();
            customMapView.getProjection().toPixels(t.getLocation().toGeoPoint(), editTrackLocation);
        	customMapView.getTrackOverlay().updateEditedTrackLocation(editTrackLocation.x, editTrackLocation.y);
            
            customMapView.updateOverlays(false);
        } catch (Exception e) {
            LoggingUtil.e(TAG, "Edit mode could not be started", e);
        }
    }
    
    /**
     * Enters edit mode for a place that has no stored track yet. It shows it in the status bar and
     * panel, with its photo when one is set, and anchors the overlay line at basePoint, or at the
     * place itself when there is no base point.
     */
    private void startEditNewWaypoint(Track newWaypoint) {
        try {
            setEditMode(true);
            
            Bitmap mockWaypointPictureBitmap = null;          
            if (mockWaypointImageFullsizeId != -1) {
            	mockWaypointPictureBitmap = getBitmapForFullsizeId(mockWaypointImageFullsizeId);
            }
            
            statusBar.setStatus(newWaypoint);
            detailsPanel.showTrack(mockTrack, mockWaypointPictureBitmap, false, false, true);            
            detailsPanel.showEditWaypoint(true);
            
            customMapView.getTrackOverlay().setEditModeOn(newWaypoint, basePoint == null ? newWaypoint.getLocation() : basePoint.getLocation(), mockTrackLeftNeighbor, mockTrackRightNeighbor);
        	Point editTrackLocation = new Point();
            customMapView.getProjection().toPixels(newWaypoint.getLocation().toGeoPoint(), editTrackLocation);
        	customMapView.getTrackOverlay().updateEditedTrackLocation(editTrackLocation.x, editTrackLocation.y);
            
            customMapView.updateOverlays(false);
        } catch (Exception e) {
            LoggingUtil.e(TAG, "Edit mode could not be started", e);
        }
    }
    
    /**
     * Loads a photo by media store id: id 42 is appended to the external images URI as its last
     * path segment. The JPEG bytes are decoded at full sample size, and any failure returns null.
     */
    private Bitmap getBitmapForFullsizeId(int fullsizeId) {
    	Bitmap result = null;
		try {
        	Uri imageUri = Uri.withAppendedPath(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, "" + fullsizeId);
        	byte[] jpegBytes = PhotoUtils.getJpegBytes(this, imageUri, 80, 120, 95, false);
        	
			BitmapFactory.Options options = new BitmapFactory.Options();
			options.inSampleSize = 1;
			result = BitmapFactory.decodeByteArray(jpegBytes, 0, jpegBytes.length, options);
		} catch (Exception e) {
			LoggingUtil.e(TAG, "An error has occured while getting the picture bitmap", e);
		}
		return result;
    }
    
    /**
     * Converts a screen pixel to coordinates through the current projection and writes them into
     * mockTrack's location. It is called from drag callbacks and worker threads.
     */
    private void updateMockLocation(Point p) {
        try {
            GeoPoint startWaypointLocation = customMapView.getProjection().fromPixels(p.x, p.y);            
            mockTrack.getLocation().setLatitude(startWaypointLocation.getLatitudeE6() * 1f / 1E6f);
            mockTrack.getLocation().setLongitude(startWaypointLocation.getLongitudeE6() * 1f / 1E6f);
        } catch (Exception e) {
            LoggingUtil.e(TAG, "Mock location could not be updated", e);
        }
    }
    
    /**
     * The overlay line follows the drag only in edit mode; the mock's coordinates follow whenever
     * a mock exists, new-trip maps included.
     */
    public void onDrag(Point p) {
    	if(isEditMode()){
    	    customMapView.getTrackOverlay().updateEditedTrackLocation(p.x, p.y);    		
    	}
    	if (mockTrack != null) {
    		updateMockLocation(p);
    	}
    }

	@Override
	public void onFinishedDragging(final Point p) {
        // Geocoding the final position blocks, so it runs on a new thread.
        Thread t = new Thread(new Runnable() {
            public void run() {
            	updateAndShowMockTrack(p);
            }
        });        
        t.start();
	}

	private boolean mapStartedFromNewTrip() {
		return getIntentSource() == NEW_TRIP_SCREEN;
	}

	@Override
	public void onMapStoppedMoving(boolean fingerDown) {
        // After panning ends with the finger up, the handle's unchanged pixel now lies over
        // different coordinates, so the place is re-read and geocoded again.
        if (!fingerDown) {
        	final Point p = customMapView.getEditWaypointOverlay().getEditWaypointOverlayLocation();
            Thread t = new Thread(new Runnable() {
                public void run() {
                	updateAndShowMockTrack(p);
                }
            });        
            t.start();        
        }
	}
	
    /**
     * Blocking reverse geocode that keeps only the first address. Street, city and country are
     * cleared when there is no network, no result or an IOException, so an address from an earlier
     * position never stays on a moved place.
     */
    protected void fillGeoCodeData(final LocationData locationData) {
        boolean locationChanged = false;
        if (NetworkUtils.isNetworkAvailable(this, false)) {
        	try {
                Location location = locationData.toLocation();                            
                Geocoder geocoder = new Geocoder(getApplicationContext());
                List<Address> addresses = geocoder.getFromLocation(location.getLatitude(), location.getLongitude(), 1);
                if (addresses != null && !addresses.isEmpty()) {
                    LoggingUtil.d(TAG, "Reverse geo code data has been retrieved.");
                    Address targetAddress = addresses.get(0);
                    locationData.setStreet(targetAddress.getAddressLine(0));
                    locationData.setCity(targetAddress.getLocality());
                    locationData.setCountry(targetAddress.getCountryName());
                    locationChanged = true;
                }
            } catch (IOException ioe) {
                LoggingUtil.d(TAG, "An exception has occured.", ioe);
            }
        } 
        if (!locationChanged) {
            locationData.setStreet(null);
            locationData.setCity(null);
            locationData.setCountry(null);
        }
    }

	@Override
	public void onDetailsPanelTapped() {
		// Tapping the panel itself closes it.
		detailsPanel.hideDetailPanel();
	}

	@Override
	public void onPhotoTapped() {
		// Fullscreen viewing is disabled while a place is being edited.
		if (!isEditMode()) {
			showSelectedPointInFullscreen();
        }
	}
	
	private void showSelectedPointInFullscreen() {
		Track t = this.customMapView.getPointOverlay().getSelectedTrack();
	    if (t != null) {
	        ViewInFullScreenHandler vifsh = new ViewInFullScreenHandler();
	        vifsh.showSelectedPointInFullscreen(t, this);
	    }
	}

	@Override
	public void onPlayButtonTapped() {
		if (!isEditMode()) {
	        showSelectedPointInFullscreen();
        }
	}

	@Override
	public void onSaveWaypointButtonTapped() {
        // New-trip maps hand the chosen location, address, time and name back to the caller and
        // close. Other maps first refresh the coordinates from the handle's current pixel, then
        // save. A new place (id <= 0) whose time was never picked takes the base point's time,
        // derived from the nearest tracks by distance. Any other place is saved through
        // saveExistingTrack. Editing always ends afterwards.
        switch (getIntentSource()) {
            case NEW_TRIP_SCREEN:
            	// Return the chosen location to the caller
                Intent data = new Intent();
                data.putExtra(LONGITUDE, mockTrack.getLocation().getLongitude());
                data.putExtra(LATITUDE, mockTrack.getLocation().getLatitude());
                data.putExtra(ALTITUDE, mockTrack.getLocation().getAltitude());
                data.putExtra(ACCURACY, mockTrack.getLocation().getAccuracy());
                data.putExtra(TIMESTAMP, mockTrack.getCreated().getTime());
                data.putExtra(SIGNAL_TYPE, mockTrack.getLocation().getSignalType());

                data.putExtra(STREET, mockTrack.getLocation().getStreet());
                data.putExtra(CITY, mockTrack.getLocation().getCity());
                data.putExtra(COUNTRY, mockTrack.getLocation().getCountry());
                
                data.putExtra("EditedWaypointName", mockTrack.getName());
                setResult(RESULT_OK, data);
                finish();
                break;
            default:
            	updateMockLocation(customMapView.getEditWaypointOverlay().getEditWaypointOverlayLocation());
        		if (mockTrack != null) {
        		    MockTrackSaver trackSaver = new MockTrackSaver(this);        		    
        			if (mockTrack.getId() <= 0) {
        	    		if (mockTrack.getCreated().getTime() == mockTrackInitialTimestamp) {
    	            		RouteTracksInitializer.TrackHolder holderLeftTrack = new RouteTracksInitializer.TrackHolder();
    	            		RouteTracksInitializer.TrackHolder holderRightTrack = new RouteTracksInitializer.TrackHolder();
    	            		initializer.getClosestTracksDistanceWise(this, customMapView, mockTrack.getLocation().toLocation(), holderLeftTrack, holderRightTrack, tripId, 1);
    	            		mockTrackLeftNeighbor = holderLeftTrack.track;
    	            		mockTrackRightNeighbor = holderRightTrack.track;
    	            		basePoint = initializer.getBasePointForNewWaypoint(customMapView, mockTrackLeftNeighbor, mockTrackRightNeighbor);
    	            		mockTrack.setCreated(new Date(basePoint.getCreated().getTime()));
    	            		mockTrack.getLocation().setTimestamp(basePoint.getCreated().getTime());
    	            	}
        				trackSaver.saveNewTrack(mockTrack, basePoint, mockTrackLeftNeighbor, mockTrackRightNeighbor, mockWaypointImageFullsizeId, mockWaypointImageOrientation, tripId);
        			} else {
        			    trackSaver.saveExistingTrack(mockTrack, basePoint, tripId);
        			}
        		}
        		stopEditMode();
                break;
        }
	}

	@Override
	public void onCancelButtonTapped() {
        // New-trip maps return RESULT_CANCELED; other maps discard the edit without saving
        // anything.
        switch (getIntentSource()) {
	        case(NEW_TRIP_SCREEN):
		        setResult(RESULT_CANCELED);
	            finish();
	            break;
	        default:
	        	stopEditMode();
	        	break;
        }
	}

	@Override
	public void onWaypointOptionsButtonTapped() {
		// Opens the waypoint options screen for the current mock, passing its name and trip id;
		// its result comes back under EDIT_NEW_WAYPOINT. Nothing is launched when no mock exists.
		Intent waypointOptions = IntentFactory.getInstance().createIntent(this, IntentFactory.EDIT_MANUAL_WAYPOINT_ACTIVITY);
    	if (mockTrack != null) {
                waypointOptions.putExtra("EditedWaypointName", mockTrack.getName());
                waypointOptions.putExtra("TRIP_ID", mockTrack.getTripId());
        		switch (getIntentSource()) {
    	        	case(NEW_TRIP_SCREEN):
    	    	    	waypointOptions.putExtra("WaypointTimestamp", mockTrack.getCreated().getTime());
    	    	    	waypointOptions.putExtra(INTENT_SOURCE, EditManualWaypointActivity.IntentSource.NEW_TRIP_SCREEN);
    	    	    	break;
    	    	    // Stored trips also pass the photo and a timestamp. An untouched new place
    	    	    // gets the time of a base point derived from the nearest tracks, and basePoint
    	    	    // is updated as a side effect.
    	    	    default:
        	            waypointOptions.putExtra("WaypointPhoto", mockWaypointImageFullsizeId);
                        waypointOptions.putExtra("WaypointPhotoOrientation", mockWaypointImageOrientation);        	        
    	        	    waypointOptions.putExtra(INTENT_SOURCE, EditManualWaypointActivity.IntentSource.EXISTING_TRIP_SCREEN);
    	        	    if (mockTrack.getCreated().getTime() == mockTrackInitialTimestamp) { // New waypoint: take its timestamp from the closest tracks
                    		RouteTracksInitializer.TrackHolder holderLeftTrack = new RouteTracksInitializer.TrackHolder();
                    		RouteTracksInitializer.TrackHolder holderRightTrack = new RouteTracksInitializer.TrackHolder();
                    		initializer.getClosestTracksDistanceWise(this, customMapView, mockTrack.getLocation().toLocation(), holderLeftTrack, holderRightTrack, tripId, 1);
            		        basePoint = initializer.getBasePointForNewWaypoint(customMapView, holderLeftTrack.track, holderRightTrack.track);
            		        waypointOptions.putExtra("WaypointTimestamp", basePoint.getCreated().getTime());        	        
                        } else {			    	
            		        waypointOptions.putExtra("WaypointTimestamp", mockTrack.getCreated().getTime());        	        
        			    }
    	        	break;
        		}
        	startActivityForResult(waypointOptions, EDIT_NEW_WAYPOINT);    
        }
	}
	
    /**
     * Runs on worker threads. It moves the place to the pixel, geocodes it, then posts a UI
     * refresh. The local reference keeps geocoding on the track present at entry. The post checks
     * mockTrack again because editing may have ended before the post runs.
     */
    private void updateAndShowMockTrack(Point p) {
		Track track = mockTrack;
		if (track != null) {
			updateMockLocation(p);
			fillGeoCodeData(track.getLocation());
			if (isEditMode() || mapStartedFromNewTrip()) {
				mHandler.post(new Runnable() {
		            @Override
		            public void run() {
						if (mockTrack != null) {
				            statusBar.setStatus(mockTrack);
				            if (detailsPanel.isVisible()) {
				                if (mockWaypointImageFullsizeId != -1) {
					            	detailsPanel.showTrack(mockTrack, getBitmapForFullsizeId(mockWaypointImageFullsizeId), false, false, false);
				                } else {
				                    detailsPanel.showDetailPanel(mockTrack, false);
				                }
				            }
						}
		            }
				});
			}
		}
	}
    
    @Override
	public void onCurrentPositionClicked() {
        // Also turns following on and animates the current-location marker, if following is not
        // already on.
        primaryToolbar.adjustZoomButtonsState(customMapView.getZoomLevel(), customMapView.getMaxZoomLevel());
        customMapView.setLastEvent(CustomMapView.MapEvent.CURRENT_LOCATION);
        customMapView.getPointOverlay().goToCurrentLocation();
        if (!customMapView.isFollowingModeOn()) {
            customMapView.setFollowingModeOn(true);
            customMapView.getCurrentLocationOverlay().setAnimating(true);
        }
	}
    
    @Override
	public void onNextLocationClicked() {
        // Moving to the next or previous point triggers onSelectedPointChanged through the point
        // overlay.
        customMapView.getPointOverlay().goToNextPoint();
	}
    
    @Override
	public void onPrevLocationClicked() {
        primaryToolbar.adjustZoomButtonsState(customMapView.getZoomLevel(), customMapView.getMaxZoomLevel());
        customMapView.getPointOverlay().goToPrevPoint();
	}
    
    @Override
	public 	void onMoreButtonClicked(){
           // Toggles the quick-action popup. Its two buttons get fresh listeners each time it
           // opens, and each listener hides the popup after acting.
           final View quickAction = findViewById(R.id.map_quick_action);
           quickAction.setVisibility(quickAction.getVisibility() == View.VISIBLE ? View.INVISIBLE:View.VISIBLE);
           if (quickAction.getVisibility() == View.VISIBLE) {
        	   Button listWaypoint = (Button) findViewById(R.id.map_list_button);
           listWaypoint.setOnClickListener(new View.OnClickListener() {							
	           @Override
	           public void onClick(View v) {
		       onWaypointListClicked();
		       quickAction.setVisibility(View.INVISIBLE);						
		         }
	           });
           Button settingsWaypoint = (Button) findViewById(R.id.map_settings_button);
           settingsWaypoint.setOnClickListener(new View.OnClickListener() {				
              @Override
	          public void onClick(View v) {
		      onMapOptionsClicked();	
	      		quickAction.setVisibility(View.INVISIBLE);
		          }
	          });
     	    }
    }
    
    @Override
	public void onAddWaypointButtonClicked(){
     	// The trip is loaded only to get the generated name for its next waypoint; the panel is
     	// hidden before the add-place panel appears.
     	Trip trip= (Trip) PersistenceClient.getDaoFactory().getTripDao().getTrip(tripId);
        detailsPanel.hideDetailPanel();
        addManualWaypoint(trip.getNextWaypointName());
    }
    
    public void onMapOptionsClicked() {
        // The selection is recorded so it can be restored when the options screen returns its
        // result.
        if (!mapStartedFromNewTrip()) {
            recordSelectedPoint();
        }
        Intent intent = IntentFactory.getInstance().createIntent(getApplicationContext(), IntentFactory.MAP_OPTIONS);
        intent.putExtra(IS_SATELLITE_MODE_ON, customMapView.isSatellite());
        startActivityForResult(intent, ACTIVITY_CHANGE_SETTINGS);
    }

    public void onWaypointListClicked() {
        // The waypoints list returns the chosen index, which onActivityResult applies.
        Intent intent = IntentFactory.getInstance().createIntent(getApplicationContext(), IntentFactory.MAP_WAYPOINTS_LIST);
        intent.putExtra("TRIP_ID", tripId);
        startActivityForResult(intent, ACTIVITY_WAYPOINTS_LIST);
    }
}
