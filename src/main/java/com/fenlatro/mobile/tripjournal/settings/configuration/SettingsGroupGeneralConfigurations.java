/*
 * Defines the general settings group: units system, minimum distance between recorded points, and
 * recording frequency, each as a one-setting cluster kept in a map keyed by its preference key.
 * The constructor builds the option maps, reading the stored units to label the distances, and the
 * typed getters fetch values from that map. They return the in-code defaults until
 * ConfigurationService.get fills the group from storage.
 */
package com.fenlatro.mobile.tripjournal.settings.configuration;

import android.content.Context;
import android.content.SharedPreferences;

import com.fenlatro.mobile.tripjournalfull.R;

import java.text.DecimalFormat;
import java.text.NumberFormat;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;

public class SettingsGroupGeneralConfigurations implements ISettingsGroupModel{
	/**
	 * Also names the SharedPreferences file; getDistance reads the stored units from it during
	 * construction.
	 */
	private static final String ID_SETTINGS_GROUP_UNITS = "IdSettingsGroupGeneral";
	

	// time 
	private static final Integer TWO_SECONDS = 2000;
	/**
	 * Recording intervals in milliseconds, matching labels such as 2000 for "2 s" and 600000 for
	 * "10 min"; TIME_INTERVAL_HIGHEST, 1000, is the shortest interval offered.
	 */
	private static final Integer FIVE_SECONDS = 5000;
	private static final Integer TEN_SECONDS = 10000;
	private static final Integer TEN_MINUTES = 600000;
	private static final Integer THIRTY_MINUTES = 1800000;
	private static final Integer TIME_INTERVAL_HIGHEST = 1000;
	
	// distance
	private static final Integer RECOMMENDED = 5;
	/**
	 * Minimum distances in metres, as getDistance labels them when metric; _10_km and _100_km are
	 * 10000 and 100000 metres.
	 */
	private static final Integer TWO = 2;
	private static final Integer TEN = 10;
	private static final Integer HUNDRED = 100;
	private static final Integer _10_km = 10000;
	private static final Integer _100_km = 100000;
	
	/**
	 * These preference keys double as keys of allSettingsList, which the typed getters use to find
	 * each cluster.
	 */
	final String UNITS_SYSTEM_PREFERENCE_KEY = "UnitsSystemPreferenceKey";
	final String RECORDING_FREQUENCY_PREFERENCE_KEY = "RecordingFrequencyPreferenceKey";
	final String MINIMUM_DISTANCE_PREFERENCE_KEY = "MinimumDistancePreferenceKey";
	final String RUN_IN_BACKGROUND_PREFERENCE_KEY = "RunInBackgroundPreferenceKey";
	
	/**
	 * LinkedHashMap, so getSettingsList yields clusters in insertion order: units, minimum
	 * distance, recording frequency.
	 */
	private Map<String, ClusterSetting> allSettingsList;
	
	public SettingsGroupGeneralConfigurations(Context context) {
		
	    allSettingsList = new LinkedHashMap<String, ClusterSetting>();
	    
		Map<Object, String> unitsSystemAvailableOptions = new LinkedHashMap<Object, String>();
		Map<Object, String> recordingFrequencyOptions = new LinkedHashMap<Object, String>();
		Map<Object, String> minimumDistanceBetweenSuccessivePointsOptions = new LinkedHashMap<Object, String>();
		
		// Boolean keys: true means metric, which is also the default given to unitsSetting below.
		unitsSystemAvailableOptions.put(true, "Metric");
		unitsSystemAvailableOptions.put(false, "Imperial");
		
	
		
		BaseSetting unitsSetting = new BaseSetting("Units System", UNITS_SYSTEM_PREFERENCE_KEY, Boolean.class, true, unitsSystemAvailableOptions, false);
		
		List<BaseSetting> unitsBaseSettingsList = new LinkedList<BaseSetting>();
		unitsBaseSettingsList.add(unitsSetting);
		ClusterSetting unitsItemSetting = new ClusterSetting("Units System", unitsBaseSettingsList, R.drawable.ae_export_units_icon);
		allSettingsList.put(UNITS_SYSTEM_PREFERENCE_KEY, unitsItemSetting);
		


		
		// Labels depend on the units saved in storage when this object is built, not on unsaved
		// changes to unitsSetting; with imperial saved, for example, 5 becomes "16 feet
		// (recommended)".
		minimumDistanceBetweenSuccessivePointsOptions.put(RECOMMENDED, getDistance(5.0, context)+" (recommended)");
		minimumDistanceBetweenSuccessivePointsOptions.put(TWO, getDistance(2.0, context));
		minimumDistanceBetweenSuccessivePointsOptions.put(TEN, getDistance(10.0, context));
		minimumDistanceBetweenSuccessivePointsOptions.put(HUNDRED, getDistance(100.0, context));
		minimumDistanceBetweenSuccessivePointsOptions.put(_10_km, getDistance((double)_10_km, context));
		minimumDistanceBetweenSuccessivePointsOptions.put(_100_km, getDistance((double)_100_km, context));
		
		 // The default is the first key inserted into the LinkedHashMap, RECOMMENDED (5).
		 BaseSetting minimumDistanceBetweenSuccessivePoints = new BaseSetting("Minimum Distance", MINIMUM_DISTANCE_PREFERENCE_KEY, Integer.class, minimumDistanceBetweenSuccessivePointsOptions.keySet().iterator().next(), minimumDistanceBetweenSuccessivePointsOptions, false);
		 
		 List<BaseSetting> minimumDistanceBaseSettingsList = new LinkedList<BaseSetting>();
		 minimumDistanceBaseSettingsList.add(minimumDistanceBetweenSuccessivePoints);
		 ClusterSetting minimumDistanceConfigItemSetting = new ClusterSetting("Minimum Distance", minimumDistanceBaseSettingsList, R.drawable.ae_distance_icon);
		 allSettingsList.put(MINIMUM_DISTANCE_PREFERENCE_KEY, minimumDistanceConfigItemSetting);
		

		
		recordingFrequencyOptions.put(TIME_INTERVAL_HIGHEST, "Highest (recommended)");
		recordingFrequencyOptions.put(TWO_SECONDS, "2 s");
		recordingFrequencyOptions.put(FIVE_SECONDS, "5 s");
		recordingFrequencyOptions.put(TEN_SECONDS, "10 s");
		recordingFrequencyOptions.put(TEN_MINUTES, "10 min");
		recordingFrequencyOptions.put(THIRTY_MINUTES, "30 min");

		
		 // Likewise defaults to the first inserted key, TIME_INTERVAL_HIGHEST (1000).
		 BaseSetting recordingFrequency = new BaseSetting("Recording Frequency", RECORDING_FREQUENCY_PREFERENCE_KEY, Integer.class, recordingFrequencyOptions.keySet().iterator().next(), recordingFrequencyOptions, false);
		 
		 List<BaseSetting> recordingFrequencyBaseSettingsList = new LinkedList<BaseSetting>();
		 recordingFrequencyBaseSettingsList.add(recordingFrequency);
		 ClusterSetting recordingFrequencyConfigItemSetting = new ClusterSetting("Recording Frequency", recordingFrequencyBaseSettingsList, R.drawable.ae_frequency_icon);
		 allSettingsList.put(RECORDING_FREQUENCY_PREFERENCE_KEY, recordingFrequencyConfigItemSetting);
	}

	
	/**
	 * Formats a metre distance for an option label, truncating to a whole number so the optional
	 * fraction digit never shows; grouping follows the default locale, giving "10,000 m" in
	 * English.
	 */
	private String getDistance(Double distance, Context ctx) {
		SharedPreferences sharedPrefs = ctx.getSharedPreferences(getId(), Context.MODE_PRIVATE); 
		boolean isMetric = sharedPrefs.getBoolean(UNITS_SYSTEM_PREFERENCE_KEY, true);
		
		String s;
		NumberFormat format = new DecimalFormat("#,##0.#");
		if (isMetric) {
		  s = format.format(distance.intValue()) + " m";
		}
		else
		{
			// metres to feet
			Double ftDistance = distance*3.2808399200439453;
			s = format.format(ftDistance.intValue()) + " feet";
		}
		return s;
	}


	@Override
	public String getId() {
		return ID_SETTINGS_GROUP_UNITS;
	}

	@Override
	public List<ClusterSetting> getSettingsList() {
		// Returns a new list, but of the same ClusterSetting objects, so values
		// ConfigurationMapper sets through it are the ones the getters read.
		return new ArrayList<ClusterSetting>(allSettingsList.values());
	}

	public Boolean useMetricUnits() {
		// Each getter reads the single BaseSetting of its cluster and casts it to the type that
		// cluster was built with.
		return (Boolean) allSettingsList.get(UNITS_SYSTEM_PREFERENCE_KEY).getBaseSettingsList().get(0).getValue();
	}
	
	public Integer getRecordingFrequency() {
		return (Integer) allSettingsList.get(RECORDING_FREQUENCY_PREFERENCE_KEY).getBaseSettingsList().get(0).getValue();
	}
	
	public Integer getMinDistanceBetweenSuccessivePoints() {
		return (Integer) allSettingsList.get(MINIMUM_DISTANCE_PREFERENCE_KEY).getBaseSettingsList().get(0).getValue();
		
	}
	
	public Boolean runInBackground(){
		return (Boolean) allSettingsList.get(RUN_IN_BACKGROUND_PREFERENCE_KEY).getBaseSettingsList().get(0).getValue();
	}
}
