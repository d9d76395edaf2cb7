/*
 * When a "photo" element ends, turns the photo built in the shared context into a stored picture.
 * The authority part of its URL is the key into the map of local image paths. TripSaver then saves
 * it as a trip picture or a waypoint picture, depending on the enclosing PhotosHandler. A fresh
 * ImportPicture replaces it in the context for the next photo.
 */
package com.fenlatro.mobile.tripjournal.importtrip.handler;

import android.content.Context;
import android.os.Handler;

import com.fenlatro.mobile.tripjournal.importtrip.parser.TripParsingContext;

import java.net.URL;
import java.util.Map;

public class PhotoHandler extends AbstractParsingHandler {
    
    private static final String PHOTO_TAG = "photo";
    
    private TripParsingContext tripParsingContext;
    private Map<String,String> picturePathsMapping;
    private Context context;
    private Handler handler;

    public PhotoHandler(TripParsingContext tripParsingContext, Map<String,String> imagesMap, Context context, Handler handler) {
        super(tripParsingContext);
        this.context = context;
        this.tripParsingContext = tripParsingContext;
        this.picturePathsMapping = imagesMap;
        this.handler = handler;
        tags.add(PHOTO_TAG);
    }
    
    @Override
    public void startElement(ElementHandler parentHandler) throws Exception {
        //TODO: Complete if needed.
    }

    @Override
    public void endElement(ElementHandler parentHandler, String elementText) throws Exception {
        ImportPicture picture =tripParsingContext.getPhoto();
        // The URL comes from large-src-url. A null URL throws NullPointerException and a malformed
        // one throws MalformedURLException; ContentHandler wraps either in a SAXException.
        String url = picture.getUrl().trim();
        URL photoAddress = new URL(url);
        String photoKey = photoAddress.getAuthority();
        // get the trip ID.
        int tripId = tripParsingContext.getTrip().getId();
        // increment the segment for this picture.
        tripSaver.incSegmentNumberForPhoto(picture,tripId);
        // The segment number is increased before this check, so it also changes for a photo that
        // is not saved.
        if(parentHandler instanceof PhotosHandler ){
            PhotosHandler photosHandler = (PhotosHandler)parentHandler;
            if(photosHandler.isTripPhotosHandler()){
                // A key missing from the map passes null as the path.
                tripSaver.saveTripPictureToDb(context, picturePathsMapping.get(photoKey),
                        picture,tripId,handler);
            } else {
                tripSaver.saveWaypointPictureToDb(context, picturePathsMapping.get(photoKey),
                        picture,tripParsingContext.getWaypoint(),tripId, handler);
            }
        }
        // The reset also runs when the parent is not a PhotosHandler.
        tripParsingContext.setPhoto(new ImportPicture());
    }
}
