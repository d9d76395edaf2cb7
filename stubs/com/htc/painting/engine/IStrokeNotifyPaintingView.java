// Stand-in for com.htc.painting.engine.IStrokeNotifyPaintingView (HTC's painting SDK, served by
// no registry): a painting view that tells a listener when a stroke begins and ends.
package com.htc.painting.engine;

public interface IStrokeNotifyPaintingView extends IPaintingView {

    interface OnStrokeListener {
        void onStrokeBegin(StrokeEventArg.StrokeMoveEventArg arg);

        void onStrokeEnd(StrokeEventArg.StrokeMoveEventArg arg);

        void onStrokeStatusChange(StrokeEventArg.StrokeStatusChangeEventArg arg);
    }

    void setOnStrokeListener(OnStrokeListener listener);
}
