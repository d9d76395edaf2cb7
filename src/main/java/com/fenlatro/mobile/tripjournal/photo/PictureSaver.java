/*
 * Imports images from the shared external MediaStore into a trip as Picture records.
 * setLastKnownId stores the highest image ID currently present, or -1 if there are none.
 * saveNewestMedia treats its argument as an ID threshold and passes each newer image to
 * savePicture. For each source ID not yet in knowIds, savePicture builds a Picture with the
 * waypoint, a random non-zero mini-thumb magic, a rounded orientation and the last known location.
 * It then loads screen-sized JPEG bytes and hands them to the inherited two-argument savePicture.
 */
package com.fenlatro.mobile.tripjournal.photo;

import android.content.Context;
import android.database.Cursor;
import android.location.Location;
import android.net.Uri;
import android.os.Handler;
import android.provider.MediaStore;
import android.provider.MediaStore.Images.ImageColumns;

import com.fenlatro.mobile.tripjournal.TripJournalApplication;
import com.fenlatro.mobile.tripjournal.common.CleanupUtils;
import com.fenlatro.mobile.tripjournal.common.LoggingUtil;
import com.fenlatro.mobile.tripjournal.common.PhotoUtils;
import com.fenlatro.mobile.tripjournal.model.LocationData;
import com.fenlatro.mobile.tripjournal.model.Picture;
import com.fenlatro.mobile.tripjournal.photo.image.ImageManager;
import com.fenlatro.mobile.tripjournal.photo.image.Util;

import java.util.Date;

public class PictureSaver extends MediaSaver {
    /**
     * The indices in the notes are not relied on: columns are found by name through Util.indexOf.
     */
    private static final String[] IMAGE_PROJECTION = new String[] {
        ImageColumns._ID, // 0
        ImageColumns.ORIENTATION, // 1,
        ImageColumns.DATE_ADDED };

    public PictureSaver(
            int tripId,
            int waypointId,
            Context context,
            Handler handler,
            MediaLocationProvider photoLocationProvider) {
        super(tripId, waypointId, context, handler, photoLocationProvider);
    }

    /**
     * Sorting by _id descending makes the first row the highest ID; an empty table or failed move
     * leaves -1. The cursor is released in finally even if reading throws.
     */
    @Override
    protected synchronized void setLastKnownId(Context context) {
        maxKnownId = -1;
        Cursor pictureCursor = null;
        try {
            pictureCursor = context.getContentResolver().query(
                    MediaStore.Images.Media.EXTERNAL_CONTENT_URI,
                    new String[] { ImageColumns._ID },
                    null,
                    null,
                    ImageColumns._ID + " DESC");
            if (pictureCursor.moveToFirst()) {
                maxKnownId = pictureCursor.getInt((pictureCursor.getColumnIndex(ImageColumns._ID)));
                LoggingUtil.d(TAG, "Max know ID is:" + maxKnownId);
            }
        } finally {
            CleanupUtils.cleanupCursor(pictureCursor);
        }
    }

    @Override
    protected void saveNewestMedia(int startTime) {
        LoggingUtil.d(TAG, "Start saving pictures newer have id higher than: " + startTime);
        Cursor pictureCursor = null;
        // The argument is compared against _id, so the threshold is an image ID despite its name;
        // e.g. 120 selects images 121 and up.
        String selection = ImageColumns._ID + " >" + startTime;
        pictureCursor = context.getContentResolver().query(
                MediaStore.Images.Media.EXTERNAL_CONTENT_URI,
                new String[] { ImageColumns._ID, ImageColumns.ORIENTATION, ImageColumns.DATE_ADDED },
                selection,
                null,
                null);
        // The cursor from the query above is closed before being replaced; the second cursor is
        // cleaned up in finally.
        CleanupUtils.cleanupCursor(pictureCursor);
        try {
            pictureCursor = MediaStore.Images.Media.query(
                    context.getContentResolver(),
                    MediaStore.Images.Media.EXTERNAL_CONTENT_URI,
                    IMAGE_PROJECTION,
                    selection,
                    null);

            while (pictureCursor.moveToNext()) {
                final int fullSizeId = pictureCursor.getInt(Util.indexOf(
                        IMAGE_PROJECTION,
                        ImageColumns._ID));
                final int orientationIndex = Util.indexOf(
                        IMAGE_PROJECTION,
                        ImageColumns.ORIENTATION);
                final int orientation = pictureCursor.getInt(orientationIndex);
                // null means savePicture builds a new Picture through newPicture rather than
                // filling a given one.
                savePicture(fullSizeId, orientation, tripId, null);
            }
        } finally {
            CleanupUtils.cleanupCursor(pictureCursor);
        }
    }

    public void savePicture(
            int fullSizeId,
            int mLastOrientation,
            int tripId,
            Picture picture) {
        // Source IDs already handled are skipped, so calling this twice for the same image saves
        // it once.
        if (knowIds.contains(fullSizeId)) {
            LoggingUtil.d(TAG, "Picture is already saved for: " + fullSizeId);
        } else {
            final Uri imageUri = Uri.withAppendedPath(
                    MediaStore.Images.Media.EXTERNAL_CONTENT_URI,
                    fullSizeId + "");
            if (imageUri == null) {
                LoggingUtil.w(TAG, "NULL URI");
            }
            LoggingUtil.d(TAG, "Start saving photo for Uri: " + imageUri);
            long start = System.currentTimeMillis();

            int magic;
            final Picture pic = newPicture(tripId, picture);
            pic.setWaypointId(waypointId);
            // Redraws until the value is non-zero, so a stored magic is never 0.
            do {
                magic = sRandom.nextInt();
            } while (magic == 0);
            pic.setMiniThumbMagic(magic);
            int orientation = ImageManager.roundOrientation(mLastOrientation);
            pic.setOrientation(orientation);
            pic.setFullSizeId(fullSizeId);
            final Location location = photoLocationProvider.getLastKnownLocation();
            if (location != null) {
                // The creation date is read first and written back afterwards, so the picture
                // keeps its original creation time whatever setLocation does to it.
                Date initialTime = pic.getCreated();
                pic.setLocation(new LocationData(location), true);
                pic.setCreated(initialTime);
            }
            final byte[] jpegBytes = PhotoUtils.getJpegBytes(
                    context,
                    imageUri,
                    TripJournalApplication.PHONE_SCREEN_WIDTH,
                    TripJournalApplication.PHONE_SCREEN_HEIGHT,
                    95,
                    false);
            // When no bytes come back, nothing is saved and the ID is not recorded, so a later
            // call can try the same image again.
            if (jpegBytes != null) {
                savePicture(pic, jpegBytes);
                long end = System.currentTimeMillis();
                LoggingUtil.d(
                        TAG,
                        "save picture " + pic.getName() + " in " + ((end - start) / 1000f)
                                + " seconds.");
                // Recorded only after a successful save.
                knowIds.add(fullSizeId);
            } else {
                LoggingUtil.w(TAG, "Could not get the photo for uri: " + imageUri);
            }
        }
    }
}
