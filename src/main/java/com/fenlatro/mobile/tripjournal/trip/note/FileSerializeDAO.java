package com.fenlatro.mobile.tripjournal.trip.note;

import java.io.File;

/**
 * Names the file a painting view serializes its strokes to; with null there is no file, so the
 * strokes live only as long as the screen.
 */
public class FileSerializeDAO {

    /**
     * May be null, meaning there is no file to serialize to.
     */
    private final File file;

    public FileSerializeDAO(File file) {
        this.file = file;
    }
}
