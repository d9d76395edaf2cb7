/*
 * Connects the map toolbar's buttons to a caller-supplied OnClickListener and keeps their enabled
 * state in line with the trip and the selected point. Each button's click handler forwards to the
 * listener field, so setOnClickListener must be called before the user can tap anything. The
 * constructor looks up the views and attaches the handlers, then sets the starting button states.
 * The tripId is the shared state: it decides whether the trip is new or archived, which is looked
 * up through the persistence DAOs. The host calls updateButtonsOnSelectedPointChanged whenever the
 * selected point moves, and that method enables or disables the current-position, next and
 * previous buttons.
 */
package com.fenlatro.mobile.tripjournal.newmap.toolbars;

import android.content.Context;
import android.view.View;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.fenlatro.mobile.tripjournal.gps.TrackRouteClient;
import com.fenlatro.mobile.tripjournal.model.Track;
import com.fenlatro.mobile.tripjournal.model.Trip;
import com.fenlatro.mobile.tripjournal.persistence.PersistenceClient;
import com.fenlatro.mobile.tripjournalfull.R;

public class PrimaryToolbar {


    /**
     * Marks a trip that has not been saved yet. With this id, initButtonStates does nothing, and
     * isArchivedTrip returns false without querying the trip DAO.
     */
    public static final int NEW_TRIP_ID = -500;

    private TextView placeLabel;
    private TextView currentPositionLabel;

    private ImageButton nextLocationButton;
    private ImageButton prevLocationButton;
    private ImageButton newWaypointButton;
    private ImageButton currentPositionButton;
    private ImageButton moreButton;

    private int tripId;

    public void setOnClickListener(OnClickListener onClickListener) {
        this.onClickListener = onClickListener;
    }
    private OnClickListener onClickListener;

    public PrimaryToolbar(Context context, LinearLayout toolbarLayout, int tripId) {
        this.tripId = tripId;

        placeLabel = (TextView)toolbarLayout.findViewById(R.id.mps_place_label);

        nextLocationButton = (ImageButton) toolbarLayout.findViewById(R.id.mps_next_point_button);
        prevLocationButton = (ImageButton) toolbarLayout.findViewById(R.id.mps_prev_point_button);
        currentPositionButton = (ImageButton) toolbarLayout.findViewById(R.id.mps_current_point_button);
        currentPositionLabel = (TextView) toolbarLayout.findViewById(R.id.mps_current_point_label);
        newWaypointButton = (ImageButton) toolbarLayout.findViewById(R.id.mps_new_place_button);
        moreButton = (ImageButton) toolbarLayout.findViewById(R.id.mps_more_point_button);

        newWaypointButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                onClickListener.onAddWaypointButtonClicked();
            }
        });

        nextLocationButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                onClickListener.onNextLocationClicked();
            }
        });

        prevLocationButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                onClickListener.onPrevLocationClicked();
            }
        });

        currentPositionButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                onClickListener.onCurrentPositionClicked();
            }
        });

        moreButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                onClickListener.onMoreButtonClicked();
            }
        });

        initButtonStates();
    }

    private void initButtonStates() {
        if (tripId != NEW_TRIP_ID) {
            // Disables the current-position button and its label when the route service is not
            // recording or the trip is closed.
            if (!TrackRouteClient.getTrackRouteService().isRecording() || isArchivedTrip()) {
                currentPositionButton.setEnabled(false);
                currentPositionLabel.setEnabled(false);
            }
        }
    }

    public void adjustZoomButtonsState(int currentZoomLevel, int maxZoomLevel) {
    }

    /**
     * Expects index to be the selected point's position in a list of size points. The
     * current-position button is changed only while recording an open trip. For example, with size
     * 5 and index 4 on an open trip whose last track is a route point, next stays enabled. On an
     * archived trip, next is disabled.
     */
    public void updateButtonsOnSelectedPointChanged(Track t, int index, int size) {

        if (TrackRouteClient.getTrackRouteService().isRecording() && !isArchivedTrip() ) {
            if (t == null) {
                currentPositionButton.setEnabled(false);
                currentPositionLabel.setEnabled(false);
            } else {
                currentPositionButton.setEnabled(true);
                currentPositionLabel.setEnabled(true);
            }
        }

        // configure move to next button if enabled/disabled
        if (t == null || size == 0 || ( index == size - 1 && !lastTrackIsARoutePoint(tripId) && !isArchivedTrip()) || (index == size - 1 && isArchivedTrip())) {
            nextLocationButton.setEnabled(false);
        } else {
            // Calls setEnabled only when the state actually changes.
            if (!nextLocationButton.isEnabled()) {
                nextLocationButton.setEnabled(true);
            }
        }

        // Previous is disabled at the first point or when there are no points.
        if (index == 0 || size == 0) {
            prevLocationButton.setEnabled(false);
        } else {
            if (!prevLocationButton.isEnabled()) {
                prevLocationButton.setEnabled(true);
            }
        }
    }

    /**
     * Returns true when the trip's last route point and its last track share the same creation
     * time, meaning the newest track is a route point.
     */
    private boolean lastTrackIsARoutePoint(int tripId) {
        Track lastTrackRoutePoint = PersistenceClient.getDaoFactory().getTrackDao().getLastTrackRoutePoint(tripId);
        Track lastTrack = PersistenceClient.getDaoFactory().getTrackDao().getLastTrack(tripId, false, false);
        return lastTrackRoutePoint != null && lastTrack.getCreated().equals(lastTrackRoutePoint.getCreated());
    }

    /**
     * A trip whose isOpen() is false counts as archived.
     */
    private boolean isArchivedTrip() {
        boolean isArchivedTrip = false;
        if (tripId != NEW_TRIP_ID) {
            Trip currentTrip = PersistenceClient.getDaoFactory().getTripDao().getTrip(tripId);
            if (!currentTrip.isOpen()) {
                isArchivedTrip = true;
            }
        }
        return isArchivedTrip;
    }

    /**
     * Also disables the place label.
     */
    public void disableAddWaypointButton() {
        newWaypointButton.setEnabled(false);
        placeLabel.setEnabled(false);
    }

    public void enableAddWaypointButton() {
        newWaypointButton.setEnabled(true);
    }

    public interface OnClickListener {
        public void onAddWaypointButtonClicked();
        public void onNextLocationClicked();
        public void onPrevLocationClicked();
        public void onCurrentPositionClicked();
        public void onMoreButtonClicked();
    }
}
