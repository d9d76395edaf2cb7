package com.fenlatro.mobile.tripjournal.importtrip.parser;

import com.fenlatro.mobile.tripjournal.importtrip.handler.ContentHandler;
import com.fenlatro.mobile.tripjournal.importtrip.handler.ElementHandler;

import java.io.InputStream;

import javax.xml.parsers.SAXParser;
import javax.xml.parsers.SAXParserFactory;

import org.xml.sax.XMLReader;

/**
 * The Class XMLSAXParser.
 */
public class XMLSAXParser implements Parser
{
    
    /** The sax parser content handler. */
    private ContentHandler saxParserContentHandler;
    
    /** The xml reader. */
    private XMLReader xmlReader;
    
    /** The sax parser. */
    private SAXParser saxParser;
    
    /** The sax parser factory. */
    private SAXParserFactory saxParserFactory;
    
    /**
     * Instantiates a new xML sax parser.
     */
    public XMLSAXParser()
    {
        try
        {
            saxParserContentHandler = new ContentHandler();
            saxParserFactory = SAXParserFactory.newInstance();
            // Namespace awareness makes the parser pass namespace URIs and local names to the
            // content handler.
            saxParserFactory.setNamespaceAware(true);
            saxParser = saxParserFactory.newSAXParser();
            xmlReader = saxParser.getXMLReader();
            xmlReader.setContentHandler(saxParserContentHandler);
        }
        catch (Exception e)
        {
            // Any setup failure becomes unchecked, so a constructed instance always has a ready
            // parser and handler.
            throw new IllegalStateException("XMLSAXParser initialization error: ", e);
        }
    }
    
    
    /**
     * Register handler.
     * 
     * @param handler
     *            the handler
     */
    @Override
    public void registerHandler(ElementHandler handler)
    {
        // Handlers go to the single content handler of this instance and stay registered across
        // parse calls until removed.
        saxParserContentHandler.registerHandler(handler);
    }
    
    
    /**
     * Un register handler.
     * 
     * @param handler
     *            the handler
     */
    @Override
    public void unRegisterHandler(ElementHandler handler)
    {
        saxParserContentHandler.unRegisterHandler(handler);
    }
    
    
    /**
     * Parses the given stream.
     * 
     * @param is
     *            the input stream
     * @throws XMLSAXParserException
     *             the xML sax parser exception
     */
    @Override
    public void parse(InputStream is) throws XMLSAXParserException
    {
        try
        {
            saxParser.parse(is, saxParserContentHandler);
        }
        catch (Exception e)
        {
            // Every failure, including I/O errors from the stream, is reported as one checked
            // parser exception with the cause kept.
            throw new XMLSAXParserException("Parse error: ", e);
        }
    }
}
