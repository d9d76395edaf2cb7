/*
 * Activity screen for adding a waypoint to a trip by dragging a marker on the map, naming it, and
 * saving it between the nearest route points. onCreate builds an unsaved placeholder track from
 * the trip's new waypoint, so initEntity, the only place that assigns waypoint, must have run
 * before initMockTrack. onResume loads overlays on a worker thread and then attaches them to the
 * map on the UI thread, with the drag overlay added last. Typing in the name field is checked as
 * the user types, and the save listener checks the name again before it converts the marker
 * position, stores the track, opens its details and finishes.
 */
package com.fenlatro.mobile.tripjournal.trip;

import android.app.ProgressDialog;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.View;

import com.fenlatro.mobile.tripjournal.common.IntentFactory;
import com.fenlatro.mobile.tripjournal.gps.TrackRouteClient;
import com.fenlatro.mobile.tripjournal.model.LocationData;
import com.fenlatro.mobile.tripjournal.model.Track;
import com.fenlatro.mobile.tripjournal.model.Trip;
import com.fenlatro.mobile.tripjournal.model.Waypoint;
import com.fenlatro.mobile.tripjournal.newmap.CustomMapView;
import com.fenlatro.mobile.tripjournal.newmap.MockTrackSaver;
import com.fenlatro.mobile.tripjournal.newmap.RouteTracksInitializer;
import com.fenlatro.mobile.tripjournal.newmap.overlay.AccuracyOverlay;
import com.fenlatro.mobile.tripjournal.newmap.overlay.CurrentLocationOverlay;
import com.fenlatro.mobile.tripjournal.newmap.overlay.CustomMyLocationOverlay;
import com.fenlatro.mobile.tripjournal.newmap.overlay.PointOverlay;
import com.fenlatro.mobile.tripjournal.newmap.overlay.TrackOverlay;
import com.fenlatro.mobile.tripjournal.newmap.provider.AllPointsProvider;
import com.fenlatro.mobile.tripjournal.persistence.PersistenceClient;
import com.fenlatro.mobile.tripjournal.persistence.TrackDao;
import com.fenlatro.mobile.tripjournal.settings.configuration.ConfigurationService;
import com.fenlatro.mobile.tripjournal.settings.configuration.SettingsGroupMapOverlays;
import com.fenlatro.mobile.tripjournalfull.R;

import java.text.MessageFormat;
import java.util.Date;

public class NewWaypointMapViewActivity extends NewLocationMapViewActivity {

    public static final String DEFAULT_WAYPOINT_NAME = "default_waypoint_name";

    /**
     * Set only by the leading-space and only-spaces checks in the name watcher; the duplicate and
     * empty branches leave it as it was, so the save listener checks those cases itself.
     */
    private boolean isInvalidWaypointName = false;

    private Waypoint waypoint;

    /**
     * Filled by isDuplicateName from the WAYPOINT_ID extra, and -100 when that extra is absent.
     */
    private int waypointId;

    // for getting the current location
    private Handler mHandler;

    /**
     * Placeholder waypoint with id -1 until it is saved; the save listener treats any id of zero
     * or less as not yet stored.
     */
    private Track mockTrack;

    /**
     * Nearest tracks on either side of the new point, found when the user saves and handed to
     * MockTrackSaver together with basePoint.
     */
    private Track mockTrackLeftNeighbor;

    private Track mockTrackRightNeighbor;

    private Track basePoint;

    /**
     * Creation time given to mockTrack in initMockTrack; while mockTrack's created time still
     * equals it, save has not yet computed the position and neighbours.
     */
    private long mockTrackInitialTimestamp;

    private AllPointsProvider allPointsProvider;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        screenName.setText(R.string.NewWaypoint_title);
        saveButton.setText(R.string.NewWaypoint_next_label);

        // Created on the UI thread so that CurrentLocationOverlay, built later inside
        // runOnUiThread, receives a handler bound to the main looper.
        mHandler = new Handler();

        customMapView.setStartedFromTripView(true);
        customMapView.setLastEvent(CustomMapView.MapEvent.CURRENT_LOCATION);
        customMapView.setStartedFromArchiveTrip(true);
        initMockTrack();
    }

    private void initMockTrack() {
        LocationData locationData = createLocationData();
        mockTrackInitialTimestamp = System.currentTimeMillis();
        // The location and the track share one timestamp, which later marks the placeholder as not
        // yet computed.
        locationData.setTimestamp(mockTrackInitialTimestamp);
        mockTrack = new Waypoint(-1);
        mockTrack.setCreated(new Date(mockTrackInitialTimestamp));
        mockTrack.setLocation(locationData, false);
        mockTrack.setName(waypoint.getName());
        mockTrack.setTripId(waypoint.getTripId());
    }
    @Override
    protected void onResume() {
        super.onResume();

        // checks if gps is enabled
        if (!TrackRouteClient.getTrackRouteService().isRecording() && !isGPSEnabled()) {
            myLocationButton.setEnabled(false);
        } else {
            myLocationButton.setEnabled(true);
            // The overlay is created once and kept across later resumes.
            if (myLocationOverlay == null) {
                myLocationOverlay = new CustomMyLocationOverlay(this, customMapView);
                myLocationOverlay.enableMyLocation();
            }
        }

        // Indeterminate loading dialog; performLoad dismisses it from the worker thread.
        final ProgressDialog myDialog = ProgressDialog.show(this, " ",
                getString(R.string.ViewMap_loading_map), true);
        Thread t = new Thread(new Runnable() {
            public void run() {
                performLoad(myDialog);
            }
        });
        t.start();
    }

    /**
     * Runs on the worker thread started in onResume, building the providers and overlays off the
     * UI thread and posting the map changes back to it. The dialog is dismissed right after
     * posting, so it can close before the posted runnable has run.
     */
    private void performLoad(ProgressDialog mDialog) {
        // Saves the overlay settings before the overlays that may read them are created.
        showWaypoints();

        allPointsProvider = new AllPointsProvider(this);
        final TrackOverlay trackOverlay = new TrackOverlay(waypoint.getTripId(),
                allPointsProvider,
                this,
                getResources().getDisplayMetrics().heightPixels,
                getResources().getDisplayMetrics().widthPixels);

        final PointOverlay pointOverlay = new PointOverlay(getApplicationContext(), waypoint.getTripId(), customMapView, allPointsProvider);

        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                AccuracyOverlay accuracyOverlay = new AccuracyOverlay();
                customMapView.addTrackOverlay(trackOverlay);
                customMapView.addAccuracyOverlay(accuracyOverlay);

                CurrentLocationOverlay currentLocationOverlay = new CurrentLocationOverlay(getApplicationContext(), mHandler);
                customMapView.addCurrentLocationOverlay(currentLocationOverlay);
                customMapView.addPointOverlay(pointOverlay);
                TrackDao trackDao = PersistenceClient.getDaoFactory().getTrackDao();
                Track lastTrack = trackDao.getLastTrack(waypoint.getTripId(), false, false);
                Track lastTrackRoute = trackDao.getLastTrackRoutePoint(waypoint.getTripId());
                // The current-location marker moves to the trip's last track only when that track
                // was created at the same moment as the last route point.
                if (lastTrackRoute != null && lastTrack.getCreated().equals(lastTrackRoute.getCreated())) {
                    customMapView.changeCurrentLocationOverlay(lastTrack);
                }
                // Outside recording the live-location overlay is removed again right after being
                // added.
                if (!TrackRouteClient.getTrackRouteService().isRecording()) {
                    customMapView.getOverlays().remove(currentLocationOverlay);
                }

                // Centres the map on the trip's last known track, if it has a location.
                Track t = trackDao.getLastTrack(waypoint.getTripId(), false, false);
                if (t != null && t.getLocation() != null) {
                    customMapView.animateToAndUpdateOverlays(t.getLocation()
                            .toGeoPoint());
                }

                // Following is started only while recording and only when this waypoint's trip is
                // the current trip.
                if (TrackRouteClient.getTrackRouteService().isRecording() &&
                        PersistenceClient.getDaoFactory().getTripDao().getCurrentTrip() != null &&
                        waypoint.getTripId() == PersistenceClient.getDaoFactory().getTripDao().getCurrentTrip().getId()) {
                    customMapView.startFollowing(9999);
                }

                customMapView.updateOverlays(true);
                customMapView.invalidate();

                // adds waypoint drag overlay on top of current map
                customMapView.addEditWaypointOverlay(editWaypointOverlay);
                // Lets this activity receive drag events from the marker whose position the save
                // listener reads.
                customMapView.getEditWaypointOverlay().registerDragListener(NewWaypointMapViewActivity.this);

                setMyLocationMarkerOnMap();
            }
        });

        mDialog.dismiss();
    }

    /**
     * Forces the waypoint layer on and the photo layer off, and saves that choice in the shared
     * configuration, so it stays changed after this screen closes.
     */
    private void showWaypoints() {
        SettingsGroupMapOverlays settingGroupOverlays = ConfigurationService.getInstance().get(new SettingsGroupMapOverlays(),
                getApplicationContext());
        settingGroupOverlays.setWaypointVisible(true);
        settingGroupOverlays.setPhotoVisible(false);
        ConfigurationService.getInstance().save(settingGroupOverlays, getApplicationContext());
    }

    @Override
    protected void validateName() {
        entityName.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence charSequence, int start, int count, int after) {

            }

            @Override
            public void onTextChanged(CharSequence charSequence, int start, int before, int count) {

            }

            @Override
            public void afterTextChanged(Editable editable) {
                String waypointName = entityName.getText().toString();
                if (waypointName.equals(" ")) {
                    disableSaveButton();
                    showWarningToast(MessageFormat.format(getString(R.string.Name_cannot_start_with_space),
                            "Waypoint"));
                    isInvalidWaypointName = true;
                } else if (containsOnlySpaces(waypointName)) {
                    disableSaveButton();
                    showWarningToast(MessageFormat.format(getString(R.string.Name_cannot_contain_only_spaces),
                            "Waypoint"));
                    isInvalidWaypointName = true;
                } else if (isDuplicateName()) {
                    disableSaveButton();
                    showWarningToast(getString(R.string.RenameWaypoint_waypoint_name_taken));
                } else if (waypointName.trim().equals("") || waypointName.length() <= 0) {
                    disableSaveButton();
                    showWarningToast(getString(R.string.RenameWaypoint_please_rename_waypoint));
                } else {
                    isInvalidWaypointName = false;
                    saveButton.setEnabled(true);
                }
            }
        });
    }

    @Override
    protected boolean isDuplicateName() {
        boolean found = false;
        int tripId = -100;
        // Both sides are trimmed, so "Camp " counts as a duplicate of a stored "Camp".
        String newName = entityName.getText().toString().trim();
        // With no WAYPOINT_ID extra the value is -100, and the trip comes from the TRIP_ID extra
        // instead.
        waypointId = getIntent().getExtras().getInt("WAYPOINT_ID", -100);
        if (waypointId >= 0) {
            Waypoint wp = PersistenceClient.getDaoFactory().getWaypointDao().getWaypoint(waypointId);
            // If no stored waypoint has that id, tripId stays -100 and the names are looked up for
            // that value.
            if (wp != null) {
                tripId = wp.getTripId();
            }
        } else {
            tripId = getIntent().getExtras().getInt("TRIP_ID");
        }
        String[] waypointNames = PersistenceClient.getDaoFactory().getWaypointDao().getWaypointNames(tripId);
        // The loop does not stop at the first match; the result is true when any stored name
        // matches.
        for (String waypointName : waypointNames) {
            if (newName.equals(waypointName.trim())) {
                found = true;
            }
        }
        return found;
    }

    @Override
    protected void setSaveButtonClickListener() {
        saveButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Converts the drag marker's screen pixels into a map point using the map's
                // current projection.
                endLocation = customMapView.getProjection().fromPixels(editWaypointOverlay.getEditWaypointOverlayLocation().x,
                        editWaypointOverlay.getEditWaypointOverlayLocation().y);
                String name = entityName.getText().toString();
                // Re-checks the name, because the watcher only warns and save can be tapped with
                // state the watcher did not record.
                if (!name.equals("") && !isDuplicateName() && !isInvalidWaypointName) {
                    if (mockTrack.getId() <= 0) {
                        if (mockTrack.getCreated().getTime() == mockTrackInitialTimestamp) {
                            RouteTracksInitializer initializer = new RouteTracksInitializer();
                            RouteTracksInitializer.TrackHolder holderLeftTrack = new RouteTracksInitializer.TrackHolder();
                            RouteTracksInitializer.TrackHolder holderRightTrack = new RouteTracksInitializer.TrackHolder();

                            // Converts microdegrees to degrees, e.g. latitudeE6 48123456 becomes
                            // 48.123456 held as a float.
                            mockTrack.getLocation().setLatitude(1.0f * endLocation.getLatitudeE6() / 1E06F);
                            mockTrack.getLocation().setLongitude(1.0f * endLocation.getLongitudeE6() / 1E06F);

                            // Passes 17, the same zoom level initEntity gives the waypoint, and
                            // fills the two holders with the nearest tracks around the new
                            // location.
                            initializer.getClosestTracksDistanceWise(NewWaypointMapViewActivity.this,
                                    customMapView,
                                    mockTrack.getLocation().toLocation(),
                                    holderLeftTrack,
                                    holderRightTrack,
                                    mockTrack.getTripId(),
                                    17);
                            mockTrackLeftNeighbor = holderLeftTrack.track;
                            mockTrackRightNeighbor = holderRightTrack.track;

                            // The base point is derived from the two neighbours found above and
                            // saved with the new track.
                            basePoint = initializer.getBasePointForNewWaypoint(customMapView, mockTrackLeftNeighbor,
                                    mockTrackRightNeighbor);

                            mockTrack.setCreated(new Date());
                            mockTrack.setName(name);
                            mockTrack.getLocation().setTimestamp(new Date().getTime());
                        }
                        MockTrackSaver trackSaver = new MockTrackSaver(NewWaypointMapViewActivity.this);
                        trackSaver.saveNewTrack(mockTrack, basePoint, mockTrackLeftNeighbor,
                                mockTrackRightNeighbor, -1, -1, mockTrack.getTripId());
                    }
                    // Opens the details screen for the placeholder's id and then closes this
                    // screen, so the user does not return here with Back.
                    showCurrentWaypoint(mockTrack.getId());

                    finish();
                }
            }
        });
    }

    private void showCurrentWaypoint(int id) {
        IntentFactory intentFactory = IntentFactory.getInstance();
        // The intent target comes from IntentFactory's WAYPOINT_DETAILS entry; the waypoint is
        // passed by id only.
        Intent intent = intentFactory.createIntent(getApplicationContext(), IntentFactory.WAYPOINT_DETAILS);
        intent.putExtra("WAYPOINT_ID", id);
        startActivity(intent);

    }

    @Override
    protected void initEntity() {
        super.initEntity();
        int tripId = getIntent().getIntExtra("TRIP_ID", -100);
        Trip trip = PersistenceClient.getDaoFactory().getTripDao().getTrip(tripId);
        waypoint = trip.newWaypoint();
        waypoint.setZoomLevel(17);
        entityName.setText(waypoint.getName());
    }

    @Override
    protected void onStop() {
        super.onStop();
        if (customMapView != null && customMapView.getCurrentLocationOverlay() != null) {
            customMapView.getCurrentLocationOverlay().cleanup();
        }
    }


}
