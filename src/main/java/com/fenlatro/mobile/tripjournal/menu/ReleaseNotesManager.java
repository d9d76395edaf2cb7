package com.fenlatro.mobile.tripjournal.menu;

import android.content.Context;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;

import com.fenlatro.mobile.tripjournal.common.LoggingUtil;
import com.fenlatro.mobile.tripjournalfull.R;

/**
 * Keeps two values in private preferences: whether the release notes should still be shown, and
 * the last recorded application version code.
 */
public class ReleaseNotesManager 
{
	private static final String DISPLAY_RELEASE_NOTES_PREFERENCES_NAME = "RELEASE_NOTES_PREFERENCE";
	private static final String DISPLAY_RELEASE_NOTES = "DISPLAY_RELEASE_NOTES";
	/**
	 * These file and key names match those in MarketRatingManager, so both classes share one
	 * stored version code. Writing or removing it here affects that class too.
	 */
	private static final String VERSION_CODE_PREFERENCES_NAME = "VERSION_CODE_PREFERENCE";
	private static final String VERSION_CODE = "VERSION_CODE";
	private static final String TRIP_JOURNAL_DEFAULT_RELEASE_VERSION = "Trip Journal ";
	
	private Context context;
	
	/**
	 * Creates the instance to be used for an activity. 
	 * 
	 * @param context			The activity context.
	 */
	public ReleaseNotesManager(Context context)
	{
		this.context = context;
	}
	
	/**
	 * Updates the display release notes flag to false.
	 */
	public void updateDisplayReleaseNotes()
	{
		SharedPreferences.Editor editor = context.getSharedPreferences(DISPLAY_RELEASE_NOTES_PREFERENCES_NAME, Context.MODE_PRIVATE).edit();
		editor.putBoolean(DISPLAY_RELEASE_NOTES, false);
		editor.commit();
		LoggingUtil.d("ReleaseNotesManager", "Setting the display release notes flag to false...");
	}
	
	/**
	 * Determines if the release notes shall be displayed.
	 * 
	 * @return 			True if the release notes shall be displayed, false otherwise.
	 */
	public boolean shouldDisplayReleaseNotes()
	{
		SharedPreferences prefs =  context.getSharedPreferences(DISPLAY_RELEASE_NOTES_PREFERENCES_NAME, Context.MODE_PRIVATE);
			// The default is true, so the notes show until updateDisplayReleaseNotes runs, and
			// show again after removePreferences.
			return prefs.getBoolean(DISPLAY_RELEASE_NOTES, true);
	}
	
	/**
	 * Retrieves the release notes.
	 * 
	 * @return				The release notes as an array of string. The first element  contains the version
	 * 						number and the subsequent elements contain the release notes.
	 */
	public String[] getReleaseNotes() 
	{

		 // The first element joins the prefix and the version name. For example, version name
		 // "2.1" gives "Trip Journal 2.1".
		 return new String[] {TRIP_JOURNAL_DEFAULT_RELEASE_VERSION + getApplicationVersion(), context.getString(R.string.Release_notes)};
		
	}
	
	/**
	 * Retrieves the version name of the application.
	 * @return	The version name retrieved from the package manager information or the default
	 * 			Trip Journal name if the version name could not be retrieved.
	 */
	public String getApplicationVersion()
	{
		String versionName = TRIP_JOURNAL_DEFAULT_RELEASE_VERSION;
		try
		{
			PackageInfo packageInfo = 
				context.getPackageManager().getPackageInfo(context.getPackageName(),0);
			versionName = packageInfo.versionName;
		}
		catch (PackageManager.NameNotFoundException e)
		{
			
		}
		return versionName;		
	}
	
	/**
	 * Retrieves the version code of the application from the preferences file.
	 * 
	 * @return			The version code or 0 if it was not set before.
	 */
	public int getVersionCodeFromPreferences()
	{	
		return context.getSharedPreferences(VERSION_CODE_PREFERENCES_NAME, Context.MODE_PRIVATE).getInt(VERSION_CODE, 0); 
	}
	
	/**
	 * Checks if the application was updated.
	 * 
	 * @return			True if an update was performed that requires to display the release notes,
	 * 					false otherwise.
	 */
	public boolean isUpdateAvailable()
	{
		int versionCode = getApplicationVersionCode();
		int existingVerisonCode = getVersionCodeFromPreferences();
		// With nothing stored, any positive installed version code counts as an update. A failed
		// package lookup yields 0, which is never greater.
		return versionCode > existingVerisonCode;
	}
	
	/**
	 * Retrieves the version code of the application.
	 * 
	 * @return			The version code or 0 if the package information could not be retrieved.
	 */
	private int getApplicationVersionCode()
	{
		int versionCode = 0;
		try
		{
			PackageInfo packageInfo = context.getPackageManager().getPackageInfo(context.getPackageName(),0);
			versionCode = packageInfo.versionCode;
		}
		catch (PackageManager.NameNotFoundException e)
		{
			
		}
		return versionCode;
	}
	
	/**
	 * Updates the application version code into the preferences file.
	 */
	public void updateApplicationVersion()
	{
		SharedPreferences.Editor editor = context.getSharedPreferences(VERSION_CODE_PREFERENCES_NAME, Context.MODE_PRIVATE).edit();
		editor.putInt(VERSION_CODE, getApplicationVersionCode());
		// commit writes synchronously, so a later isUpdateAvailable in either manager sees the new
		// value.
		editor.commit();
		LoggingUtil.d("ReleaseNotesManager", "Writing the version code into preferences...");
	}
	
	/**
	 * Removes the preferences that store the version code and the flag for displaying the 
	 * release notes.
	 */
	public void removePreferences()
	{
		SharedPreferences.Editor editor = context.getSharedPreferences(DISPLAY_RELEASE_NOTES_PREFERENCES_NAME, Context.MODE_PRIVATE).edit();
		editor.remove(DISPLAY_RELEASE_NOTES);
		editor.commit();
		editor = context.getSharedPreferences(VERSION_CODE_PREFERENCES_NAME, Context.MODE_PRIVATE).edit();
		editor.remove(VERSION_CODE);
		editor.commit();
	}

}
