/*
 * Picks the button typeface: serif italic when the parsed SDK level is below 4, otherwise the
 * fonts/hanshand.ttf asset, which is loaded again on every call.
 */
package com.fenlatro.mobile.tripjournal.common;

import android.content.Context;
import android.graphics.Typeface;
import android.os.Build;

public class FontUtils {

    public static Typeface getButtonTypeFace(Context context) {

    	return Integer.valueOf(Build.VERSION.SDK) < 4 ? Typeface.create(Typeface.SERIF,Typeface.ITALIC) : Typeface.createFromAsset(context.getAssets(), "fonts/hanshand.ttf");
    }
}
