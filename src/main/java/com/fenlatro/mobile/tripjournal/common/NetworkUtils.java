/*
 * Reports whether network access looks usable, optionally opening an error-message activity that
 * says why not. Mobile state is checked first, then wifi, then airplane mode, which counts against
 * the result only when wifi is not connected or connecting.
 */
package com.fenlatro.mobile.tripjournal.common;

import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.provider.Settings;

import com.fenlatro.mobile.tripjournalfull.R;

public class NetworkUtils {

	/**
	 * @return status of network connection
	 */
	public static boolean isNetworkAvailable(Context context, boolean showWarning) {
		boolean result = true; 
		ConnectivityManager connec = (ConnectivityManager) context
				.getSystemService(Context.CONNECTIVITY_SERVICE);

		android.net.NetworkInfo gsm = connec
				.getNetworkInfo(ConnectivityManager.TYPE_MOBILE);
		android.net.NetworkInfo wifi = connec
				.getNetworkInfo(ConnectivityManager.TYPE_WIFI);

		// A missing mobile NetworkInfo leaves the result true without checking wifi; a
		// disconnected mobile falls through to wifi, and a missing wifi then leaves the result
		// false.
		result = gsm == null ? result : gsm.isConnectedOrConnecting();
		result = result ? result : wifi == null ? result : wifi.isConnectedOrConnecting();
		if (!result && showWarning) {
			Intent errorActivity = IntentFactory.getInstance().createIntent(context,
					IntentFactory.ERROR_MESSAGE_ACTIVITY);
			errorActivity.putExtra(ErrorMessageActivity.MESSAGE_KEY,
					R.string.Internet_connection_problem);
			context.startActivity(errorActivity);
		}

		// The airplane check runs only after the connection check has passed, so at most one
		// warning activity starts per call.
		if (result) {
			// Unless wifi is connected, airplane mode makes the result false with its own
			// warning.
			result = !isAirplaneModeOn(context)
					|| (wifi != null && wifi.isConnectedOrConnecting());
			if (!result && showWarning) {
				Intent errorActivity = IntentFactory.getInstance().createIntent(context,
						IntentFactory.ERROR_MESSAGE_ACTIVITY);
				errorActivity.putExtra(ErrorMessageActivity.MESSAGE_KEY,
						R.string.Export_error_Airplane_mode_on);
				context.startActivity(errorActivity);
			}
		}
		return result;
	}

	public static boolean isAirplaneModeOn(Context context) {
		// Reads the system setting and treats an absent value as 0, meaning off.
		return Settings.System.getInt(context.getContentResolver(),
				Settings.System.AIRPLANE_MODE_ON, 0) != 0;
	}
}
