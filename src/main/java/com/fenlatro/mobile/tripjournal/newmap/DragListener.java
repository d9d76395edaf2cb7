/*
 * Callbacks receiving the screen touch point during and after dragging.
 */
package com.fenlatro.mobile.tripjournal.newmap;

import android.graphics.Point;

public interface DragListener {
    public void onFinishedDragging(Point touchPoint);
    public void onDrag(Point touchPoint);
}
