/*
 * Process-wide entry point that loads and saves settings groups, each in its own private
 * SharedPreferences file named by the group's getId, leaving the per-setting conversion to
 * ConfigurationMapper.
 */
package com.fenlatro.mobile.tripjournal.settings.configuration;

import android.content.Context;
import android.content.SharedPreferences;

public class ConfigurationService {

    private ConfigurationMapper configMapper;

 // singleton pattern
 	private ConfigurationService(){
 		configMapper = new ConfigurationMapper();
 	}
 	
 	public static ConfigurationService getInstance() {
 		if(instance == null) {
 			instance = new ConfigurationService();
 		}
 		return instance;
 	}
 	public static ConfigurationService instance = null;
   
    /**
     * Fills the passed instance from storage and returns that same object, so pass a freshly built
     * group to get its defaults overlaid with stored values.
     */
    public <T extends ISettingsGroupModel> T get(T newInstance, Context context) {
    	SharedPreferences sharedPrefs = context.getSharedPreferences(newInstance.getId(), Context.MODE_PRIVATE);
		return configMapper.fromPreferences(sharedPrefs,newInstance);
     }


    public void save(ISettingsGroupModel instanceToSave, Context context) {
		SharedPreferences sharedPrefs = context.getSharedPreferences(instanceToSave.getId(), Context.MODE_PRIVATE);
		SharedPreferences.Editor editor = sharedPrefs.edit();

		configMapper.toPreferences(editor,instanceToSave);
		// commit writes synchronously; if toPreferences throws first, no staged value is written.
		editor.commit();

	}


}
