package com.fenlatro.mobile.tripjournal.trip.note;

/**
 * Told by a drawing surface whether it holds a drawing to save with the note.
 */
public interface ImageToSaveListener {

    /**
     * isExists false means there is nothing drawn to save.
     */
    void existsImageToSave(boolean isExists);
}
