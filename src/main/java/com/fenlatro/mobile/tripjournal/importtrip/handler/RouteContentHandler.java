/*
 * Writes route statistics from the import XML into the stored statistics of the trip held in the
 * shared parsing context. When one of four tags closes, it loads that trip's TripStatistics
 * through the StatisticsDao, sets the one field that matches the current tag from the element
 * text, and saves the record again. It relies on the context trip already having a database id,
 * which TripHandler's constructor provides before parsing starts.
 */
package com.fenlatro.mobile.tripjournal.importtrip.handler;

import com.fenlatro.mobile.tripjournal.importtrip.parser.TripParsingContext;
import com.fenlatro.mobile.tripjournal.model.TripStatistics;
import com.fenlatro.mobile.tripjournal.persistence.PersistenceClient;
import com.fenlatro.mobile.tripjournal.persistence.StatisticsDao;

/**
 * Handler for getting the statistics of the current route. Updates the corresponding statistics of the current trip.
 */
public class RouteContentHandler extends AbstractParsingHandler {

	private static final String ROUTE_DISTANCE_COVERED = "distance-covered";
	private static final String ROUTE_AVERAGE_SPEED = "average-speed";
	private static final String ROUTE_MIN_ALTITUDE = "min-altitude";
	private static final String ROUTE_MAX_ALTITUDE = "max-altitude";

	private TripParsingContext tripParsingContext;

	public RouteContentHandler(TripParsingContext tripParsingContext) {
		super(tripParsingContext);
		this.tripParsingContext = tripParsingContext;

		tags.add(ROUTE_DISTANCE_COVERED);
		tags.add(ROUTE_AVERAGE_SPEED);
		tags.add(ROUTE_MIN_ALTITUDE);
		tags.add(ROUTE_MAX_ALTITUDE);
	}

	@Override
	public void startElement(ElementHandler parent) throws Exception {
		// no useful information here
	}

	@Override
	public void endElement(ElementHandler parent, String text) throws Exception {
		StatisticsDao dao = PersistenceClient.getDaoFactory().getStatisticsDao();
		// The record is reloaded on every closing tag, so fields saved by earlier tags are kept
		// and only the current field changes.
		TripStatistics statistics = dao.getTripStatistics(tripParsingContext.getTrip().getId());
		if (ROUTE_DISTANCE_COVERED.equals(currentWorkingTag)) {
			// Text that is not a number makes parseDouble throw a NumberFormatException out of
			// endElement.
			statistics.setDistance(Double.parseDouble(text));
		} else if (ROUTE_AVERAGE_SPEED.equals(currentWorkingTag)) {
			statistics.setDistanceUp(Double.parseDouble(text)); //hack for average speed
		} else if (ROUTE_MIN_ALTITUDE.equals(currentWorkingTag)) {
			statistics.setMinAltitude(Float.parseFloat(text));
		} else if (ROUTE_MAX_ALTITUDE.equals(currentWorkingTag)) {
			statistics.setMaxAltitude(Float.parseFloat(text));
		}
		
		// The record is also saved when the current tag matches none of the four branches, which
		// writes it back unchanged.
		dao.saveTripStatistics(statistics);
	}

}
