/*
 * Groups related BaseSettings under one title and drawable icon id; ConfigurationMapper walks each
 * cluster's list in order, and the settings groups read values by position in it.
 */
package com.fenlatro.mobile.tripjournal.settings.configuration;

import java.util.List;

public class ClusterSetting {
	private String title;
	private List<BaseSetting> baseSettingsList;
	private int iconId;
	
	public ClusterSetting(String title, List<BaseSetting> baseSettingsList, int iconId) {
		this.title = title;
		this.baseSettingsList = baseSettingsList;
		this.iconId = iconId;
	}
	
	public String getTitle() {
		return title;
	}
	
	public List<BaseSetting> getBaseSettingsList() {
		return baseSettingsList;
	}

	public int getIconId() {
		return iconId;
	}
	
}
