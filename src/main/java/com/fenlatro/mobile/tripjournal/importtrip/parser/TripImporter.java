/*
 * Sets up and runs the XML import of one trip. The constructor creates the shared
 * TripParsingContext and the TripHandler. That handler's constructor already saves a new trip with
 * status IMPORTING and puts it in the context, so the trip exists in the database before
 * importTrip is called. importTrip registers one handler per element type, all sharing the same
 * context, and adds the import service as a listener on the handlers that report progress. It then
 * passes the stream to the parser. getTripId returns the id saved at construction.
 */
package com.fenlatro.mobile.tripjournal.importtrip.parser;

import android.os.Handler;

import com.fenlatro.mobile.tripjournal.importtrip.handler.CoordinateHandler;
import com.fenlatro.mobile.tripjournal.importtrip.handler.CreationDateHandler;
import com.fenlatro.mobile.tripjournal.importtrip.handler.LocationCountryCityHandler;
import com.fenlatro.mobile.tripjournal.importtrip.handler.LocationStreetHandler;
import com.fenlatro.mobile.tripjournal.importtrip.handler.NameHandler;
import com.fenlatro.mobile.tripjournal.importtrip.handler.NoteContentHandler;
import com.fenlatro.mobile.tripjournal.importtrip.handler.NoteHandler;
import com.fenlatro.mobile.tripjournal.importtrip.handler.NotesHandler;
import com.fenlatro.mobile.tripjournal.importtrip.handler.PhotoContentHandler;
import com.fenlatro.mobile.tripjournal.importtrip.handler.PhotoHandler;
import com.fenlatro.mobile.tripjournal.importtrip.handler.PhotosHandler;
import com.fenlatro.mobile.tripjournal.importtrip.handler.RouteContentHandler;
import com.fenlatro.mobile.tripjournal.importtrip.handler.RouteHandler;
import com.fenlatro.mobile.tripjournal.importtrip.handler.RouteSegmentHandler;
import com.fenlatro.mobile.tripjournal.importtrip.handler.TripContentHandler;
import com.fenlatro.mobile.tripjournal.importtrip.handler.TripHandler;
import com.fenlatro.mobile.tripjournal.importtrip.handler.WaypointHandler;
import com.fenlatro.mobile.tripjournal.importtrip.handler.WaypointsHandler;
import com.fenlatro.mobile.tripjournal.importtrip.service.TripImportService;

import java.io.InputStream;
import java.util.Map;

/**
 * This class is responsible for registering the handlers in order to import a trip.
 */
public class TripImporter {
	/**
	 * This one context is given to every handler, so the trip, waypoint, photo and note one
	 * handler stores are the ones the others read.
	 */
	private TripParsingContext tripParsingContext;
	private TripHandler tripHandler;

	public TripImporter() {
		tripParsingContext = new TripParsingContext();
		// Because the handler is created here, constructing a TripImporter already writes a trip
		// row to the database.
		tripHandler = new TripHandler(tripParsingContext);
	}

	public void importTrip(Parser parser, InputStream inputStream, Map<String, String> imagesMap, TripImportService importServiceContext, Handler handler) throws XMLParserException {
		// register all other handlers in this method
		tripHandler.addListener(importServiceContext);
		parser.registerHandler(tripHandler);

		// Only the five section handlers (trip, photos, notes, route and waypoints) get the
		// service as a listener; the other handlers are registered without one.
		PhotosHandler tripPhotosHandler = new PhotosHandler(tripParsingContext, importServiceContext);
		tripPhotosHandler.addListener(importServiceContext);
		parser.registerHandler(tripPhotosHandler);

		parser.registerHandler(new TripContentHandler(tripParsingContext));

		parser.registerHandler(new NameHandler(tripParsingContext));

		// Only PhotoHandler receives the images map and the Handler.
		parser.registerHandler(new PhotoHandler(tripParsingContext, imagesMap, importServiceContext, handler));

		parser.registerHandler(new PhotoContentHandler(tripParsingContext));

		// At the start of a waypoint, WaypointHandler puts the saved waypoint into the context,
		// and at its end it puts a fresh Waypoint there. Any handler that reads the context
		// waypoint between those two events sees the saved one.
		parser.registerHandler(new WaypointHandler(tripParsingContext));

		parser.registerHandler(new CreationDateHandler(tripParsingContext));

		parser.registerHandler(new CoordinateHandler(tripParsingContext));

		parser.registerHandler(new NoteHandler(tripParsingContext));

		parser.registerHandler(new NoteContentHandler(tripParsingContext));

		parser.registerHandler(new LocationCountryCityHandler(tripParsingContext));

		parser.registerHandler(new LocationStreetHandler(tripParsingContext));

		// Segments are numbered from 1 in the order their closing tags arrive.
		parser.registerHandler(new RouteSegmentHandler(tripParsingContext));

		parser.registerHandler(new RouteContentHandler(tripParsingContext));

		NotesHandler tripNotesHandler = new NotesHandler(tripParsingContext, importServiceContext);
		tripNotesHandler.addListener(importServiceContext);
		parser.registerHandler(tripNotesHandler);

		RouteHandler routeHandler = new RouteHandler(tripParsingContext, importServiceContext);
		routeHandler.addListener(importServiceContext);
		parser.registerHandler(routeHandler);

		WaypointsHandler waypointsHandler = new WaypointsHandler(tripParsingContext, importServiceContext);
		waypointsHandler.addListener(importServiceContext);
		parser.registerHandler(waypointsHandler);

		// Handlers are called during this call. When the trip tag closes, the trip is marked
		// IMPORTED and 100 percent is reported.
		parser.parse(inputStream);
	}

	/**
	 * Returns the ID of the imported trip
	 * 
	 * @return the ID of the trip
	 */
	public int getTripId() {
		// This id is set by the constructor, so it is available even when parsing throws.
		return tripHandler.getImportedTripId();
	}

}
