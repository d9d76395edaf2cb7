// Stand-in for com.htc.widget.DragSource (HTC's widget SDK, served by no registry): a view that
// drags come from, told how the drop ended. Only the methods CarouselWidget and DragController use.
package com.htc.widget;

import android.view.View;

public interface DragSource {

    void onDropCompleted(View target, boolean success);

    void onDropAnimationEnd(View view);
}
