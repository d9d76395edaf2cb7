/*
 * Contract each settings group exposes to ConfigurationService and ConfigurationMapper.
 */
package com.fenlatro.mobile.tripjournal.settings.configuration;

import java.util.List;

public interface ISettingsGroupModel {
	public String getId();
	public List<ClusterSetting> getSettingsList();
}
