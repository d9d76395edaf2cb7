package com.fenlatro.mobile.tripjournal.importtrip.parser;

/**
 * Marker interface for the state shared between the handlers during parsing.
 */
public interface ParsingContext {

}
