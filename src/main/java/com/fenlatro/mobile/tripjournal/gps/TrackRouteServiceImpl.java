/*
 * Runs as an Android bound service that records a trip's route from GPS and network fixes and also
 * answers one-off location requests. startTracking sets the recording flag, bumps the trip's
 * segment counter in stored statistics, starts the inner listener and moves the service to the
 * foreground; stopTracking undoes each step. Each non-null fix goes through consumeLocation, which
 * does four things: it picks the strict recording filter chain or the lighter waypoint chain,
 * hands valid fixes to pending callbacks, saves accepted fixes to the track store, and updates a
 * signal level broadcast to registered listeners. The filters read the shared previousLocation and
 * previousValidLocation fields, so setup must run before tracking or location requests.
 */
package com.fenlatro.mobile.tripjournal.gps;

import android.app.Notification;
import android.app.PendingIntent;
import android.app.Service;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.location.LocationProvider;
import android.os.Binder;
import android.os.Bundle;
import android.os.IBinder;

import com.fenlatro.mobile.tripjournal.common.LoggingUtil;
import com.fenlatro.mobile.tripjournal.common.StatisticsLog;
import com.fenlatro.mobile.tripjournal.menu.MainMenuActivity;
import com.fenlatro.mobile.tripjournal.model.TripStatistics;
import com.fenlatro.mobile.tripjournal.persistence.PersistenceClient;
import com.fenlatro.mobile.tripjournal.persistence.StatisticsDao;
import com.fenlatro.mobile.tripjournal.settings.mapper.GeneralSettingsMapper;
import com.fenlatro.mobile.tripjournalfull.R;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Timer;
import java.util.TimerTask;
import java.util.concurrent.ArrayBlockingQueue;

public class TrackRouteServiceImpl extends Service implements TrackRouteService
{
	private static final String TAG="TrackRouteService";
	/**
	 * Measured in milliseconds against System.currentTimeMillis, so an unforced signal level
	 * change is sent at most about once per second.
	 */
	private static final double SIGNAL_REFRESH_INTERVAL=1000;
	
	/**
	 * While recording, previousLocation holds the last fix seen, valid or not, and
	 * previousValidLocation holds the last one saved; both are cleared on start and stop so
	 * filters never compare across sessions.
	 */
	private Location previousLocation;
	private Location previousValidLocation;
	private LocationManager locationManager;
	private boolean recording;
	/**
	 * Levels in use: -2 once the listener is stopped, -1 when GPS is disabled or out of service, 0
	 * while searching, and 1 to 3 derived from fix accuracy.
	 */
	private int signalQuality=-2;
	/**Used for controling SignalQuality update frequency**/
	private long signalQualityTimestamp=-1;
	private LocationFilter recordingFilter;
	private LocationFilter waypointFilter;
	/**
	 * Holds -1 whenever no trip is being recorded.
	 */
	private int tripId=-1;
	private TripLocationListener locationListener=new TripLocationListener();
	private TrackStore trackStore=new DatabaseTrackStore();
	private List<SignalListener> signalListeners=new ArrayList<SignalListener>();
	private Context context;
	
	
	private final TrackRouteServiceBinder binder= new TrackRouteServiceBinder();
	
	private static final int FOREGROUND_NOTIFICATION_CODE=777;
	@Override
	public void setup(LocationManager locationManager, Context ctx) {
		this.locationManager=locationManager;
		recordingFilter=new ChainFilter( 
				Arrays.<LocationFilter>asList(
					new AccuracyFilter(),
					new AltitudeFilder(),
					new DistanceAccuracyLocationFilter(),						
					new SpeedLocationFilter(),
					new AccuracyCircleFilter()
				));
		
		waypointFilter=new ChainFilter(
				Arrays.<LocationFilter>asList(
								new AccuracyFilter(),
								new AltitudeFilder()));
		
		context=ctx;
	}

	@Override
	public IBinder onBind(Intent intent) 
	{
		return binder;
	}
		
	@Override
	public synchronized void startTracking(int tripId) 
	{		
		try
		{
			if (!recording)
			{
				StatisticsLog.logEvent(context,"StartTracking");
				previousLocation=null;
				previousValidLocation=null;
				LoggingUtil.d(TAG, "Start new tracking for trip: "+tripId);
				// Set before the listener starts so that start() registers providers with the
				// recording intervals instead of the 0/0 used for one-off requests.
				recording=true;
				this.tripId=tripId;
				StatisticsDao dao=PersistenceClient.getDaoFactory().getStatisticsDao();
				
				TripStatistics statistics=dao.getTripStatistics(tripId);
				// The segment counter is bumped here and again in stopTracking, so each start/stop
				// pair advances it by two.
				statistics.incrementLastSegment();
				dao.saveTripStatistics(statistics);
				
				locationListener.start();
				// Launcher intent for the main menu, opened when the user taps the foreground
				// notification.
				Intent intent=new Intent();
				intent.addCategory(Intent.CATEGORY_LAUNCHER);
				intent.setAction(Intent.ACTION_MAIN);
				ComponentName cn=new ComponentName(this, MainMenuActivity.class);
				intent.setComponent(cn);
				startForeground(FOREGROUND_NOTIFICATION_CODE, createStartNotification(intent));
			}
		}catch(Throwable e)
		{
			LoggingUtil.logApplicationError(e);
			stopTracking();
		}
		
		
		
	}
	
	@Override
	public void onDestroy() 
	{			
		stopForeground(true);
		super.onDestroy();
		
	}
	
	@Override
	public synchronized void stopTracking()
	{
		try
		{
			if (isRecording())
			{
				StatisticsLog.logEvent(context,"StopTracking");
				LoggingUtil.d(TAG, "Stop tracking for trip: "+tripId);
				recording=false;
				// Stopping the listener also cancels the timeout timer and clears pending
				// callbacks, so a request waiting in getCurrentLocation gets neither data nor
				// onDataUnavailable.
				locationListener.stop();	
				previousLocation=null;
				previousValidLocation=null;
				TripStatistics statistics=PersistenceClient.getDaoFactory().getStatisticsDao().getTripStatistics(tripId);
				statistics.incrementLastSegment();
				PersistenceClient.getDaoFactory().getStatisticsDao().saveTripStatistics(statistics);
				tripId=-1;
				
				stopForeground(true);
			}
		}catch(Throwable e)
		{
			LoggingUtil.logApplicationError(e);
		}
	}
		
	@Override
	public boolean isRecording() 
	{		
		return recording;
	}
	
	@Override
	public synchronized void getCurrentLocation(LocationCallback callback,long timeout) 
	{
		if (isRecording()&&previousValidLocation!=null)
		{
			callback.onDataReceived(previousValidLocation);
		}else
		{
			locationListener.start(callback, timeout);
		}
	}
	
	@Override
	public void addSignalListener(SignalListener listener) 
	{
		signalListeners.add(listener);
		// A new listener receives the current level straight away instead of waiting for the next
		// change.
		listener.onSignalQualityChanged(signalQuality);
				
	}
	
	@Override
	public void removeSignalListener(SignalListener listener) 
	{
		signalListeners.remove(listener);
	}
	
	private void updateSignalQuality(int quality)
	{
		updateSignalQuality(quality, false);
	}
	
	/**
	 * Example: level 3 is sent at t=1000; a report of 2 at t=1500 is dropped because only 500 ms
	 * passed. The timestamp also moves when the level is unchanged, so a repeat report restarts
	 * the window. Forcing skips both the time and equality checks.
	 */
	private void updateSignalQuality(int quality,boolean force)
	{
		long time=System.currentTimeMillis();
		if (force||time - signalQualityTimestamp > SIGNAL_REFRESH_INTERVAL)
		{
			signalQualityTimestamp = time;
			if (force||signalQuality != quality) {
				signalQuality = quality;
				LoggingUtil.d(TAG, "Signal quality changed to " + quality + " has been sent to: " + signalListeners.size()+" listeners.");
				for(SignalListener signalListener:signalListeners) {
					LoggingUtil.d(TAG, "Notifying signal listeners");
					signalListener.onSignalQualityChanged(quality);
				}
			}
		}
	}
	
	/**Forwards provider events to a delegate, dropping null locations**/
	private class DelegatingLocationListener implements LocationListener
	{
		private LocationListener delegate;
		
		public DelegatingLocationListener(LocationListener delegate)
		{
			this.delegate=delegate;
		}
		
		@Override
		public void onLocationChanged(Location location)
		{
			// Null fixes are logged and dropped here, so consumeLocation can assume a non-null
			// location.
			if (location==null)
			{
				LoggingUtil.e("Trackin", "NULL Tracking has been received!!!");
			}else
			{
				delegate.onLocationChanged(location);
			}
		}
		
		@Override
		public void onProviderDisabled(String provider)
		{
			delegate.onProviderDisabled(provider);
		}
		
		@Override
		public void onProviderEnabled(String provider)
		{
			delegate.onProviderEnabled(provider);
		}
		
		@Override
		public void onStatusChanged(String provider, int status, Bundle extras)
		{
			delegate.onStatusChanged(provider, status, extras);
		}
	}
	
	/**Listener for location updates**/
	private class TripLocationListener implements LocationListener
	{
		/**
		 * While true, network fixes can still reach callbacks but are not saved to the track.
		 */
		boolean gpsAvailable=false;
		int previousStatus=-1;
		/**
		 * One-off requests from getCurrentLocation; each valid fix is sent to every entry and then
		 * the list is emptied.
		 */
		private List<LocationCallback> callbacks=new ArrayList<LocationCallback>();
		private boolean running=false;
		/**
		 * A separate wrapper per provider lets each registration be removed on its own, and both
		 * feed this one listener.
		 */
		private LocationListener gpsLocationListener=new DelegatingLocationListener(this);
		private LocationListener networkLocationListener=new DelegatingLocationListener(this);
		private ArrayBlockingQueue<Location> locations = new java.util.concurrent.ArrayBlockingQueue<Location>(1000,true);
		private Timer timer;
		@Override
		public void onLocationChanged(Location location) 
		{
			consumeLocation(location);
			
		}

		
		private void consumeLocation(Location location) {
			// The fix time is replaced with the device clock so that speed checks compare times
			// from one clock across both providers.
			location.setTime(System.currentTimeMillis());
			LocationFilter filter;
			if (recording)
			{
				filter=recordingFilter;
			}else
			{
				filter=waypointFilter;
			}
			
			boolean valid=true;
			// A null filter, which happens before setup has run, lets every fix count as valid.
			if(filter==null||filter.isValid(location))
			{
				valid=true;			
			}else
			{
				valid=false;			
			}
			
			for (LocationCallback callback:callbacks)
			{
				if (callback!=null&&valid){
					callback.onDataReceived(location);
				}
			}
			
			if ( valid)
			{				
                // Outside recording, the first valid fix ends the one-off listening; while
                // recording, the providers keep running and only the answered callbacks are
                // dropped.
                if(!recording){
                    stop();
                }else{
                    callbacks.clear();
                }
				// Valid GPS fixes are always saved while recording; a network fix is saved only
				// while GPS is not reported available.
				if ("gps".equals(location.getProvider())||!gpsAvailable)
				{				
					if (recording)
					{
						LoggingUtil.d(TAG, "location accepted"+location.toString());
						trackStore.saveLocation(location, tripId);
						previousValidLocation=location;				
					}
				}
			}
			
			// Runs for rejected fixes too, so the signal level follows raw accuracy.
			updateSignalQualityForLocation(location);
			
			if (recording)
			{
				// Storing every raw fix lets the filters check a new fix against both the last fix
				// seen and the last one saved.
				previousLocation=location;
			}		
		}


		private void updateSignalQualityForLocation(Location location) 
		{
			// Example: accuracy 80 m gives 3, 250 m gives 2, 600 m gives 1; a fix without accuracy
			// leaves the level as it is.
			if (location.hasAccuracy()){
				int quality = 1;
				float accuracy=location.getAccuracy();
				if (accuracy<100)
				{
					quality=3;
				}
				else 
				if (accuracy<500)
				{
					quality=2;
				}					
				
				updateSignalQuality(quality);
			}
		}
		
		@Override
		public void onStatusChanged(String provider, int status, Bundle extras) 
		{
			// Only GPS transitions change availability, but previousStatus is stored for every
			// provider, so what counts as a change depends on the last status from any provider.
			if ("gps".equals(provider)&&previousStatus!=status)
			{
				if (status==LocationProvider.AVAILABLE)
				{
					gpsAvailable=true;
					updateSignalQuality(0);
					if (previousLocation!=null){
						updateSignalQualityForLocation(previousLocation);
					}else if (previousValidLocation!=null){
						updateSignalQualityForLocation(previousValidLocation);
					}
				}else
				{
					gpsAvailable=false;
					if (status==LocationProvider.TEMPORARILY_UNAVAILABLE)
					{
						updateSignalQuality(0);
					}
					if (status==LocationProvider.OUT_OF_SERVICE)
					{
						updateSignalQuality(-1);
					}
				}
			}
			previousStatus=status;
			
		}
		
		@Override
		public void onProviderEnabled(String provider) 
		{
			if ("gps".equals(provider))
			{
				gpsAvailable=true;
				updateSignalQuality(0);
			}
			
		}
		
		@Override
		public void onProviderDisabled(String provider) 
		{
			if ("gps".equals(provider))
			{
				gpsAvailable=false;
				updateSignalQuality(-1);
			}
		}
		
		public void start()
		{
			start(null,0);
		
		}
		
		/**
		 * Providers are registered only when the listener is not already running; later calls just
		 * add callbacks, so the intervals chosen at that first start stay in force. Each timeout
		 * is a task on one shared daemon timer: if its callback is still pending it gets
		 * onDataUnavailable, and if no callbacks remain outside recording, the listener stops.
		 */
		public synchronized void start(final LocationCallback callback,long timeout)
		{		
			if (!running)
			{
				// Announces the searching level before any fix arrives.
				updateSignalQuality(0);
			}
			
			if (timeout!=0&&callback==null)
			{
				throw new IllegalArgumentException("TrackRouteServiceImpl.TripLocationListener: timeout set without callback!");
			}
			
			if (callback!=null)
			{
				callbacks.add(callback);
				if (timeout!=0)
				{
					if (timer==null)
					{
						timer=new Timer(true);
					}
					
					timer.schedule(new TimerTask() {
						
						@Override
						public void run() {
							if (callbacks.remove(callback))
							{
								callback.onDataUnavailable();
							}
							if (callbacks.isEmpty()&&!recording)
							{
								locationListener.stop();
							}
							
						}
					}, timeout);
				}
			}
			
			if (!running)
			{
				long minUpdateInterval=getMinRecordingInterval();
				float minUpdateDistance=getMinUpdateDistance();
					
				LoggingUtil.i("GPS recording frequency: ",String.valueOf(minUpdateInterval));
				LoggingUtil.i("GPS recording distance: ",String.valueOf(minUpdateDistance));
				///If not recording then listen for location as often as possible
				if (!recording)
				{
					// Zero time and zero distance ask the providers for fixes as often as they can
					// deliver them.
					minUpdateInterval=0;
					minUpdateDistance=0;
				}
				
				consumerThread=new Thread(consumer);
				consumerThread.start();
				locationManager.requestLocationUpdates(
						LocationManager.GPS_PROVIDER,
						minUpdateInterval, minUpdateDistance, gpsLocationListener);
				
				locationManager.requestLocationUpdates(
						LocationManager.NETWORK_PROVIDER,
						minUpdateInterval, minUpdateDistance, networkLocationListener);
			}
			
			running=true;	
		}
		
		private long getMinRecordingInterval() {
			// The setting is passed to requestLocationUpdates as its minimum time between updates,
			// in milliseconds.
			return new GeneralSettingsMapper(context).getRecordingFrequency().intValue();
		}
		
		/**
		 * Distance which should be passed between 2 locations to enable notification.
		 */
		private float getMinUpdateDistance() {
			// Passed to requestLocationUpdates as its minimum distance in metres.
			return new GeneralSettingsMapper(context).getMinDistanceBetweenSuccessivePoints().intValue();
		}

		/**
		 * Called from consumeLocation, from a timeout task and from stopTracking. running is
		 * cleared before the interrupt so the consumer loop does not take another turn. The forced
		 * -2 broadcast reaches listeners even within the throttle window.
		 */
		public synchronized void stop()
		{
			running=false;
			if (consumerThread!=null)
			{
				consumerThread.interrupt();
				consumerThread=null;
			}
			if (timer!=null)
			{
				timer.cancel();
				timer=null;
			}
			updateSignalQuality(-2,true);
			locationManager.removeUpdates(gpsLocationListener);
			locationManager.removeUpdates(networkLocationListener);
			gpsAvailable=false;
			callbacks.clear();
		}
		
		private class LocationConsumer implements Runnable
		{

			@Override
			public void run() {
				
				LoggingUtil.d(TAG, "Location consumer has been started");
				// running is checked on each turn; errors other than an interrupt are logged and
				// the loop goes on.
				while(running)
				try {
					// take blocks until a location is queued; an interrupt from stop ends the
					// loop.
					Location location=locations.take();
					consumeLocation(location);
				} catch (InterruptedException e) {
					break;
				}catch(Throwable t)
				{
					LoggingUtil.logApplicationError(t);
				}
				
				LoggingUtil.d(TAG, "Location consumer has exit.");
				
				
			}			
				
		}
		private LocationConsumer consumer=new LocationConsumer();
		private Thread consumerThread;
					
	}
	
	
	/**
	 * The pending intent reopens the main menu; the notification uses the default vibration.
	 */
	private Notification createStartNotification(Intent intent)
	{
		PendingIntent   pendingIntent = PendingIntent.getActivity(context, 0, intent,0);
		intent.setFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP);
			Notification notificationStart=new Notification.Builder(context)
				.setSmallIcon(R.drawable.track_route_on_icon)
				.setContentText(context.getString(R.string.Notification_message))
				.setSubText(context.getResources().getString(R.string.Notification_text))
				.setDefaults(Notification.DEFAULT_VIBRATE)
				.setContentTitle(context.getResources().getString(R.string.Notification_title))
				.setContentIntent(pendingIntent)
				.build();
		
		return notificationStart;
	}
	

	/**
	 * Thresholds are accuracy radii in metres: network fixes must be under 4000 and all other
	 * providers under 200. Example: a GPS fix at 250 m is rejected, but a network fix at 250 m
	 * passes.
	 */
	public static class AccuracyFilter extends BaseFilter {

		

		private static final int GPS_ACCURACY_MIN_LIMIT = 200;
		private static final int GSM_ACCURACY_MIN_LIMIT = 4000;

		public AccuracyFilter()
		{
			super();
		}

		@Override
		public boolean matchFilter(Location location)
		{
			boolean match=location.getAccuracy()<GPS_ACCURACY_MIN_LIMIT;
			if (LocationManager.NETWORK_PROVIDER.equals(location.getProvider()))
			{
				match=location.getAccuracy()<GSM_ACCURACY_MIN_LIMIT;
			}
			if (!match)
			{
				LoggingUtil.d(TAG, "AccuracyFilter: location rejected"+location.toString());
			}
			return match;			
		}

		
	}

	/**
	 * isValid accepts or rejects one fix, and getStatistics reports how that filter has treated
	 * the fixes it has seen so far.
	 */
	private interface LocationFilter {

		boolean isValid(Location location);

		String getStatistics();
	}
	
	/**
	 * Since it stops at the first rejection, a later filter's hit count covers only fixes that
	 * passed the earlier ones.
	 */
	private class ChainFilter implements LocationFilter
	{
		private List<LocationFilter> filters;
		
		public ChainFilter(List<LocationFilter> filters) {
			super();
			this.filters=filters;
			
		}

		@Override
		public boolean isValid(Location location) 
		{			
			for (LocationFilter filter:filters)
			{
				if (!filter.isValid(location))
				{
					return false;
				}
			}
			return true;			
		}

		@Override
		public String getStatistics() 
		{
			StringBuilder sb=new StringBuilder();
			for (LocationFilter filter:filters)
			{
				sb.append(filter.getStatistics());
				// The line ends work both as plain text and as HTML.
				sb.append("\n<br>");
			}
			return sb.toString();
		}
	}
	
	/**
	 * isValid is final so every subclass keeps the same counters; example: 10 hits with 7 accepted
	 * reports Rejected: 3.
	 */
	private static abstract class BaseFilter implements LocationFilter
	{
		int hits;
		int accepted;

		@Override
		public String getStatistics() 
		{
			
			return getClass().getSimpleName()+": Hits: "+hits+", Accepted: "+accepted+", Rejected: "+(hits-accepted);
		}

		@Override
		public final boolean isValid(Location currectLocation) 
		{	
			hits++;
			boolean result=matchFilter(currectLocation);
			if (result)
			{
				accepted++;
			}
			return result;
		}
		
		protected abstract boolean matchFilter(Location currectLocation);

	}
	
	
	/**
	 * Speed is metres divided by seconds between fix times, and must stay under 100 m/s; example:
	 * 500 m in 4 s is 125 m/s, so the fix is rejected. A zero or negative time gap also rejects.
	 * When the last raw and last saved fixes are more than an hour apart, the distance from the
	 * saved fix is also checked against the time since the raw fix.
	 */
	private class SpeedLocationFilter extends BaseFilter
	{
		private static final int MAX_SPEED_THRESOLD = 100;
		@Override
		public boolean matchFilter(Location location) 
		{
			boolean result=true;
			if (previousValidLocation!=null)
			{
				result=(location.getTime()-previousValidLocation.getTime())>0
						&&
				location.distanceTo(previousValidLocation)/( (location.getTime()-previousValidLocation.getTime())/1000f)<MAX_SPEED_THRESOLD;
				
			}
			
			if (result&&previousLocation!=null)
			{
				result=(location.getTime()-previousLocation.getTime())>0
						&& 
				(location.distanceTo(previousLocation)/((location.getTime()-previousLocation.getTime())/1000f))<MAX_SPEED_THRESOLD;
			}
			
			if (result&&previousLocation!=null&&previousValidLocation!=null)
			{//checking speed between extremes
				if (Math.abs(previousLocation.getTime()-previousValidLocation.getTime())>MILLIS_IN_HOUR)
				{
					result=(location.getTime()-previousLocation.getTime())>0
							&&
					location.distanceTo(previousValidLocation)/((location.getTime()-previousLocation.getTime())/1000f)<MAX_SPEED_THRESOLD;
				}
			}
			
			if (!result)
			{
				LoggingUtil.d(TAG, "SpeedLocationFilter: location rejected"+location.toString());
			}
			return result;
		}
		}
	
	private static final int MILLIS_IN_HOUR=1000 * 60 * 60;


	/**
	 * Unless the new fix is more precise than the last raw fix, it must lie farther from both the
	 * last saved and the last raw fix than its own accuracy radius; example: accuracy 20 m after a
	 * 15 m move is rejected.
	 */
	private class DistanceAccuracyLocationFilter extends BaseFilter
	{			
		@Override
		public boolean matchFilter(Location location) 
		{
			boolean result=true;
			boolean betterAccuracy=false;
			if (previousValidLocation!=null&&previousValidLocation.hasAccuracy()&&location.hasAccuracy())
			{
				betterAccuracy=location.getAccuracy()<previousLocation.getAccuracy();
			}
			
			if (!betterAccuracy)
			{
				if (previousValidLocation!=null&&location.hasAccuracy())
				{
					result=(location.getAccuracy()<previousValidLocation.distanceTo(location));
				}
				if (result&&previousLocation!=null&&location.hasAccuracy())
				{
					result=(location.getAccuracy()<previousLocation.distanceTo(location));		
				}
			}
			if (!result)
			{
				LoggingUtil.d(TAG, "DistanceAccuracyLocationFilter: location rejected"+location.toString());
			}
			return result;
		}
	}


	/**
	 * Applies only between two GPS fixes that both lack speed. The new fix is rejected if it lies
	 * inside the larger of the two accuracy radii; example: radii 10 and 30 m with 25 m between
	 * them is rejected.
	 */
	private class AccuracyCircleFilter extends BaseFilter {

		@Override
		protected boolean matchFilter(Location currentLocation) 
		{	
			boolean match=true;
			
			if ("gps".equals(currentLocation.getProvider())&&
					previousValidLocation!=null
					&&"gps".endsWith(previousValidLocation.getProvider())
					&&!currentLocation.hasSpeed()
					&&!previousValidLocation.hasSpeed())
			{
				float accuracy=Math.max(currentLocation.getAccuracy(), previousValidLocation.getAccuracy());
				match=!(currentLocation.distanceTo(previousValidLocation)<accuracy);
			}
			if (!match)
			{
				LoggingUtil.d(TAG, "AccuracyCircleFilter: location rejected"+currentLocation.toString());
			}
			return match;
		}
	}
	
	/**
	 * Rejects altitudes below -200. When the last raw fix and this one are both below zero, it
	 * also rejects a jump of more than 50; example: -10 then -70 is a 60 jump, so the fix is
	 * rejected.
	 */
	private class AltitudeFilder extends BaseFilter
	{
		private static final int MIN_ALTITUDE_THRESHOLD = -200;

		@Override
		protected boolean matchFilter(Location currentLocation) {
			boolean ret=true;
			if (currentLocation.hasAltitude())
			{
				if (currentLocation.getAltitude()<MIN_ALTITUDE_THRESHOLD)
				{
					ret=false;
				}
			}
			if (ret)
			{
				if (previousLocation!=null&&previousLocation.hasAltitude()&&previousLocation.getAltitude()<0)
				{
					if (currentLocation.getAltitude()<0)
					{
						double difference=previousLocation.getAltitude()-currentLocation.getAltitude();
						//failing when both altitudes are negative and differ by more than 50
						if (Math.abs(difference)>50)
						{
							ret=false;
						}
					}
				}				
			}
			if (!ret)
			{
				LoggingUtil.d(TAG, "AltitudeFilder: location rejected: "+currentLocation.toString());
			}
			return ret;
		}
	}
	
	public class TrackRouteServiceBinder extends Binder
	{
		/**
		 * Package-private, so only classes in this package can reach the service through the bound
		 * binder.
		 */
		TrackRouteServiceImpl  getService()  
	    {
	        return TrackRouteServiceImpl.this;
	    }
	}
	
}
