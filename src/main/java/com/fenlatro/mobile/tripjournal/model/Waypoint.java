/*
 * Models a trip waypoint as a Track with counts of attached pictures and notes, default-counter
 * values and a current flag, and builds new Picture and Note records linked to it by trip id and
 * waypoint id. To create a picture or video, it loads the owning Trip through the
 * PersistenceClient DAO factory and advances that trip's counter. It names the media "Photo NNN"
 * or "Video NNN" while the waypoint still carries a generated name ("Waypoint" plus three digits,
 * or "Start Waypoint"); otherwise it reuses the waypoint's own name. The equals and hashCode
 * methods extend Track's versions with this class's fields.
 */
package com.fenlatro.mobile.tripjournal.model;

import com.fenlatro.mobile.tripjournal.persistence.PersistenceClient;

import java.io.Serializable;
import java.util.Date;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class Waypoint extends Track implements Serializable {

	public static final String DEFAULT_PICTURE_NAME_MARK = ", #";
	private static final String START_WAYPOINT_NAME = "Start Waypoint";
	/**
	 * Used with matches(), so the whole name must be "Waypoint " plus exactly three digits:
	 * "Waypoint 007" matches, "Waypoint 1234" and "My Waypoint 007" do not.
	 */
	private static final String WAYPOINT_PATTERN = "Waypoint \\d\\d\\d";
	private int crtDefaultNoteCounter;
	private int crtDefaultPictureCounter;
	/**
	 * New instances start as current until setCurrent changes it.
	 */
	private boolean current = true;
	private int numberOfPictures;
	private int numberOfNotes;
	private int defaultPictureThumbMagic;
	private int defaultPictureCounter;
	private int defaultNoteCounter;
	private int zoomLevel;
	/**
	 * Starts at -1 rather than 0, and only its setter changes it.
	 */
	private int defaultPicturePosition = -1;


	/**
	 * Sets the inherited type, location, trip id and creation time; created is stamped with the
	 * construction moment.
	 */
	public Waypoint(int tripId) {
		super();
		this.trackType = TrackType.NOT_MANUAL;
		this.location = null;
		this.tripId = tripId;
		this.created = new Date();
	}
	
	public int getDefaultPictureCounter() {
		return defaultPictureCounter;
	}
	
	/**
	 * Also copies the value into crtDefaultPictureCounter, so the working counter restarts from
	 * whatever stored value is set.
	 */
	public void setDefaultPictureCounter(int defaultPictureCounter) {
		this.defaultPictureCounter = defaultPictureCounter;
		this.crtDefaultPictureCounter = this.defaultPictureCounter;
	}
	
	public int getDefaultNoteCounter() {
		return defaultNoteCounter;
	}
	
	/**
	 * Like the picture counterpart, this resets crtDefaultNoteCounter to the new value.
	 */
	public void setDefaultNoteCounter(int defaultNoteCounter) {
		this.defaultNoteCounter = defaultNoteCounter;
		this.crtDefaultNoteCounter = this.defaultNoteCounter;
	}
	public boolean isCurrent() {
		return current;
	}
	public void setCurrent(boolean current) {
		this.current = current;
	}

	@Override
	public int getZoomLevel() {
		return zoomLevel;
	}

	@Override
	public void setZoomLevel(int zoomLevel) {
		this.zoomLevel = zoomLevel;
	}

	public int getNumberOfPictures() {
		return numberOfPictures;
	}

	public void setNumberOfPictures(int numberOfPictures) {
		this.numberOfPictures = numberOfPictures;
	}

	public int getNumberOfNotes() {
		return numberOfNotes;
	}

	public void setNumberOfNotes(int numberOfNotes) {
		this.numberOfNotes = numberOfNotes;
	}

	public int getDefaultPictureThumbMagic() {
		return defaultPictureThumbMagic;
	}

	public void setDefaultPictureThumbMagic(int defaultPictureThumbMagic) {
		this.defaultPictureThumbMagic = defaultPictureThumbMagic;
	}
	
	/**
	 * The argument is consulted only when this waypoint has no name; with a null name and a null
	 * argument the result carries just the trip and waypoint ids.
	 */
	public Picture newPicture(Picture picture) {
		final Picture p = new Picture();
		p.setTripId(tripId);
		p.setWaypointId(id);

		Trip currentTrip = PersistenceClient.getDaoFactory().getTripDao().getTrip(tripId);
		// Runs before the name is built, so the number comes from the counter value the trip
		// reports after this call; if it then reports 7, the name is "Photo 007".
		currentTrip.incCrtDefaultPictureCounter();
		
		Pattern waypointPattern = Pattern.compile(WAYPOINT_PATTERN);
		// With any non-null name the picture argument is ignored entirely, whether the name is
		// generated or custom.
		if (this.getName() != null) {
			Matcher matcher = waypointPattern.matcher(this.getName());
			if (matcher.matches() || 
				this.getName().equals(START_WAYPOINT_NAME)) {
				p.setName("Photo " + numPadding(currentTrip.getCrtDefaultPictureCounter()));
			}
			else {
				p.setName(this.getName());
			}
		}
		else if (picture != null) { // get name and comment from picture 
			p.setName(picture.getName());
			p.setComment(picture.getComment());
			p.setLocation(picture.getLocation(), false);
			p.setCreated(picture.getCreated());
		}
		return p;
	}
	
	public Picture newVideo() {
		final Picture p = new Picture();
		p.setTripId(tripId);
		p.setWaypointId(id);
		Trip currentTrip = PersistenceClient.getDaoFactory().getTripDao().getTrip(tripId);
		currentTrip.incCrtDefaultVideoCounter();
		
		Pattern waypointPattern = Pattern.compile(WAYPOINT_PATTERN);
		// Substitutes an empty string so the matcher never receives null; a null name then fails
		// both tests and the video name is set to null.
		Matcher matcher = waypointPattern.matcher(this.getName() != null ? this.getName() : "");
		if (matcher.matches() || 
			START_WAYPOINT_NAME.equals(this.getName())) {
			p.setName("Video " + numPadding(currentTrip.getCrtDefaultVideoCounter()));
		}
		else {
			p.setName(this.getName());
		}
		return p;
	}
	
	public Note newWaypointNote() {
		final Note n = new Note();
		n.setCreated(new Date());
		n.setWaypointId(id);
		n.setTripId(this.tripId);
		return n;
	}

	
	/**
	 * Left-pads with zeros to at least three characters: 7 gives "007", 42 gives "042", and 1234
	 * stays "1234" because the loop never runs.
	 */
	private String numPadding(int value) {
		final StringBuilder sb = new StringBuilder();
		int size = String.valueOf(value).length();
		for (int i = size; i < 3; i++) {
			sb.append("0");
		}
		sb.append(value);
		return sb.toString();
	}
	
	public void incNumberOfPictures() {
		this.numberOfPictures++;
	}
	
	/**
	 * No floor is enforced; more decrements than increments make the count negative.
	 */
	public void decNumberOfPictures() {
		this.numberOfPictures--;
	}
	
	public void incNumberOfNotes() {
		this.numberOfNotes++;
	}
	
	public void decNumberOfNotes() {
		this.numberOfNotes--;
	}

	public void setDefaultPicturePosition(int defaultPicturePosition) {
		this.defaultPicturePosition = defaultPicturePosition;
	}

	public int getDefaultPicturePosition() {
		return defaultPicturePosition;
	}

	@Override
	public String toString() {
		return "Waypoint{" +
				commonToString() +
				", crtDefaultNoteCounter=" + crtDefaultNoteCounter +
				", current=" + current +
				", numberOfPictures=" + numberOfPictures +
				", numberOfNotes=" + numberOfNotes +
				", defaultPictureThumbMagic=" + defaultPictureThumbMagic +
				", defaultPictureCounter=" + defaultPictureCounter +
				", defaultNoteCounter=" + defaultNoteCounter +
				", crtDefaultPictureCounter=" + crtDefaultPictureCounter +
				", defaultPicturePosition=" + defaultPicturePosition +
				'}';
	}

	@Override
	public int hashCode() {
		// Folds every int field and the flag into the superclass hash with the usual multiplier
		// 31; 1231 and 1237 are the values Boolean.hashCode uses for true and false.
		int result = super.hashCode();
		result = 31 * result + crtDefaultNoteCounter;
		result = 31 * result + crtDefaultPictureCounter;
		result = 31 * result + (current ? 1231 : 1237);
		result = 31 * result + defaultNoteCounter;
		result = 31 * result + defaultPictureCounter;
		result = 31 * result + defaultPicturePosition;
		result = 31 * result + defaultPictureThumbMagic;
		result = 31 * result + numberOfNotes;
		result = 31 * result + numberOfPictures;
		result = 31 * result + zoomLevel;
		return result;
	}

	@Override
	public boolean equals(Object o) {
		if (this == o) return true;
		if (!super.equals(o)) return false;
		if (getClass() != o.getClass()) return false;
		final Waypoint w = (Waypoint) o;
		if (this.getId() != w.getId() || 
				!this.getName().equals(w.getName()) || 
				this.getNumberOfPictures() != w.getNumberOfPictures() ||
				this.getNumberOfNotes() != w.getNumberOfNotes() || 
				this.isCurrent() != w.isCurrent() ||
				this.getTripId() != w.getTripId() ||
				this.getSegmentId() != w.getSegmentId()) {
			return false;
		}
		return true;
	}
	

}
