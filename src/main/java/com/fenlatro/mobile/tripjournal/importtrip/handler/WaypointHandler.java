package com.fenlatro.mobile.tripjournal.importtrip.handler;

import com.fenlatro.mobile.tripjournal.importtrip.parser.TripParsingContext;
import com.fenlatro.mobile.tripjournal.model.Track;
import com.fenlatro.mobile.tripjournal.model.Waypoint;
import com.fenlatro.mobile.tripjournal.persistence.PersistenceClient;

/**
 * Handler for a waypoint from the importTrip files. Saves the waypoint to db.
 */
public class WaypointHandler extends AbstractParsingHandler {

	private static final String WAYPOINT_TAG = "waypoint";
	private TripParsingContext context;

	public WaypointHandler(TripParsingContext context) {
		super(context);
		this.context = context;
		tags.add(WAYPOINT_TAG);
	}

	@Override
	public void startElement(ElementHandler parent) throws Exception {
		Waypoint wp = context.getWaypoint();
		// The waypoint is saved at its start tag so it has a database id before nested handlers
		// fill in its fields.
		wp.setTripId(context.getTrip().getId());
		wp.setCurrent(false);
		Waypoint savedWaypoint = tripSaver.saveWaypoint(wp);
		// Nested handlers now work on the saved instance, whose id prepareWaypoint reloads.
		context.setWaypoint(savedWaypoint);
	}
	
	@Override
	public void endElement(ElementHandler parent, String text) throws Exception {
		tripSaver.saveWaypoint(prepareWaypoint());
		//Reset the waypoint from context
		context.setWaypoint(new Waypoint(context.getTrip().getId()));
	}

	/**
	 * Create a copy of the Waypoint inserted in the DB, and set its properties from the values parsed from the XML
	 * 
	 * @return the updated Waypoint
	 */
	private Waypoint prepareWaypoint() {
		Waypoint contextWaypoint = context.getWaypoint();
		//get an identical Waypoint from the DB
		Waypoint w = PersistenceClient.getDaoFactory().getWaypointDao().getWaypoint(contextWaypoint.getId());
		//set its properties from the values obtained from parsing
		w.setTrackType(Track.TrackType.MANUAL_NOT_ON_ROUTE);
		w.setName(contextWaypoint.getName());
		w.setCreated(contextWaypoint.getCreated());
		// Segment number is set before the location, so location handling sees the updated
		// segment.
		tripSaver.incSegmentNumberForWaypoint(w);
		// The second argument is passed as true on every imported waypoint.
		w.setLocation(contextWaypoint.getLocation(), true);
		
		return w;
	}
}
