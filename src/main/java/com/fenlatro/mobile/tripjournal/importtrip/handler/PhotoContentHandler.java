/*
 * A single handler serves four photo child tags. currentWorkingTag, set on the matching start tag,
 * picks the field of the photo being built that receives the text: comment, large URL or date
 * taken.
 */
package com.fenlatro.mobile.tripjournal.importtrip.handler;

import com.fenlatro.mobile.tripjournal.common.DateFormatUtils;
import com.fenlatro.mobile.tripjournal.importtrip.parser.TripParsingContext;

public class PhotoContentHandler extends AbstractParsingHandler {
    private static final String PHOTO_COMMENT = "comment";
    private static final String PHOTO_SMALL_SRC_URL = "small-src-url";
    private static final String PHOTO_LARGE_SRC_URL = "large-src-url";
    private static final String PHOTO_DATE_TAKEN = "date-taken";

    private TripParsingContext tripParsingContext;

    public PhotoContentHandler(TripParsingContext tripParsingContext) {
        super(tripParsingContext);
        this.tripParsingContext = tripParsingContext;
        tags.add(PHOTO_COMMENT);
        tags.add(PHOTO_LARGE_SRC_URL);
        tags.add(PHOTO_SMALL_SRC_URL);
        tags.add(PHOTO_DATE_TAKEN);
    }

    @Override
    public void startElement(ElementHandler parentHandler) throws Exception {
        // TODO: Complete if needed.
    }

    @Override
    public void endElement(ElementHandler parentHandler, String elementText) throws Exception {
        // small-src-url is registered so the parser routes it here, but no branch stores its text.
        if (PHOTO_COMMENT.equals(currentWorkingTag)) {
            tripParsingContext.getPhoto().setComment(elementText);
        } else if (PHOTO_LARGE_SRC_URL.equals(currentWorkingTag)) {
            // PhotoHandler later parses this large URL to look up the local image path.
            tripParsingContext.getPhoto().setUrl(elementText);
        } else if (PHOTO_DATE_TAKEN.equals(currentWorkingTag)) {
            tripParsingContext.getPhoto().setCreated(DateFormatUtils.convertStringToDate(elementText));
        }
    }
}
