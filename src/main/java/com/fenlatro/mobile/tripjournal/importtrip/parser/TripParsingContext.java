/*
 * Holds the mutable objects the import handlers share while parsing: the trip being imported and
 * the current waypoint, photo and note. Each starts as a fresh, unsaved instance, and handlers
 * replace them through the setters. For example, TripHandler puts in the saved trip and
 * WaypointHandler puts in the saved waypoint.
 */
package com.fenlatro.mobile.tripjournal.importtrip.parser;

import com.fenlatro.mobile.tripjournal.importtrip.handler.ImportPicture;
import com.fenlatro.mobile.tripjournal.model.Note;
import com.fenlatro.mobile.tripjournal.model.Trip;
import com.fenlatro.mobile.tripjournal.model.Waypoint;

/**
 * Used for remembering the Trip being imported, the current Waypoint and ImportPicture
 */
public class TripParsingContext implements ParsingContext {
	/** Trip ID used on import */
	public static final int DEFAULT_TRIP_ID = -1;

	private Trip trip;
	private Waypoint waypoint;
	private ImportPicture photo;
	private Note note;

	public TripParsingContext() {
		trip = new Trip();
		// The placeholder waypoint carries DEFAULT_TRIP_ID (-1) until WaypointHandler sets the
		// real trip id at the start of each waypoint.
		waypoint = new Waypoint(DEFAULT_TRIP_ID);
		photo = new ImportPicture();
		note = new Note();
	}

	public Note getNote() {
		return note;
	}

	public void setNote(Note note) {
		this.note = note;
	}

	public Waypoint getWaypoint() {
		return waypoint;
	}

	public void setWaypoint(Waypoint waypoint) {
		this.waypoint = waypoint;
	}

	public Trip getTrip() {
		return trip;
	}

	public void setTrip(Trip trip) {
		this.trip = trip;
	}

	public ImportPicture getPhoto() {
		return photo;
	}

	public void setPhoto(ImportPicture photo) {
		this.photo = photo;
	}
}
