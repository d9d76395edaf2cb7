/*
 * Copies the text of a "text" element into the note being built in the shared context.
 */
package com.fenlatro.mobile.tripjournal.importtrip.handler;

import com.fenlatro.mobile.tripjournal.importtrip.parser.TripParsingContext;

/**
 * Handles the content of a note (i.e. the text of the note).
 *
 */
public class NoteContentHandler extends AbstractParsingHandler {
    
    private static final String NOTE_TEXT = "text";
    
    private TripParsingContext context;

    public NoteContentHandler(TripParsingContext tripParsingContext) {
        super(tripParsingContext);
        this.context = tripParsingContext;
        tags.add(NOTE_TEXT);
    }
    
    @Override
    public void startElement(ElementHandler parentHandler) throws Exception {
        //TODO: Complete if needed.
    }

    @Override
    public void endElement(ElementHandler parentHandler, String elementText)
            throws Exception {
        // The check uses the tag recorded at the matching start element; since only "text" is
        // registered, no other tag stores text.
        if(NOTE_TEXT.equals(currentWorkingTag)){
            context.getNote().setText(elementText);
        }
    }
}
