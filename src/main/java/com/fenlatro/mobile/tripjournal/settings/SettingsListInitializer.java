/*
 * Binds a ListPreference to a String stored through SharedPreferencesManager. initList fills
 * entries and values from one array resource and selects the stored value. The change listener
 * writes each new choice back and shows it as the summary.
 */
package com.fenlatro.mobile.tripjournal.settings;

import android.content.Context;
import android.preference.ListPreference;
import android.preference.Preference;
import android.preference.PreferenceManager;

public class SettingsListInitializer {

    public void initListPreference(final Context context,
            final String preferenceFileName, final String sharedPreferenceName, PreferenceManager preferenceManager, 
            String listPreferenceKey, int listContentId) {
        // The key must name a ListPreference in the already loaded hierarchy for this cast to
        // succeed.
        ListPreference valuesList = (ListPreference) preferenceManager.findPreference(listPreferenceKey);
        initList(context, preferenceFileName, sharedPreferenceName, listContentId, valuesList);
        valuesList.setOnPreferenceChangeListener(new Preference.OnPreferenceChangeListener() {
            
            // Returning true lets the ListPreference accept and keep the new value as well.
            public boolean onPreferenceChange(Preference preference, Object newValue) {
                preference.setSummary((String) newValue);
                SharedPreferencesManager.getInstance().save(context, preferenceFileName, sharedPreferenceName, (String) newValue);
                return true;
            }
        });
    }

    private void initList(Context context, String preferenceFileName,
            String sharedPreferenceName, int listContentId,
            ListPreference valuesList) {
        // Entries and entry values come from the same array, so the stored string is also the text
        // shown to the user.
        valuesList.setEntries(listContentId);
        valuesList.setEntryValues(listContentId);
        CharSequence values[] = context.getResources().getTextArray(listContentId);
        int valueIndex = 0;
        valuesList.setValueIndex(valueIndex);
        String valueFromPreferences = SharedPreferencesManager.getInstance().get(context, preferenceFileName, sharedPreferenceName);
        CharSequence value;
        // With nothing stored yet, the first array entry is shown and selected.
        if (valueFromPreferences == null) {
            value = values[valueIndex];
        } else {
            // A stored value no longer in the array gives -1, so the first entry is used instead.
            valueIndex = Math.max(0, valuesList.findIndexOfValue(valueFromPreferences));
            value = values[valueIndex];
        }
        valuesList.setSummary(value);
        valuesList.setValueIndex(valueIndex);
    }

}
