package com.fenlatro.mobile.tripjournal.persistence.sql;

import android.content.ContentResolver;
import android.content.ContentUris;
import android.content.ContentValues;
import android.database.Cursor;
import android.net.Uri;

import com.fenlatro.mobile.tripjournal.model.Note;
import com.fenlatro.mobile.tripjournal.model.Trip;
import com.fenlatro.mobile.tripjournal.model.Waypoint;
import com.fenlatro.mobile.tripjournal.persistence.NoteDao;
import com.fenlatro.mobile.tripjournal.persistence.PersistenceClient;
import com.fenlatro.mobile.tripjournal.persistence.TripDao;
import com.fenlatro.mobile.tripjournal.persistence.WaypointDao;

/**
 * Retrieves {@link Note}s from the DB. Supports basic operations like
 * saving and deleting.
 */
public class SqlNoteDao extends BaseSqlDao implements NoteDao {

    /**
     * The waypoint DAO.
     */
    private WaypointDao waypointDao;

    /**
     * The trip DAO.
     */
    private TripDao tripDao;

    /**
     * Constructor
     *
     * @param contentResolver the content resolver
     */
    public SqlNoteDao(final ContentResolver contentResolver) {
        super(contentResolver);
    }

    /**
     * Sets the waypoint DAO.
     *
     * @param waypointDao the waypoint DAO
     */
    public void setWaypointDao(final WaypointDao waypointDao) {
        this.waypointDao = waypointDao;
    }

    /**
     * Sets the trip DAO.
     *
     * @param tripDao the trip DAO
     */
    public void setTripDao(final TripDao tripDao) {
        this.tripDao = tripDao;
    }

    /**
     * Removes all notes of the specified trip from the database.
     *
     * @param tripId the id of the trip which's notes to delete.
     */
    @Override
    public void deleteTripNotes(final int tripId) {
        Cursor c = null;
        try {
            // Notes are deleted one by one through deleteNote so that each owning waypoint's note
            // count is decremented.
            c = getNotes(tripId);
            while (c.moveToNext()) {
                int noteId = c.getInt(c.getColumnIndex("_id"));
                deleteNote(noteId, tripId);
            }
        } finally {
            c.close();
        }
    }

    /**
     * Removes all notes from the specified waypoint.
     *
     * @param waypointId the waypoint's id.
     */
    @Override
    public void deleteWaypointNotes(final int waypointId) {
        // All of the waypoint's notes are removed in one delete, so the counter is reset to 0
        // instead of being decremented per note.
        contentResolver.delete(ContentProviderBase.NoteMetadata.CONTENT_URI,
                "waypointId = ?", new String[]{String.valueOf(waypointId)});

        Waypoint waypoint = waypointDao.getWaypoint(waypointId);
        waypoint.setNumberOfNotes(0);
        waypointDao.saveWaypoint(waypoint);
    }

    /**
     * Deletes a note from the database.
     *
     * @param noteId the id of the note to delete.
     * @param tripId the id of the trip to which the note for deletion belongs.
     */
    @Override
    public void deleteNote(final int noteId, final int tripId) {
        // The note is looked up through the factory's note DAO, which is the logging proxy, rather
        // than through this instance.
        Note note = PersistenceClient.getDaoFactory().getNoteDao().getNote(tripId, noteId);
        Waypoint waypoint = null;
        // A waypoint id of 0 marks a trip-level note. Only ids above 0 have a waypoint counter to
        // decrement.
        if (note.getWaypointId() > 0) {
            waypoint = waypointDao.getWaypoint(note.getWaypointId());
        }

        if (waypoint != null) {
            waypoint.decNumberOfNotes();
            waypointDao.saveWaypoint(waypoint);
        }

        // finally delete
        Uri noteUri = ContentUris.withAppendedId(ContentProviderBase.NoteMetadata.CONTENT_URI, noteId);
        contentResolver.delete(noteUri, null, null);
    }

    /**
     * Returns the note with the specified id from the database.
     *
     * @param tripId the id of the trip
     * @param id     the id of the note
     * @return the Note instance or null if no note with the specified id exists.
     */
    @Override
    public Note getNote(final int tripId, final int id) {
        Cursor c = null;
        try {
            Uri noteUri = ContentUris.withAppendedId(ContentProviderBase.NoteMetadata.CONTENT_URI, id);
            // The TripId condition means a note id belonging to another trip yields null.
            c = contentResolver.query(noteUri, null, "TripId=?",
                    new String[]{String.valueOf(tripId)}, null);
            if (!c.moveToNext()) {
                return null;
            }
            return ObjectMapper.mapNote(c);
        } finally {
            releaseCursor(c);
        }
    }

    /**
     * Retrieves all notes for a particular trip.
     *
     * @param tripId the trip's id.
     * @return the notes;
     */
    @Override
    public Cursor getNotes(final int tripId) {
        return contentResolver.query(ContentProviderBase.NoteMetadata.CONTENT_URI, null, "TripId=?",
                new String[]{String.valueOf(tripId)}, null);
    }

    /**
     * Gets the number of notes associated with a particular Trip.
     */
    @Override
    public int getNoteCount(final int tripId) {
        Cursor c = null;
        try {
            c = contentResolver.query(ContentProviderBase.NoteMetadata.NOTE_COUNT_URI, null, "TripId=?",
                    new String[]{String.valueOf(tripId)}, null);
            // A count query that returns no row is treated as 0 notes.
            return c.moveToFirst() ? c.getInt(0) : 0;
        } finally {
            releaseCursor(c);
        }
    }

    /**
     * Saves a note in the database. This also increases the note counter of its
     * corresponding parent (Trip for Trip specific notes or
     * Waypoint for Waypoint specific Notes).
     *
     * @param note the note
     */
    @Override
    public Note saveNote(final Note note) {
        Waypoint waypoint = null;
        if (note.getWaypointId() > 0) {
            waypoint = waypointDao.getWaypoint(note.getWaypointId());
        }

        // - save --------------------------

        boolean waypointDirty = false;

        // the values
        ContentValues values = new ContentValues();
        values.put("Text", note.getText());
        // A null image is left out of the values, so an update keeps the existing blob.
        if (note.getImage() != null) {
            values.put("Image", note.getImage()); // blob
        }

        Uri noteUri = ContentUris.withAppendedId(ContentProviderBase.NoteMetadata.CONTENT_URI, note.getId());

        // An id above 0 means an update, and only Text and Image are written. Created, TripId and
        // WaypointId are set only when the note is created.
        if (note.getId() > 0) { // update
            contentResolver.update(noteUri, values, null, null);
        } else {// create
            // increase note index with corresponding waypoint or trip
            if (waypoint == null) {
                // For a trip-level note, the trip's default note counter advances to the next free
                // index. The trip is saved before the note row is inserted.
                Trip trip = tripDao.getTrip(note.getTripId());
                trip.setDefaultNoteCounter(trip.getNextNoteIndexAvailable());
                tripDao.saveTrip(trip);
            } else {
                // The waypoint counter is raised in memory here and saved only after the insert
                // below.
                waypoint.incNumberOfNotes();
                waypointDirty = true;
            }

            values.put("Created", note.getCreated().getTime());
            values.put("TripId", note.getTripId());
            values.put("WaypointId", note.getWaypointId());

            // On create, the URI built above carries the unsaved id (0 or less). The URI returned
            // by insert carries the new row id.
            noteUri = contentResolver.insert(noteUri, values);
        }

        // get the id
        int noteId = Integer.parseInt(noteUri.getLastPathSegment());
        note.setId(noteId);

        // finally save the waypoint, only if it was modified
        if (waypointDirty) {
            waypointDao.saveWaypoint(waypoint);
        }

        // note is completely saved
        return note;
    }

    /**
     * Retrieves all notes for a particular trip. A note can exist as
     * trip-specific or waypoint-specific note. The trip-specific ones are
     * retrieved with this method.
     *
     * @param tripId the trip's id.
     * @return the notes;
     */
    @Override
    public Cursor getTripNotesWithoutWaypointNotes(final int tripId) {
        // Trip-level notes are stored with WaypointId 0, which separates them from waypoint notes.
        return contentResolver.query(ContentProviderBase.NoteMetadata.CONTENT_URI, null,
                "TripId=? AND WaypointId=0", new String[]{String.valueOf(tripId)}, null);
    }

    /**
     * Retrieves the notes of a particular waypoint of a trip.
     *
     * @param tripId     the id of the trip for which the waypoint notes are retrieved.
     * @param waypointId the id of the waypoint for which the notes are retrieved.
     * @return the Cursor containing information about the searched notes
     */
    @Override
    public Cursor getWaypointNotes(final int tripId, final int waypointId) {
        return contentResolver.query(ContentProviderBase.NoteMetadata.CONTENT_URI, null,
                "TripId=? AND WaypointId=?",
                new String[]{String.valueOf(tripId), String.valueOf(waypointId)}, null);
    }
}
