package com.fenlatro.mobile.tripjournal;

import android.content.Context;

import com.fenlatro.mobile.tripjournal.common.LoggingUtil;
import com.fenlatro.mobile.tripjournal.gps.TrackRouteClient;
import com.fenlatro.mobile.tripjournal.persistence.PersistenceClient;
import com.fenlatro.mobile.tripjournal.services.MediaServiceClient;

public class ApplicationInitializer
{

	/**
	 * Logging tag.
	 */
	private static final String TAG = ApplicationInitializer.class.getSimpleName();

	/**
	 * Application context.
	 */
	private final Context applicationContext;

	/**
	 * Public constructor.
	 *
	 * @param applicationContext the application context.
	 */
	public ApplicationInitializer(final Context applicationContext)
	{
		this.applicationContext = applicationContext;
	}

	/**
	 * Init application.
	 */
	public void init()
	{
		LoggingUtil.d(TAG, "Initialising the application.");
		// Runs in every process of the app, so each process gets its own persistence connection.
		PersistenceClient.connect(applicationContext);
	}

	/**
	 * Inits the components that have to run in the context of main task
	 */
	public void initMainProcess()
	{
		LoggingUtil.d(TAG, "Initialising the main process.");
		// These services start only when this method is called; TripJournalApplication calls it
		// only in the process named after the package.
		TrackRouteClient.startService(applicationContext);
		MediaServiceClient.startService(applicationContext);
	}
}
