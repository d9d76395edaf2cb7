package com.fenlatro.mobile.tripjournal.importtrip.handler;

import com.fenlatro.mobile.tripjournal.importtrip.parser.TripParsingContext;
import com.fenlatro.mobile.tripjournal.model.Trip;
import com.fenlatro.mobile.tripjournal.persistence.PersistenceClient;
import com.fenlatro.mobile.tripjournal.trip.TripImportStatus;
import com.fenlatro.mobile.tripjournal.trip.TripManager;

/**
 * Handler for trip tag from the xml import file. Updates the trip to indicate the import started and save the current trip.
 */
public class TripHandler extends AbstractParsingHandler {

	private static final String TRIP_TAG = "trip";
	/** Percentage display for notification after importing the trip */
	private static final int TRIP_IMPORT_PERCENTAGE = 100;
	/** Id of the trip being imported */
	private int tripId;
	private TripParsingContext context;

	public TripHandler(TripParsingContext context) {
		super(context);
		this.context = context;
		tags.add(TRIP_TAG);

		// The trip row is created as soon as the handler is built, before parsing, so every other
		// handler can use its id through the context.
		Trip savedTrip = tripSaver.saveTrip();
		tripId = savedTrip.getId();
		savedTrip.setImportStatus(TripImportStatus.IMPORTING);
		tripSaver.updateTrip(savedTrip);
		// The context now holds the saved trip, replacing the blank trip the context started with.
		this.context.setTrip(savedTrip);
	}

	@Override
	public void startElement(ElementHandler parent) throws Exception {
		// no useful information here
	}
	
	@Override
	public void endElement(ElementHandler parent, String text) throws Exception {
		// The stored trip is updated first, so the null end-date check below sees the parsed end
		// date.
		tripSaver.updateTrip(prepareTrip());
		Trip trip = context.getTrip();
		//A trip imported without an end date is ended here
		if (trip.getEndDate() == null) {
			TripManager.getInstance().endTrip(trip);
		}
		// Track count is updated after any end-trip step, so it reflects all saved segments.
		tripSaver.updateTrackCount(context.getTrip().getId());
		// 100 marks the import as finished; the trip element closes last.
		notifyProgressListeners(TRIP_IMPORT_PERCENTAGE);
	}

	/**
	 * Create a copy of the Trip inserted in the DB, and set its properties from the values parsed from the XML
	 * 
	 * @return the updated Trip
	 */
	private Trip prepareTrip() {
		// The context trip carries the parsed name and dates, while the database copy keeps the
		// other columns written during the import.
		Trip contextTrip = context.getTrip();
		//get an identical Trip from the DB
		Trip t = PersistenceClient.getDaoFactory().getTripDao().getTrip(contextTrip.getId());
		//set its properties from the values obtained from parsing
		t.setName(contextTrip.getName());
		t.setStartDate(contextTrip.getStartDate());
		t.setEndDate(contextTrip.getEndDate());
		t.setImportStatus(TripImportStatus.IMPORTED);
		
		return t;
	}
	
	/**
	 * @return Id of the imported trip
	 */
	public int getImportedTripId() {
		// Valid from construction on, since the trip is saved in the constructor.
		return tripId;
	}

}
