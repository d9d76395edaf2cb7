/*
 * Defines the map overlay settings group: one cluster, "View options", with no icon, holding three
 * Boolean toggles for waypoints, photos and accuracy, each defaulting to true. Accessors reach the
 * toggles by position within that cluster, index 0 waypoints, 1 photos and 2 accuracy, so the add
 * order below fixes the meaning of every getter and setter.
 */
package com.fenlatro.mobile.tripjournal.settings.configuration;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;

public class SettingsGroupMapOverlays implements ISettingsGroupModel {
	private static final String ID_SETTINGS_GROUP_MAP_OVERLAYS = "IdSettingsGroupMapOverlays";
	/**
	 * Passed as the cluster's icon id to mark that it has no drawable.
	 */
	private static final int ICON_ID_FOR_NO_ICON = -1;

	private List<ClusterSetting> allSettingsList = new ArrayList<ClusterSetting>();

	public SettingsGroupMapOverlays() {
		// Three separate but identical on/off maps, one per toggle, with true labelled "on".
		Map<Object, String> waypointOptions = new HashMap<Object, String>();
		waypointOptions.put(true, "on");
		waypointOptions.put(false, "off");

		Map<Object, String> photosOptions = new HashMap<Object, String>();
		photosOptions.put(true, "on");
		photosOptions.put(false, "off");

		Map<Object, String> accuracyOptions = new HashMap<Object, String>();
		accuracyOptions.put(true, "on");
		accuracyOptions.put(false, "off");

		BaseSetting waypointsSetting = new BaseSetting("Waypoints",
				"WaypointsPreferenceKey", Boolean.class, true, waypointOptions,
				false);
		BaseSetting photosSetting = new BaseSetting("Photos",
				"PhotosPreferenceKey", Boolean.class, true, photosOptions,
				false);
		BaseSetting accuracySetting = new BaseSetting("Accuracy",
				"AccuracyPreferenceKey", Boolean.class, true, accuracyOptions,
				false);

		List<BaseSetting> overlayOptionsSettingsList = new LinkedList<BaseSetting>();
		overlayOptionsSettingsList.add(waypointsSetting);
		overlayOptionsSettingsList.add(photosSetting);
		overlayOptionsSettingsList.add(accuracySetting);

		ClusterSetting overlayClusterSetting = new ClusterSetting(
				"View options", overlayOptionsSettingsList,
				ICON_ID_FOR_NO_ICON);

		
		allSettingsList.add(overlayClusterSetting);
	}
	
	public boolean isWaypointVisible(){
		// The Boolean cast is unboxed into the primitive return, so a null value throws
		// NullPointerException here.
		return (Boolean) allSettingsList.get(0).getBaseSettingsList().get(0).getValue();
	}
	public boolean isPhotoVisible(){
		return (Boolean) allSettingsList.get(0).getBaseSettingsList().get(1).getValue();
	}
	public boolean isAccuracyVisible(){
		return (Boolean) allSettingsList.get(0).getBaseSettingsList().get(2).getValue();
	}
	
	public void setPhotoVisible(boolean b){
	    // Setters autobox the primitive and change memory only; ConfigurationService.save persists
	    // them.
	    allSettingsList.get(0).getBaseSettingsList().get(1).setValue(b);
	};

	public void setWaypointVisible(boolean b){
		allSettingsList.get(0).getBaseSettingsList().get(0).setValue(b);
	}

	public void setAccuracyVisible(boolean b){
		allSettingsList.get(0).getBaseSettingsList().get(2).setValue(b);
	};



	@Override
	public String getId() {
		return ID_SETTINGS_GROUP_MAP_OVERLAYS;
	}

	@Override
	public List<ClusterSetting> getSettingsList() {
		// The live list is returned, so loading through ConfigurationMapper updates the settings
		// these accessors read.
		return allSettingsList;
	}


}
