package com.fenlatro.mobile.tripjournal.importtrip.parser;

/**
 * Thrown when a {@link Parser} cannot parse its input.
 */
public class XMLParserException extends Exception
{
    private static final long serialVersionUID = 1L;
    
    
    public XMLParserException(String message)
    {
        super(message);
    }
    
    
    /**
     * Keeps the underlying failure as the cause, so its stack trace is not lost.
     */
    public XMLParserException(String message, Throwable t)
    {
        super(message, t);
    }
}
