/*
 * Copies the trip's start and end dates from the import XML onto the Trip held in the shared
 * parsing context, converting the element text with DateFormatUtils. Nothing is written to the
 * database here; TripHandler copies these dates onto the stored trip when the trip tag closes.
 */
package com.fenlatro.mobile.tripjournal.importtrip.handler;

import com.fenlatro.mobile.tripjournal.common.DateFormatUtils;
import com.fenlatro.mobile.tripjournal.importtrip.parser.TripParsingContext;

/**
 * Handler for TripContent data from the importTrip files.
 */
public class TripContentHandler extends AbstractParsingHandler {

	private static final String TRIP_END_DATE = "end-date";
	private static final String TRIP_START_DATE = "start-date";
	private TripParsingContext context;

	public TripContentHandler(TripParsingContext context) {
		super(context);
		this.context = context;
		tags.add(TRIP_START_DATE);
		tags.add(TRIP_END_DATE);
	}

	@Override
	public void startElement(ElementHandler parent) throws Exception {
		// no useful information here
	}

	@Override
	public void endElement(ElementHandler parent, String text) throws Exception {
		if (TRIP_START_DATE.equals(currentWorkingTag)) {
			context.getTrip().setStartDate(DateFormatUtils.convertStringToDate(text));
		} else if (TRIP_END_DATE.equals(currentWorkingTag)) {
			// If no end date is set here, TripHandler treats the trip as unfinished and ends it
			// through TripManager after parsing.
			context.getTrip().setEndDate(DateFormatUtils.convertStringToDate(text));
		}
	}
}
