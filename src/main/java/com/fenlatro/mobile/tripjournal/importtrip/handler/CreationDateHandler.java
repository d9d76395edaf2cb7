/*
 * Converts a "creation-date" element's text to a date through DateFormatUtils and stores it as the
 * creation time of the waypoint or the note being built. The enclosing handler decides which one;
 * under any other parent the value is ignored.
 */
package com.fenlatro.mobile.tripjournal.importtrip.handler;

import com.fenlatro.mobile.tripjournal.common.DateFormatUtils;
import com.fenlatro.mobile.tripjournal.importtrip.parser.TripParsingContext;

public class CreationDateHandler extends AbstractParsingHandler {
    
    private static final String CREATION_DATE_TAG = "creation-date";
    
    private TripParsingContext context;

    public CreationDateHandler(TripParsingContext tripParsingContext) {
        super(tripParsingContext);
        this.context = tripParsingContext;
        tags.add(CREATION_DATE_TAG);
    }
    
    @Override
    public void startElement(ElementHandler parentHandler) throws Exception {
        //TODO: Complete if needed.
    }

    @Override
    public void endElement(ElementHandler parentHandler, String elementText) throws Exception {
        // Photos take their date from the "date-taken" tag instead, so a creation-date inside a
        // photo is not stored.
        if(parentHandler instanceof WaypointHandler){
            context.getWaypoint().setCreated(DateFormatUtils.convertStringToDate(elementText));
        } else if(parentHandler instanceof NoteHandler){
            context.getNote().setCreated(DateFormatUtils.convertStringToDate(elementText));
        }
    }
}
