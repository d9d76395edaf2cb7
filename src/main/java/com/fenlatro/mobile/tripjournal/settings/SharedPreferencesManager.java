/*
 * Singleton created on first getInstance call that reads and writes single String values in
 * private SharedPreferences files named per call; get returns null for a name that was never
 * saved.
 */
package com.fenlatro.mobile.tripjournal.settings;

import android.content.Context;
import android.content.SharedPreferences;

public class SharedPreferencesManager {
    private static SharedPreferencesManager instance = null;

    private SharedPreferencesManager() {
    }

    public static SharedPreferencesManager getInstance() {
        if (instance == null) {
            instance = new SharedPreferencesManager();
        }
        return instance;
    }

    public String get(Context context, String preferenceFile,
            String preferenceName) {
        SharedPreferences sharedPreferences = context
                .getSharedPreferences(preferenceFile, Context.MODE_PRIVATE);
        return sharedPreferences.getString(preferenceName, null);
    }

    public void save(Context context, String preferenceFile,
            String preferenceName, String value) {
        SharedPreferences sharedPreferences = context
                .getSharedPreferences(preferenceFile, Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = sharedPreferences.edit();
        editor.putString(preferenceName, value);
        // commit writes synchronously and returns only after the value is stored, unlike apply.
        editor.commit();
    }
}
