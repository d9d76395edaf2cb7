package com.fenlatro.mobile.tripjournal.trip;

/**
 * Enum defining the different states in which a trip can be with respect to import/export
 */
public enum TripImportStatus {

    /**
     * State of a trip with respect to import and export.
     */
    NATIVE,//made on this device
    IMPORTED,//imported on this device
    IMPORTING//import in progress
}
