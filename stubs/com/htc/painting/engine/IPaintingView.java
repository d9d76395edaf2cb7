// Stand-in for com.htc.painting.engine.IPaintingView (HTC's painting SDK, served by no registry):
// a painting view and the listener for its undo, redo and clear-all.
package com.htc.painting.engine;

public interface IPaintingView {

    interface OnPaintingViewListener {
        void onUndo();

        void onRedo();

        void onClearAll();
    }

    void setOnPaintingViewListener(OnPaintingViewListener listener);
}
