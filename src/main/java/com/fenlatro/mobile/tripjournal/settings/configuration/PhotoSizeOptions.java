/*
 * Builds the photo-size choices in insertion order; SettingsGroupPhotoExport takes the first key,
 * SIZE_480, as the default, and FULL_SIZE is not among the choices.
 */
package com.fenlatro.mobile.tripjournal.settings.configuration;

import android.content.Context;

import java.util.LinkedHashMap;

public class PhotoSizeOptions {
	public static LinkedHashMap<Object, String> getOptions(Context context){
		LinkedHashMap<Object, String> sizeOptions = new LinkedHashMap<Object, String>();

		sizeOptions.put(PhotoSize.SIZE_480,	PhotoSize.SIZE_480.getLabel());//default
		sizeOptions.put(PhotoSize.SIZE_600, PhotoSize.SIZE_600.getLabel());
		sizeOptions.put(PhotoSize.SIZE_768, PhotoSize.SIZE_768.getLabel());
		
		
		return sizeOptions;
	}
}
