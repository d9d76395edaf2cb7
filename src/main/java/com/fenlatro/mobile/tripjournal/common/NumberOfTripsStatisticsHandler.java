/*
 * Keeps a statistics event in step with the stored trip count. handleNumberOfTrips reads the count
 * through the trip DAO and compares it with the count last saved in a private preferences file.
 * When none was saved or the two differ, it logs a "NumberOfTrips" event with an install
 * identifier and the count through StatisticsLog, then saves the new count, so an unchanged count
 * logs nothing. The identifier is created once and kept in a second preferences file.
 */
package com.fenlatro.mobile.tripjournal.common;

import android.content.Context;
import android.content.SharedPreferences;
import android.util.Log;

import com.fenlatro.mobile.tripjournal.persistence.PersistenceClient;

import java.util.HashMap;
import java.util.UUID;

public class NumberOfTripsStatisticsHandler {
    private final String NUMBER_OF_TRIPS_PREFERENCES_NAME = "NUMBER_OF_TRIPS_PREFERENCES_NAME";
    private final String NUMBER_OF_TRIPS = "NUMBER_OF_TRIPS";
    private final String APP_UID_PREFERENCE_NAME = "APP_UID";
    private final String APP_UID = "APP_UID";
    private final String UID_NOT_DEFINED = "UID_NOT_DEFINED";
    /**
     * Returned when no count has been saved yet, which handleNumberOfTrips treats as a first run.
     */
    private static final int TRIP_NUMBER_NOT_SAVED_TO_PREFERENCES = -1;
    private Context context;

    public NumberOfTripsStatisticsHandler(Context context) {
        this.context = context;
    }

    public int getNumberOfTripsFromPreferences() {
        SharedPreferences numberOfTripsPreferences = context.getSharedPreferences(NUMBER_OF_TRIPS_PREFERENCES_NAME, Context.MODE_PRIVATE);
        return numberOfTripsPreferences.getInt(NUMBER_OF_TRIPS, TRIP_NUMBER_NOT_SAVED_TO_PREFERENCES);
    }

    public void handleNumberOfTrips() {
        int noTripsFromDB = PersistenceClient.getDaoFactory().getTripDao().getTripCount();
        int noTripsFromPreferences = getNumberOfTripsFromPreferences();
        // Both branches log and save the same count, on a first run and on any change up or down.
        if (noTripsFromPreferences == TRIP_NUMBER_NOT_SAVED_TO_PREFERENCES) {
            logToSharedPreferencesAndFlurry(noTripsFromDB);
        } else if (noTripsFromDB != noTripsFromPreferences) {
            logToSharedPreferencesAndFlurry(noTripsFromDB);
        }
    }


    private void logToSharedPreferencesAndFlurry(int noTripsFromDB) {
        HashMap<String, String> params = new HashMap<String, String>();
        String uidString = generateUID();
        params.put("UID", uidString);
        params.put("No. trips", String.valueOf(noTripsFromDB));
        StatisticsLog.logEventWithParams(context, "NumberOfTrips", params);

        //for debugging
        Log.d("NumberOfTripsStatistics", uidString + " " + String.valueOf(noTripsFromDB));
        // The count is saved only after the event is logged, with a synchronous commit.
        SharedPreferences numberOfTripsPreferences = context.getSharedPreferences(NUMBER_OF_TRIPS_PREFERENCES_NAME, Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = numberOfTripsPreferences.edit();
        editor.putInt(NUMBER_OF_TRIPS, noTripsFromDB);
        editor.commit();
    }

    private String generateUID() {
        SharedPreferences uidPreferences = context.getSharedPreferences(APP_UID_PREFERENCE_NAME, Context.MODE_PRIVATE);
        String uidString = uidPreferences.getString(APP_UID, UID_NOT_DEFINED);
        // The sentinel is matched ignoring case; a new identifier is the decimal string of the sum
        // of the UUID's two 64-bit halves, which wraps on overflow and may be negative.
        if (UID_NOT_DEFINED.equalsIgnoreCase(uidString)) {
            UUID uid = UUID.randomUUID();
            uidString = String.valueOf(uid.getMostSignificantBits() + uid.getLeastSignificantBits());
            SharedPreferences.Editor uidPreferencesEditor = uidPreferences.edit();
            uidPreferencesEditor.putString(APP_UID, uidString);
            // Committed at once so later calls reuse the same identifier.
            uidPreferencesEditor.commit();
        }
        return uidString;
    }

}
