/*
 * Signals a failed parse: XMLSAXParser.parse wraps anything the SAX parser throws in this
 * exception, passing the original exception to XMLParserException as the cause.
 */
package com.fenlatro.mobile.tripjournal.importtrip.parser;

public class XMLSAXParserException extends XMLParserException
{
    private static final long serialVersionUID = -7285624981348101142L;
    
    
    public XMLSAXParserException(String message)
    {
        super(message);
    }
    
    
    public XMLSAXParserException(String message, Throwable t)
    {
        super(message, t);
    }
}
