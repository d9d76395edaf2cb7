/*
 * Copies setting values between SharedPreferences and a settings group's model, dispatching on
 * each BaseSetting's type token; both directions walk the same clusters in the same order and
 * handle the same six types.
 */
package com.fenlatro.mobile.tripjournal.settings.configuration;

import android.content.SharedPreferences;

public class ConfigurationMapper {
	
	public ConfigurationMapper() {
	}
	
	/**
	 * Each value already held is passed as the default, so a key missing from the file leaves the
	 * in-code default in place; the model is mutated and returned. A null value of a boxed
	 * primitive type throws when it is unboxed for the call.
	 */
	public <T extends ISettingsGroupModel> T fromPreferences(SharedPreferences sharedPrefs, T categoryModel){
		for (ClusterSetting s : categoryModel.getSettingsList()) {
			for (BaseSetting bs : s.getBaseSettingsList()){
				if (bs.getType() == Boolean.class){
					bs.setValue(sharedPrefs.getBoolean(bs.getPreferenceKey(), (Boolean)bs.getValue()));
				}else if (bs.getType() == String.class){
					bs.setValue(sharedPrefs.getString(bs.getPreferenceKey(), (String)bs.getValue()));
				}else if (bs.getType() == Integer.class){
					bs.setValue(sharedPrefs.getInt(bs.getPreferenceKey(), (Integer)bs.getValue()));
				}else if (bs.getType() == Float.class){
					bs.setValue(sharedPrefs.getFloat(bs.getPreferenceKey(), (Float)bs.getValue()));
				}else if (bs.getType() == Long.class){
					bs.setValue(sharedPrefs.getLong(bs.getPreferenceKey(), (Long)bs.getValue()));
				}else if (bs.getType() == PhotoSize.class){
					// PhotoSize is stored by constant name; the fallback is SIZE_480 whatever
					// value is held, and a stored name matching no constant makes valueOf throw
					// IllegalArgumentException.
					bs.setValue(PhotoSize.valueOf(sharedPrefs.getString(bs.getPreferenceKey(), PhotoSize.SIZE_480.name())));
				}else{
					throw new IllegalArgumentException("Uncompatible type.");
				}
			}
		}
		return categoryModel;
	}

	/**
	 * Only stages writes in the editor; the caller must commit or apply them for anything to
	 * persist.
	 */
	public void toPreferences(SharedPreferences.Editor editor, ISettingsGroupModel categoryModel) {
		
		for (ClusterSetting s : categoryModel.getSettingsList()) {
			for (BaseSetting bs : s.getBaseSettingsList()){
				if (bs.getType() == Boolean.class){
					editor.putBoolean(bs.getPreferenceKey(), (Boolean)bs.getValue());
				}else if (bs.getType() == String.class){
					editor.putString(bs.getPreferenceKey(), (String)bs.getValue());
				}else if (bs.getType() == Integer.class){
					editor.putInt(bs.getPreferenceKey(), (Integer)bs.getValue());
				}else if (bs.getType() == Float.class){
					editor.putFloat(bs.getPreferenceKey(), (Float)bs.getValue());
				}else if (bs.getType() == Long.class){
					editor.putLong(bs.getPreferenceKey(), (Long)bs.getValue());
				}
				else if (bs.getType() == PhotoSize.class){ 
					editor.putString(bs.getPreferenceKey(),((PhotoSize)(bs.getValue())).name());
				}
				else{
					throw new IllegalArgumentException("Uncompatible type.");
				}
			}
		}
	}
}
