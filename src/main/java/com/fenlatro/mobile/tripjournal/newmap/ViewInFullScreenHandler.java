/*
 * Opens a full-screen view for a selected map point by dispatching on its runtime class. The
 * constructor registers one handler per supported class in handlerMap, and
 * showSelectedPointInFullscreen looks up that handler and calls it. Pictures start either a video
 * player or a single-picture activity. Waypoints load their default media item and pass it to the
 * picture handler, so both paths end in the same activity launch code.
 */
package com.fenlatro.mobile.tripjournal.newmap;

import android.content.Context;
import android.content.Intent;

import com.fenlatro.mobile.tripjournal.common.IntentFactory;
import com.fenlatro.mobile.tripjournal.common.LoggingUtil;
import com.fenlatro.mobile.tripjournal.model.Picture;
import com.fenlatro.mobile.tripjournal.model.Track;
import com.fenlatro.mobile.tripjournal.model.Waypoint;
import com.fenlatro.mobile.tripjournal.persistence.PersistenceClient;

import java.util.HashMap;
import java.util.Map;

/**
 * Handles the "view in full screen" behaviour for all types of tracks.
 */
public class ViewInFullScreenHandler {

    /**
     * Strategy shared by the per-type handlers; each gets the point and the context used to start
     * activities.
     */
    private interface FullScreenHandler {
        void showInFullScreen(Track selectedPoint, Context context);
    }

    /**
     * Keyed by exact class: lookup uses getClass(), so an instance of a subclass does not match
     * its parent's entry.
     */
    private Map<Class<? extends Track>, FullScreenHandler> handlerMap =
            new HashMap<Class<? extends Track>, FullScreenHandler>();

    public ViewInFullScreenHandler() {
        handlerMap.put(Waypoint.class, new WaypointFullScreenHandler());
        handlerMap.put(Picture.class, new MediaFullScreenHandler());
    }

    /**
     * A null point does nothing; otherwise the handler registered for the point's class runs.
     */
    public void showSelectedPointInFullscreen(Track t, Context context) {
        if (null != t) {
            handlerMap.get(t.getClass()).showInFullScreen(t, context);
        }
    }

    private static class MediaFullScreenHandler implements FullScreenHandler {

        private static final String TAG = "MediaFullScreenHandler";

        /**
         * Videos are passed by their full-size id under VideoId, stills by their own id under
         * PHOTO_ID. A point that is not a Picture is logged, and nothing opens.
         */
        public void showInFullScreen(Track pointShownInPopup, Context context) {
            try {
                Picture pic = (Picture)pointShownInPopup;
                if (pic.isVideo()) {
                    Intent playVideoIntent = IntentFactory.getInstance().createIntent(
                            context, IntentFactory.PLAY_VIDEO_ACTIVITY);
                    playVideoIntent.putExtra("VideoId", ((Picture)pointShownInPopup).getFullSizeId());
                    context.startActivity(playVideoIntent);
                } else {
                    Intent intent = IntentFactory.getInstance().createIntent(
                            context, IntentFactory.ONE_PICTURE_FULLSCREEN_ACTIVITY);
                    intent.putExtra("PHOTO_ID", ((Picture)pointShownInPopup).getId());
                    context.startActivity(intent);
                }
            } catch(ClassCastException e) {
                LoggingUtil.e(TAG, "The selected point is not a picture.", e);
            }
        }

    }

    private static class WaypointFullScreenHandler implements FullScreenHandler {

        private static final String TAG = "WaypointFullScreenHandler";

        public void showInFullScreen(Track pointShownInPopup, Context context) {
            try {
                Waypoint w = (Waypoint)pointShownInPopup;
                // Fetches the waypoint's default media item by trip id and waypoint id. If none
                // exists nothing is shown; otherwise a new picture handler opens it.
                Picture p = PersistenceClient.getDaoFactory().getMediaDao().getDefaultWaypointMediaItem(
                        w.getTripId(), w.getId(), false);
                if (p != null) {
                    new MediaFullScreenHandler().showInFullScreen(p, context);
                }
            } catch (ClassCastException e) {
                LoggingUtil.e(TAG, "The selected point is not a waypoint.", e);
            }
        }

    }

}
