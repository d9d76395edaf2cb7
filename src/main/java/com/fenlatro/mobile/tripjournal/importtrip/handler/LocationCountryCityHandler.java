/*
 * Splits a "country-city" element's text into city and country. It writes them into the location
 * of the waypoint or photo being built, fetched from the shared context and set back there.
 */
package com.fenlatro.mobile.tripjournal.importtrip.handler;

import com.fenlatro.mobile.tripjournal.importtrip.parser.TripParsingContext;
import com.fenlatro.mobile.tripjournal.model.LocationData;

public class LocationCountryCityHandler extends AbstractParsingHandler {
    
    private static final String COUNTRY_CITY_TAG = "country-city";
    private TripParsingContext tripParsingContext;

    public LocationCountryCityHandler(TripParsingContext tripParsingContext) {
        super(tripParsingContext);
        this.tripParsingContext = tripParsingContext;
        tags.add(COUNTRY_CITY_TAG);
    }
    
    @Override
    public void startElement(ElementHandler parentHandler) throws Exception {
        //no need to implement this yet.
    }

    @Override
    public void endElement(ElementHandler parentHandler, String elementText) throws Exception {
        String countryCity[] = elementText.split(",");
        // Exactly one comma is required: "Lyon, France" sets city "Lyon" and country "France",
        // while "France" or text with two commas leaves the location untouched.
        if(countryCity.length==2){
            //the formatting is "city,country"
            if(parentHandler instanceof WaypointHandler){
                LocationData ld = tripParsingContext.getWaypoint().getLocation();
                ld.setCountry(countryCity[1].trim());
                ld.setCity(countryCity[0].trim());
                // The changed location is set back through the same setter the coordinate handler
                // uses.
                tripParsingContext.getWaypoint().setLocation(ld,true);
            } else if(parentHandler instanceof PhotoHandler){
                LocationData ld = tripParsingContext.getPhoto().getLocation();
                ld.setCountry(countryCity[1].trim());
                ld.setCity(countryCity[0].trim());
                tripParsingContext.getPhoto().setLocation(ld,true);
            }
        }
    }
}
