/*
 * Turns the general settings kept in a private SharedPreferences file into usable values: the unit
 * system as a boolean, the recording interval in milliseconds and the minimum distance between
 * points in metres. Each setting is stored as the display label of one option. Each getter reads
 * that label and looks it up in a static label-to-value map, and falls back to the map's first
 * entry when nothing is stored. The maps are filled once in the static initializer and shared by
 * all instances.
 */
package com.fenlatro.mobile.tripjournal.settings.mapper;

import android.content.Context;
import android.content.SharedPreferences;

import java.util.LinkedHashMap;
import java.util.Map;

public class GeneralSettingsMapper {

    public static final String GENERAL_SETTINGS_PREFERENCE = "GeneralSettingsPreference";
    public static final String GENERAL_UNIT_SYSTEM_PREFERENCE = "UnitSystemPreference";
    public static final String GENERAL_RECORDING_FREQUENCY_PREFERENCE = "RecordingFrequencyPreference";
    public static final String GENERAL_MINIMUM_DISTANCE_PREFERENCE = "MinimumDistancePreference";

    public static final String METRIC = "Metric";
    public static final String IMPERIAL = "Imperial";

    /**
     * Used on every getter call to open the preferences file; nothing read from it is cached
     * between calls.
     */
    private Context context;

    private static final Integer RECOMMENDED = 5;
    private static final Integer TWO         = 2;
    private static final Integer TEN         = 10;
    private static final Integer HUNDRED     = 100;
    private static final Integer _10_KM      = 10000;
    private static final Integer _100_KM     = 100000;

    private static final Integer TWO_SECONDS = 2000;
    private static final Integer FIVE_SECONDS = 5000;
    private static final Integer TEN_SECONDS = 10000;
    private static final Integer TEN_MINUTES = 10 * 60 * 1000;
    private static final Integer THIRTY_MINUTES = 30 * 60 * 1000;

    private static final Integer TIME_INTERVAL_HIGHEST = 1000;

    /**
     * LinkedHashMap keeps insertion order, so the first option put into each map is the one the
     * getters fall back to.
     */
    private static Map<String, Boolean> unitsSystemOptions = new LinkedHashMap<>();
    private static Map<String, Integer> recordingFrequencyOptions = new LinkedHashMap<>();
    private static Map<String, Integer> minimumDistanceBetweenSuccessivePointsOptions = new LinkedHashMap<>();

    static {
        unitsSystemOptions.put(METRIC, true);
        unitsSystemOptions.put(IMPERIAL, false);

        // Keys are the stored labels and values are metres, e.g. "100 m" gives 100.
        minimumDistanceBetweenSuccessivePointsOptions.put("5 m (recommended)", RECOMMENDED);
        minimumDistanceBetweenSuccessivePointsOptions.put("2 m", TWO);
        minimumDistanceBetweenSuccessivePointsOptions.put("10 m", TEN);
        minimumDistanceBetweenSuccessivePointsOptions.put("100 m", HUNDRED);
        minimumDistanceBetweenSuccessivePointsOptions.put("10,000 m", _10_KM);
        minimumDistanceBetweenSuccessivePointsOptions.put("100,000 m", _100_KM);

        // Values are milliseconds, e.g. "10 min" gives 10 * 60 * 1000 = 600000.
        recordingFrequencyOptions.put("Highest (recommended)", TIME_INTERVAL_HIGHEST);
        recordingFrequencyOptions.put("2 s", TWO_SECONDS);
        recordingFrequencyOptions.put("5 s", FIVE_SECONDS);
        recordingFrequencyOptions.put("10 s", TEN_SECONDS);
        recordingFrequencyOptions.put("10 min", TEN_MINUTES);
        recordingFrequencyOptions.put("30 min", THIRTY_MINUTES);
    }

    public GeneralSettingsMapper(Context context) {
        this.context = context;
    }

    public boolean isMetricUnitSystem() {
        SharedPreferences generalSettingsSharedPreferences = context.getSharedPreferences(
                GeneralSettingsMapper.GENERAL_SETTINGS_PREFERENCE, Context.MODE_PRIVATE
        );

        // The first key, "Metric", is returned by getString when no unit system has been stored.
        String defaultValue = unitsSystemOptions.entrySet().iterator().next().getKey();
        String metricUnit = generalSettingsSharedPreferences.getString(GENERAL_UNIT_SYSTEM_PREFERENCE, defaultValue);

        // A stored label that is not a key gives null, and unboxing that null to boolean throws
        // NullPointerException.
        return unitsSystemOptions.get(metricUnit);
    }

    public Integer getRecordingFrequency() {
        SharedPreferences generalSettingsSharedPreferences = context.getSharedPreferences(
                GeneralSettingsMapper.GENERAL_SETTINGS_PREFERENCE, Context.MODE_PRIVATE
        );

        // The default label is "Highest (recommended)", so an unset preference yields 1000 ms.
        String defaultValue = recordingFrequencyOptions.entrySet().iterator().next().getKey();
        String recFreq = generalSettingsSharedPreferences.getString(GENERAL_RECORDING_FREQUENCY_PREFERENCE, defaultValue);

        // Returns null if the stored label is not one of the keys above.
        return recordingFrequencyOptions.get(recFreq);
    }

    public Integer getMinDistanceBetweenSuccessivePoints() {
        SharedPreferences generalSettingsSharedPreferences = context.getSharedPreferences(
                GeneralSettingsMapper.GENERAL_SETTINGS_PREFERENCE, Context.MODE_PRIVATE
        );

        // The default label is "5 m (recommended)", giving 5 when the setting was never saved.
        String defaultValue = minimumDistanceBetweenSuccessivePointsOptions.entrySet().iterator().next().getKey();
        String minDist = generalSettingsSharedPreferences.getString(GENERAL_MINIMUM_DISTANCE_PREFERENCE, defaultValue);

        return minimumDistanceBetweenSuccessivePointsOptions.get(minDist);
    }
}
