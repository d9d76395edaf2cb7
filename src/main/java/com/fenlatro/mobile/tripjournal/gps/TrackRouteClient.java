package com.fenlatro.mobile.tripjournal.gps;

import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.location.LocationManager;
import android.os.IBinder;

import com.fenlatro.mobile.tripjournal.common.LoggingUtil;

import java.util.ArrayList;
import java.util.List;

/**
 * The TrackRouteClient encapsulates the actions of connecting
 * to the Track Recording Service and getting notified about new Location updates.
 * 
 * Using the TrackRouteClient it is easy to subscribe to Track Recording Service
 * Location updates without the need to implement logic of locations processing in various activities.
 * 
 */
public class TrackRouteClient
{
	/**
	 * Process-wide client: INSTANCE and CTX are static, so one binding to the service exists at a
	 * time.
	 */
	private static final String TAG = "TrackRouteClient";
	
	private TrackRouteServiceProxy serviceProxy;
	private LocationManager locationManager;
	
	private static TrackRouteClient INSTANCE = null; 
	private static Context CTX;
	
	private ServiceConnection mConnection = new ServiceConnection() 
	{
		public void onServiceConnected(ComponentName className, IBinder service) 
		{
			// Only a binder from this process's own service can be cast; any other binder leaves
			// the proxy without a target.
			if(service instanceof TrackRouteServiceImpl.TrackRouteServiceBinder)
			{
				TrackRouteServiceImpl.TrackRouteServiceBinder serviceBinder = (TrackRouteServiceImpl.TrackRouteServiceBinder)service;
				
				TrackRouteService routeService = serviceBinder.getService();
				routeService.setup(locationManager, CTX);
				
				// The service is wrapped in a logging proxy before it becomes the target, so calls
				// through the client are logged.
				TrackRouteService routeServiceProxy = LoggingUtil.getLoggingProxy(TrackRouteService.class, routeService);
				
				if(serviceProxy == null)
				{
					serviceProxy = new TrackRouteServiceProxy();
				}
				
				// Setting the target also hands over listeners queued while the service was not
				// yet bound.
				serviceProxy.setTarget(routeServiceProxy);
				LoggingUtil.i(TAG, "Track route has been started");
			}
			else
			{
				LoggingUtil.e(TAG, "Invalid binder for Track Route Service.");
			}
		}

		public void onServiceDisconnected(ComponentName className) 
		{
			// This is called when the connection with the service has been
			// unexpectedly disconnected -- that is, its process crashed.
			serviceProxy.target = null;
			LoggingUtil.e(TAG, "Tracking service has been stoped");
		}
	};
		
	private TrackRouteClient()
	{
	}	
	
	/**
	 * The Track Recording Service will be started and connected as a single instance here.
	 * 
	 * @param context the activity context to start the service.
	 */
	public static void startService(Context context)
	{
		// A second call while an instance exists is ignored, even with a different context.
		if(INSTANCE == null && context != null)
		{
			// The context passed first is kept in CTX and used later by getTrackRouteService to
			// rebind.
			INSTANCE = new TrackRouteClient();
			CTX = context;
            
			INSTANCE.serviceProxy = new TrackRouteServiceProxy();
			INSTANCE.locationManager = (LocationManager) context.getSystemService(Context.LOCATION_SERVICE);
			
            //Always provide ApplicationContext if you want Activity independent actions.
            Context appContext = context.getApplicationContext();
            
            // Establish a connection with the service.  We use an explicit
            // class name because we want a specific service implementation that
            // we know will be running in our own process (and thus won't be
            // supporting component replacement by other
            // applications).
            appContext.bindService(new Intent(appContext, TrackRouteServiceImpl.class), INSTANCE.mConnection, Context.BIND_AUTO_CREATE);
		}
	}
	
	/**
	 * Makes currently running Track Recording Service Unbound and if there are no further clients 
	 * the service should be also Stopped.
	 * 
	 * @param context the activity context to stop the service.
	 */
	public static void stopService(Context context)
	{
		if(INSTANCE != null)
		{
			// With no proxy the service is neither stopped nor unbound; the instance is still
			// cleared.
			if(INSTANCE.serviceProxy != null) 
			{
				// Tracking is stopped before unbinding, while the target can still be reached.
				INSTANCE.serviceProxy.stopTracking();
				INSTANCE._stopService(context);
				LoggingUtil.i(TAG, "Tracking service has be stopped!");
			}
			
			INSTANCE = null;
		}
	}
	
	private void _stopService(Context context) 
	{
		Context appContext = context.getApplicationContext();
		try 
		{
			LoggingUtil.d(TAG, "Stoping tracking  service");
			if (mConnection != null) 
			{
				appContext.unbindService(mConnection);
				appContext.stopService(new Intent(appContext, TrackRouteServiceImpl.class));
			}
		} 
		catch(Throwable t)
		{
			LoggingUtil.e(TAG, "Could not stop the tracking service.", t);
		} 
		finally 
		{
			// Cleared even if unbinding fails, so this instance cannot be used again.
			mConnection = null;
			serviceProxy = null;
			INSTANCE = null;						
		}
	}
		
	/**
	 * Retrieves the TrackRouteService instance.
	 * 
	 * @return reference to the bounded TrackRouteService
	 */
	public static TrackRouteService getTrackRouteService()
	{
		// A restart is only attempted when no instance or target exists; binding is asynchronous,
		// so the returned proxy may still be unconnected.
		if(INSTANCE == null || INSTANCE.serviceProxy == null || !INSTANCE.serviceProxy.isConnected())
		{
			LoggingUtil.e(TAG, "The TrackRouteService is not yet initialized.");
			if(CTX != null)
			{
				startService(CTX);
			}
		}
		
		// Throws if INSTANCE is null and CTX was never set.
		return INSTANCE.serviceProxy;
	}
	
	/**
	 * TrackRouteService proxy that provides queuing if the target service is not yet initialized.
	 */
	private static class TrackRouteServiceProxy implements TrackRouteService
	{
		private static final String TAG = "TrackRouteServiceProxy";
		
		private TrackRouteService target;
		private List<SignalListener> unregisteredListener = new ArrayList<SignalListener>();

		public void setTarget(TrackRouteService target)
		{
			this.target = target;
			
			if(target != null)
			{
				for(SignalListener listener : unregisteredListener)
				{
					target.addSignalListener(listener);
				}
				
				// Queued listeners are handed over once and not kept for a later target.
				unregisteredListener.clear();
			}
		}
		
		@Override
		public void addSignalListener(SignalListener listener) 
		{
			if(target != null)
			{
				target.addSignalListener(listener);
			}
			else
			{
				unregisteredListener.add(listener);
				LoggingUtil.w(TAG, "addSignalListener: Target TrackRouteService is not yet initialized");
			}
		}

		@Override
		public void getCurrentLocation(LocationCallback locationCallback, long timeout) 
		{
			if(target != null)
			{
				target.getCurrentLocation(locationCallback, timeout);
			}
			else
			{
				LoggingUtil.w(TAG, "getCurrentLocation: Target TrackRouteService is not yet initialized");
			}
		}

		@Override
		public boolean isRecording() 
		{
			if(target != null)
			{
				return target.isRecording();
			}
			else
			{
				LoggingUtil.w(TAG, "isRecording: Target TrackRouteService is not yet initialized");
				return false;
			}
		}

		@Override
		public void removeSignalListener(SignalListener listener) 
		{
			if(target != null)
			{
				target.removeSignalListener(listener);
			}
			else
			{
				LoggingUtil.w(TAG, "removeSignalListener: Target TrackRouteService is not yet initialized");
			}
		}

		@Override
		public void setup(LocationManager locationManager, Context context) 
		{
			if(target != null)
			{
				target.setup(locationManager, context);
			}
			else
			{
				LoggingUtil.w(TAG, "setup: Target TrackRouteService is not yet initialized");
			}
		}

		@Override
		public void startTracking(int tripId) 
		{
			if(target != null)
			{
				target.startTracking(tripId);
			}
			else
			{
				LoggingUtil.w(TAG, "startTracking: Target TrackRouteService is not yet initialized");
			}
		}

		@Override
		public void stopTracking() 
		{
			if(target != null)
			{
				target.stopTracking();
			}
			else
			{
				LoggingUtil.w(TAG, "stopTracking: Target TrackRouteService is not yet initialized");
			}
		}		
		
		public boolean isConnected()
		{
			return target != null;
		}
	}
}
