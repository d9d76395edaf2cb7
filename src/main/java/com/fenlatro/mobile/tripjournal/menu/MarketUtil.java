/*
 * Sends the user to this app's own details page in the market app, building the market URI from
 * the activity's package name.
 */
package com.fenlatro.mobile.tripjournal.menu;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;

/**
 * Opens the application's page in the market.
 */
public class MarketUtil {

	public static void goToMarket(Activity activity) {
		Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse("market://details?id=" + activity.getPackageName()));
		activity.startActivity(intent);
	}
}
