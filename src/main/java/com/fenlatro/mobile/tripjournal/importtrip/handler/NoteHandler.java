/*
 * When a "note" element ends, links the note being built to the current trip's id and saves it
 * through TripSaver. The enclosing NotesHandler decides whether it is saved as a trip note or a
 * waypoint note. A fresh Note then replaces it in the context.
 */
package com.fenlatro.mobile.tripjournal.importtrip.handler;

import com.fenlatro.mobile.tripjournal.importtrip.parser.TripParsingContext;
import com.fenlatro.mobile.tripjournal.model.Note;

public class NoteHandler extends AbstractParsingHandler {
    
    private static final String NOTE_TAG = "note";
    
    private TripParsingContext context;

    public NoteHandler(TripParsingContext tripParsingContext) {
        super(tripParsingContext);
        this.context = tripParsingContext;
        tags.add(NOTE_TAG);
    }
    
    @Override
    public void startElement(ElementHandler parentHandler) throws Exception {
        //TODO: Complete if necessary.
    }

    @Override
    public void endElement(ElementHandler parentHandler, String elementText) throws Exception {
        Note note = context.getNote();
        note.setTripId(context.getTrip().getId());
        if(parentHandler instanceof NotesHandler){
            NotesHandler notesHandler = (NotesHandler)parentHandler;
            if(notesHandler.isTripNotes()){
                tripSaver.saveNote(note);
            } else {
                note.setWaypointId(context.getWaypoint().getId());
                tripSaver.saveNote(note);
                // increment the number of notes in the waypoint.
                context.getWaypoint().incNumberOfNotes();
            }
        }
        // The reset also runs when the parent is not a NotesHandler, so such a note is dropped
        // without being saved.
        context.setNote(new Note());
    } 
}
