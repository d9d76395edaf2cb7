package com.fenlatro.mobile.tripjournal.services;

/**
 * Remote interface of MediaService: writes scaled JPEG copies of pictures and frames of videos
 * to temporary files and returns their paths.
 */
interface IMediaService {
    /**
     * Writes a copy of the picture, scaled to width x height (fixSize) or to the smaller side
     * of the two, as a JPEG of the given quality; returns its path, or null on failure.
     */
    String scale(String fileName, int width, int height, int quality, boolean fixSize);

    /** Writes a frame of the video as a JPEG; returns its path, or null on failure. */
    String getVideoFrame(String path);

    /** The process id of the service. */
    int getPid();
}
