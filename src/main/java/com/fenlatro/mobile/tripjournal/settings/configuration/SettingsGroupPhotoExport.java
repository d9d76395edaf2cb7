/*
 * Defines the photo export settings group as two one-setting clusters: index 0 is the photo size,
 * a PhotoSize value chosen from PhotoSizeOptions, and index 1 is a Boolean export selection. The
 * getters read by those positions, and stored values replace the defaults once
 * ConfigurationService.get fills the group.
 */
package com.fenlatro.mobile.tripjournal.settings.configuration;

import android.content.Context;

import com.fenlatro.mobile.tripjournalfull.R;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;

public class SettingsGroupPhotoExport implements ISettingsGroupModel{
	/**
	 * Also names the SharedPreferences file these settings are stored in.
	 */
	private static final String ID_SETTINGS_GROUP_PICASSA = "IdSettingsGroupPicassa";
	
	private List<ClusterSetting> allSettingsList = new ArrayList<ClusterSetting>();
	
	public SettingsGroupPhotoExport(Context context) {
		// An ordered map, so its first key, SIZE_480, becomes the default below.
		Map<Object, String> photoSizeOptions = PhotoSizeOptions.getOptions(context);
		
		Map<Object, String> photoSelectionOptions = new HashMap<Object, String>();
		// false exports only waypoint default photos; true exports all pictures and is the
		// default.
		photoSelectionOptions.put(false, "Waypoint default photos");
		photoSelectionOptions.put(true, "All pictures");
		
		// PhotoSize.class routes this setting through ConfigurationMapper's enum branch, which
		// stores the constant's name as a String.
		BaseSetting photoSizeSetting = new BaseSetting("Photo Size", "PhotoSizePreferenceKey", PhotoSize.class, photoSizeOptions.keySet().iterator().next() , photoSizeOptions, false);
		BaseSetting photoSelectionSetting = new BaseSetting("Export Type", "PhotoSelectionPreferenceKey", Boolean.class, true, photoSelectionOptions, false);
		
		List<BaseSetting> photoSizeItemSettingsList = new LinkedList<BaseSetting>();
		List<BaseSetting> photoSelectionItemSettingsList = new LinkedList<BaseSetting>();
		
		photoSizeItemSettingsList.add(photoSizeSetting);
		photoSelectionItemSettingsList.add(photoSelectionSetting);
		
		ClusterSetting photoSizeListItemSetting = new ClusterSetting("Photo Size", photoSizeItemSettingsList, R.drawable.pe_photo_size_icon);
		ClusterSetting photoSelectionListItemSetting = new ClusterSetting("Export Type", photoSelectionItemSettingsList, R.drawable.pe_photo_sort_icon);
		
		allSettingsList.add(photoSizeListItemSetting);
		allSettingsList.add(photoSelectionListItemSetting);
	}
	
	public PhotoSize getPhotoSize() {
		return (PhotoSize) allSettingsList.get(0).getBaseSettingsList().get(0).getValue();
	}
	
	/**
	 * Unboxes to boolean, so the stored value must not be null.
	 */
	public boolean getPhotoSelection() {
		return (Boolean) allSettingsList.get(1).getBaseSettingsList().get(0).getValue();
	}
	
	@Override
	public String getId() {
		return ID_SETTINGS_GROUP_PICASSA;
	}
	
	@Override
	public List<ClusterSetting> getSettingsList() {

		return allSettingsList;
	}
}
