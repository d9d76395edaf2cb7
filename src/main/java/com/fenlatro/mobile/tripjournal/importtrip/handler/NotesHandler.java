/*
 * Records whether the current "notes" element belongs to the trip or to a waypoint; NoteHandler
 * reads this to decide where each note is saved. For trip notes it also reports the progress text
 * at the start and 90 percent at the end.
 */
package com.fenlatro.mobile.tripjournal.importtrip.handler;

import android.content.Context;

import com.fenlatro.mobile.tripjournal.importtrip.parser.TripParsingContext;
import com.fenlatro.mobile.tripjournalfull.R;

public class NotesHandler extends AbstractParsingHandler {
    
    private static final String NOTES_TAG = "notes";
    private static final int NOTES_IMPORT_PERCENTAGE = 90;
    
    private Context context;
    /**
     * Starts as true; a notes element with no enclosing handler never reaches startElement, so it
     * keeps whatever value is already stored.
     */
    private boolean isTripNotes = true;

    public NotesHandler(TripParsingContext tripParsingContext, Context context) {
        super(tripParsingContext);
        this.context = context;
        tags.add(NOTES_TAG);
    }
    
    @Override
    public void startElement(ElementHandler parentHandler) throws Exception {
        if(parentHandler instanceof TripHandler){
            notifyTextListeners(context.getString(R.string.import_trip_importing_notes));
            isTripNotes = true;
        } else if (parentHandler instanceof WaypointHandler){
            isTripNotes = false;
        }
    }

    public boolean isTripNotes(){
        return isTripNotes;
    }

    @Override
    public void endElement(ElementHandler parentHandler, String elementText)
            throws Exception {
        if(parentHandler instanceof TripHandler){
            // Only the trip-level notes element reports progress; waypoint notes change neither
            // text nor percentage.
            notifyProgressListeners(NOTES_IMPORT_PERCENTAGE);
        }
    }
}
