/*
 * Fetches one position fix on demand, adds a reverse-geocoded address to it, and shows it in a
 * shared set of location views. refreshLocation puts the views into a waiting state and asks the
 * track route service for a fix with a timeout. The callback geocodes on its own thread, then
 * posts showLocationData or showNoSignal to mHandler so the views change on the handler's thread.
 * Subclasses react through handleNewLocation, and locationData keeps the last fix so onResume can
 * redraw it. The initialPositionTaken flag hides the initial-position button after the first
 * outcome, and it is not shown again.
 */
package com.fenlatro.mobile.tripjournal.common;

import android.graphics.drawable.GradientDrawable;
import android.location.Address;
import android.location.Geocoder;
import android.location.Location;
import android.location.LocationManager;
import android.os.Handler;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.fenlatro.mobile.tripjournal.gps.TrackRouteClient;
import com.fenlatro.mobile.tripjournal.gps.TrackRouteService;
import com.fenlatro.mobile.tripjournal.model.LocationData;
import com.fenlatro.mobile.tripjournalfull.R;

import java.io.IOException;
import java.util.List;

public abstract class LocationActivity extends BaseActivity {

	/**
	 * Accuracy below which the street of the reverse geocoded address is used.
	 */
	private static final int ACCURACY_THRESHOLD = 100;

	/**
	 * Seconds to wait for a fix; refreshLocation multiplies this by 1000, so the service gets
	 * 10000 ms.
	 */
	public static final int LOCATION_TIMEOUT = 10;

	/**
	 * The width of signal accuracity image view.
	 */
	private static final int SIGNAL_ACCURACY_WIDTH = 197;

	private static final String TAG = LocationActivity.class.getSimpleName();

	/**
	 * Gate for refreshLocation: while false, calls do nothing and the last shown data stays. It
	 * starts true so the first refresh fetches.
	 */
	private boolean recalculating = true;

	protected TextView backButtonLabel;

	/**
	 * Last fix received, or null while a refresh is in flight or after no signal; written from the
	 * service callback and read by posted runnables and onResume.
	 */
	protected LocationData locationData;

	/**
	 * Created when the activity object is constructed, so it posts to that thread's looper; every
	 * view update from the location callback goes through it.
	 */
	protected Handler mHandler = new Handler();

	/**
	 * Once true, initilizeLocationViews no longer shows the taking-initial-position button and the
	 * show methods no longer touch it.
	 */
	private boolean initialPositionTaken = false;

	/**
	 * Switches from waiting to the data panel by hiding the progress bar, the message and the
	 * recalculating button. The initial-position button is hidden and the flag set only when both
	 * buttons exist in the layout.
	 */
	private void showLocation() {
		findViewById(R.id.gps).setVisibility(View.VISIBLE);

		View nolocationView = findViewById(R.id.gps_nosignal);
		nolocationView.setVisibility(View.INVISIBLE);

		ProgressBar progress = (ProgressBar) findViewById(R.id.position_progress);
		if (progress != null) {
			progress.setVisibility(View.INVISIBLE);
		}
		TextView pleaseWaitMessageTextView = (TextView) findViewById(R.id.gps_please_wait_message);
		if (pleaseWaitMessageTextView != null) {
			pleaseWaitMessageTextView.setVisibility(View.INVISIBLE);
		}

		Button recalculatingButton = (Button) findViewById(R.id.nts_image_view_recalculating);
		if (recalculatingButton != null) {
			recalculatingButton.setVisibility(View.INVISIBLE);
			if (!initialPositionTaken) {
				Button takingInitialPositionButton = (Button) findViewById(R.id.nts_image_view_taking_initial_position);
				if (takingInitialPositionButton != null) {
					takingInitialPositionButton.setVisibility(View.INVISIBLE);
					initialPositionTaken = true;
				}
			}
		}
	}

	/**
	 * Works like showLocation but reveals the no-signal panel; here the flag is set even if the
	 * layout lacks the initial-position button.
	 */
	protected void showNoSignal() {
		View locationView = findViewById(R.id.gps);
		locationView.setVisibility(View.INVISIBLE);

		findViewById(R.id.gps_nosignal).setVisibility(View.VISIBLE);

		ProgressBar progress = (ProgressBar) findViewById(R.id.position_progress);
		progress.setVisibility(View.INVISIBLE);
		Button recalculatingButton = (Button) findViewById(R.id.nts_image_view_recalculating);
		if (recalculatingButton != null) {
			recalculatingButton.setVisibility(View.INVISIBLE);
		}
		TextView pleaseWaitMessageTextView = (TextView) findViewById(R.id.gps_please_wait_message);
		if (pleaseWaitMessageTextView != null) {
			pleaseWaitMessageTextView.setVisibility(View.INVISIBLE);
		}
		if (!initialPositionTaken) {
			Button takingInitialPositionButton = (Button) findViewById(R.id.nts_image_view_taking_initial_position);
			if (takingInitialPositionButton != null) {
				takingInitialPositionButton.setVisibility(View.INVISIBLE);
			}
			initialPositionTaken = true;
		}
	}

	/**
	 * Puts the views into the waiting state before a fetch: progress and please-wait are visible,
	 * and both result panels are hidden.
	 */
	protected void initilizeLocationViews() {
		ProgressBar progress = (ProgressBar) findViewById(R.id.position_progress);
		TextView pleaseWaitTextView = (TextView) findViewById(R.id.gps_please_wait_message);
		Button recalculatingButton = (Button) findViewById(R.id.nts_image_view_recalculating);
		Button takingInitialPositionButton = (Button) findViewById(R.id.nts_image_view_taking_initial_position);

		progress.setVisibility(View.VISIBLE);
		pleaseWaitTextView.setVisibility(View.VISIBLE);
		if (recalculatingButton != null) {
			recalculatingButton.setVisibility(View.VISIBLE);
		}
		// Only before the first outcome; after that a refresh shows just the recalculating button.
		if (!initialPositionTaken && takingInitialPositionButton != null) {
			takingInitialPositionButton.setVisibility(View.VISIBLE);
		}

		View locationView = findViewById(R.id.gps);
		locationView.setVisibility(View.INVISIBLE);
		View nolocationView = findViewById(R.id.gps_nosignal);
		nolocationView.setVisibility(View.INVISIBLE);
	}

	/**
	 * Returns the part of the control width not covered by the signal bar, treating the transposed
	 * value as a percentage. Example: width 197 and a length of 60 gives 197 - 118.2 = 78.8,
	 * rounded to 79.
	 */
	private int getSignalAccuracyPadding(float accuracy, int signalAccuracyControlWidth) {
		float signalAccuracyWidth = signalAccuracyControlWidth
				- (signalAccuracyControlWidth * AccuracyUtil.transposeAccuracyToSignalLength(accuracy) / 100.0F);
		return Math.round(signalAccuracyWidth);
	}

	private void showSignalAccuracy(float accuracy) {

		ImageView signalAccuracy = (ImageView) findViewById(R.id.Signal_accuracy);
		signalAccuracy.setImageResource(R.drawable.nts_signal_accuracy_indicator);

		// The cast holds only while the indicator drawable set just above is a gradient shape; its
		// stroke colour follows the accuracy.
		GradientDrawable drawable = (GradientDrawable) signalAccuracy.getDrawable();
		drawable.setStroke(4, AccuracyUtil.transposeAccuracyToSignalColor(accuracy));

		// Right padding shrinks the drawn bar; 2 is added on top, so the example above yields 81.
		signalAccuracy.setPadding(signalAccuracy.getPaddingLeft(), 0, getSignalAccuracyPadding(accuracy,
				SIGNAL_ACCURACY_WIDTH) + 2, 0);

	}

	/**
	 * Shows the given position data.
	 */
	protected void showLocationData(LocationData locationData) {
		// A null argument leaves every view unchanged.
		if (locationData != null) {

			Location location = locationData.toLocation();

			// Any provider other than GPS, network included, is labelled and shown with the
			// triangulation icon.
			boolean gps = LocationManager.GPS_PROVIDER.equals(location.getProvider());

			TextView accuracy = (TextView) findViewById(R.id.LocationAccuracy_label);
			TextView latitude = (TextView) findViewById(R.id.LocationLatitude_label);
			TextView longitude = (TextView) findViewById(R.id.LocationLongitude_label);
			TextView altitude = (TextView) findViewById(R.id.LocationAltitude_label);

			TextView street = (TextView) findViewById(R.id.LocationStreet_label);
			TextView city = (TextView) findViewById(R.id.LocationCity_label);
			TextView signal = (TextView) findViewById(R.id.LocationSignal_label);

			float accuracyVal = location.getAccuracy();

			// Accuracy is truncated to whole units before formatting, and the two array parts are
			// joined with a space.
			String[] accuracyStr = MeasurementsUtil.getAccuracyStringLong((int) accuracyVal, getApplicationContext());
			accuracy.setText(getString(R.string.location_accuracy, accuracyStr[0] + " " + accuracyStr[1]));

			double lat = location.getLatitude();
			double lon = location.getLongitude();

			// Only a strictly positive latitude counts as north, so exactly 0 shows as south;
			// longitude 0 likewise shows as west. FORMAT_DEGREES gives decimal degrees.
			latitude.setText(getString(lat > 0 ? R.string.location_latitude_n : R.string.location_latitude_s,
					Location.convert(lat, Location.FORMAT_DEGREES)));
			longitude.setText(getString(lon > 0 ? R.string.location_longitude_e : R.string.location_longitude_w,
					Location.convert(lon, Location.FORMAT_DEGREES)));

			String[] altitudeStr = MeasurementsUtil.getAltitudeString(new Float(location.getAltitude()),
					getApplicationContext());
			String altitudeValue;

			// An altitude that formats to "0" is treated as unknown and shown as N/A, so a reading
			// of exactly zero also shows N/A.
			if (altitudeStr[0].equals("0")) {
				altitudeValue = "N/A";
			} else {
				altitudeValue = altitudeStr[0] + " " + altitudeStr[1];
			}
			altitude.setText(getString(R.string.location_altitude, altitudeValue));

			String streetStr = locationData.getStreet();
			if (isEmpty(streetStr)) {
				streetStr = "";
			}

			String cityStr;
			if (!isEmpty(locationData.getCity())) {
				cityStr = locationData.getCity();
			} else {
				cityStr = "";
			}
			// Builds "city, country", or either part alone when the other is blank; for example
			// Lyon and France give "Lyon, France".
			if (!isEmpty(locationData.getCountry())) {
				if (!isEmpty(cityStr)) {
					cityStr += ", ";
				}
				cityStr += locationData.getCountry();
			}
			// Without a street, the combined city line moves up into the street view and the city
			// view is cleared, so the first line is never left blank.
			if (!isEmpty(streetStr)) {
				street.setText(locationData.getStreet());
				city.setText(cityStr);
			} else {
				street.setText(cityStr);
				city.setText("");
			}
			signal.setText(getString(gps ? R.string.location_signal_type_gps : R.string.location_signal_type_triangulation));

			ImageView icon = (ImageView) findViewById(R.id.gps_location_icon);
			icon.setBackgroundResource(gps ? R.drawable.nts_satellite_icon : R.drawable.nts_triang_icon);

			showSignalAccuracy(location.getAccuracy());
			showLocation();
		}
	}

	/**
	 * Strings made only of whitespace also count as empty.
	 */
	private boolean isEmpty(String s) {
		return s == null || s.trim().length() <= 0;
	}

	protected void refreshLocation() {

		// Does nothing while recalculating is false.
		if (isRecalculating()) {
			initilizeLocationViews();
			// Cleared so that onResume during the fetch does not redraw the previous fix.
			locationData = null;
	    TrackRouteService service = TrackRouteClient.getTrackRouteService();
	    
	    service.getCurrentLocation(new TrackRouteService.LocationCallback() {
				@Override
        public void onDataReceived(Location location) {
        	// Runs on whatever thread the service calls back on; fillGeoCodeData may block it for
        	// up to 3 seconds before the views are updated.
        	locationData = new LocationData(location);
        	
  				fillGeoCodeData(locationData);
  				// View work is posted to mHandler because the callback thread may not be the one
  				// that owns the views.
  				mHandler.post(new Runnable() {

  					@Override
  					public void run() {
  						showLocationData(locationData);
  						handleNewLocation(locationData);
  					}
  				});
        }

				@Override
        public void onDataUnavailable() {
	        mHandler.post(new Runnable() {
						
						@Override
						public void run() {
	            showNoSignal();
	            // Subclasses receive null when the service reports no data.
	            handleNewLocation(null);
						}

					});
        }
      }, LOCATION_TIMEOUT * 1000);
		}
	}

	/**
	 * Fills in street, city and country on the given object by reverse geocoding on a separate
	 * thread, while the caller waits at most 3000 ms. With no network it returns at once and the
	 * fields stay as they were. If the lookup takes longer than the wait, the method returns
	 * anyway and the worker may still set the fields later.
	 */
	protected void fillGeoCodeData(final LocationData locationData) {
		if (NetworkUtils.isNetworkAvailable(this, false)) {
			final Object mutex = new Object();

			Runnable geocodeTask = new Runnable() {

				@Override
				public void run() {
					try {
						Location location = locationData.toLocation();
						Geocoder gc = new Geocoder(LocationActivity.this.getApplicationContext());

						// Only the first match is requested.
						List<Address> addresses = gc.getFromLocation(location.getLatitude(), location.getLongitude(), 1);
						if (addresses != null && !addresses.isEmpty()) {

							LoggingUtil.d(TAG, "Reverse geo code data has been retrieved.");
							Address targetAddress = addresses.get(0);

							// The street line is taken only for fixes with a stated accuracy under
							// 100 metres; coarser fixes get just locality and country.
							if (location.hasAccuracy() && location.getAccuracy() < ACCURACY_THRESHOLD) {
								locationData.setStreet(targetAddress.getAddressLine(0));
							}
							locationData.setCity(targetAddress.getLocality());
							locationData.setCountry(targetAddress.getCountryName());
						}

					} catch (IOException e) {
						LoggingUtil.d(TAG, "An exception has occured.", e);

					} finally {
						// Notifying in finally wakes the waiting caller on success, on no result
						// and on IOException alike.
						synchronized (mutex) {
							mutex.notifyAll();
						}
					}

				}
			};

			Thread geocodeThread = new Thread(geocodeTask);
			geocodeThread.start();
			synchronized (mutex) {
				try {
					// The timed wait caps the block at 3 seconds; the exception from an interrupt
					// is swallowed and the method simply returns.
					mutex.wait(3000);
				} catch (Exception ignored) {
				}
			}
		}
	}

	/**
	 * Hook for subclasses, run through mHandler after each refresh outcome; it receives null when
	 * no fix was delivered. The default does nothing.
	 */
	protected void handleNewLocation(LocationData location) {

	}

	@Override
	protected void onResume() {
		super.onResume();
		// Redraws the last fix when the activity returns to the foreground; nothing is drawn when
		// none is held.
		if (locationData != null) {
			showLocationData(locationData);
		}
	}

	public boolean isRecalculating() {
		return recalculating;
	}

	public void setRecalculating(boolean recalculating) {
		this.recalculating = recalculating;
	}
}
