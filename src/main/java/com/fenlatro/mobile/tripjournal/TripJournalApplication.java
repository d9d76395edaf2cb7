/*
 * Process-wide startup and storage helpers for the app. onCreate installs crash reporting, loads
 * properties, records the display size into static fields, creates the app folders and registers
 * the error handler. It then connects persistence in every process and starts the tracking and
 * media services only in the process named after the package. The termination and low-memory
 * callbacks stop those services or tracking and swallow any failure. Static helpers report whether
 * external storage is mounted and writable, and how many megabytes are free under the app folder.
 */
package com.fenlatro.mobile.tripjournal;

import android.app.ActivityManager;
import android.app.Application;
import android.content.Context;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.os.Environment;
import android.os.StatFs;
import android.view.Display;
import android.view.WindowManager;

import com.crashlytics.android.Crashlytics;
import com.fenlatro.mobile.tripjournal.common.CleanupUtils;
import com.fenlatro.mobile.tripjournal.common.ErrorHandler;
import com.fenlatro.mobile.tripjournal.common.LoggingUtil;
import com.fenlatro.mobile.tripjournal.common.PropertiesUtil;
import com.fenlatro.mobile.tripjournal.gps.TrackRouteClient;
import com.fenlatro.mobile.tripjournal.photo.image.ImageManager;
import com.fenlatro.mobile.tripjournal.services.MediaServiceClient;

import io.fabric.sdk.android.Fabric;

import java.io.File;
import java.io.IOException;
import java.util.List;

/**
 * TripJournalApplication implementation - used for initializing client libraries for services.
 *
 */
public class TripJournalApplication extends Application
{

	public static final String TRIP_JOURNAL_NAME = "TripJournal";
	/**
	 * Computed once, when the class loads, from the external storage directory path.
	 */
	public static final String APPLICATION_FOLDER = Environment.getExternalStorageDirectory().getAbsolutePath() + "/" + TRIP_JOURNAL_NAME;
	public static final String PHOTO_THUMBS_FOLDER = APPLICATION_FOLDER + "/Photos";

	private static final String TAG = TripJournalApplication.class.getSimpleName();


	/**
	 * Defaults used until onCreate overwrites both fields with the default display's size.
	 */
	public static int PHONE_SCREEN_WIDTH = 320;
	public static int PHONE_SCREEN_HEIGHT = 480;

	/**
	 * Utility method to obtain current application version
	 *
	 * @param context the application context
	 * @return the application version
	 */
	public static String getApplicationVersion( final Context context )
	{
		// Returns null when the package info lookup fails for any reason, so callers must handle a
		// null version.
		PackageManager pm = context.getPackageManager();
		String version = null;
		try
		{
			final PackageInfo packageInfo = pm.getPackageInfo( context.getPackageName(),
					PackageManager.GET_META_DATA );
			version = packageInfo.versionName;
		} catch ( Exception e )
		{
			LoggingUtil.e( TAG, "Could not determine the application version", e );
			version = null;
		}
		return version;
	}

	@Override
	public void onCreate()
	{
		super.onCreate();

		// Installed first, so that crashes in the remaining startup steps can be reported.
		Fabric.with( this, new Crashlytics() );

		PropertiesUtil.init( getApplicationContext() );

		Display display = ( ( WindowManager ) getSystemService( Context.WINDOW_SERVICE ) ).getDefaultDisplay();
		PHONE_SCREEN_HEIGHT = display.getHeight();
		PHONE_SCREEN_WIDTH = display.getWidth();

		try
		{
			// mkdirs also creates missing parents; a failure here is only logged and startup
			// continues without the folders.
			File f = new File( APPLICATION_FOLDER );
			if ( !f.exists() )
				f.mkdirs();

			f = new File( PHOTO_THUMBS_FOLDER );
			if ( !f.exists() )
				f.mkdirs();
		} catch ( final Throwable ex )
		{
			LoggingUtil.e( TAG, "Could not create application folders.", ex );
		}

		ErrorHandler.register();
		initApplication();
	}

	/**
	 * Init this application
	 */
	private void initApplication()
	{
		try
		{
			LoggingUtil.d( TAG, "Init the services" );
			ApplicationInitializer applicationInitializer = new ApplicationInitializer( getApplicationContext() );
			applicationInitializer.init();
			// Application.onCreate runs in each process of the app; services start only in the
			// main process. If getProcessName_2 throws, the catch below logs it, and persistence
			// has already been connected by init.
			if ( getPackageName().equals( getProcessName_2() ) )
			{
				applicationInitializer.initMainProcess();
			}
		} catch ( Exception e )
		{
			LoggingUtil.e( TAG, "ERROR intializing the services!!", e );
		}
	}

	/**
	 * Returns the name of the current process
	 */
	private String getProcessName_2()
	{
		ActivityManager actMgr = ( ActivityManager ) getApplicationContext().getSystemService( Context.ACTIVITY_SERVICE );
		List<ActivityManager.RunningAppProcessInfo> appList = actMgr.getRunningAppProcesses();
		for ( ActivityManager.RunningAppProcessInfo info : appList )
		{
			if ( info.pid == android.os.Process.myPid() )
			{
				return info.processName;
			}
		}

		// Reached when no running process entry has this process's pid.
		throw new UnsupportedOperationException( "Unable to retrieve the process name." );
	}

	/**
	 * Stops the media service, then the tracking service; any exception is ignored.
	 */
	@Override
	public void onTerminate()
	{
		super.onTerminate();

		try
		{
			LoggingUtil.e( TAG, "Force stoping the tracking due to Application.onTerminate" );
			LoggingUtil.logApplicationMessage( "Force stoping the tracking due to Application.onTerminate" );
			MediaServiceClient.stopService( getApplicationContext() );
			TrackRouteClient.stopService( getApplicationContext() );

		} catch ( Exception e )
		{
		}
	}

	@Override
	public void onLowMemory()
	{
		LoggingUtil.logApplicationMessage( "!!!!!!!!!!!!!!!!!!!!THE APPLICATION IS RUNNING OUT OF MEMORY!!!!!!!!" );
		LoggingUtil.e( TAG, "!!!!!!!!!!!!!!!!!!!!THE APPLICATION IS RUNNING OUT OF MEMORY!!!!!!!!" );
		// Memory is released before tracking is stopped, and super.onLowMemory is called last.
		CleanupUtils.releaseMemory();
		getResources().flushLayoutCache();

		try
		{
			LoggingUtil.e( TAG, "Force stoping the tracking due to Application.onLowMemory" );
			LoggingUtil.logApplicationMessage( "Force stoping the tracking due to Application.onLowMemory" );
			TrackRouteClient.getTrackRouteService().stopTracking();

		} catch ( Exception e )
		{
		}

		super.onLowMemory();
	}

	/**
	 * Proves write access by creating and deleting a .probe file in DCIM. It returns false if DCIM
	 * cannot be created or the file cannot be created or throws.
	 */
	private static boolean checkFsWritable()
	{
		// Create a temporary file to see whether a volume is really writeable.
		// It's important not to put it in the root directory which may have a
		// limit on the number of files.
		String directoryName = Environment.getExternalStorageDirectory().toString() + "/DCIM";
		File directory = new File( directoryName );
		if ( !directory.isDirectory() )
		{
			if ( !directory.mkdirs() )
			{
				return false;
			}
		}
		File f = new File( directoryName, ".probe" );
		try
		{
			// Remove stale file if any
			if ( f.exists() )
			{
				f.delete();
			}
			if ( !f.createNewFile() )
			{
				return false;
			}
			f.delete();
			return true;
		} catch ( IOException ex )
		{
			return false;
		}
	}

	public static boolean hasStorage()
	{
		return hasStorage( true );
	}

	/**
	 * Mounted storage counts as available when write access is not required; otherwise the probe
	 * must succeed. Read-only storage counts only when writing is not required, e.g. state
	 * "mounted_ro" with requireWriteAccess true gives false.
	 */
	public static boolean hasStorage( boolean requireWriteAccess )
	{
		String state = Environment.getExternalStorageState();
		if ( "mounted".equals( state ) )
		{
			if ( requireWriteAccess )
			{
				boolean writable = checkFsWritable();
				return writable;
			} else
			{
				return true;
			}
		} else
		{
			if ( !requireWriteAccess && "mounted_ro".equals( state ) )
			{
				return true;
			} else
			{
				return false;
			}
		}
	}

	/**
	 * Free megabytes under APPLICATION_FOLDER, or -1 when storage is absent or StatFs throws. The
	 * product is taken in float so it cannot overflow int: 1,000,000 blocks of 4096 bytes gives
	 * 4,096,000,000 / 1,048,576 = 3906.25, truncated to 3906.
	 */
	public static int getAvailableStorage()
	{
		float ret = -1;
		try
		{
			if ( ImageManager.hasStorage() )
			{
				StatFs stat = new StatFs( APPLICATION_FOLDER );
				ret = ( ( float ) stat.getAvailableBlocks() * ( float ) stat.getBlockSize() ) / 1024f / 1024f;
			}
		} catch ( Exception exception )
		{
			LoggingUtil.d( TAG, "An exception has occured", exception );
		}

		return ( int ) ret;
	}

}
