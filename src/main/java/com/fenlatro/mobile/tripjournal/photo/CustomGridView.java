/*
 * Subclasses GridView with only its three standard constructors, each passing its arguments
 * straight to the superclass, so it behaves as a plain GridView.
 */
package com.fenlatro.mobile.tripjournal.photo;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.GridView;

/**
 * The grid of photo thumbnails in the gallery screens.
 */
public class CustomGridView extends GridView {

	public CustomGridView(Context context) {
		super(context);
	}

	public CustomGridView(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	public CustomGridView(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
	}
}
