/*
 * Keeps one process-wide binding to MediaService and hands out an IMediaService proxy that
 * forwards to the bound service once it is connected. startService creates the singleton and
 * binds. onServiceConnected then fills in the proxy target, the binder, the service pid and a
 * death link, while a disconnect or binder death clears that state through cleanupInstances.
 * getService checks that the binder is alive and, when no bind is pending, kills the old process
 * by pid and binds again. stopService unbinds, stops and kills the service, then drops the
 * singleton.
 */
package com.fenlatro.mobile.tripjournal.services;

import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.os.IBinder;
import android.os.RemoteException;

import com.fenlatro.mobile.tripjournal.common.LoggingUtil;

public class MediaServiceClient {
	private static final String TAG = "MediaServiceBinder";
	/**
	 * Created by startService and set back to null by stopService.
	 */
	private static MediaServiceClient INSTANCE = null;
	
	private MediaServiceProxy serviceProxy;
	private ServiceConnection serviceConnection;
	private IBinder binder;
	private IBinder.DeathRecipient deathRecipient;
	/**
	 * Pid reported by the service after connecting; it is null before then and after cleanup, and
	 * killService does nothing while it is null.
	 */
	private Integer servicePid;
	/**
	 * True from a successful bindService until onServiceConnected or cleanup; while it is set,
	 * _getService does not restart. It is volatile because the connection callbacks write it.
	 */
	private volatile boolean bindPending;
	
	private MediaServiceClient() {}
	
	public synchronized static void startService(Context context) {
		if(INSTANCE == null) {
			INSTANCE = new MediaServiceClient();
		}
		INSTANCE._startService(context);
	}
	
	private synchronized void _startService(Context context) {
		context = context.getApplicationContext();
		try {
			// A fresh proxy with no target is available at once; its calls return null or 0 until
			// onServiceConnected sets target.
			serviceProxy = new MediaServiceProxy();
			serviceConnection = new ServiceConnection() {

				@Override
				public void onServiceDisconnected(ComponentName name) {
					LoggingUtil.e(TAG, "Service has been disconnected!!");
					cleanupInstances();
				}

				@Override
				public void onServiceConnected(ComponentName name,
						IBinder iservice) {
					IMediaService service = IMediaService.Stub.asInterface(iservice);
					binder = iservice;
					bindPending = false;
					
					if(serviceProxy == null) {
						serviceProxy = new MediaServiceProxy();
					}
					// Setting target on the existing proxy makes a proxy already handed out by
					// getService start forwarding.
					serviceProxy.target = service;
					
					deathRecipient = new IBinder.DeathRecipient() {
						@Override
						public void binderDied() {
							LoggingUtil.e(TAG, "Service has been died!!");
							cleanupInstances();
						}
					};
					
					try {
						// The pid is requested through the proxy, so it comes from the service
						// process. A failure here leaves servicePid null and no death link, but
						// the proxy still forwards.
						servicePid = serviceProxy.getPid();
						binder.linkToDeath(deathRecipient, 1);
					} catch (Throwable e1) {
						LoggingUtil.e(TAG, "Could not connect to get binder state.");
					}
					LoggingUtil.i(TAG, "Service has been started!!");
				}
			};
			Intent serviceIntent = new Intent(context, MediaService.class);
			boolean result = context.bindService(serviceIntent, serviceConnection,
					Context.BIND_AUTO_CREATE);
			// bindPending stays false when binding fails, so the next getService call tries again.
			bindPending = result;
			if (!result)
				LoggingUtil.e(TAG, "Could not bind MediaService");
		} catch (Throwable e) {
			LoggingUtil.e(TAG, "Error starting the external serviceProxy.", e);
		}
	}
	
	private void killService() {
		if(servicePid != null) {
			try {
				LoggingUtil.i(TAG, "Killing the MediaService process.");
				android.os.Process.killProcess(servicePid);
				LoggingUtil.i(TAG, "MediaService process is killed.");
			} catch (Throwable e) {
				LoggingUtil.e(TAG, "Can not kill the MediaService process.", e);
			}
		}
	}
	
	private void cleanupInstances() {
		// Unlinks only when a binder was stored, then resets every field so _getService sees no
		// proxy and restarts.
		if(binder != null) {
			try {
				binder.unlinkToDeath(deathRecipient, 1);
			} catch (Throwable e) {
				LoggingUtil.e(TAG, "Could not discconnect from binder.");
			}
		}
		binder = null;
		serviceProxy = null;
		deathRecipient = null;
		servicePid = null;
		bindPending = false;
	}

	public static void stopService(Context context) {
		if(INSTANCE != null) {
			INSTANCE._stopService(context);
		}
		// INSTANCE is cleared even if it was already null, so the next getService builds a new
		// client.
		INSTANCE = null;
	}
	
	private synchronized void _stopService(Context context) {
		context = context.getApplicationContext();
		try {

			LoggingUtil.d(TAG, "Stoping external serviceProxy");
			if(serviceConnection != null) {
				context.unbindService(serviceConnection);
				Intent serviceIntent = new Intent(context, MediaService.class);
				context.stopService(serviceIntent);
			}
		} catch (Throwable e) {
			LoggingUtil.e(TAG, "Could not stop the external serviceProxy.", e);
		} finally {
			// Kill and cleanup run in finally, so they happen even if unbinding throws.
			// killService must come first, because cleanupInstances clears servicePid.
			killService();
			cleanupInstances();
			serviceConnection = null;
		}
	}
	
	public static synchronized IMediaService getService(Context context) {
		if(INSTANCE == null) {
			startService(context);
		}
		return INSTANCE._getService(context);
	}
	
	/**
	 * Returns the current proxy, which can be null or not yet connected. Example: after binder
	 * death, cleanupInstances has nulled serviceProxy, so !bindPending and serviceProxy == null
	 * trigger a kill and a new bind, and the fresh proxy from _startService is returned with no
	 * target yet.
	 */
	private synchronized IMediaService _getService(Context context) {
		boolean isRunning = false;
		if(binder != null) {
			try {
				isRunning = binder.isBinderAlive();
			} catch (Throwable e) {
				// nothing, will restart below
			}
		}
		if (!bindPending && (serviceProxy == null || !isRunning)) {
			killService();
			LoggingUtil.logApplicationMessage("Could not connect to the external serviceProxy!");
			LoggingUtil.e(TAG, "Could not connect to the external serviceProxy! Let's try to restart it!");
			startService(context);
		}

		return serviceProxy;
	}
	
	/**
	 * Forwards each call to target once connected; before that it logs a warning and returns 0 or
	 * null.
	 */
	private static class MediaServiceProxy implements IMediaService {
		private static final String TAG = "MediaServiceProxy";
		private IMediaService target;
		
		@Override
		public int getPid() throws RemoteException {
			int result = 0;
			if(target != null) {
				result = target.getPid();
			} else {
				LoggingUtil.w(TAG, "getPid: MediaService is not yet initialized!");
			}
			return result;
		}
		
		@Override
		public String getVideoFrame(String videoPath) throws RemoteException {
			String result = null;
			if(target != null) {
				result = target.getVideoFrame(videoPath);
			} else {
				LoggingUtil.w(TAG, "getVideoFrame: MediaService is not yet initialized!");
			}
			return result;
		}

		@Override
		public String scale(String fileName, int width, int height, int quality, boolean fixSize) throws RemoteException {
			String result = null;
			if(target != null) {
				result = target.scale(fileName, width, height, quality, fixSize);
			} else {
				LoggingUtil.w(TAG, "scale: MediaService is not yet initialized!");
			}
			return result;
		}

		@Override
		public IBinder asBinder() {
			IBinder result = null;
			if(target != null) {
				result = target.asBinder();
			} else {
				LoggingUtil.w(TAG, "asBinder: MediaService is not yet initialized!");
			}
			return result;
		}
	}
}
