package com.fenlatro.mobile.tripjournal.menu;

import android.content.Context;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;

import com.fenlatro.mobile.tripjournal.common.LoggingUtil;

/**
 * Keeps two values in private preferences: whether the rating popup should still be shown, and the
 * last recorded application version code.
 */
public class MarketRatingManager 
{
	private static final String DISPLAY_MARKET_RATING_POPUP_PREFERENCE_NAME = 
		"DISPLAY_MARKET_RATING_POPUP_PREFERENCE";
	private static final String DISPLAY_MARKET_RATING_DIALOG = "DISPLAY_MARKET_RATING_DIALOG";
	/**
	 * These file and key names match those in ReleaseNotesManager, so both classes read and write
	 * the same stored version code. removePreferences in either class clears it for both.
	 */
	private static final String VERSION_CODE_PREFERENCES_NAME = "VERSION_CODE_PREFERENCE";
	private static final String VERSION_CODE = "VERSION_CODE";
	private static final String TRIP_JOURNAL_NAME = "Trip Journal";
	private static final String TAG = "MarketRatingManager";
	
	private Context context;
	
	/**
	 * Creates the instance to be used for an activity. 
	 * 
	 * @param context			The activity context.
	 */
	public MarketRatingManager(Context context)
	{
		this.context = context;
	}
	
	/**
	 * Updates the display the rating popup flag to false.
	 */
	public void updateDisplayMarketRatingPopup()
	{
		SharedPreferences.Editor editor = 
			context.getSharedPreferences(DISPLAY_MARKET_RATING_POPUP_PREFERENCE_NAME,
					Context.MODE_PRIVATE).edit();
		editor.putBoolean(DISPLAY_MARKET_RATING_DIALOG, false);
		// commit writes synchronously, so the flag is stored by the time this returns.
		editor.commit();
		LoggingUtil.d(TAG, "Setting the display market rating flag to false...");
	}
	
	/**
	 * Determines if the rating popup shall be displayed.
	 * 
	 * @return 			True if the popup window shall be displayed, false otherwise.
	 */
	public boolean shouldDisplayRatingPopup()
	{
		SharedPreferences prefs =  context.getSharedPreferences(
				DISPLAY_MARKET_RATING_POPUP_PREFERENCE_NAME, 
				Context.MODE_PRIVATE);
			// The default is true, so the popup shows until updateDisplayMarketRatingPopup runs,
			// and shows again after removePreferences.
			return prefs.getBoolean(DISPLAY_MARKET_RATING_DIALOG, true);
	}
	
	/**
	 * Retrieves the rating popup texts.
	 * 
	 * @return				The texts as an array of string. The first element contains the application
	 * 						name and the second element contains the rating question.
	 */
	public String[] getReleaseNotes() 
	{
		 // Despite the name, these are the rating popup texts: the application name first, then
		 // the question.
		 return new String[] {TRIP_JOURNAL_NAME, "Would you please rate your Trip Journal experience?"};
	}
	
	/**
	 * Retrieves the version name of the application.
	 * @return	The version name retrieved from the package manager information or the default
	 * 			application name if the version name could not be retrieved.
	 */
	public String getApplicationVersion()
	{
		String versionName = TRIP_JOURNAL_NAME;
		try
		{
			PackageInfo packageInfo = 
				context.getPackageManager().getPackageInfo(context.getPackageName(),0);
			versionName = packageInfo.versionName;
		}
		catch (PackageManager.NameNotFoundException e)
		{
			//NOP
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
	 * @return			True if the application version code is greater than the stored one,
	 * 					false otherwise.
	 */
	public boolean isUpdateAvailable()
	{
		// With nothing stored, the stored value is 0, so any positive version counts as an update.
		// For example, installed 12 against stored 0 gives true. If the package lookup fails, the
		// installed value is 0 and this is always false.
		int versionCode = getApplicationVersionCode();
		int existingVerisonCode = getVersionCodeFromPreferences();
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
			//NOP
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
		editor.commit();
		LoggingUtil.d(TAG, "Writing the version code into preferences...");
	}
	
	/**
	 * Removes the preferences that store the version code and the flag for displaying the 
	 * rating popup.
	 */
	public void removePreferences()
	{
		// The two files are committed separately, one after the other.
		SharedPreferences.Editor editor = context.getSharedPreferences(DISPLAY_MARKET_RATING_POPUP_PREFERENCE_NAME, Context.MODE_PRIVATE).edit();
		editor.remove(DISPLAY_MARKET_RATING_DIALOG);
		editor.commit();
		editor = context.getSharedPreferences(VERSION_CODE_PREFERENCES_NAME, Context.MODE_PRIVATE).edit();
		editor.remove(VERSION_CODE);
		editor.commit();
		
		
	}
}
