package com.fenlatro.mobile.tripjournal.importtrip.parser;

import com.fenlatro.mobile.tripjournal.importtrip.handler.ElementHandler;

import java.io.InputStream;

/**
 * Interface with the recommended operations to be supported by the parsing classes.
 */
public interface Parser {
	
	/**
	 * The parsing process that handles the content of the input stream.
	 * 
	 * @param in
	 *            the input stream representing the xml file.
	 * @throws XMLParserException
	 *             if anything goes wrong
	 */
	void parse(InputStream in) throws XMLParserException;

	/**
	 * Registers a handler for use during the parsing process. Depending on the implementation, it needs to be registered before
	 * parsing is started and unregister once parsing is done.
	 * 
	 * @param handler
	 *            the element handler
	 */
	void registerHandler(ElementHandler handler);

	/**
	 * Removes a previously registered element handler from this parser.
	 * 
	 * @param handler
	 *            the element handler
	 */
	void unRegisterHandler(ElementHandler handler);
}
