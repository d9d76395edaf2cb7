/*
 * Preference screen that loads its layout, then wires three list preferences: units, recording
 * frequency and minimum distance. Each is stored under its own name in the
 * GeneralSettingsPreference file.
 */
package com.fenlatro.mobile.tripjournal.settings;

import android.os.Bundle;
import android.preference.PreferenceActivity;

import com.fenlatro.mobile.tripjournalfull.R;

public class SettingsScreenActivity extends PreferenceActivity { 
	
    public static final String MINIMUM_DISTANCE_PREFERENCE_KEY = "minimum_distance";
    public static final String UNITS_PREFERENCE_KEY = "units";
    public static final String RECORDING_FREQUENCY_PREFERENCE_KEY = "recording_frequency";

	@Override
	protected void onCreate(Bundle savedInstanceState) { 
		super.onCreate(savedInstanceState);
		// This must run before the initListPreference calls, because they find preferences by key
		// in the hierarchy loaded here.
		addPreferencesFromResource(R.layout.settings_screen);
		SettingsListInitializer initializer = new SettingsListInitializer(); 
		initializer.initListPreference(this, "GeneralSettingsPreference", "UnitSystemPreference", getPreferenceManager(), UNITS_PREFERENCE_KEY, R.array.units);
		initializer.initListPreference(this, "GeneralSettingsPreference", "RecordingFrequencyPreference", getPreferenceManager(), RECORDING_FREQUENCY_PREFERENCE_KEY, R.array.recording_frequency);
		initializer.initListPreference(this, "GeneralSettingsPreference", "MinimumDistancePreference", getPreferenceManager(), MINIMUM_DISTANCE_PREFERENCE_KEY, R.array.minimum_distance);
	}
}
