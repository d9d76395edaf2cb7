/*
 * Gallery-based carousel view that declares itself as its own item click and long-click listener,
 * as a drag source, as a drop target and as a drag scroller. Each constructor and each overridden
 * method throws a RuntimeException, so no behaviour runs through this class. The declared members
 * describe its contract: inflation and drawing hooks, key handling, configuration changes, drag
 * enter, over, exit and drop events with coordinates, offsets and a drag payload, and left and
 * right scrolling.
 */
package com.htc.widget;

import android.content.Context;
import android.content.res.Configuration;
import android.graphics.Canvas;
import android.util.AttributeSet;
import android.view.KeyEvent;
import android.view.View;
import android.widget.AdapterView;
import android.widget.Gallery;

public class CarouselWidget extends Gallery
		implements AdapterView.OnItemLongClickListener,
					AdapterView.OnItemClickListener,
					DragSource,
					DropTarget,
					DragScroller{
	
	public CarouselWidget(Context context) {
		// The superclass always receives a null context, null attributes and style 0, whatever is
		// passed in, and the constructor then throws.
		super((Context) null, (AttributeSet) null, 0);
		throw new RuntimeException("Stub!");
	}

	public CarouselWidget(Context context, AttributeSet attributeSet) {
		super((Context) null, (AttributeSet) null, 0);
		throw new RuntimeException("Stub!");
	}
	
	@Override
	protected void onFinishInflate() {
		throw new RuntimeException("Stub!");
	}
	
	@Override
	public boolean onItemLongClick(AdapterView<?> parent, View view, int position, long id) {
		throw new RuntimeException("Stub!");
	}
	
	@Override
	public void draw(Canvas canvas) {
		throw new RuntimeException("Stub!");
	}
	
	@Override
	protected void onAnimationEnd() {
		throw new RuntimeException("Stub!");
	}
	
	protected void onConfigurationChanged(Configuration newConfig) {
		throw new RuntimeException("Stub!");
	}
	
	@Override
	public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
		throw new RuntimeException("Stub!");
	}
	
	@Override
	public boolean dispatchKeyEvent(KeyEvent event) {
		throw new RuntimeException("Stub!");
	}
	
	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		throw new RuntimeException("Stub!");
	}

	@Override
	public void onDropAnimationEnd(View view) {
		throw new RuntimeException("Stub!");
	}

	@Override
	public void onDropCompleted(View view, boolean result) {
		throw new RuntimeException("Stub!");
	}

	/**
	 * Drop callbacks receive the source, the pointer position, the offset within the dragged view
	 * and an opaque drag payload.
	 */
	@Override
	public void onDrop(DragSource dragSource, int x, int y, int xOffset, int yOffset, Object dragInfo) {
		throw new RuntimeException("Stub!");
	}

	@Override
	public void onDragEnter(DragSource dragSource, int x, int y, int xOffset, int yOffset, Object dragInfo) {
		throw new RuntimeException("Stub!");
	}

	@Override
	public void onDragOver(DragSource dragSource, int x, int y, int xOffset, int yOffset, Object dragInfo) {
		throw new RuntimeException("Stub!");
	}

	@Override
	public void onDragExit(DragSource dragSource, int x, int y, int xOffset, int yOffset, Object dragInfo) {
		throw new RuntimeException("Stub!");
	}

	@Override
	public boolean acceptDrop(DragSource dragSource, int x, int y, int xOffset, int yOffset, Object dragInfo) {
		throw new RuntimeException("Stub!");
	}

	/**
	 * Scroll requests take no arguments; the carousel alone would decide the scroll distance.
	 */
	@Override
	public void scrollLeft() {
		throw new RuntimeException("Stub!");
	}

	@Override
	public void scrollRight() {
		throw new RuntimeException("Stub!");
	}
}
