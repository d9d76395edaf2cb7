/*
 * Models a journey with start and end dates, an open or closed state, a location and running
 * counts of its waypoints and pictures. It also creates the pictures, videos, waypoints and notes
 * recorded in it, naming them from per-trip counters padded to three digits. Before a waypoint
 * name is handed out, it is checked against the names already stored for the trip through the
 * persistence layer's WaypointDao. Each default counter has a stored base value and a current
 * value; the setters reset the current value to the base and the factory methods advance it.
 */
package com.fenlatro.mobile.tripjournal.model;

import com.fenlatro.mobile.tripjournal.persistence.PersistenceClient;
import com.fenlatro.mobile.tripjournal.persistence.WaypointDao;
import com.fenlatro.mobile.tripjournal.trip.TripImportStatus;

import java.io.Serializable;
import java.text.DecimalFormat;
import java.util.Calendar;
import java.util.Date;

public class Trip extends NamedEntity implements Serializable {


    public static final String DEFAULT_PICTURE_NAME = "Photo ";
    public static final String DEFAULT_WAYPOINT_NAME = "Place ";
    public static final String DEFAULT_VIDEO_NAME = "Video ";
	private static final long serialVersionUID = 1L;
	private Date startDate;
	private Date endDate;
	private int defaultPictureCounter;
	private int crtDefaultVideoCounter;
	private int defaultVideoCounter;
	private int defaultNoteCounter;
	private int defaultWaypointCounter;
	private int crtDefaultPictureCounter;
	private int crtDefaultWaypointCounter;
	/**
	 * The field starts as closed, but the no-argument constructor switches every new trip to
	 * STATE_OPEN.
	 */
	private int state = STATE_CLOSED;
	private LocationData location;
	private int numberOfWaypoints;
	private int numberOfPictures;
	private int defaultPictureThumbMagic;
	private int defaultPicturePosition;
    private TripImportStatus importStatus;
	
	public static final int STATE_CLOSED = 0;
	public static final int STATE_OPEN = 1;
	
	public Trip() {
		super();
		startDate = new Date();
		state = STATE_OPEN;
        importStatus = TripImportStatus.NATIVE;
	}
	

    public TripImportStatus getImportStatus() {
        return importStatus;
    }

    public void setImportStatus(TripImportStatus importStatus) {
        this.importStatus = importStatus;
    }

    public int getCrtDefaultPictureCounter() {
        return crtDefaultPictureCounter;
    }

    public void incCrtDefaultPictureCounter(){
    	crtDefaultPictureCounter++;
    }
    
    public void incCrtDefaultVideoCounter(){
    	crtDefaultVideoCounter++;
    }
    
    public int getDefaultPictureCounter() {
        return defaultPictureCounter;
    }
    
    /**
     * Sets the stored base and resets the current counter to it, so after
     * setDefaultPictureCounter(4) the next default picture is named "Photo 005".
     */
    public void setDefaultPictureCounter(int counter) {
        defaultPictureCounter = counter;
        this.crtDefaultPictureCounter = this.defaultPictureCounter;
    }
    
    public int getDefaultWaypointCounter() {
        return defaultWaypointCounter;
    }
    
    public void setDefaultWaypointCounter(int counter) {
        defaultWaypointCounter = counter;
        this.crtDefaultWaypointCounter = this.defaultWaypointCounter;
    }
    
    public int getDefaultNoteCounter() {
    	return defaultNoteCounter;
    }
    
    public void setDefaultNoteCounter(int counter) {
    	defaultNoteCounter = counter;
    }
    
	public Date getStartDate() {
		return startDate;
	}
	public void setStartDate(Date startDate) {
		this.startDate = startDate;
	}
	public Date getEndDate() {
		return endDate;
	}
	public void setEndDate(Date endDate) {
		this.endDate = endDate;
	}
	public int getState() {
		return state;
	}
	public void setState(int state) {
		this.state = state;
	}
	
	/**
	 * Only the name is hashed; equals compares id and name, so equal trips always share a hash.
	 */
	public int hashCode() {
		final int prime = 31;
		int result = 1;
		result = prime * result + ((name == null) ? 0 : name.hashCode());
		return result;
	}
	
	public String toString() {
		StringBuilder sb = new StringBuilder();
		sb.append(id).append(',').append(name).append(',').append(startDate != null ? startDate.toLocaleString() : "<>").append(',');
		sb.append(endDate != null ? endDate.toLocaleString() : "<>").append(',').append(state);
		return sb.toString();
	}
	
	/**
	 * Builds the same comma-separated id, name, start, end and state text as toString, with "<>"
	 * in place of a missing date.
	 */
	public String toStringFull() {
		StringBuilder sb = new StringBuilder();
		sb.append(id).append(',').append(name).append(',').append(startDate != null ? startDate.toLocaleString() : "<>").append(',');
		sb.append(endDate != null ? endDate.toLocaleString() : "<>").append(',').append(state);
		return sb.toString();
	}

	public boolean isOpen() {
		return state == STATE_OPEN;
	}

	public void close() {
		this.state = STATE_CLOSED;
	}
	
	public int getNumberOfPictures() {
		return numberOfPictures;
	}

	public void setNumberOfPictures(int numberOfPictures) {
		this.numberOfPictures = numberOfPictures;
	}

	public int getDefaultPictureThumbMagic() {
		return defaultPictureThumbMagic;
	}

	public void setDefaultPictureThumbMagic(int defaultPictureThumbMagic) {
		this.defaultPictureThumbMagic = defaultPictureThumbMagic;
	}

	
	/**
	 * Creates a new picture for this trip. If the parameter {@code picture} is null, the new picture gets 
	 * the next default picture name; otherwise its name, comment, location and creation date are copied 
	 * from {@code picture} (no id is set).
	 * 
	 * @param picture the picture used as prototype  
	 * @return the new picture
	 */
	public Picture newPicture(Picture picture){
        // The current counter advances on every call, even when a prototype is given and its name
        // is used, so the next default name then skips a number. The copy uses setLocation with
        // useTimestamp false, so the prototype's creation date is kept as it is rather than taken
        // from its fix.
        Picture p = new Picture();
		p.setTripId(id);
		crtDefaultPictureCounter++;
		if(picture == null){
		    p.setName(DEFAULT_PICTURE_NAME + numPadding(crtDefaultPictureCounter));
		} else {
		    p.setName(picture.getName());
		    p.setComment(picture.getComment());
		    p.setLocation(picture.getLocation(), false);
		    p.setCreated(picture.getCreated());
		}
		return p;
	}
	
	public Picture newVideo(){
		Picture p = new Picture();
		p.setTripId(id);
		crtDefaultVideoCounter++;
		p.setName(DEFAULT_VIDEO_NAME + numPadding(crtDefaultVideoCounter));
		return p;
	}
	

    /**
     * Returns false when any stored name of the given trip equals "Place " plus the index
     * formatted to three digits, for example index 7 against "Place 007". A null name array counts
     * as available. Each call queries the DAO afresh.
     */
    public boolean isWaypointIndexAvailable(int waypointIndex, int tripId) {
    	boolean result = true;
        DecimalFormat format = new DecimalFormat("000");
    	WaypointDao wpDao = PersistenceClient.getDaoFactory().getWaypointDao();
    	String[] names = wpDao.getWaypointNames(tripId);

    	if(names != null) {
	    	for(int i = 0; i < names.length; i++) {
	    		if(String.format(DEFAULT_WAYPOINT_NAME + "%s", format.format(waypointIndex)).equals(names[i])) {
	    			result = false;
	    		}
	    	}
    	}
    	
    	return result;
    }
    
    public int getNextWaypointIndexAvailable() {
    	// Probing starts one past the stored base counter and moves past each taken index: with a
    	// base of 2 and "Place 003" stored, 3 is rejected and 4 is returned. One DAO query runs
    	// for each index tried.
    	int waypointIndex = getDefaultWaypointCounter() + 1;
	    while (!isWaypointIndexAvailable(waypointIndex, getId())) {
	    	waypointIndex++;
	    }
	    return waypointIndex;
    }
    
	public Waypoint newWaypoint(){
		Waypoint wp = new Waypoint(id);
	    wp.setName(getNextWaypointName());
	    wp.setCreated(Calendar.getInstance().getTime());
		return wp;
	}
	
	/**
	 * The new waypoint belongs to the given trip id, but its name is chosen by checking the names
	 * stored under this trip's own id.
	 */
	public Waypoint newWaypoint(int tripId){
		Waypoint wp = new Waypoint(tripId);
	    wp.setName(getNextWaypointName());
	    wp.setCreated(Calendar.getInstance().getTime());
		return wp;
	}
	
    public String getNextWaypointName() {
    	// The index is padded to three digits, so the name is "Place 007", matching the availability
    	// check.
    	return DEFAULT_WAYPOINT_NAME + numPadding(getNextWaypointIndexAvailable());
    }

	public LocationData getLocation() {
		return location;
	}

	public void setLocation(LocationData location) {
		this.location = location;
	}

	/**
	 * Left-pads with zeros to three digits: 7 gives "007" and 42 gives "042", while 1234 stays
	 * "1234" because longer numbers get no padding. For non-negative numbers this gives the same
	 * text as the DecimalFormat "000" used in the availability check.
	 */
	private String numPadding(int number) {
		StringBuilder sb = new StringBuilder();
		int i = String.valueOf(number).length();
		for (; i < 3; i++) {
			sb.append("0");
		}
		sb.append(number);
		return sb.toString();
	}

	public Note newNote(){
		Note n = new Note();
		n.setCreated(Calendar.getInstance().getTime());
		n.setTripId(id);
		return n;
	}
	
	public boolean equals(Object o) {
		Trip t = (Trip) o;
		return t.getId()==this.id && t.getName().equals(this.name);
	}
	
	
	public int getNextNoteIndexAvailable() {
		// Unlike waypoints, no stored names are consulted; the result is always the base note
		// counter plus one.
		int noteIndex = getDefaultNoteCounter() + 1;	    
	    return noteIndex;
	}


	public void incNumberOfWaypoints() {
		numberOfWaypoints ++;		
	}

	public void decNumberOfWaypoints() {
		numberOfWaypoints --;
	}


	public void incNumberOfPictures() {
		numberOfPictures ++;		 		
	}

	public void decNumberOfPictures() {
		numberOfPictures --;				
	}


	public int getNumberOfWaypoints() {
		return numberOfWaypoints;
	}

	public void setNumberOfWaypoints(int numberOfWaypoints) {
		this.numberOfWaypoints = numberOfWaypoints;
	}


	public void setDefaultPicturePosition(int defaultPicturePosition) {
		this.defaultPicturePosition = defaultPicturePosition;
	}


	public int getDefaultPicturePosition() {
		return defaultPicturePosition;
	}



	public int getDefaultVideoCounter() {
		return defaultVideoCounter;
	}



	public void setDefaultVideoCounter(int defaultVideoCounter) {
		this.defaultVideoCounter = defaultVideoCounter;
		this.crtDefaultVideoCounter = this.defaultVideoCounter;
	}



	public int getCrtDefaultVideoCounter() {
		return crtDefaultVideoCounter;
	}



	public void setCrtDefaultVideoCounter(int crtDefaultVideoCounter) {
		this.crtDefaultVideoCounter = crtDefaultVideoCounter;
	}
	
}
