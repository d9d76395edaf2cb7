package com.fenlatro.mobile.tripjournal.newmap.toolbars;

import android.content.Context;
import android.graphics.Bitmap;
import android.location.LocationManager;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.TranslateAnimation;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.fenlatro.mobile.tripjournal.common.CleanupUtils;
import com.fenlatro.mobile.tripjournal.common.LoggingUtil;
import com.fenlatro.mobile.tripjournal.common.MeasurementsUtil;
import com.fenlatro.mobile.tripjournal.common.PhotoUtils;
import com.fenlatro.mobile.tripjournal.model.Picture;
import com.fenlatro.mobile.tripjournal.model.Track;
import com.fenlatro.mobile.tripjournal.model.Waypoint;
import com.fenlatro.mobile.tripjournal.persistence.MediaDao;
import com.fenlatro.mobile.tripjournal.persistence.PersistenceClient;
import com.fenlatro.mobile.tripjournalfull.R;

import java.io.File;
import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.HashMap;
import java.util.Map;

/**
 * Manages all of the details inside a detailPanel. Including multiple "skins" of the detail panel (one for waypoints, one for protait mode
 * pictures and one for landscape pictures).
 */
public class DetailsPanel {

    /**
     * Used only to build the date formatter, read strings and resolve video paths; the view fields
     * below all come from the panel passed in.
     */
    private Context context;

    private RelativeLayout detailsPanel;
    private RelativeLayout detailsPanelFrame;

    private RelativeLayout waypointDetailPanel;
    private RelativeLayout picturePortraitDetailPanel;
    private RelativeLayout pictureLandscapeDetailPanel;

    private RelativeLayout editWaypointRL;

    private ImageButton playButton;

    private OnTapListener onTapListener;

    public static final int PHOTO_WIDTH_PORTRAIT = 80;
    public static final int PHOTO_HEIGHT_PORTRAIT = 120;

    /**
     * Keyed by the exact runtime class of a track, so a subclass not listed here gets no adjuster
     * and adjustDetailsPanelState throws a NullPointerException on the null lookup.
     */
    public Map<Class<? extends Track>, DetailPanelAdjuster> adjusterMap = new HashMap<Class<? extends Track>, DetailPanelAdjuster>();

    public interface OnTapListener {
        public void onDetailsPanelTapped();
        public void onPhotoTapped();
        public void onPlayButtonTapped();
        public void onSaveWaypointButtonTapped();
        public void onCancelButtonTapped();
        public void onWaypointOptionsButtonTapped();
    }

    /**
     * Only stores the references; init() must run before any show, hide or visibility query, since
     * those dereference the views it looks up.
     */
    public DetailsPanel(RelativeLayout detailsParam, Context ctx) {
        this.detailsPanel = detailsParam;
        this.context = ctx;
    }

    public void setOnTapListener(OnTapListener onTapListner) {
        this.onTapListener = onTapListner;
    }

    /**
     * Initializes all of the detail panel views.
     */
    public void init() {
        // Track and Waypoint share the waypoint adjuster, which looks up the track's default media
        // item; Picture shows its own media directly.
        adjusterMap.put(Track.class, new WaypointDetailPanelAdjuster());
        adjusterMap.put(Waypoint.class, new WaypointDetailPanelAdjuster());
        adjusterMap.put(Picture.class, new PictureDetailPanelAdjuster());

        // load detail panels (portrait, landscape and details-only waypoint panel)
        detailsPanelFrame = (RelativeLayout) detailsPanel.findViewById(R.id.mps_detail_panel_frame_relative_layout);
        waypointDetailPanel = (RelativeLayout) detailsPanel.findViewById(R.id.map_view_detail_panel_inner_relative_layout_waypoint);
        picturePortraitDetailPanel = (RelativeLayout) detailsPanel.findViewById(R.id.map_view_detail_panel_inner_relative_layout_portrait);
        pictureLandscapeDetailPanel = (RelativeLayout) detailsPanel.findViewById(R.id.map_view_detail_panel_inner_relative_layout_landscape);

        // associate panels with buttons
        playButton = (ImageButton) pictureLandscapeDetailPanel.findViewById(R.id.mps_detail_play_video_btn);
        // Every listener below calls onTapListener without a null check, so setOnTapListener must
        // be called before the user can tap.
        playButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                onTapListener.onPlayButtonTapped();
            }
        });

        View.OnClickListener detailsPanelTapListener = new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                onTapListener.onDetailsPanelTapped();
            }
        };

        waypointDetailPanel.setOnClickListener(detailsPanelTapListener);
        picturePortraitDetailPanel.setOnClickListener(detailsPanelTapListener);
        pictureLandscapeDetailPanel.setOnClickListener(detailsPanelTapListener);

        View.OnClickListener photoTapListener = new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                onTapListener.onPhotoTapped();
            }
        };

        // Both picture panels use the same thumbnail id, so the lookup must be scoped to each
        // panel rather than to the outer layout.
        ImageView photoImageView = (ImageView) pictureLandscapeDetailPanel.findViewById(R.id.mps_detail_panel_thumb);
        photoImageView.setOnClickListener(photoTapListener);

        photoImageView = (ImageView) picturePortraitDetailPanel.findViewById(R.id.mps_detail_panel_thumb);
        photoImageView.setOnClickListener(photoTapListener);

        editWaypointRL = (RelativeLayout) detailsPanel.findViewById(R.id.mps_detail_panel_inner_relative_layout_edit_waypoint);
        editWaypointRL.findViewById(R.id.mps_waypoint_options_btn).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                onTapListener.onWaypointOptionsButtonTapped();
            }
        });
    }

    /**
     * Hides the detail panel, with a panel out animation.
     */
    public void hideDetailPanel() {
        // Does nothing if the frame is already invisible, so repeated hides do not restart the
        // animation.
        if (detailsPanelFrame.getVisibility() == View.VISIBLE) {
            // Moves from the top edge (+1 px) up by the frame height, e.g. a 200 px frame ends at
            // -199 px to -200 px, off the top.
            Animation slideUp = new TranslateAnimation(0, 0, +1, -detailsPanelFrame.getHeight());
            slideUp.setDuration(300);
            slideUp.setFillEnabled(true);
            // The frame is only made INVISIBLE in onAnimationEnd, so isVisible() still reports
            // true for the 300 ms of the slide.
            detailsPanel.startAnimation(slideUp);

            slideUp.setAnimationListener(new Animation.AnimationListener() {
                @Override
                public void onAnimationStart(Animation animation) {
                    // no need to implement
                }

                @Override
                public void onAnimationRepeat(Animation animation) {
                    // no need to implement
                }

                @Override
                public void onAnimationEnd(Animation animation) {
                    detailsPanelFrame.setVisibility(View.INVISIBLE);
                }
            });
        }
    }

    /**
     * Toggles the detail panel depending on it's initial visibility.
     *
     * @param t the track to show the details for
     * @param animated true to animate the panel when it is shown
     */
    public void toggleDetailPanel(Track t, boolean animated) {
        // Decides by the frame's visibility, so a toggle during the hide animation starts another
        // hide instead of a show.
        if (isVisible()) {
            hideDetailPanel();
        } else {
            showDetailPanel(t, animated);
        }
    }

    /**
     * Shows the detail panel and adjusts it's state, optionally with a panel in animation.
     *
     * @param track the track to show the details of
     * @param animated true to animate the panel in, false otherwise
     */
    public void showDetailPanel(Track track, boolean animated) {
        // Fills and picks the inner panel before the frame becomes visible, so the old content is
        // not shown first.
        adjustDetailsPanelState(track);

        detailsPanelFrame.setVisibility(View.VISIBLE);

        if (animated) {
            // When the frame has not been laid out yet getHeight() is 0, and the slide covers no
            // distance.
            Animation slideDown = new TranslateAnimation(0, 0, -detailsPanelFrame.getHeight(), 0);
            slideDown.setDuration(300);
            detailsPanel.startAnimation(slideDown);

            slideDown.setAnimationListener(new Animation.AnimationListener() {
                @Override
                public void onAnimationStart(Animation animation) {
                    // no need to implement
                }

                @Override
                public void onAnimationRepeat(Animation animation) {
                    // no need to implement
                }

                @Override
                public void onAnimationEnd(Animation animation) {
                    // no need to implement
                }
            });
        }
    }

    /**
     * Same as showDetailPanel, but takes an already loaded bitmap instead of asking the adjuster
     * for one.
     */
    public void showTrack(Track track, Bitmap pictureBitmap, boolean isVideo, boolean validVideo, boolean animated) {
        showTrack(track, pictureBitmap, isVideo, validVideo);

        detailsPanelFrame.setVisibility(View.VISIBLE);

        if (animated) {
            Animation slideDown = new TranslateAnimation(0, 0, -detailsPanelFrame.getHeight(), 0);
            slideDown.setDuration(300);
            detailsPanel.startAnimation(slideDown);

            slideDown.setAnimationListener(new Animation.AnimationListener() {
                @Override
                public void onAnimationStart(Animation animation) {
                    // no need to implement
                }

                @Override
                public void onAnimationRepeat(Animation animation) {
                    // no need to implement
                }

                @Override
                public void onAnimationEnd(Animation animation) {
                    // no need to implement
                }
            });
        }
    }

    /**
     * Adjust the detail panel state based upon the type of track.
     *
     * @param t
     *            the track to show details of
     */
    private void adjustDetailsPanelState(Track t) {
        // getClass() is the exact runtime class, not a supertype, which is why every concrete
        // class needs its own entry in adjusterMap.
        adjusterMap.get(t.getClass()).adjustDetailPanel(t);
    }

    /**
     * Hide all visible instances of the detail panel. (Hides all three types of detail panels at once)
     */
    private void hideAllDetailPanelInstances() {
        // check which of the detail panel instances is visible and hide it
        if (pictureLandscapeDetailPanel.getVisibility() == View.VISIBLE) {
            // GONE rather than INVISIBLE so the hidden panels take up no room in the frame.
            pictureLandscapeDetailPanel.setVisibility(View.GONE);
        }
        if (picturePortraitDetailPanel.getVisibility() == View.VISIBLE) {
            picturePortraitDetailPanel.setVisibility(View.GONE);
        }
        if (waypointDetailPanel.getVisibility() == View.VISIBLE) {
            waypointDetailPanel.setVisibility(View.GONE);
        }
    }

    /**
     * Cleans up the detail panel <code>ImageView</code>s that are displaying
     * the photo bitmap.
     */
    private void cleanDetailPanel() {
        // recycle the thumbnail of whichever picture panel is visible
        if (pictureLandscapeDetailPanel.getVisibility() == View.VISIBLE ) {
            // Recycles the bitmap of the picture panel still on screen before a new one replaces
            // it; the hidden panel's thumbnail is left alone.
            ImageView photoThumb = (ImageView) pictureLandscapeDetailPanel.findViewById(R.id.mps_detail_panel_thumb);
            CleanupUtils.recycleImageView(photoThumb, true);
        }

        if (picturePortraitDetailPanel.getVisibility() == View.VISIBLE ) {
            ImageView photoThumb = (ImageView) picturePortraitDetailPanel.findViewById(R.id.mps_detail_panel_thumb);
            CleanupUtils.recycleImageView(photoThumb, true);
        }
    }

    /**
     * fills out the detail panel with information about {@code track}
     *
     * @param detailPanel the detail panel to fill out
     * @param track the track for which to show the info
     * @param ctx the context to get string resources
     * @param photoBitmap the photo associated with the track
     */
    private void populateAndShowDetailPanel(View detailPanel, Track track, Context ctx, Bitmap photoBitmap) {
        // clean visible thumbnails and hide the other detail panels
        cleanDetailPanel();
        // Only when switching to another inner panel are the rest hidden; reusing the visible one
        // just refills it.
        if (detailPanel.getVisibility() != View.VISIBLE) {
            hideAllDetailPanelInstances();
        }
        mapDateAndLocationInformation(track, ctx, detailPanel);
        // With a null bitmap the thumbnail is left unchanged; the waypoint panel always gets null.
        if (photoBitmap != null) {
            ImageView photoImageView = (ImageView) detailPanel.findViewById(R.id.mps_detail_panel_thumb);
            photoImageView.setImageBitmap(photoBitmap);
        }

        detailPanel.setVisibility(View.VISIBLE);
    }

    /**
     * Shows a panel that enables the user to edit details about a new waypoint.
     *
     * @param enableOptionsButton enables the options button (for when the user is editing a previously placed waypoint).
     */
    public void showEditWaypoint(boolean enableOptionsButton) {
        Button editWaypointDetailsButton = (Button)editWaypointRL.findViewById(R.id.mps_waypoint_options_btn);
        editWaypointDetailsButton.setEnabled(enableOptionsButton);
        if (editWaypointRL.getVisibility() != View.VISIBLE) {
            // Slides down from one full own height above its position; only runs when the panel is
            // not already visible.
            Animation slideDown = new TranslateAnimation(
                    Animation.RELATIVE_TO_SELF, 0.0f, Animation.RELATIVE_TO_SELF, 0.0f,
                    Animation.RELATIVE_TO_SELF,
                    -1.0f, Animation.RELATIVE_TO_SELF, 0.0f);

            slideDown.setDuration(500);
            editWaypointRL.setVisibility(View.VISIBLE);
            editWaypointRL.startAnimation(slideDown);
        }
    }

    private void showTrack(Track track, Bitmap pictureBitmap, boolean isVideo, boolean validVideo) {
        // A recycled bitmap counts as no picture and falls back to the waypoint-only panel.
        if (pictureBitmap != null && !pictureBitmap.isRecycled()) { // track contains picture
            if (isVideo) {
                // Videos always use the landscape panel, whatever the shape of the thumbnail.
                playButton.setVisibility(View.VISIBLE);
                if (validVideo) {
                    playButton.setBackgroundResource(R.drawable.video_play_btn_drawable);
                    playButton.setEnabled(true);
                } else {
                    playButton.setEnabled(false);
                    playButton.setBackgroundResource(R.drawable.video_invalid_video);
                }
                populateAndShowDetailPanel(pictureLandscapeDetailPanel, track, context, pictureBitmap);
            } else {
                playButton.setVisibility(View.INVISIBLE);
                playButton.setEnabled(false);
                // Square images (width equal to height) go to the portrait panel.
                if (pictureBitmap.getWidth() > pictureBitmap.getHeight()) {
                    populateAndShowDetailPanel(pictureLandscapeDetailPanel, track, context, pictureBitmap);
                } else {
                    populateAndShowDetailPanel(picturePortraitDetailPanel, track, context, pictureBitmap);
                }
            }
        } else { // track contains no picture
            populateAndShowDetailPanel(waypointDetailPanel, track, context, null);
        }
    }

    /**
     * Fills the accuracy, altitude, location and creation date views of the
     * detail panel from the track's location.
     *
     * @param track
     *            the trackpoint being clicked
     * @param context
     * @param detailPanel
     *            the detail panel containing trackpoint details
     */
    private void mapDateAndLocationInformation(Track track, Context context, View detailPanel) {
        TextView accuracyTextView =  (TextView) detailPanel.findViewById(R.id.mps_detail_panel_accuracy_text_view);
        TextView altitudeTextView = (TextView)detailPanel.findViewById(R.id.mps_detail_panel_altitude_text_view);
        TextView locationTextView = (TextView) detailPanel.findViewById(R.id.mps_detail_panel_location_text_view);
        TextView createdAtTextView = (TextView) detailPanel.findViewById(R.id.mps_detail_panel_date_text_view);

        // With no location none of the four text views are changed, so they keep the previous
        // track's values.
        if (track.getLocation() != null) {
            // set accuracy
            String[] accuracy = MeasurementsUtil.getDistanceString((double) track.getLocation().getAccuracy(), context);
            accuracyTextView.setText(accuracy[0] + " " + accuracy[1]);

            // set altitude
            if (LocationManager.NETWORK_PROVIDER.equals(track.getLocation().getSignalType())) {
                altitudeTextView.setText(context.getString(R.string.TripStatistics_not_available));
            } else {
                // set altitude
                String[] altitude = MeasurementsUtil.getDistanceString((double) track.getLocation().getAltitude(), context);
                altitudeTextView.setText(altitude[0] + " " + altitude[1]);
            }

            // set date
            DateFormat dateFormatter = new SimpleDateFormat(context.getText(R.string.Trip_date_format).toString());
            String dateOut = dateFormatter.format(track.getCreated());
            String dateString = context.getString(R.string.MapView_creation_date, dateOut);


            // update location text
            String locationString = ""
                    + (track.getLocation().getStreet() == null ? "" : track.getLocation().getStreet() + ", ")
                    + (track.getLocation().getCity() == null ? "" : track.getLocation().getCity() + ", ")
                    + (track.getLocation().getCountry() == null ? "" : track.getLocation().getCountry());
            // With no street, city or country the date moves into the location line and the date
            // line is cleared, so it is not shown twice.
            if (locationString.length() != 0) {
                locationTextView.setText(locationString);
                locationTextView.setTextAppearance(context, R.style.Map_track_location);
                createdAtTextView.setText(dateString);
                createdAtTextView.setTextAppearance(context, R.style.Map_track_date);
            } else {
                locationTextView.setText(dateString);
                locationTextView.setTextAppearance(context, R.style.Map_track_date);

                // hide creation date text since it is already displayed
                createdAtTextView.setText("");
            }
        }
    }

    private class PictureDetailPanelAdjuster extends DetailPanelAdjuster{

        @Override
        public void adjustDetailPanel(Track t) {
            Picture pic = (Picture)t;

            // Runs the DAO lookups and bitmap decoding on the caller's thread.
            MediaDao pDao = PersistenceClient.getDaoFactory().getMediaDao();
            if (pic != null) {
                //get the bitmap and resize it if it is bigger than what we need
                Bitmap pictureBitmap = PhotoUtils.getScaledBitmap(pDao.getMediaItemData(pic.getId()), PHOTO_WIDTH_PORTRAIT, PHOTO_HEIGHT_PORTRAIT);
                boolean videoFileExists = true;
                // If the bitmap cannot be produced nothing is shown and the panel keeps its old
                // content.
                if (pictureBitmap != null) {
                    if (pic.isVideo()) {
                        try {
                            File f = new File(PhotoUtils.getVideoPath(context.getContentResolver(), pic.getFullSizeId()));
                            if (!f.exists()) {
                                videoFileExists = false;
                            }

                        } catch (Exception e) {
                            LoggingUtil.e(TAG, "Video file does not exist: ", e);
                        }
                    }
                    showTrack(pic, pictureBitmap, pic.isVideo(), videoFileExists);
                }
            }
        }
    }

    private class WaypointDetailPanelAdjuster extends DetailPanelAdjuster{

        @Override
        public void adjustDetailPanel(Track t) {
            if (t != null) {
                MediaDao pDao = PersistenceClient.getDaoFactory().getMediaDao();

                // Loads the waypoint's default media item; a waypoint with no media goes straight
                // to the text-only panel.
                Picture p = pDao.getDefaultWaypointMediaItem(t.getTripId(), t.getId(), false);
                //check if the track has an image
                if (p != null) {
                    //get the bitmap and resize it if it is bigger than what we need
                    Bitmap pictureBitmap = PhotoUtils.getScaledBitmap(pDao.getMediaItemData(p.getId()), PHOTO_WIDTH_PORTRAIT, PHOTO_HEIGHT_PORTRAIT);
                    boolean videoFileExists = true;
                    // A null bitmap skips the video check here; showTrack then treats it as no
                    // picture.
                    if (pictureBitmap != null) {
                        if (p.isVideo()) {
                            try {
                                File f = new File(PhotoUtils.getVideoPath(context.getContentResolver(), p.getFullSizeId()));
                                if (!f.exists()) {
                                    videoFileExists = false;
                                }

                            } catch (Exception e) {
                                LoggingUtil.e(TAG, "Video file does not exist: ", e);
                            }
                        }
                    }
                    // without a bitmap the waypoint-only panel is shown
                    showTrack(t, pictureBitmap, p.isVideo(), videoFileExists);
                } else {
                    showTrack(t, null, false, false);
                }
            }
        }
    }

    private abstract class DetailPanelAdjuster {
        /**
         * Inner subclasses log under this abstract class's name, not their own.
         */
        protected final String TAG = DetailPanelAdjuster.class.getSimpleName();

        protected abstract void adjustDetailPanel(Track t);
    }

    /**
     * Returns whether or not the {@code DetailPanel} is currently visible.
     *
     * @return true if the {@code DetailPanel} is visible, false otherwise
     */
    public boolean isVisible() {
        return detailsPanelFrame.getVisibility() == View.VISIBLE;
    }

}
