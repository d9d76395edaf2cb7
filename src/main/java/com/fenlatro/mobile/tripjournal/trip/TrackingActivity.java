package com.fenlatro.mobile.tripjournal.trip;

import android.os.Bundle;
import android.os.Handler;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;
import android.widget.Toast;

import com.fenlatro.mobile.tripjournal.common.BaseActivity;
import com.fenlatro.mobile.tripjournal.common.LoggingUtil;
import com.fenlatro.mobile.tripjournal.gps.SignalListener;
import com.fenlatro.mobile.tripjournal.gps.TrackRouteClient;
import com.fenlatro.mobile.tripjournal.gps.TrackRouteService;
import com.fenlatro.mobile.tripjournal.model.Trip;
import com.fenlatro.mobile.tripjournal.persistence.PersistenceClient;
import com.fenlatro.mobile.tripjournalfull.R;

/** Abstract base class with common functionality for all activities with tracking functionality. */
public abstract class TrackingActivity extends BaseActivity {

	private static final String TAG = "TrackingActivity";
	
	/* The object that listens to the signal strength. */
	private SignalListener signalListener;
	
	/* The text view that displays the location signal messages (signal strength). */
	private TextView trackRouteTextView;
	
	/* The button that can trigger the track route feature. */
	private Button trackRouteButton;
	
	private Handler handler;
	// this is just a reference used as a key. Deleting all callbacks with
	// this key does not delete other runnables enqueued on the same handler
	private static final Object MY_TOKEN = new Object();
	// this is the number of post() calls which, when exceeded, triggers the
	// removal of the pending runnable objects so they can be garbage collected.
	private int postCallsNumber = 0;
	
	/** {@inheritDoc} */
	@Override
	protected void finishViewUpdate(Bundle savedInstanceState) {
		handler = new Handler();
		// get the text view where the status of the track route service is shown
		trackRouteTextView = (TextView) findView(getTrackRouteTextViewId());
		// set the OnClick callback for this button
		trackRouteButton = (Button) findViewById(getTrackRouteButtonId());
		trackRouteButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				// The click starts a background thread that only posts back to the handler, so the
				// toggle itself still runs on the UI thread.
				Runnable myRunnable = new Runnable() {
					@Override
					public void run() {
						postRunnable(new Runnable() {
							@Override
							public void run() {
								toggleTracking();
							}
						});
					}
				};
				new Thread(myRunnable).start();
			}
		});
	}

	private void toggleTracking() {
		TrackRouteService trackRouteService = TrackRouteClient.getTrackRouteService();
		// The service may not be available yet; there is nothing to toggle then.
		if (trackRouteService == null)
			return;
		if (trackRouteService.isRecording()) {
			// stop recording
			trackRouteService.stopTracking();
		} else {
			// start recording: first get the current trip
			Trip trip = PersistenceClient.getDaoFactory().getTripDao().getCurrentTrip();
			// and start recording it
			trackRouteService.startTracking(trip.getId());
		}
	}

	/** Register a listener to the signal of the location tracking service. */
	private void registerSignalListener() {
		LoggingUtil.d(getTag(), "Registering signal listener");
		signalListener = new SignalListener() {
			
			@Override
			public void onSignalQualityChanged(final int signalQuality) {
				postRunnable(new Runnable() {
					@Override
					public void run() {
						LoggingUtil.d(getTag(), "Signal quality changed to " + signalQuality);
						// make sure we have something to work with
						if (trackRouteButton == null || trackRouteTextView == null)
							return;
						// Maybe the signal updates were not stopped if the component
						// is not visible
						TrackRouteService trackRouteService = TrackRouteClient.getTrackRouteService();
						// While not recording, only -2 gets through, so the button can return to
						// its idle image while other quality values are ignored.
						if (!trackRouteService.isRecording() && signalQuality != -2)
							return;
						// call method in subclass to see which ids to use
						int[] ids = getImageIds();
						// determine image ID and display Text (translated message) depending on
						// the signal stength
						switch(signalQuality) {
							case -2: {
								trackRouteButton.setBackgroundDrawable(getResources().getDrawable(ids[0]));
								// hide the text
								setSignalText("", View.INVISIBLE);
								break;
							} case -1: {
								trackRouteButton.setBackgroundDrawable(getResources().getDrawable(ids[5]));
								// hide the text
								setSignalText("", View.INVISIBLE);
								break;
							} case 0: {
								trackRouteButton.setBackgroundDrawable(getResources().getDrawable(ids[1]));
								setSignalText(getString(R.string.signal_acquiring), View.VISIBLE);
								break;
							} case 1: {
								trackRouteButton.setBackgroundDrawable(getResources().getDrawable(ids[2]));
								setSignalText(getString(R.string.signal_bad), View.VISIBLE);
								break;
							} case 2: {
								trackRouteButton.setBackgroundDrawable(getResources().getDrawable(ids[3]));
								setSignalText(getString(R.string.signal_average), View.VISIBLE);
								break;
							} case 3: {
								trackRouteButton.setBackgroundDrawable(getResources().getDrawable(ids[4]));
								setSignalText(getString(R.string.signal_good), View.VISIBLE);
								break;
							}
						}
					}
				});
			}
		};
		TrackRouteService trackRouteService = TrackRouteClient.getTrackRouteService();
		if (trackRouteService != null)
			trackRouteService.addSignalListener(signalListener);
	}
	
	/**
	 * Set the text message in the info panel of the bar and show it as a toast
	 * if it is not empty.
	 * @param text String to show (maybe empty)
	 * @param visibility int visibility (not applied)
	 */
	private void setSignalText(String text, int visibility) {
		// set the new string
		trackRouteTextView.setText(text);
		// The visibility argument is ignored; the text view stays visible and is just cleared, and
		// only non-blank messages also show a toast.
		if (text != null && !text.trim().equals("")) {
			Toast.makeText(this, text, Toast.LENGTH_LONG).show();
		}
	}
	
	/** Stop the listener. */
	private void unregisterSignalListener() {
		if (signalListener != null) {
			// The listener is registered only if the service existed at resume, so the service
			// may be missing here as well.
			TrackRouteService trackRouteService = TrackRouteClient.getTrackRouteService();
			if (trackRouteService != null)
				trackRouteService.removeSignalListener(signalListener);
			signalListener = null;
		}
	}
	/** {@inheritDoc} */
	@Override
	protected void onResume() {
		super.onResume();
		// Registration in onResume and removal in onPause pair up so that only the visible
		// activity gets signal updates.
		registerSignalListener();
	}
	
	/** {@inheritDoc} */
	@Override
	protected void onPause() {
		super.onPause();
		unregisterSignalListener();
	}
	
	/**
	 * Post a new runnable to the UI thread handler. After more than 10 posts,
	 * all pending requests are removed first so the discarded ones can be
	 * garbage collected.
	 * @param runnable Runnable to be executed on the UI thread
	 */
	private void postRunnable(Runnable runnable) {
		postCallsNumber ++;
		// The counter rises on every post, so every 11th post first clears all pending MY_TOKEN
		// runnables; a queued toggle or signal update can be dropped by this.
		if (postCallsNumber > 10) {
			LoggingUtil.d(TAG, "Clean-up runnables");
			handler.removeCallbacksAndMessages(MY_TOKEN);
			postCallsNumber = 0;
		}
		// An uptime of 10 ms is already in the past, so the runnable runs as soon as the queue
		// reaches it; MY_TOKEN lets the clean-up remove only these posts.
		handler.postAtTime(runnable, MY_TOKEN, 10);
	}
	
	/*
	 * Template functions (should be implemented by subclasses).
	 */

	protected abstract int[] getImageIds();
	
	/**
	 * @return the id of the {@link Button} that can trigger the geo-location functionality
	 */
	protected abstract int getTrackRouteButtonId();
	
	/**
	 * @return the id of the {@link TextView} widget that displays text associated with the location 
	 * signal strength and/or error conditions
	 */
	protected abstract int getTrackRouteTextViewId();
	
	/**
	 * This is a template method to be implemented by subclasses that have to
	 * return the "TAG" of the subclass class in order to be used in logging
	 * procedures.
	 * @return the "TAG" that distinctively identifies the class. It is used
	 * most often in logging procedures.
	 */
	protected abstract String getTag();
	
}
