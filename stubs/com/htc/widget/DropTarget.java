// Stand-in for com.htc.widget.DropTarget (HTC's widget SDK, served by no registry): a view that
// dragged items can be dropped on. Only the methods CarouselWidget overrides.
package com.htc.widget;

public interface DropTarget {

    void onDrop(DragSource source, int x, int y, int xOffset, int yOffset, Object dragInfo);

    void onDragEnter(DragSource source, int x, int y, int xOffset, int yOffset, Object dragInfo);

    void onDragOver(DragSource source, int x, int y, int xOffset, int yOffset, Object dragInfo);

    void onDragExit(DragSource source, int x, int y, int xOffset, int yOffset, Object dragInfo);

    boolean acceptDrop(DragSource source, int x, int y, int xOffset, int yOffset, Object dragInfo);
}
