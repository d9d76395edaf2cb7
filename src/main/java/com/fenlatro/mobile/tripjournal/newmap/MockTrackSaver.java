/*
 * Saves edited and newly created map points (waypoints and pictures) by dispatching on the track's
 * exact class to a per-type saver. When a point lands on a recorded route, the savers split the
 * route by writing two segment-boundary MANUAL_ON_ROUTE tracks timestamped 1 ms on either side of
 * the point and advancing the trip's last-segment counter in TripStatistics, so the point gets a
 * segment of its own. Otherwise the point is marked MANUAL_NOT_ON_ROUTE. Waypoint saves then move
 * their attached media items to the waypoint's location or attach a full-size picture, while new
 * pictures are not saved here.
 */
package com.fenlatro.mobile.tripjournal.newmap;

import android.content.Context;
import android.database.Cursor;
import android.os.Handler;

import com.fenlatro.mobile.tripjournal.common.CleanupUtils;
import com.fenlatro.mobile.tripjournal.common.LoggingUtil;
import com.fenlatro.mobile.tripjournal.gps.TrackRouteClient;
import com.fenlatro.mobile.tripjournal.model.Picture;
import com.fenlatro.mobile.tripjournal.model.Track;
import com.fenlatro.mobile.tripjournal.model.TripStatistics;
import com.fenlatro.mobile.tripjournal.model.Waypoint;
import com.fenlatro.mobile.tripjournal.persistence.PersistenceClient;
import com.fenlatro.mobile.tripjournal.persistence.sql.ObjectMapper;
import com.fenlatro.mobile.tripjournal.photo.MediaLocationProvider;
import com.fenlatro.mobile.tripjournal.photo.PictureSaver;
import com.fenlatro.mobile.tripjournal.photo.WaypointMediaLocationProvider;

import java.util.Date;
import java.util.HashMap;
import java.util.Map;

public class MockTrackSaver {
    /**
     * Only Waypoint and Picture are registered, so a track of any other exact class has no saver
     * here.
     */
    private Map<Class<? extends Track>, TrackSaver> trackSaverMap = new HashMap<Class<? extends Track>, TrackSaver>();

    public MockTrackSaver(final Context context) {
        trackSaverMap.put(Waypoint.class, new WaypointTrackSaver(context));
        trackSaverMap.put(Picture.class, new PictureTrackSaver());
    }

    //TODO: this should be refactored
    public void saveExistingTrack(final Track track, final Track basePoint, final int tripId) {
        // Looks up the saver by the track's runtime class and delegates the whole save to it.
        trackSaverMap.get(track.getClass()).saveExistingTrack(track, basePoint, tripId);
    }

    /**
     * The two neighbors decide whether the new point sits on the route; fullSizePictureId below
     * zero means there is no picture to attach.
     */
    public void saveNewTrack(final Track track, final Track basePoint, final Track editedTrackLeftNeighbor, final Track editedTrackRightNeighbor, final int fullSizePictureId, final int fullSizePictureOrientation, final int tripId) {
        trackSaverMap.get(track.getClass())
                .saveNewTrack(track, basePoint, editedTrackLeftNeighbor, editedTrackRightNeighbor, fullSizePictureId, fullSizePictureOrientation, tripId);
    }

    /**
     * Holds the route-splitting step shared by both savers; each subclass decides when to call it.
     */
    private abstract static class TrackSaver {
        private static final String TAG = "TrackSaver";

        /**
         * Splits the route around an edited point by saving two boundary tracks at basePoint's
         * location. They are timestamped 1 ms before and 1 ms after basePoint, so they sort
         * directly around it. The edited track then takes basePoint's time, and its segment id is
         * a fresh one taken from the trip statistics.
         */
        protected void saveManualTracks(final Track track, final Track basePoint, final Track editedTrackLeftNeighbor, final Track editedTrackRightNeighbor) {
            Track prevTrack = new Track();
            Track nextTrack = new Track();

            prevTrack.setTripId(track.getTripId());
            // The left boundary keeps the left neighbor's segment and the right boundary keeps the
            // right neighbor's, so both old segments end at basePoint's location.
            prevTrack.setSegmentId(editedTrackLeftNeighbor.getSegmentId());
            prevTrack.setIsSegmentBoundary(1);
            prevTrack.setLocation(basePoint.getLocation(), false);
            // Example: with basePoint created at 1000 ms, the boundaries get 999 and 1001 and the
            // edited track gets 1000.
            prevTrack.setCreated(new Date(basePoint.getCreated().getTime() - 1));
            prevTrack.setZoomLevel(1);
            prevTrack.setTrackType(Track.TrackType.MANUAL_ON_ROUTE);


            nextTrack.setTripId(track.getTripId());
            nextTrack.setSegmentId(editedTrackRightNeighbor.getSegmentId());
            nextTrack.setIsSegmentBoundary(1);
            nextTrack.setLocation(basePoint.getLocation(), false);
            nextTrack.setCreated(new Date(basePoint.getCreated().getTime() + 1));
            nextTrack.setZoomLevel(1);
            nextTrack.setTrackType(Track.TrackType.MANUAL_ON_ROUTE);

            PersistenceClient.getDaoFactory().getTrackDao().saveManualTrack(prevTrack);
            PersistenceClient.getDaoFactory().getTrackDao().saveManualTrack(nextTrack);

            // The counter is read, incremented and written back before the track takes it; e.g.
            // last segment 7 becomes 8 and the track is put in segment 8.
            TripStatistics statistics = PersistenceClient.getDaoFactory().getStatisticsDao().getTripStatistics(track.getTripId());
            statistics.incrementLastSegment();
            PersistenceClient.getDaoFactory().getStatisticsDao().saveTripStatistics(statistics);
            track.setSegmentId(statistics.getLastSegment());
            track.setCreated(new Date(basePoint.getCreated().getTime()));
            // The location timestamp is set as well so it matches the track's created time.
            track.getLocation().setTimestamp(basePoint.getCreated().getTime());
        }

        public abstract void saveExistingTrack(final Track track, final Track basePoint, final int tripId);

        public abstract void saveNewTrack(final Track track, final Track basePoint, final Track editedTrackLeftNeighbor, final Track editedTrackRightNeighbor, final int fullSizePictureId, final int fullSizePictureOrientation, final int tripId);
    }

    private static class WaypointTrackSaver extends TrackSaver {
        private static final String TAG = WaypointTrackSaver.class.getSimpleName();
        private Context context;

        protected WaypointTrackSaver(final Context context) {
            this.context = context;
        }

        @Override
        public void saveExistingTrack(final Track track, final Track basePoint, final int tripId) {
            // Only route points are reclassified; a point that is already manual keeps its type
            // and segment.
            if (!track.getTrackType().isManual()) { //route point
                Track editedTrackLeftNeighbor = PersistenceClient.getDaoFactory().getTrackDao().getLeftTimewiseNeighborOf(track, false, false);
                Track editedTrackRightNeighbor = PersistenceClient.getDaoFactory().getTrackDao().getRightTimewiseNeighborOf(track, false, false);

                // A point counts as on the route when both neighbors exist and at least one shares
                // its segment; e.g. a point in segment 3 with neighbors in 3 and 4 is on the
                // route.
                if (editedTrackLeftNeighbor != null
                        && editedTrackRightNeighbor != null
                        && (editedTrackLeftNeighbor.getSegmentId() == track.getSegmentId()
                            || editedTrackRightNeighbor.getSegmentId() == track.getSegmentId())) {
                    track.setTrackType(Track.TrackType.MANUAL_ON_ROUTE);
                    saveManualTracks(track, basePoint, editedTrackLeftNeighbor, editedTrackRightNeighbor);
                } else {
                    track.setTrackType(Track.TrackType.MANUAL_NOT_ON_ROUTE);
                }
            }

            // The saved waypoint's trip id and id select the media items that belong to it.
            Waypoint savedWaypoint = PersistenceClient.getDaoFactory().getWaypointDao().saveWaypoint((Waypoint) track);
            // update media items' location
            Cursor c = PersistenceClient.getDaoFactory().getMediaDao().getMediaItems(savedWaypoint.getTripId(), savedWaypoint.getId());

            // The cursor is released in finally even when mapping or updating a row throws.
            try {
                // change media items location to be the same
                if (c.getCount() > 0) {
                    c.moveToFirst();

                    // Every media row of the waypoint is given the waypoint's saved location and
                    // written back one at a time.
                    while (!c.isAfterLast()) {
                        Picture currentMediaItem = ObjectMapper.mapPicture(c, false);
                        currentMediaItem.setLocation(savedWaypoint.getLocation(), true);
                        PersistenceClient.getDaoFactory().getMediaDao().updateMediaItemLocation(currentMediaItem);
                        c.moveToNext();
                    }
                }
            } finally {
                CleanupUtils.cleanupCursor(c);
            }
        }

        @Override
        public void saveNewTrack(final Track track, final Track basePoint, final Track editedTrackLeftNeighbor, final Track editedTrackRightNeighbor, final int fullSizePictureId, final int fullSizePictureOrientation, final int tripId) {
            // The tripId argument is applied before the statistics lookup, replacing whatever trip
            // id the track carried.
            track.setTripId(tripId);
            TripStatistics statistics = PersistenceClient.getDaoFactory().getStatisticsDao().getTripStatistics(tripId);

            if (editedTrackLeftNeighbor != null
                    && editedTrackRightNeighbor != null &&
                    editedTrackLeftNeighbor.getSegmentId() == editedTrackRightNeighbor.getSegmentId()) {
                // Both neighbors share a segment, so the point splits that segment; the track is
                // set to last+1 here, and saveManualTracks then increments the counter, saves it
                // and assigns the same value.
                track.setTrackType(Track.TrackType.MANUAL_ON_ROUTE);
                track.setSegmentId(statistics.getLastSegment() + 1);
                saveManualTracks(track, basePoint, editedTrackLeftNeighbor, editedTrackRightNeighbor);
            } else if (editedTrackLeftNeighbor != null && editedTrackRightNeighbor == null
                    && TrackRouteClient.getTrackRouteService().isRecording()
                    && editedTrackLeftNeighbor.equals(PersistenceClient.getDaoFactory().getTrackDao().getLastTrackRoutePoint(tripId))) {
                // Reached only while recording, when there is no right neighbor and the left
                // neighbor is the trip's last recorded route point, so the new point is appended
                // after the live route.
                Track prevTrack = new Track();
                Track nextTrack = new Track();

                // Two increments follow: with last segment 5 the track gets 6 and nextTrack gets
                // 7, so the route continues in segment 7 after the point while prevTrack stays in
                // the left neighbor's segment.
                statistics.incrementLastSegment();
                track.setSegmentId(statistics.getLastSegment());

                prevTrack.setTripId(track.getTripId());
                prevTrack.setSegmentId(editedTrackLeftNeighbor.getSegmentId());
                prevTrack.setIsSegmentBoundary(1);
                prevTrack.setLocation(editedTrackLeftNeighbor.getLocation(), false);
                // Both boundaries sit at the left neighbor's location but are timed around the
                // track's own created time, not a base point.
                prevTrack.setCreated(new Date(track.getCreated().getTime() - 1));
                prevTrack.setZoomLevel(1);
                prevTrack.setTrackType(Track.TrackType.MANUAL_ON_ROUTE);

                statistics.incrementLastSegment();
                // The statistics are saved once, after both increments.
                PersistenceClient.getDaoFactory().getStatisticsDao().saveTripStatistics(statistics);

                nextTrack.setTripId(track.getTripId());
                nextTrack.setSegmentId(statistics.getLastSegment());
                nextTrack.setIsSegmentBoundary(1);
                nextTrack.setLocation(editedTrackLeftNeighbor.getLocation(), false);
                nextTrack.setCreated(new Date(track.getCreated().getTime() + 1));
                nextTrack.setZoomLevel(1);
                nextTrack.setTrackType(Track.TrackType.MANUAL_ON_ROUTE);

                PersistenceClient.getDaoFactory().getTrackDao().saveManualTrack(prevTrack);
                PersistenceClient.getDaoFactory().getTrackDao().saveManualTrack(nextTrack);

                track.setTrackType(Track.TrackType.MANUAL_ON_ROUTE);
            } else {
                // A point off the route still gets a fresh segment; e.g. last segment 5 becomes 6
                // for this track.
                statistics.incrementLastSegment();
                PersistenceClient.getDaoFactory().getStatisticsDao().saveTripStatistics(statistics);

                track.setTrackType(Track.TrackType.MANUAL_NOT_ON_ROUTE);
                track.setSegmentId(statistics.getLastSegment());
            }

            // The saved waypoint's id, trip id and location feed the picture save below.
            Waypoint savedWaypoint = PersistenceClient.getDaoFactory().getWaypointDao().saveWaypoint((Waypoint) track);

            // A failure while saving the picture is logged and not rethrown, so the waypoint stays
            // saved without it.
            if (fullSizePictureId >= 0) {
                try {
                    // The location provider is set up before it is handed to PictureSaver; new
                    // Handler() is bound to the calling thread's Looper.
                    MediaLocationProvider photoLocationProvider = new WaypointMediaLocationProvider(savedWaypoint.getLocation().toLocation());
                    photoLocationProvider.setUp();
                    PictureSaver photoSaver = new PictureSaver(savedWaypoint.getTripId(), savedWaypoint.getId(), context, new Handler(), photoLocationProvider);
                    photoSaver.savePicture(fullSizePictureId, fullSizePictureOrientation, track.getTripId(), null);
                } catch (Exception e) {
                    LoggingUtil.e(TAG, e.getMessage(), e);
                }
            }
        }
    }

    private static class PictureTrackSaver extends TrackSaver {

        @Override
        public void saveExistingTrack(final Track track, final Track basePoint, final int tripId) {
            // Uses the same on-route test as the waypoint saver: both neighbors present and at
            // least one in the picture's segment.
            if (!track.getTrackType().isManual()) { //route point
                Track editedTrackLeftNeighbor = PersistenceClient.getDaoFactory().getTrackDao().getLeftTimewiseNeighborOf(track, false, false);
                Track editedTrackRightNeighbor = PersistenceClient.getDaoFactory().getTrackDao().getRightTimewiseNeighborOf(track, false, false);

                if (editedTrackLeftNeighbor != null
                        && editedTrackRightNeighbor != null
                        && (editedTrackLeftNeighbor.getSegmentId() == track.getSegmentId()
                        || editedTrackRightNeighbor.getSegmentId() == track.getSegmentId())) {
                    track.setTrackType(Track.TrackType.MANUAL_ON_ROUTE);
                    saveManualTracks(track, basePoint, editedTrackLeftNeighbor, editedTrackRightNeighbor);
                } else {
                    track.setTrackType(Track.TrackType.MANUAL_NOT_ON_ROUTE);
                }
            }

            // The media item is saved first, and then its location is written through a separate
            // update.
            PersistenceClient.getDaoFactory().getMediaDao().saveMediaItem((Picture) track, false);
            PersistenceClient.getDaoFactory().getMediaDao().updateMediaItemLocation((Picture) track);
        }

        /**
         * New pictures are not saved by this saver; the call has no effect.
         */
        @Override
        public void saveNewTrack(final Track track, final Track basePoint, final Track editedTrackLeftNeighbor, final Track editedTrackRightNeighbor, final int fullSizePictureId, final int fullSizePictureOrientation, final int tripId) {
            // DO NOTHING
        }
    }
}
