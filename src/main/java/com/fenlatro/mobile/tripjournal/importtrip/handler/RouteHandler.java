/*
 * Reports progress for the route section of the import. The opening route tag sends the localized
 * "importing route" text to listeners and records the time. The closing tag reports 60 percent and
 * logs how many milliseconds passed since that start.
 */
package com.fenlatro.mobile.tripjournal.importtrip.handler;

import android.content.Context;
import android.util.Log;

import com.fenlatro.mobile.tripjournal.importtrip.parser.TripParsingContext;
import com.fenlatro.mobile.tripjournalfull.R;

/**
 * Handler for the importing the trip route part.
 */
public class RouteHandler extends AbstractParsingHandler {

	private static final String ROUTE_TAG = "route";
	/** Percentage display importing route */
	private static final int ROUTE_IMPORT_PERCENTAGE = 60;
	private long start;
	private long end;
	private Context context;

	public RouteHandler(TripParsingContext tripParsingContext, Context context) {
		super(tripParsingContext);
		this.context = context;
		tags.add(ROUTE_TAG);
	}

	@Override
	public void startElement(ElementHandler parent) throws Exception {
		notifyTextListeners(context.getString(R.string.import_trip_importing_route));
		// This value is only meaningful when startElement has run before endElement for the same
		// route element.
		start = System.currentTimeMillis();
	}

	@Override
	public void endElement(ElementHandler parent, String text) throws Exception {
		notifyProgressListeners(ROUTE_IMPORT_PERCENTAGE);
		end = System.currentTimeMillis();
		Log.d("RouteHandler", "Route import duration: " + (end - start));
	}
}
