/*
 * Base map screen for picking a location and naming it; subclasses supply name validation, the
 * duplicate check and the save action. onCreate builds the window, map, marker overlay and name
 * field in a fixed order, then places the marker and turns its pixel position into endLocation.
 * The my-location button and setMyLocationMarkerOnMap move the marker to the map centre once a
 * location fix arrives. onPause saves the marker position and onResume restores it.
 * createLocationData turns endLocation into a LocationData and blocks while a background reverse
 * geocode fills in street, city and country.
 */
package com.fenlatro.mobile.tripjournal.trip;

import android.app.ProgressDialog;
import android.content.Context;
import android.graphics.Point;
import android.location.Address;
import android.location.Geocoder;
import android.location.Location;
import android.location.LocationManager;
import android.os.Bundle;
import android.text.Editable;
import android.text.Selection;
import android.view.Display;
import android.view.View;
import android.view.Window;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

import com.google.android.maps.GeoPoint;
import com.google.android.maps.MapActivity;
import com.google.android.maps.Overlay;
import com.fenlatro.mobile.tripjournal.common.CleanupUtils;
import com.fenlatro.mobile.tripjournal.common.LoggingUtil;
import com.fenlatro.mobile.tripjournal.common.NetworkUtils;
import com.fenlatro.mobile.tripjournal.model.LocationData;
import com.fenlatro.mobile.tripjournal.model.Track;
import com.fenlatro.mobile.tripjournal.newmap.CustomMapView;
import com.fenlatro.mobile.tripjournal.newmap.DragListener;
import com.fenlatro.mobile.tripjournal.newmap.MapGesturesListener;
import com.fenlatro.mobile.tripjournal.newmap.overlay.CustomMyLocationOverlay;
import com.fenlatro.mobile.tripjournal.newmap.overlay.EditWaypointOverlay;
import com.fenlatro.mobile.tripjournalfull.R;

import java.io.IOException;
import java.util.List;
import java.util.Timer;

public abstract class NewLocationMapViewActivity extends MapActivity implements
		DragListener, MapGesturesListener {

	/** Default zoom level when map gets opened. */
	public static final int DEFAULT_ZOOM_LEVEL = 17;

	protected CustomMapView customMapView;
	protected EditText entityName;

	protected TextView cornerLeftText;

	/**
	 * Screen size in pixels, set in onCreate; the fields are static, so every instance shares
	 * them.
	 */
	public static int MAP_WIDTH, MAP_HEIGHT;

	protected GeoPoint endLocation;
	protected Track mockTrack;
	private LocationData locationData;

	protected EditWaypointOverlay editWaypointOverlay;
	private Point overlayLocation;



	protected ProgressDialog pd;

	/**
	 * A street is copied from a geocoded address only when the location's accuracy is below this
	 * many metres.
	 */
	private static final int ACCURACY_THRESHOLD = 100;

	private static final String TAG = "NewLocationMapViewActivity";

	protected CustomMyLocationOverlay myLocationOverlay;
	protected Timer timer;

	/**
	 * Marker position saved in onPause and restored in onResume; while it is null,
	 * displayEditMarker puts the marker at the screen centre.
	 */
	private Point markerLocationPoint;

	protected TextView screenName;


	protected Button saveButton;
	protected Button myLocationButton;

	@Override
	public void onCreate(final Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		initMapDimensions();
		CleanupUtils.releaseMemory();
		getResources().flushLayoutCache();
		// Window features must be requested before setContentView, so these calls come first.
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		requestWindowFeature(Window.FEATURE_INDETERMINATE_PROGRESS);
		setContentView(R.layout.new_location_map_view);

		initMapButtons();
		// Must come before displayEditMarker, which uses the map view and the marker overlay
		// created here.
		initMapView();
		initEntity();
		initMyLocationButton();

		displayEditMarker();
		initNavigationMenu();

		// entityName is only looked up in initEntity, so this call has to follow it.
		positionCursorToEnd();

		// Abstract check run last, once the name field and the save button exist.
		validateName();
	}

	private void positionCursorToEnd(){

		Editable editable = entityName.getText();
		int position = editable.length();
		Selection.setSelection(editable, position); 

	}

	/**
	 * Only the space character counts, so "" and "   " give true, " a" gives false, and a tab
	 * counts as content.
	 */
	protected boolean containsOnlySpaces(String name){		
		char charArray[] = name.toCharArray();		 
		for(char character : charArray){
			if(character != ' ')
				return false;
		}
		return true;
	}
	protected abstract boolean isDuplicateName();
	protected abstract void validateName();
	protected abstract void setSaveButtonClickListener();

	private void initNavigationMenu() {

		screenName = (TextView)this.findViewById((R.id.Screenname_tag));



	}
	private void initMapButtons() {
		saveButton = (Button)this.findViewById(R.id.nav_next_button);

		// Runs right after saveButton is looked up, so subclasses can attach their listener to it.
		setSaveButtonClickListener();


	}





	protected void initEntity(){

		entityName = (EditText) findViewById(R.id.entity_name);

	}
	private void initMyLocationButton(){
		myLocationButton = (Button) this.findViewById(R.id.new_trip_my_location);
		View.OnClickListener onMyLocationButtonClickListener = new View.OnClickListener() {

			@Override
			public void onClick(final View v) {
				// Without an enabled overlay that holds a fix, falls back to the path that shows a
				// loading dialog and waits for one.
				if (myLocationOverlay == null || !myLocationOverlay.isMyLocationEnabled() || myLocationOverlay.getMyLocation() == null) {
					setMyLocationMarkerOnMap();
				} else {
					myLocationOverlay.runOnFirstFix(new Runnable() {
						@Override
						public void run() {

							int myLocationLatitude = myLocationOverlay.getMyLocation().getLatitudeE6();
							int myLocationLongitutde = myLocationOverlay.getMyLocation().getLongitudeE6();
							GeoPoint geoPoint = new GeoPoint(myLocationLatitude, myLocationLongitutde);

							customMapView.getController().animateTo(geoPoint, new Runnable() {

								@Override
								public void run() {

									customMapView.invalidate();

									// Runs after the animation ends, when the map centre is the
									// fix, so the marker moves onto it.
									editWaypointOverlay.changeLocation(customMapView.getProjection().toPixels(customMapView.getMapCenter(), null) , false);
								}
							});

						}
					});
				}
			}
		};

		myLocationButton.setOnClickListener(onMyLocationButtonClickListener);
	}



	protected boolean isRouteDisplayed(){
		return false;
	}

	private void initMapView() {

		customMapView = (CustomMapView) findViewById(R.id.new_trip_map);
		
		customMapView.registerMapGesturesListener(this);
		initMapViewOverlays();
	}

	private void initMapViewOverlays() {	

		// onResume also calls this to reset a changed zoom; each call replaces editWaypointOverlay
		// with a new instance.
		customMapView.getController().setZoom(DEFAULT_ZOOM_LEVEL);
		editWaypointOverlay= new EditWaypointOverlay(this);

		customMapView.setBuiltInZoomControls(true);
		customMapView.displayZoomControls(true);
		customMapView.setSatellite(false);

		customMapView.preLoad();
		customMapView.invalidate();

	}

	@Override
	public void onMapStoppedMoving(boolean fingerDown) {

	}

	@Override
	public void onDrag(Point p) {


	}

	@Override
	public void onFinishedDragging(Point p) {

		this.overlayLocation =editWaypointOverlay.getEditWaypointOverlayLocation();

		// Applies the marker's current position again once the drag has ended.
		editWaypointOverlay.changeLocation(overlayLocation, true);

	}


	private void initMapDimensions() {

		MAP_HEIGHT = this.getResources().getDisplayMetrics().heightPixels;
		MAP_WIDTH = this.getResources().getDisplayMetrics().widthPixels;
	}

	protected void showMyLocation() {
		// Created once and reused; the else branch below clears it, so a later call creates a
		// fresh one.
		if (myLocationOverlay == null) {
			myLocationOverlay = new CustomMyLocationOverlay(this, customMapView);
		}
		// isGPSEnabled also accepts the network provider, so either source is enough here.
		if (isGPSEnabled() && !NetworkUtils.isAirplaneModeOn(this)) {
			List<Overlay> overlays = customMapView.getOverlays();		

			overlays.add(myLocationOverlay);
			myLocationOverlay.enableMyLocation();
			if (myLocationOverlay.getMyLocation() != null) {
				customMapView.animateToAndUpdateOverlays(myLocationOverlay.getMyLocation());
			}
		} else {
			myLocationOverlay.disableMyLocation();
			customMapView.getOverlays().remove(myLocationOverlay);
			myLocationOverlay = null;
		}
	}

	@Override
	protected void onResume() {
		super.onResume();
		// When the zoom has moved away from 17, reinitialising resets it and rebuilds the marker
		// overlay, which the next step moves back to its saved position.
		if (customMapView.getZoomLevel() != DEFAULT_ZOOM_LEVEL) {
			initMapViewOverlays();
		}
		if(markerLocationPoint!= null){
			editWaypointOverlay.changeLocation(markerLocationPoint,true);		
		}		
	}

	@Override
	protected void onRestart() {
		super.onRestart();
		displayEditMarker();
	}

	protected void setMyLocationMarkerOnMap() {
		if (isGPSEnabled() && !NetworkUtils.isAirplaneModeOn(this)) {

			// The user can cancel the dialog; otherwise it is dismissed only when the first fix
			// arrives.
			pd = ProgressDialog.show(this, "Current location", "Loading current location...", true);
			pd.setCancelable(true);

			if (myLocationOverlay != null) {
				myLocationOverlay.runOnFirstFix(new Runnable() {
					@Override
					public void run() {
						pd.dismiss();
						if (timer != null) {
							timer.cancel();
						}
						editWaypointOverlay.changeLocation(customMapView.getProjection().toPixels(customMapView.getMapCenter(), null) , false);

						if (myLocationOverlay.isMyLocationEnabled() && (myLocationOverlay.getMyLocation() != null)) {
							customMapView.animateToAndUpdateOverlays(myLocationOverlay.getMyLocation());
						}
					}
				});
			}
		}
	}



	protected boolean isGPSEnabled() {

		LocationManager locationManager = (LocationManager) getSystemService(Context.LOCATION_SERVICE);
		// True when either the GPS or the network provider is enabled, and false when no
		// LocationManager is returned.
		return locationManager != null && (locationManager.isProviderEnabled(LocationManager.GPS_PROVIDER) || locationManager.isProviderEnabled(LocationManager.NETWORK_PROVIDER));
	}

	@Override
	protected void onPause() {
		super.onPause();

		markerLocationPoint=editWaypointOverlay.getEditWaypointOverlayLocation();

		if(myLocationOverlay != null){
			// Stops location updates while the screen is not in front.
			myLocationOverlay.disableMyLocation();
		}

	}
	protected LocationData createLocationData() {
		locationData = new LocationData();
		// Divides E6 integers by one million to get degrees, e.g. 52520000 becomes 52.52.
		locationData.setLongitude(endLocation.getLongitudeE6() / 1000000f);
		locationData.setLatitude(endLocation.getLatitudeE6() / 1000000f);
		locationData.setAltitude(0f);
		// Fixed values: altitude 0 and accuracy 50, which is below ACCURACY_THRESHOLD, with the
		// network provider as signal type.
		locationData.setAccuracy(50);

		locationData.setTimestamp(System.currentTimeMillis());
		locationData.setSignalType(LocationManager.NETWORK_PROVIDER);

		// The geocoder runs on its own thread, and this waits on the mutex until it finishes, so
		// the returned LocationData has street, city and country set when they were found.
		getGeoCodeData();
		return locationData;
	}

	private void getGeoCodeData() {
		final Location location = locationData.toLocation();
		// Without a network nothing is looked up, and street, city and country stay unset.
		if (NetworkUtils.isNetworkAvailable(this, false)) {
			final Object mutex = new Object();
			Runnable r = new Runnable() {
				@Override
				public void run() {
					try {
						Geocoder geocoder = new Geocoder(getApplicationContext());
						double longitude = endLocation.getLongitudeE6() / 1E6;
						double latitude = endLocation.getLatitudeE6() / 1E6;
						List<Address> addresses = geocoder.getFromLocation(latitude, longitude, 1);
						if (addresses != null && !addresses.isEmpty()) {
							LoggingUtil.d(TAG, "Reverse geo code data has been retrieved.");
							Address targetAddress = addresses.get(0);

							// Keeps the street line only for a fairly precise location; city and
							// country are set whenever an address is found.
							if (location.hasAccuracy() && location.getAccuracy() < ACCURACY_THRESHOLD) {
								locationData.setStreet(targetAddress.getAddressLine(0));
							}

							locationData.setCity(targetAddress.getLocality());
							locationData.setCountry(targetAddress.getCountryName());

						}
					} catch (IOException e) {
						LoggingUtil.d(TAG, "An exception has occured.", e);
					} finally {
						// Notifies in finally, so the waiting thread wakes even when the lookup
						// throws.
						synchronized (mutex) {
							mutex.notifyAll();
						}
					}
				}
			};
			// The lock is taken before the worker starts, and wait releases it. The worker's
			// notifyAll can only run once this thread is already waiting, so the signal is not
			// lost.
			synchronized (mutex) {
				new Thread(r).start();
				try {
					mutex.wait();
				} catch (InterruptedException e) {
					// Restores the interrupt flag and returns, so createLocationData may return
					// data the worker has not filled in yet.
					Thread.currentThread().interrupt();
				}
			}
		}
	}

	@Override
	protected void onStop() {
		super.onStop();

		// Frees memory and stops location updates when the screen is no longer visible.
		CleanupUtils.releaseMemory();
		getResources().flushLayoutCache();
		if (myLocationOverlay != null) {
			myLocationOverlay.disableMyLocation();
		}
	}

	protected void disableSaveButton(){
		saveButton.setEnabled(false);
	}

	protected void showWarningToast(String warningMessage){
		Toast toast = Toast.makeText(this, warningMessage, Toast.LENGTH_SHORT);
		toast.setGravity(48, 10, 80);
		toast.show();
	}

	private void displayEditMarker(){
		Display display = getWindowManager().getDefaultDisplay();

		// Screen centre, e.g. (240, 400) on a 480 by 800 display.
		int markerCenterX = display.getWidth()/2;
		int markerCenterY = display.getHeight()/2;
		Point markerLocationPointTemp =new Point(markerCenterX,markerCenterY);

		// Re-centres only when onPause saved no position; otherwise the marker keeps its current
		// spot.
		if(markerLocationPoint == null){
			this.editWaypointOverlay.changeLocation(markerLocationPointTemp, true);
		}		

		int coordinateX=editWaypointOverlay.getEditWaypointOverlayLocation().x;
		int coordinateY=editWaypointOverlay.getEditWaypointOverlayLocation().y;

		// Converts the marker pixel into the geographic point that createLocationData later reads.
		endLocation=customMapView.getProjection().fromPixels(coordinateX,coordinateY);

		customMapView.getController().animateTo(customMapView.getProjection().fromPixels(coordinateX,coordinateY));
		customMapView.invalidate();



	}




}
