/*
 * Assigns a "name" element's text to the trip, the waypoint or the photo, depending on the
 * enclosing handler.
 */
package com.fenlatro.mobile.tripjournal.importtrip.handler;

import com.fenlatro.mobile.tripjournal.importtrip.parser.TripParsingContext;

public class NameHandler extends AbstractParsingHandler {
    
    private static final String NAME_TAG = "name";
    
    private TripParsingContext context;

    public NameHandler(TripParsingContext tripParsingContext) {
        super(tripParsingContext);
        this.context = tripParsingContext;
        tags.add(NAME_TAG);
    }

    @Override
    public void startElement(ElementHandler parentHandler) throws Exception {
        //TODO: Complete if needed.
    }

    @Override
    public void endElement(ElementHandler parentHandler, String elementText) throws Exception {
        if(parentHandler instanceof TripHandler){
            context.getTrip().setName(elementText);
            // For the trip, the name is saved at once through TripSaver, and the name it returns
            // replaces the parsed one. Later handlers therefore see the stored name.
            String uniqueName = tripSaver.updateTrip(context.getTrip());
            context.getTrip().setName(uniqueName);
        } else if(parentHandler instanceof WaypointHandler){
            context.getWaypoint().setName(elementText);
        } else if(parentHandler instanceof PhotoHandler){
            context.getPhoto().setName(elementText);
        }
    }
}
