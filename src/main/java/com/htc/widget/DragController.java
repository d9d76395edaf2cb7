/*
 * Contract for starting a view drag with a copy or move action.
 */
package com.htc.widget;

import android.view.View;

interface DragController{
	
	int DRAG_ACTION_COPY = 1;
	int DRAG_ACTION_MOVE = 0;
	
	void startDrag(View view, DragSource dragSource, Object dragInfo, int dragAction);
	
}
