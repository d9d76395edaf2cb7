/*
 * Lists the distribution builds of the app; each constant supplies an analytics API key and a rule
 * for whether the current device must pass an authorization step. needsAuthorizationCode answers
 * that question from stored preferences, telephony data or the device manufacturer.
 * performAuthorization then starts the matching step: it either launches a code-entry activity for
 * a result or shows a non-cancelable dialog on the UI thread. Every constant whose check is a
 * constant false also has an empty performAuthorization, and several constants share the same key
 * or the same checks.
 */
package com.fenlatro.mobile.tripjournal.common;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Build;
import android.telephony.TelephonyManager;
import android.util.Log;

import com.fenlatro.mobile.tripjournal.menu.CheckDemoCodeActivity;

public enum MarketStoreProfile {

	/**
	 * Test profile for Android Market.
	 */
	ANDROID_MARKET_TESTING {
		// Same key as ANDROID_MARKET and CUSTOM_IMEI.
		@Override
		public String getFlurryKey() {
			return "FLURRY_API_KEY_1";
		}

		// Never requires authorization, so performAuthorization below is left empty.
		@Override
		public boolean needsAuthorizationCode(Activity context) {
			return false;
		}

		@Override
		public void performAuthorization(Activity context) {
		}
	},

	VODAFONE {
		@Override
		public String getFlurryKey() {
			return "FLURRY_API_KEY_2";
		}

		@Override
		public boolean needsAuthorizationCode(Activity context) {
			return false;
		}

		@Override
		public void performAuthorization(Activity context) {
		}
	},

	MOTOROLA {
		@Override
		public String getFlurryKey() {
			return "FLURRY_API_KEY_3";
		}

		@Override
		public boolean needsAuthorizationCode(Activity context) {
			return false;
		}

		@Override
		public void performAuthorization(Activity context) {
		}
	},

	/**
	 * Amazon Android Market.
	 */
	AMAZON {
		@Override
		public String getFlurryKey() {
			return "FLURRY_API_KEY_4";
		}

		@Override
		public boolean needsAuthorizationCode(Activity context) {
			return false;
		}

		@Override
		public void performAuthorization(Activity context) {
		}
	},

	/**
	 * Lenovo Android Market.
	 */
	LENOVO {
		@Override
		public String getFlurryKey() {
			return "FLURRY_API_KEY_5";
		}

		@Override
		public boolean needsAuthorizationCode(Activity context) {
			return false;
		}

		@Override
		public void performAuthorization(Activity context) {
		}
	},

	SN {
		@Override
		public String getFlurryKey() {
			return "FLURRY_API_KEY_6";
		}

		@Override
		public boolean needsAuthorizationCode(Activity context) {
			return false;
		}

		@Override
		public void performAuthorization(Activity context) {
		}
	},

	/**
	 * Android market profile.
	 */
	ANDROID_MARKET {
		@Override
		public String getFlurryKey() {
			return "FLURRY_API_KEY_1";
		}

		@Override
		public boolean needsAuthorizationCode(Activity context) {
			return false;
		}

		@Override
		public void performAuthorization(Activity context) {
		}
	},

	/**
	 * Android market lite profile.
	 */
	ANDROID_MARKET_LITE {
		@Override
		public String getFlurryKey() {
			return "FLURRY_API_KEY_7";
		}

		@Override
		public boolean needsAuthorizationCode(Activity context) {
			return false;
		}

		@Override
		public void performAuthorization(Activity context) {
		}
	},

	DEMO {

		@Override
		public String getFlurryKey() {
			return "FLURRY_API_KEY_5";
		}

		// Requires a code until the boolean DEMO_CODE_CHECKED, in the private preferences file of
		// the same name, is true. It defaults to false, so a fresh install needs the code.
		@Override
		public boolean needsAuthorizationCode(Activity context) {
			SharedPreferences sharedPreferences = context.getSharedPreferences(
					"DEMO_CODE_CHECKED", Context.MODE_PRIVATE);
			boolean needCode = true;
			if (sharedPreferences != null) {
				needCode = !sharedPreferences.getBoolean("DEMO_CODE_CHECKED", false);
			}
			return needCode;
		}

		@Override
		public void performAuthorization(Activity context) {
			// Opens the code-check screen for a result; the answer comes back to the given
			// activity's onActivityResult with request code 1119.
			Intent intent = new Intent(Intent.ACTION_VIEW);
			intent.setClass(context, CheckDemoCodeActivity.class);
			context.startActivityForResult(intent, 1119);
		}

	},

	TELSTRA_MARKET {

		// Lowercase ISO 3166 code compared against the SIM's country.
		private static final String AUSTRALIA_COUNTRY_CODE = "au";

		@Override
		public String getFlurryKey() {
			return "FLURRY_API_KEY_8";
		}

		// Needs the market code unless it is already recorded as checked. A SIM from the matching
		// country passes on the spot and the pass is saved, so later calls skip the telephony
		// lookup.
		@Override
		public boolean needsAuthorizationCode(Activity context) {
			boolean needCode = true;
			SharedPreferences sharedPreferences = context.getSharedPreferences("MARKET_CODE_CHECKED",
					Context.MODE_PRIVATE);
			if (sharedPreferences != null) {
				needCode = !sharedPreferences.getBoolean("MARKET_CODE_CHECKED", false);
			}
			if (needCode) {
				try {
					TelephonyManager tm = (TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE);

					// The reported code is lowercased before comparison. Anything thrown in this
					// block is logged, and the code stays required.
					if (tm.getSimCountryIso().toLowerCase().equals(AUSTRALIA_COUNTRY_CODE)) {
						needCode = false;
						SharedPreferences.Editor editor = context.getSharedPreferences("MARKET_CODE_CHECKED", Context.MODE_PRIVATE).edit();
						editor.putBoolean("MARKET_CODE_CHECKED", true);
						// commit writes synchronously, so the flag is stored before this method
						// returns.
						editor.commit();
					}
				} catch (Throwable e) {
					LoggingUtil.e("MarketStoreProfile", "Could not get the sim country.", e);
				}
			}
			return needCode;
		}

		@Override
		public void performAuthorization(Activity context) {
			// Starts the screen that IntentFactory builds for FRAUD_DETECTION_ACTIVITY; request
			// code 1118 tells its result apart from the demo check's 1119.
			Intent intent = IntentFactory.getInstance().createIntent(context, IntentFactory.FRAUD_DETECTION_ACTIVITY);
			context.startActivityForResult(intent, 1118);
		}
	},

	MOBIHAND {
		@Override
		public String getFlurryKey() {
			return "FLURRY_API_KEY_5";
		}

		// Reads the same preferences file and key as DEMO, so a pass recorded for one counts for
		// the other.
		@Override
		public boolean needsAuthorizationCode(Activity context) {
			SharedPreferences sharedPreferences = context.getSharedPreferences(
					"DEMO_CODE_CHECKED", Context.MODE_PRIVATE);
			boolean needCode = true;
			if (sharedPreferences != null) {
				needCode = !sharedPreferences.getBoolean("DEMO_CODE_CHECKED", false);
			}
			return needCode;
		}

		@Override
		public void performAuthorization(Activity context) {
			// Same code-check screen and request code as DEMO.
			Intent intent = new Intent(Intent.ACTION_VIEW);
			intent.setClass(context, CheckDemoCodeActivity.class);
			context.startActivityForResult(intent, 1119);
		}

	},

	SAMSUNG {

		@Override
		public String getFlurryKey() {
			return "FLURRY_API_KEY_9";
		}

		@Override
		public boolean needsAuthorizationCode(Activity context) {
			String man = Build.MANUFACTURER;
			Log.i("Check", "Device manufacturer: " + man);
			// The ternary applies to the whole || expression: a null manufacturer, or one
			// containing the matched fragment, returns false (no authorization); any other returns
			// true.
			return man == null || man.toLowerCase().contains("sams") ? false : true;
		}

		@Override
		public void performAuthorization(final Activity context) {
			// Posted to the UI thread so the dialog can be requested from any thread.
			context.runOnUiThread(new Runnable() {

				@Override
				public void run() {
					AlertDialog.Builder builder = new AlertDialog.Builder(context);
					String msg = "The usage of this version of Trip Journal on other devices than Samsung is prohibited! \nPlease access www.travel-diary.example to get a version for your device.";
					// Not cancelable; the OK button has no listener and only dismisses the dialog.
					builder.setMessage(msg).setCancelable(false).setNeutralButton("OK", null);
					AlertDialog dialog = builder.create();
					dialog.show();
				}
			});
		}
	},

	SAMSUNG_NOTE {

		@Override
		public String getFlurryKey() {
			return "FLURRY_API_KEY_9";
		}

		// Same manufacturer check as the constant above.
		@Override
		public boolean needsAuthorizationCode(Activity context) {
			String man = Build.MANUFACTURER;
			Log.i("Check", "Device manufacturer: " + man);
			return man == null || man.toLowerCase().contains("sams") ? false : true;
		}

		@Override
		public void performAuthorization(final Activity context) {
			context.runOnUiThread(new Runnable() {

				@Override
				public void run() {
					AlertDialog.Builder builder = new AlertDialog.Builder(context);
					String msg = "The usage of this version of Trip Journal on other devices than Samsung is prohibited! \nPlease access www.travel-diary.example to get a version for your device.";
					builder.setMessage(msg).setCancelable(false).setNeutralButton("OK", null);
					AlertDialog dialog = builder.create();
					dialog.show();
				}
			});
		}
	},
	
	CUSTOM_IMEI {
		@Override
		public String getFlurryKey() {
			return "FLURRY_API_KEY_1";
		}

		// Requires authorization for every device whose id differs from the fixed string compared
		// below, a null id included.
		@Override
		public boolean needsAuthorizationCode(Activity context) {
      TelephonyManager telephonyManager = (TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE);
      
      String deviceId = telephonyManager.getDeviceId();
      
      // The id reaches the log only when debug is enabled.
      LoggingUtil.d("MarketStoreProfile", "deviceId:" + deviceId);

			return !"000000000000000".equals(deviceId);
		}

		@Override
		public void performAuthorization(final Activity context) {
			// Shown on the UI thread and not cancelable, with an OK button that has no listener
			// and just closes the dialog.
			context.runOnUiThread(new Runnable() {

				@Override
				public void run() {
					AlertDialog.Builder builder = new AlertDialog.Builder(context);
					String msg = "The usage of this version of Trip Journal on your device is prohibited!";
					builder.setMessage(msg).setCancelable(false).setNeutralButton("OK", null);
					AlertDialog dialog = builder.create();
					dialog.show();
				}
			});
		}
	};

	/**
	 * Analytics API key for this build; several constants return the same key.
	 */
	public abstract String getFlurryKey();

	/**
	 * True when the device still has to pass this build's authorization. The check may read
	 * preferences or telephony data, and for one profile it also writes preferences.
	 */
	public abstract boolean needsAuthorizationCode(Activity context);

	/**
	 * Starts the authorization step; it is empty for builds that never require one, and otherwise
	 * launches an activity for a result or shows a dialog.
	 */
	public abstract void performAuthorization(Activity context);
}
