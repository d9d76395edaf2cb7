/*
 * Picks which note-editing activity to open based on the device's pen support, then starts it with
 * the trip, waypoint and note IDs, the operation and the image flags as extras. SDraw pen support
 * is checked first, then a model name check for the painting-engine screen. Any other device gets
 * the plain text note screen. SDraw support comes either from the build's market profile or from a
 * manufacturer check, a library model check and the SIM country.
 */
package com.fenlatro.mobile.tripjournal.trip.note;

import android.content.Context;
import android.content.Intent;
import android.os.Build;
import android.telephony.TelephonyManager;
import android.util.Log;

import com.fenlatro.mobile.tripjournal.common.IntentFactory;
import com.fenlatro.mobile.tripjournal.common.MarketStoreProfile;
import com.fenlatro.mobile.tripjournal.common.PropertiesUtil;
import com.samsung.sdraw.SDrawLibrary;

public class WriteNoteDispatcher {
    private static final String TAG = WriteNoteDispatcher.class.getSimpleName();
    private static final int HONEYCOMB_API_LEVEL = 11;

    public void startWriteNote(final Context context, int tripId, int waypointId, int noteId,
            WriteNoteActivity.NoteOperationEnum operation,
            boolean hasImage, boolean drawMode) {

        Intent i;
        // Checked in this order, so a device that passes both pen checks gets the SDraw screen.
        if (isSamsungPenEnabled(context)) {
            int className = IntentFactory.SAMSUNG_WRITE_NOTE_ACTIVITY;
            i = IntentFactory.getInstance().createIntent(context, className);
        } else if (isHTCPenEnabled(context)) {
            int className = IntentFactory.HTC_WRITE_NOTE_ACTIVITY;
            i = IntentFactory.getInstance().createIntent(context, className);
        } 
        else {
            int className = IntentFactory.WRITE_TRIP_NOTE;
            i = IntentFactory.getInstance().createIntent(context, className);
        }

        // Keys must match those WriteNoteActivity reads; a waypoint ID of 0 or -100 there means a
        // trip-level note.
        i.putExtra("TRIP_ID", tripId);
        i.putExtra("WAYPOINT_ID", waypointId);
        i.putExtra("NOTE_ID", noteId);
        i.putExtra(WriteNoteActivity.NOTE_OPERATION, operation);
        i.putExtra(WriteNoteActivity.HAS_IMAGE, hasImage);
        i.putExtra(WriteNoteActivity.DRAW_MODE, drawMode);
        // The platform needs NEW_TASK when the context is not an Activity, for example an
        // application context.
        i.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        context.startActivity(i);
    }

    public static boolean isHTCPenEnabled(final Context context) {
        // Case-insensitive substring match on the model name; a null model yields false.
        return (Build.MODEL != null) ? Build.MODEL.toLowerCase().contains("flyer") : false;
    }

    public static boolean isSamsungPenEnabled(final Context context) {
        boolean hasSDKSupport = false;

        // The market profile alone grants support, with no device or country checks.
        if (PropertiesUtil.getMarket() == MarketStoreProfile.SAMSUNG_NOTE) {
            hasSDKSupport = true;
        } else {
            // Search if the device is Samsung
            if (Build.MANUFACTURER != null && Build.MANUFACTURER.toLowerCase().contains("sams")) {
                Log.i(TAG, "Device: " + Build.MANUFACTURER + " - " + Build.MODEL);
                // Verify the model is supported by the SDraw library
                if (SDrawLibrary.isSupportedModel()) {
                    // Even on a supported model, the SIM country decides the result.
                    hasSDKSupport = isSamsungPenSupportedInSIMCountry(context);
                }
            }
        }

        return hasSDKSupport;
    }

    // Samsung pen support is only enabled for SIM cards issued in the US.
    private static boolean isSamsungPenSupportedInSIMCountry(final Context context) {
        boolean retVal = false;
        TelephonyManager tm = (TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE);
        String countryIso = null;

        // No telephony service or no SIM country gives false. The code is lowercased before
        // comparing, so "US" also passes.
        if (tm != null) {
            countryIso = tm.getSimCountryIso();
            Log.i(TAG, "Country ISO: " + countryIso);

            // only allow USA
            if (countryIso != null && "us".equals(countryIso.toLowerCase())) {
                retVal = true;
            }
        }

        return retVal;
    }
}
