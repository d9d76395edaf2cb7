/*
 * Exercises the persistence layer end to end: a trip is saved as the current trip with a track
 * point, a place, two notes and a photo. The test then checks each DAO's count, ends the trip so
 * that it becomes archived, and deletes it. After deletion, every related row, the statistics and
 * the trip's thumbnail file must be gone. The test writes straight through TripManager and the
 * DaoFactory, with no screens involved.
 */
package com.fenlatro.mobile.tripjournal.trip;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.location.Location;

import com.fenlatro.mobile.tripjournal.AppDriver;
import com.fenlatro.mobile.tripjournal.model.LocationData;
import com.fenlatro.mobile.tripjournal.model.Note;
import com.fenlatro.mobile.tripjournal.model.Picture;
import com.fenlatro.mobile.tripjournal.model.Track;
import com.fenlatro.mobile.tripjournal.model.Trip;
import com.fenlatro.mobile.tripjournal.model.Waypoint;
import com.fenlatro.mobile.tripjournal.persistence.DaoFactory;
import com.fenlatro.mobile.tripjournal.persistence.PersistenceClient;
import com.fenlatro.mobile.tripjournal.photo.image.gallery.MiniThumbFile;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.File;
import java.util.Date;

@RunWith(RobolectricTestRunner.class)
public class PersistenceTest {

    @Before
    public void freshProcess() {
        AppDriver.freshProcess();
    }

    @Test
    public void tripWithItsPlacesNotesAndPhotoIsKeptEndedArchivedAndDeletedWhole() {
        DaoFactory dao = PersistenceClient.getDaoFactory();
        TripManager tm = TripManager.getInstance();
        // saveNewTrip makes this the current, open trip, starting at the given location.
        Trip trip = tm.saveNewTrip("Rome", at(41.89, 12.49));
        int id = trip.getId();
        Track point = new Track();
        point.setTripId(id);
        point.setLocation(at(41.891, 12.491), true);
        dao.getTrackDao().saveTrack(point);
        Waypoint place = trip.newWaypoint();
        place.setLocation(at(41.9, 12.5), true);
        dao.getWaypointDao().saveWaypoint(place);
        // Two notes: the first carries waypoint id -100, the second belongs to the place; both
        // count toward the trip's total of two.
        note(dao, id, -100, "Arrived");
        note(dao, id, place.getId(), "Colosseum");
        Picture photo = trip.newPicture(null);
        photo.setWaypointId(place.getId());
        photo.setMiniThumbMagic(77);
        photo.setData(new byte[] {1, 2, 3});
        // Saving with data and a thumb magic of 77 writes the trip's thumbnail file checked below.
        dao.getMediaDao().saveMediaItem(photo, true);
        // Thumbnails are kept in one file per trip, named after the trip id.
        File thumbs = new File(MiniThumbFile.APPLICATION_THUMBS_FOLDER, "trip_" + id + ".thumbs");

        assertEquals(id, dao.getTripDao().getCurrentTrip().getId());
        // Only one waypoint is saved here, so the other of the two comes from saveNewTrip.
        assertEquals(2, dao.getWaypointDao().getWaypointCount(id));
        assertEquals(2, dao.getNoteDao().getNoteCount(id));
        assertEquals(1, dao.getTrackDao().getTrackCount(id));
        assertEquals(1, dao.getMediaDao().getTotalNumberOfMediaItems(id));
        assertEquals(1, dao.getTripDao().getTrip(id).getNumberOfPictures());
        // The photo counts toward both its trip's and its place's picture totals.
        assertEquals(1, dao.getWaypointDao().getWaypoint(place.getId()).getNumberOfPictures());
        assertTrue(thumbs.exists());
        assertEquals(0, dao.getTripDao().getArchivedTripCount());

        // Ending the trip clears the current trip and moves this one into the archived count.
        tm.endTrip(trip);
        assertNull(dao.getTripDao().getCurrentTrip());
        assertFalse(dao.getTripDao().getTrip(id).isOpen());
        assertEquals(1, dao.getTripDao().getArchivedTripCount());
        // the last place becomes the end of the trip
        assertEquals("End Waypoint", dao.getWaypointDao().getWaypoint(place.getId()).getName());

        // Deleting the trip removes its waypoints, notes, track, media, statistics and the
        // thumbnail file as well.
        dao.getTripDao().deleteTrip(id);
        assertNull(dao.getTripDao().getTrip(id));
        assertEquals(0, dao.getTripDao().getArchivedTripCount());
        assertEquals(0, dao.getWaypointDao().getWaypointCount(id));
        assertEquals(0, dao.getNoteDao().getNoteCount(id));
        assertEquals(0, dao.getTrackDao().getTrackCount(id));
        assertEquals(0, dao.getMediaDao().getTotalNumberOfMediaItems(id));
        assertNull(dao.getStatisticsDao().getTripStatistics(id));
        assertFalse(thumbs.exists());
    }

    private static LocationData at(double latitude, double longitude) {
        // Every fix gets accuracy 10 and the current time, so only the coordinates differ between
        // points.
        Location fix = new Location("gps");
        fix.setLatitude(latitude);
        fix.setLongitude(longitude);
        fix.setAccuracy(10);
        fix.setTime(System.currentTimeMillis());
        return new LocationData(fix);
    }

    private static void note(DaoFactory dao, int tripId, int waypointId, String text) {
        Note note = new Note();
        note.setTripId(tripId);
        note.setWaypointId(waypointId);
        note.setText(text);
        note.setCreated(new Date());
        dao.getNoteDao().saveNote(note);
    }
}
