// Stand-in for com.htc.painting.penmenu.PenMenu (HTC's painting SDK, served by no registry): the
// pen menu view of an HtcPaintingView. The stand-in shows no menu of its own; it passes the
// eraser and hide-stroke switches on to the painting view and keeps the eraser switch in the
// instance state.
package com.htc.painting.penmenu;

import android.content.Context;
import android.os.Bundle;
import android.util.AttributeSet;
import android.view.KeyEvent;
import android.view.View;

import com.htc.painting.engine.HtcPaintingView;

public class PenMenu extends View {

    private static final String STATE_ERASER = "penmenu.eraser";

    private HtcPaintingView paintingView;
    private boolean eraserMode;

    public PenMenu(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public void setPaintingView(HtcPaintingView view) {
        paintingView = view;
        paintingView.setEraser(eraserMode);
    }

    public void setEraserMode(boolean on) {
        eraserMode = on;
        paintingView.setEraser(on);
    }

    public void forceHideStroke(boolean hide) {
        paintingView.setStrokesHidden(hide);
    }

    /** The menu takes no keys, so the caller handles them. */
    public boolean handleKeyEvent(int keyCode, KeyEvent event) {
        return false;
    }

    /** The pen settings live in this object while it exists: there is nothing to write out. */
    public void saveSetting() {
    }

    /** See saveSetting: nothing was written out, so nothing is read back. */
    public void restoreSetting() {
    }

    public void OnSaveInstanceState(Bundle outState) {
        outState.putBoolean(STATE_ERASER, eraserMode);
    }

    public void OnRestoreInstanceState(Bundle savedInstanceState) {
        setEraserMode(savedInstanceState.getBoolean(STATE_ERASER, false));
    }

    public void onDestroy() {
        paintingView = null;
    }
}
