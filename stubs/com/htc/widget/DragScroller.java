// Stand-in for com.htc.widget.DragScroller (HTC's widget SDK, served by no registry): a view that
// scrolls while a drag hovers at its edge. Only the methods CarouselWidget overrides.
package com.htc.widget;

public interface DragScroller {

    void scrollLeft();

    void scrollRight();
}
