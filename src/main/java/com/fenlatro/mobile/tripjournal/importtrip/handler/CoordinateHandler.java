/*
 * Parses a "coordinate" element's text of four comma-separated fields (longitude, latitude,
 * altitude, timestamp) into a LocationData. It attaches the result to the waypoint or the photo
 * being built, chosen by the enclosing handler.
 */
package com.fenlatro.mobile.tripjournal.importtrip.handler;

import com.fenlatro.mobile.tripjournal.importtrip.parser.TripParsingContext;
import com.fenlatro.mobile.tripjournal.model.LocationData;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class CoordinateHandler extends AbstractParsingHandler {
    
    private static final String COORDINATE_TAG = "coordinate";
    /**
     * The groups are greedy, so with more than three commas the extra ones land in the first
     * group, which then fails Float parsing.
     */
    private static final String ROUTE_SEGMENT_INFO_PATTERN = "(.*),(.*),(.*),(.*)";
    
    private TripParsingContext context;

    public CoordinateHandler(TripParsingContext tripParsingContext) {
        super(tripParsingContext);
        this.context = tripParsingContext;
        tags.add(COORDINATE_TAG);
    }
    
    @Override
    public void startElement(ElementHandler parentHandler) throws Exception {
        //no need to implement this now.
    }

    @Override
    public void endElement(ElementHandler parentHandler, String elementText) throws Exception {
        if(parentHandler instanceof WaypointHandler){
            context.getWaypoint().setLocation(parseLocation(elementText),true);
        } else if(parentHandler instanceof PhotoHandler){
            context.getPhoto().setLocation(parseLocation(elementText),true);
        }
    }
    
    private LocationData parseLocation(String locationText){
        Pattern pattern = Pattern.compile(ROUTE_SEGMENT_INFO_PATTERN);
        Matcher matcher = pattern.matcher(locationText);
        LocationData ld = new LocationData();
        if(matcher.matches()){
            // Degrees are stored as integer millionths: "13.405" becomes about 13405000, since
            // float precision can shift the last digit.
            ld.setGeoLongitude(Integer.valueOf((int)(Float.valueOf(matcher.group(1))*1E6f)));
            ld.setGeoLatitude(Integer.valueOf((int)(Float.valueOf(matcher.group(2))*1E6f)));
            String geoAltitude = matcher.group(3);
            // An altitude of "NA" is treated as 0.
            geoAltitude = "NA".equals(geoAltitude)?
                    String.valueOf(0):geoAltitude;
            ld.setGeoAltitude(Long.valueOf((long)(Float.valueOf(geoAltitude)*1E6f)));
            ld.setTimestamp(Long.valueOf(matcher.group(4)));
        }
        // Accuracy 50 and signal type "network" are set on every result, including the blank
        // location returned when the text does not match.
        ld.setAccuracy(50);
        ld.setSignalType("network");
        return ld;
    }
}
