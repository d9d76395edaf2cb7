package com.fenlatro.mobile.tripjournal.gps;

import android.content.Context;
import android.location.Location;
import android.location.LocationManager;

import com.fenlatro.mobile.tripjournal.common.GenericDataCallback;

/**
 * Service for GPS track recording.
 * 
 */
public interface TrackRouteService
{
	/**
	 * Callback that receives a single Location result.
	 */
	public interface LocationCallback extends GenericDataCallback<Location> {};
	
	/**
	 * Specify the Location services to which the Track Recording service should subscribe.
	 * 
	 * @param locationManager The precise LocationManager to which should subscribe the service in order to retrieve
	 * location updates
	 *  
	 * @param context The context of the Activity which should start the service.
	 * The context of Application provides more relaxed lifecycle tie to even when the Application has been destroyed.         
	 */
	void setup(LocationManager locationManager, Context context);
	
	/**
	 * True while a track is being recorded.
	 */
	boolean isRecording();

	/**
	 * Requests one current location; timeout bounds the wait, in a unit set by the implementation.
	 */
	void getCurrentLocation(LocationCallback locationCallback, long timeout);

	/**
	 * @param listener to add to the signal listeners list
	 */
	void addSignalListener(SignalListener listener);

	/**
	 * @param listener to remove from the signal listeners list
	 */
	void removeSignalListener(SignalListener listener);

	/**
	 * Start recording the current GPS track.
	 * 
	 * @param tripId id of the trip that should be recorded
	 */
	void startTracking(int tripId);

	/**
	 * Stop recording the current GPS track.
	 * 
	 */
	void stopTracking();
}
