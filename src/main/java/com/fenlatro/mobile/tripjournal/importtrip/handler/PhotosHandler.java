/*
 * Records whether the current "photos" element belongs to the trip or to a waypoint; PhotoHandler
 * reads this to pick the save call. For trip photos it also reports progress text at the start and
 * 30 percent at the end.
 */
package com.fenlatro.mobile.tripjournal.importtrip.handler;

import android.content.Context;

import com.fenlatro.mobile.tripjournal.importtrip.parser.TripParsingContext;
import com.fenlatro.mobile.tripjournalfull.R;

public class PhotosHandler extends AbstractParsingHandler {
    
    private static final String PHOTOS_TAG = "photos";
    private static final int PHOTOS_IMPORT_PERCENTAGE = 30;
    
    private Context context;
    
    /**
     * Starts as true; a photos element with no enclosing handler never reaches startElement, so it
     * keeps the previous value.
     */
    private boolean isTripPhotosHandler = true;

    public PhotosHandler(TripParsingContext tripParsingContext, Context context) {
        super(tripParsingContext);
        this.context = context;
        tags.add(PHOTOS_TAG);
    }
    
    @Override
    public void startElement(ElementHandler parentHandler) throws Exception {
        if(parentHandler instanceof TripHandler){
            isTripPhotosHandler = true;
            notifyTextListeners(context.getString(R.string.import_trip_importing_photos));
        } else if (parentHandler instanceof WaypointHandler){
            isTripPhotosHandler = false;
        }
    }

    @Override
    public void endElement(ElementHandler parentHandler, String elementText)
            throws Exception {
        if(parentHandler instanceof TripHandler){
            // Only the trip-level photos element reports a percentage; waypoint photos do not.
            notifyProgressListeners(PHOTOS_IMPORT_PERCENTAGE);
        }
    }
    
    public boolean isTripPhotosHandler(){
        return isTripPhotosHandler;
    }

}
