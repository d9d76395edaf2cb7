package com.fenlatro.mobile.tripjournal.importtrip.handler;

import java.util.HashMap;
import java.util.Map;
import java.util.Stack;

import org.xml.sax.Attributes;
import org.xml.sax.SAXException;
import org.xml.sax.helpers.DefaultHandler;

/**
 * Implements the mechanism for handling 'elements' recognized within a XML
 * document.
 */
public class ContentHandler extends DefaultHandler {

    /**
     * Holds the mapping between XML tag names and their associated
     * handlers.
     */
    private Map<String, ElementHandler> registeredHandlers = new HashMap<String, ElementHandler>();

    /**
     * Holds a stack of handlers. When a new 'recognized' element is identified
     * the associated handler will be pushed onto the stack. When the end
     * element event for a tag is received the associated handler will be 'popped'
     * from the stack.
     */
    private Stack<ElementHandler> handlersStack = new Stack<ElementHandler>();

    /**
     * Collects element text between start and end events; characters may arrive in several chunks,
     * so they are appended rather than replaced.
     */
    private StringBuilder builder = new StringBuilder();

    /**
     * Registers a handler for the given element name
     * 
     * @param handler
     */
    public void registerHandler(ElementHandler handler) {
        // A tag already mapped to another handler is overwritten, so the last registered handler
        // for a tag wins.
        for (String tag : handler.getTags()) {
            registeredHandlers.put(tag, handler);
        }
    }

    /**
     * Removes a registered handler.
     * 
     * @param handler
     */
    public void unRegisterHandler(ElementHandler handler) {
        // Removes every tag this handler lists, even one since remapped to a different handler.
        if (registeredHandlers.containsValue(handler)) {
            for (String key : handler.getTags()) {
                registeredHandlers.remove(key);
            }
        }
    }

    /**
     * Invoked by the parser when XML element content is encountered.
     */
    @Override
    public void characters(char[] ch, int start, int length) throws SAXException {
        builder.append(ch, start, length);
    }

    /**
     * Invoked when an end element EVENT is received.
     */
    @Override
    public void endElement(String uri, String localName, String qName) throws SAXException {

        try {
            // Only registered tags pop the stack, matching startElement, which pushes only for
            // registered tags; unregistered elements leave the stack untouched.
            if (registeredHandlers.containsKey(localName)) {
                // ...pop the current handler off the stack and use it to process the current
                // element.
                ElementHandler current = handlersStack.pop();
                ElementHandler parent = null;
                if (!handlersStack.isEmpty()) {
                    parent = handlersStack.peek();
                }
                // Text inside nested registered children was cleared at their start or end, so a
                // parent mostly receives only the text after its last child.
                current.endElement(parent, builder.toString());
                builder.setLength(0);
            }
        } catch (Exception e) {
            // Handler exceptions are wrapped so the SAX parser stops and reports the cause.
            throw new SAXException("There was an error while parsing the XML!", e);
        }
    }

    /**
     * Invoked when a start element EVENT is received.
     */
    @Override
    public void startElement(String uri, String localName, String qName, Attributes attributes)
            throws SAXException {
        // Clearing here drops any text that came before this element, such as whitespace between
        // siblings.
        builder.setLength(0);

        if (registeredHandlers.containsKey(localName)) {
            ElementHandler handler = registeredHandlers.get(localName);
            com.fenlatro.mobile.tripjournal.importtrip.parser.Attributes attrs 
                = new com.fenlatro.mobile.tripjournal.importtrip.parser.Attributes();
            //TODO:Refactor to avoid this secondary attributes cache.
            for (int i=0; i < attributes.getLength(); i++) {
                // Attributes are keyed by local name, so prefixes of namespaced attributes are
                // dropped.
                attrs.setAttribute(attributes.getLocalName(i),attributes.getValue(i));
            }
            handler.setAttributes(attrs);
            handler.setCurrentWorkingTag(localName);
            ElementHandler parent = null;
            if (!handlersStack.isEmpty()) {
                parent = handlersStack.peek();
            }
            handlersStack.push(handler);
            // The root registered element gets no startElement call, since it has no parent
            // handler.
            if(parent!=null) {
                try {
                    handler.startElement(parent);
                } catch (Exception e) {
                    throw new SAXException("There was an error while parsing the XML!", e);
                }
            }
        }
    }
}
