/*
 * Reports progress for the waypoints section. The opening waypoints tag sends the localized
 * "importing waypoints" text to listeners, and the closing tag reports 70 percent.
 */
package com.fenlatro.mobile.tripjournal.importtrip.handler;

import android.content.Context;

import com.fenlatro.mobile.tripjournal.importtrip.parser.TripParsingContext;
import com.fenlatro.mobile.tripjournalfull.R;

/**
 * Handler for the importing the trip waypoints part.
 */
public class WaypointsHandler extends AbstractParsingHandler {

	private static final String WAYPOINTS_TAG = "waypoints";
	/** Percentage display after importing waypoints */
	private static final int WAYPOINTS_IMPORT_PERCENTAGE = 70;
	private Context context;

	public WaypointsHandler(TripParsingContext tripParsingContext, Context context) {
		super(tripParsingContext);
		this.context = context;
		tags.add(WAYPOINTS_TAG);
	}

	@Override
	public void startElement(ElementHandler parent) throws Exception {
		notifyTextListeners(context.getString(R.string.import_trip_importing_waypoints));
	}

	@Override
	public void endElement(ElementHandler parent, String text) throws Exception {
		// The route reports 60 and the trip 100, but listeners see these values in the order the
		// sections appear in the XML.
		notifyProgressListeners(WAYPOINTS_IMPORT_PERCENTAGE);
	}
}
