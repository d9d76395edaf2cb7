/*
 * Serves as the base for the XML element handlers of the trip import. Each subclass adds the tag
 * names it serves to tags, and the parser passes it the current tag and attributes before its
 * callbacks run. Subclasses read and fill the shared parsing context, which carries the trip,
 * waypoint, photo and note being built across handlers. Progress text and percentages go out to
 * registered listeners.
 */
package com.fenlatro.mobile.tripjournal.importtrip.handler;

import com.fenlatro.mobile.tripjournal.importtrip.parser.Attributes;
import com.fenlatro.mobile.tripjournal.importtrip.parser.ParsingContext;
import com.fenlatro.mobile.tripjournal.importtrip.parser.TripSaver;
import com.fenlatro.mobile.tripjournal.importtrip.service.NotificationListener;

import java.util.ArrayList;
import java.util.List;

public abstract class AbstractParsingHandler implements ElementHandler {

    protected ParsingContext tripParsingContext;

    protected List<String> tags;

    protected Attributes attributes;

    protected String currentWorkingTag;

    protected TripSaver tripSaver;

    private List<NotificationListener> notificationListenerList;

    /**
     * The no-argument constructor creates only the listener list; tags, the context and tripSaver
     * stay null.
     */
    public AbstractParsingHandler() {
        notificationListenerList = new ArrayList<NotificationListener>();
    }

    /**
     * Every concrete handler shown calls this constructor, so each gets its own TripSaver and an
     * empty tag list to fill.
     */
    public AbstractParsingHandler(ParsingContext tripParsingContext) {
        notificationListenerList = new ArrayList<NotificationListener>();
        this.tripParsingContext = tripParsingContext;
        this.tags = new ArrayList<String>();
        this.tripSaver = new TripSaver();
    }

    /**
     * The size only presizes the tag list's capacity; tripSaver stays null with this constructor.
     */
    public AbstractParsingHandler(ParsingContext tripParsingContext, int tagsSize) {
        notificationListenerList = new ArrayList<NotificationListener>();
        this.tripParsingContext = tripParsingContext;
        this.tags = new ArrayList<String>(tagsSize);
    }

    public abstract void endElement(ElementHandler parentHandler, String elementText)
            throws Exception;

    public List<String> getTags() {
        return tags;
    }

    public void setAttributes(Attributes attributes) {
        this.attributes = attributes;
    }

    /**
     * The content handler sets this on each matching start tag, so a handler serving several tags
     * can tell in endElement which one is closing.
     */
    public void setCurrentWorkingTag(String currentWorkingTag) {
        this.currentWorkingTag = currentWorkingTag;
    }

    public String getCurrentWorkingTag() {
        return currentWorkingTag;
    }

    /**
     * Add the listener to the listener list.
     * 
     * @param nl Listener to notify about relevant events.
     */
    public void addListener(NotificationListener nl) {
        notificationListenerList.add(nl);
    }
    
    /**
     * Notify all listeners about progress text change.
     * @param progressText Text that indicates the progress.
     */
    protected void notifyTextListeners(String progressText){
        // Listeners are called in the order they were added; with none registered nothing happens.
        for(NotificationListener nl : notificationListenerList){
            nl.onProgressTextChanged(progressText);
        }
    }
    
    /**
     * Notify all listeners about progress percentage.
     * @param progressPercentage Percentage that indicates the progress.
     */
    protected void notifyProgressListeners(int progressPercentage){
        for(NotificationListener nl : notificationListenerList){
            nl.onProgressPercentageChanged(progressPercentage);
        }
    }
}
