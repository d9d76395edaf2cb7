package com.fenlatro.mobile.tripjournal.persistence;

import android.database.Cursor;

import com.fenlatro.mobile.tripjournal.model.Note;

/**
 * Note access is keyed by trip, and sometimes also by waypoint; the note ID alone is not used for
 * lookup.
 */
public interface NoteDao {

	/**
	 * Both IDs are passed, so the note is addressed within its trip.
	 */
	void deleteNote(int tripId, int noteId);
	
	void deleteTripNotes(int tripId);
	
    /**
     * Removes only the notes attached to the given waypoint.
     */
    void deleteWaypointNotes(int waypointId);
	
	/**
	 * Returns the saved note, which may carry values filled in by the store, such as its ID.
	 */
	Note saveNote(Note note);
	
	Note getNote(int tripId, int noteId);

	/**
	 * Counts the notes of one trip.
	 */
	int getNoteCount(int tripId);
	
	Cursor getNotes(int tripId);

	/**
	 * Returns a cursor with all trip notes excluding the ones
	 * that are "TripDetails" notes, or associated with waypoints.
	 * @param tripId
	 * @return a cursor or null
	 */
	Cursor getTripNotesWithoutWaypointNotes(int tripId);
	
	/**
	 * Fetches the notes for the specified waypoint.
	 * 
	 * @param waypointId id of the waypoint whose notes should be retrieved
	 * @return cursor with the notes or NULL if none exist.
	 */
	Cursor getWaypointNotes(int waypointId, int tripId);

}
