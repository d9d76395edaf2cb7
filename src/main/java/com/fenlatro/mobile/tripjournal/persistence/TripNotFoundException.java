package com.fenlatro.mobile.tripjournal.persistence;

/**
 * Trip does not exist exception
 */
@SuppressWarnings("serial")
public class TripNotFoundException extends RuntimeException 
{
    /**
     * The TripNotFoundException, since the message is already provided, the cause is also null.
     * 
     * @param message the message
     */
    public TripNotFoundException(String message)
    {
        // Unchecked and carries only a message; no cause is attached.
        super(message);
    }
}
