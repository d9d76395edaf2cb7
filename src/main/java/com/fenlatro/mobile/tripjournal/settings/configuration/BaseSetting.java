/*
 * Holds one editable setting: its display title, the SharedPreferences key it persists under, a
 * Class token that ConfigurationMapper uses to pick the matching typed getter or putter, the
 * current value, and an optional map from allowed values to their display labels.
 */
package com.fenlatro.mobile.tripjournal.settings.configuration;

import java.util.Map;

public class BaseSetting {
	/**
	 * Must be one of the six types ConfigurationMapper handles, and value must be an instance of
	 * it, or loading and saving throw.
	 */
	private Class<? extends Object> type;
	private Object value;
	private Map<Object, String> optionsMap;
	private String name;
	private String preferenceKey;
	private Boolean isPassword;
	
	
	/**
	 * A null options map marks a free-form value, such as the reply-to address string, rather than
	 * a choice among labelled values.
	 */
	public boolean hasOptionsMap(){
		return optionsMap!=null;
	}
	
	public BaseSetting(String title, String preferenceKey, Class<? extends Object> type, Object value, Map<Object, String> optionsMap, Boolean isPasswordSetting) {
		this.type = type;
		this.value = value;
		this.name = title;
		this.preferenceKey = preferenceKey;
		this.optionsMap = optionsMap;
		this.isPassword = isPasswordSetting;
	}
	
	public Boolean isPasswordSetting(){
		return isPassword;
	}
	
	public Object getValue(){
		return this.value;
	}
	
	public void setValue(Object o){
		value = o;
	}
	
	public Class<? extends Object> getType(){
		return type;
	}
	
	public String getTitle(){
		return name;
	}
	
	public String getPreferenceKey() {
		return preferenceKey;
	}
	
	public void setPreferenceKey(String preferenceKey) {
		this.preferenceKey = preferenceKey;
	}

	public Map<Object, String> getOptionsMap() {
		return optionsMap;
	}


	

}
