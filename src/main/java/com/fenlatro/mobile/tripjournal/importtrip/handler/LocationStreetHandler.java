/*
 * Stores the text of a "street-number" element as the street in the location of the waypoint or
 * photo being built. The location is fetched from the context, changed and then set back.
 */
package com.fenlatro.mobile.tripjournal.importtrip.handler;

import com.fenlatro.mobile.tripjournal.importtrip.parser.TripParsingContext;
import com.fenlatro.mobile.tripjournal.model.LocationData;

public class LocationStreetHandler extends AbstractParsingHandler {
    
    private static final String STREET_NUMBER_TAG = "street-number";
    private TripParsingContext tripParsingContext;

    public LocationStreetHandler(TripParsingContext tripParsingContext) {
        super(tripParsingContext);
        this.tripParsingContext = tripParsingContext;
        tags.add(STREET_NUMBER_TAG);
    }

    @Override
    public void startElement(ElementHandler parentHandler) throws Exception {
    }

    @Override
    public void endElement(ElementHandler parentHandler, String elementText) throws Exception {
        if(parentHandler instanceof WaypointHandler){
            LocationData ld = tripParsingContext.getWaypoint().getLocation();
            // Unlike the country-city handler, the text is neither trimmed nor checked, so
            // whitespace around it in the XML is kept.
            ld.setStreet(elementText);
            tripParsingContext.getWaypoint().setLocation(ld,true);
        } else if(parentHandler instanceof PhotoHandler){
            LocationData ld = tripParsingContext.getPhoto().getLocation();
            ld.setStreet(elementText);
            tripParsingContext.getPhoto().setLocation(ld,true);
        }
    }
}
