package com.fenlatro.mobile.tripjournal.persistence;

/**
 * In rare occasions, when all trips records are deleted from the database yet 
 * some are still in use, this exception is thrown in order to prevent future 
 * inserts/updates. Without this check, existing trip specific data would be inserted
 * with a trip ID belonging to another trip and everything would get mashed up.
 */
@SuppressWarnings("serial")
public class InvalidTripException extends RuntimeException 
{
    /**
     * Unchecked, so DAO calls can abort an insert or update without declaring it.
     */
    public InvalidTripException(String message)
    {
        super(message);
    }
}
