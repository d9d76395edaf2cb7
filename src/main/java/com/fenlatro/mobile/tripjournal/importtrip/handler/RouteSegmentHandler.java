package com.fenlatro.mobile.tripjournal.importtrip.handler;

import com.fenlatro.mobile.tripjournal.importtrip.parser.TripParsingContext;

/**
 * Handler for the segment tag that saves the TrackPoints of a certain segment.
 */
public class RouteSegmentHandler extends AbstractParsingHandler {

	private static final String ROUTE_SEGMENT = "segment";
	/**
	 * Segment numbering starts at 1 and follows document order; this handler instance must serve
	 * one trip only, because the counter is never reset.
	 */
	private int segmentId = 1;
	private TripParsingContext context;

	public RouteSegmentHandler(TripParsingContext context) {
		super(context);
		this.context = context;
		tags.add(ROUTE_SEGMENT);
	}

	@Override
	public void startElement(ElementHandler parent) throws Exception {
		// no useful information here
	}
	
	@Override
	public void endElement(ElementHandler parent, String text) throws Exception {
		// The whole segment body arrives as text and is handed to the saver in one call.
		tripSaver.saveSegmentTracks(text, context.getTrip().getId(), segmentId);
		segmentId++;
	}
}
