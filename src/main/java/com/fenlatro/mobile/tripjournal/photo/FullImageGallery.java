/*
 * A Gallery whose attribute-set constructor turns off scroll animation and caches child drawing,
 * and whose flings always pass the superclass a fixed horizontal speed of 600 in the swipe's
 * direction.
 */
package com.fenlatro.mobile.tripjournal.photo;

import android.content.Context;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.widget.Gallery;

public class FullImageGallery extends Gallery {

	public FullImageGallery(Context context) {
		super(context);
	}
	
	
	public FullImageGallery(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
	}
	
	public FullImageGallery(Context context, AttributeSet attrs) {
		super(context, attrs);
		this.setAnimationDuration(0);
		this.setChildrenDrawingCacheEnabled(true);
		this.setChildrenDrawnWithCacheEnabled(true);
		this.setAnimationCacheEnabled(true);
		this.setCallbackDuringFling(false);
		this.setSpacing(10);
	}

	@Override
	public boolean onFling(MotionEvent e1, MotionEvent e2, float velocityX,
			float velocityY) {
		// A velocity of exactly 0 maps to -600, because only positive values count as rightward.
		velocityX = (velocityX > 0) ? 600 : -600; 
		return super.onFling(e1, e2, velocityX, velocityY);
	}

}
