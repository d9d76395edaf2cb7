package com.fenlatro.mobile.tripjournal.importtrip.handler;

import com.fenlatro.mobile.tripjournal.model.Picture;

/**
 * A picture read from an imported trip, with the URL that names its entry in the trip archive.
 */
public class ImportPicture extends Picture {

    /**
     * Names the picture's entry in the trip archive; null until set.
     */
    private String url;

    public String getUrl() {
        return url;
    }

    public void setUrl(String url) {
        this.url = url;
    }
}
