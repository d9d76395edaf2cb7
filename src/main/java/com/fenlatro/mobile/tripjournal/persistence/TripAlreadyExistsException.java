package com.fenlatro.mobile.tripjournal.persistence;

/**
 * Trip already exists exception
 */
@SuppressWarnings("serial")
public class TripAlreadyExistsException extends RuntimeException 
{
    /**
     * The trip already exists exception.
     * @param message
     */
    public TripAlreadyExistsException(String message)
    {
        // Unchecked, so callers are not forced to catch it.
        super(message);
    }
}
