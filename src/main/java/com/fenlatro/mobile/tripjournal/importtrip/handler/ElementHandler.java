package com.fenlatro.mobile.tripjournal.importtrip.handler;

import com.fenlatro.mobile.tripjournal.importtrip.parser.Attributes;

import java.util.List;

/**
 * ElementHandler manages event handling specific to a particular 'element' within a 
 * XML document.
 * 
 * Serves as the process object in a command pattern implementation.
 *
 */
public interface ElementHandler {
    
    /**
     * Invoked when a 'start element' event associated with this 
     * handler's tag(s) is received.
     * 
     * @param parentHandler Handler associated with the containing element.
     * @throws Exception
     */
    public void startElement(ElementHandler parentHandler) throws Exception;
    
    /**
     * Invoked when a 'end element' event associated with this 
     * handler's tag(s) is received.
     * 
     * @param parentHandler Handler associated with the containing element.
     * @param elementText Text content of the element.
     * @throws Exception
     */
    public void endElement(ElementHandler parentHandler, String elementText) throws Exception;
    
    /**
     * Gets a collection of tags associated with this handler. 
     * @return Collection of tags to be mapped to this handler.
     */
    public List<String> getTags();
    
    /**
     * Caches the attributes associated with the current tag.
     * @param attributes Attributes collection associated with the current XML tag.
     */
    void setAttributes(Attributes attributes);
    
    /**
     * Sets the current working tag.
     * 
     * @param currentWorkingTag Current working tag.
     */
    void setCurrentWorkingTag(String currentWorkingTag);
    
    /**
     * Gets the current working tag.
     * @return Current working tag.
     */
    String getCurrentWorkingTag();
}
