/*
 * Defines the KMZ export settings group as two one-setting clusters in a fixed order: index 0 is a
 * Boolean choosing how the export is sent, and index 1 is the free-form String reply-to address.
 * The getters and setters address these by position, so reordering the adds below changes what
 * each accessor reads.
 */
package com.fenlatro.mobile.tripjournal.settings.configuration;

import com.fenlatro.mobile.tripjournalfull.R;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;

public class SettingsGroupKmzExport implements ISettingsGroupModel{
	private static final String ID_SETTINGS_GROUP_EXPORT = "IdSettingsGroupExport";
	
	private List<ClusterSetting> allSettingsList = new ArrayList<ClusterSetting>();
	
	public SettingsGroupKmzExport() {
		Map<Object, String> sendwithAvailableOptions = new HashMap<Object, String>();
		// true selects the phone's email client; in a HashMap the iteration order of these two
		// labels is not guaranteed.
		sendwithAvailableOptions.put(true, "Phone's email client");
		sendwithAvailableOptions.put(false, "Trip Journal server");
		
		Map<Object, String> replyTo = new HashMap<Object, String>();
		replyTo.put("1", "<email address>");
		
		// Defaults to false, the option not using the phone's email client.
		BaseSetting sendWithSetting = new BaseSetting("Send With", "SendWithPreferenceKey", Boolean.class, false, sendwithAvailableOptions, false);
		
		// A null options map makes this a free-form String; the placeholder default stays until
		// storage supplies a value.
		BaseSetting replyToAddressStting = new BaseSetting("From", "ReplyToPreferenceKey", String.class, "<email address>", null, false);
		
		List<BaseSetting> sendWithItemSettingList = new LinkedList<BaseSetting>();
		List<BaseSetting> replyToItemSettingsList = new LinkedList<BaseSetting>();
		
		sendWithItemSettingList.add(sendWithSetting);
		replyToItemSettingsList.add(replyToAddressStting);
		
		ClusterSetting sendWithListItemSetting = new ClusterSetting("Send With", sendWithItemSettingList, R.drawable.ae_export_way_icon);
		ClusterSetting replyToItemSetting = new ClusterSetting("From", replyToItemSettingsList, R.drawable.ae_export_reply_icon);
		
		allSettingsList.add(sendWithListItemSetting);
		allSettingsList.add(replyToItemSetting);
	}
	
	public String getReplyToEmail() {
		return (String) allSettingsList.get(1).getBaseSettingsList().get(0).getValue();
	}
	
	/**
	 * Setters change only the in-memory value; it persists when the group is passed to
	 * ConfigurationService.save.
	 */
	public void setReplyToEmail(String replyToEmail) {
		allSettingsList.get(1).getBaseSettingsList().get(0).setValue(replyToEmail);
	}
	
	public Boolean useDefaultEmailClient() {
		return (Boolean) allSettingsList.get(0).getBaseSettingsList().get(0).getValue();
	}
	
	public void setUseDefaultEmailClient(Boolean useDefaultClient) {
		allSettingsList.get(0).getBaseSettingsList().get(0).setValue(useDefaultClient);
	}
	
	@Override
	public String getId() {
		return ID_SETTINGS_GROUP_EXPORT;
	}
	
	@Override
	public List<ClusterSetting> getSettingsList() {
		// Returns the live list, so ConfigurationMapper updates these same settings in place.
		return allSettingsList;
	}
}
