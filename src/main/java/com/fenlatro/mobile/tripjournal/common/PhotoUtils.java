/*
 * Decodes, scales and JPEG-compresses image data, and resolves MediaStore image and video ids to
 * files, paths and video durations. The byte-array methods decode in two passes: first only the
 * bounds, so a subsample factor can be chosen, then the reduced bitmap, which is rescaled or
 * cropped. The Uri variant of getJpegBytes instead finds the file path through MediaStore and
 * hands scaling to the remote media service, reading back and deleting the file it writes.
 * dispatchShareIntent ties the lookups together to share a trip's photos and videos through a
 * chooser.
 */
package com.fenlatro.mobile.tripjournal.common;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.ContentResolver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Matrix;
import android.media.MediaPlayer;
import android.net.Uri;
import android.provider.MediaStore;

import com.fenlatro.mobile.tripjournal.model.Picture;
import com.fenlatro.mobile.tripjournal.model.Track;
import com.fenlatro.mobile.tripjournal.newmap.provider.PhotoPointProvider;
import com.fenlatro.mobile.tripjournal.photo.image.Util;
import com.fenlatro.mobile.tripjournal.services.IMediaService;
import com.fenlatro.mobile.tripjournal.services.MediaServiceClient;
import com.fenlatro.mobile.tripjournalfull.R;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.util.ArrayList;
import java.util.List;

import org.apache.commons.io.IOUtils;

public class PhotoUtils {

    private static final String TAG = "PhotoUtils";

    private static final String YOUTUBE_SRC_FORMAT = "http://www.youtube.com/v/{0}";

    private static final String YOUTUBE_REGEX = "v=\\S+";

    /**
     * Returned by getVideoDuration whenever no duration could be read: no path for the id, no
     * player, or an exception.
     */
    public static final int INVALID_VIDEO_DURATION = -1;

    /**
     * Decodes data subsampled, then stretches it to the requested box, swapping width and height
     * for landscape bitmaps; returns null only for null data.
     */
    public static Bitmap getScaledBitmap(byte[] data, int width, int height) {
        if (data == null)
            return null;
        BitmapFactory.Options options = new BitmapFactory.Options();
        // This first decode only fills options with the image's dimensions, without allocating
        // pixels, so the sample size can be judged from the full size.
        options.inJustDecodeBounds = true;
        BitmapFactory.decodeByteArray(data, 0, data.length, options);
        // Only the shorter requested side is passed on to choose the subsample factor.
        options.inSampleSize = Util.computeSampleSize(options,
                Math.min(width, height));
        // The second pass decodes real pixels at the chosen sample size, in 32-bit ARGB without
        // dithering.
        options.inJustDecodeBounds = false;
        options.inDither = false;
        options.inPreferredConfig = Bitmap.Config.ARGB_8888;
        Bitmap thisBmp = BitmapFactory.decodeByteArray(data, 0, data.length,
                options);
        // compute which width and height to use for scaling
        boolean vertical = thisBmp.getHeight() < thisBmp.getWidth();
        // vertical is true when the bitmap is wider than tall, and then the targets swap. Example:
        // asked for 480x640, a decoded 1000x750 bitmap gives w=640 and h=480, so both scales are
        // 0.64 and the result is 640x480.
        int w = vertical ? height : width;
        int h = vertical ? width : height;
        int initialWidth = thisBmp.getWidth();
        int initialHeight = thisBmp.getHeight();
        // Separate x and y factors stretch the bitmap to exactly w by h, so the aspect ratio is
        // kept only when it already matches.
        float scaleWidth = ((float) w) / initialWidth;
        float scaleHeight = ((float) h) / initialHeight;
        Matrix matrix = new Matrix();
        matrix.postScale(scaleWidth, scaleHeight);
        Bitmap result = Bitmap.createBitmap(thisBmp, 0, 0, initialWidth,
                initialHeight, matrix, true);
        // The source can be recycled once createBitmap has produced a scaled copy in result; for a
        // bitmap already at the target size createBitmap returns the source itself.
        if (result != thisBmp) {
            thisBmp.recycle();
        }
        return result;
    }

    /**
     * Does the same decode and rescale as getScaledBitmap, then compresses the result to JPEG at
     * pictureQuality (0 to 100) and frees the bitmaps; returns null for null data.
     */
    public static byte[] getJpegBytes(byte[] data, int width, int height, int pictureQuality) {
        if (data == null)
            return null;
        BitmapFactory.Options options = new BitmapFactory.Options();
        options.inJustDecodeBounds = true;
        BitmapFactory.decodeByteArray(data, 0, data.length, options);
        options.inSampleSize = Util.computeSampleSize(options,
                Math.min(width, height));
        options.inJustDecodeBounds = false;
        options.inDither = false;
        options.inPreferredConfig = Bitmap.Config.ARGB_8888;
        Bitmap thisBmp = BitmapFactory.decodeByteArray(data, 0, data.length,
                options);
        boolean vertical = thisBmp.getHeight() < thisBmp.getWidth();
        int w = vertical ? height : width;
        int h = vertical ? width : height;
        int initialWidth = thisBmp.getWidth();
        int initialHeight = thisBmp.getHeight();
        float scaleWidth = ((float) w) / initialWidth;
        float scaleHeight = ((float) h) / initialHeight;
        Matrix matrix = new Matrix();
        matrix.postScale(scaleWidth, scaleHeight);
        Bitmap result = Bitmap.createBitmap(thisBmp, 0, 0, initialWidth,
                initialHeight, matrix, true);
        ByteArrayOutputStream bout = new ByteArrayOutputStream();
        result.compress(Bitmap.CompressFormat.JPEG, pictureQuality, bout);
        thisBmp.recycle();
        result.recycle();
        return bout.toByteArray();
    }

    /**
     * Decodes subsampled as getJpegBytes does, but lets Util.extractMiniThumb produce the width by
     * height thumbnail instead of stretching, then JPEG-compresses it. Callers must pass non-null
     * data, since its length is read directly.
     */
    public static byte[] getMinitThumbBytes(byte[] data, int width, int height,
                                            int pictureQuality) {
        BitmapFactory.Options options = new BitmapFactory.Options();
        options.inJustDecodeBounds = true;
        BitmapFactory.decodeByteArray(data, 0, data.length, options);
        options.inSampleSize = Util.computeSampleSize(options,
                Math.min(width, height));
        options.inJustDecodeBounds = false;
        options.inDither = false;
        options.inPreferredConfig = Bitmap.Config.ARGB_8888;
        Bitmap thisBmp = BitmapFactory.decodeByteArray(data, 0, data.length,
                options);
        LoggingUtil.d(TAG, "Thumb width: " + thisBmp.getWidth() + ", height: "
                + thisBmp.getHeight());
        Bitmap result = Util.extractMiniThumb(thisBmp, width, height, false);
        ByteArrayOutputStream bout = new ByteArrayOutputStream();
        result.compress(Bitmap.CompressFormat.JPEG, pictureQuality, bout);
        thisBmp.recycle();
        result.recycle();
        byte[] finalValue = bout.toByteArray();
        LoggingUtil.d(TAG, "Thumb size: " + finalValue.length);
        return finalValue;
    }

    /**
     * Resolves the content Uri to a file path through the MediaStore DATA column, asks the media
     * service to write a scaled copy of that file, and returns the copy's bytes. Returns null when
     * the path, the service or the scaled file name is missing, or when anything throws.
     */
    public static byte[] getJpegBytes(Context context, Uri photoPath,
                                      int photoSizeWidth, int photoSizeHeight, int quality,
                                      boolean scaleToFixedSize) {
        byte[] data = null;
        LoggingUtil.d(TAG, "Start scaling photo for Uri: " + photoPath);
        Cursor cMediaStore = null;
        String filePath = null;
        try {
            // Only the first row is read; an empty cursor leaves filePath null, and scaling is
            // skipped.
            cMediaStore = MediaStore.Images.Media.query(
                    context.getContentResolver(), photoPath,
                    new String[]{MediaStore.Images.Media.DATA});
            if (cMediaStore.moveToNext()) {
                filePath = cMediaStore.getString(0);
            }
        } catch (Exception e) {
            LoggingUtil.e(TAG, "Could not read the photo file", e);
        } finally {
            CleanupUtils.cleanupCursor(cMediaStore);
        }
        LoggingUtil.d(TAG, "Start scaling photo for file: " + filePath);
        if (filePath != null) {
            try {
                IMediaService mediaService = MediaServiceClient
                        .getService(context);
                if (mediaService == null) {
                    LoggingUtil
                            .logApplicationMessage("Can not get the media service.");
                } else {
                    // The service returns the path of a temporary scaled file, or null.
                    String fileName = mediaService.scale(filePath, photoSizeWidth,
                            photoSizeHeight, quality, scaleToFixedSize);
                    if (fileName != null) {
                        LoggingUtil.d(TAG, "Read byte from: " + fileName);
                        File scaledFile = new File(fileName);
                        // width times height is only the initial buffer capacity; the stream grows
                        // as needed.
                        ByteArrayOutputStream bout = new ByteArrayOutputStream(
                                photoSizeWidth * photoSizeHeight);
                        FileInputStream in = new FileInputStream(scaledFile);
                        try {
                            IOUtils.copyLarge(in, bout);
                        } finally {
                            in.close();
                        }
                        data = bout.toByteArray();
                        bout.close();
                        // The temporary file is removed after reading; a failed delete is only
                        // logged.
                        boolean result = scaledFile.delete();
                        LoggingUtil.d(TAG, "Deleting temp file: " + fileName
                                + ", result: " + result);
                    }
                }
            } catch (Throwable e) {
                // Remote, IO and any other failure end here and leave data null.
                LoggingUtil.e(TAG, "Remote exception occured:", e);
            }
        }
        return data;
    }

    /**
     * Looks up the image with this MediaStore id on external storage and returns its file, or null
     * when no row matches. Query exceptions are not caught and reach the caller.
     */
    public static File getPhotoFile(Context context, long fullSizeId) {
        Cursor cMediaStore = null;
        try {
            Uri photoPath = Uri.withAppendedPath(
                    MediaStore.Images.Media.EXTERNAL_CONTENT_URI, ""
                            + fullSizeId);
            cMediaStore = MediaStore.Images.Media.query(
                    context.getContentResolver(), photoPath,
                    new String[]{MediaStore.Images.Media.DATA});
            if (cMediaStore.moveToNext()) {
                String filePath = cMediaStore.getString(0);
                return new File(filePath);
            }
        } finally {
            CleanupUtils.cleanupCursor(cMediaStore);
        }
        return null;
    }

    /**
     * Does the same lookup for videos, but returns the path string and turns any failure into
     * null.
     */
    public static String getVideoPath(ContentResolver resolver, long fullSizeId) {
        Cursor cMediaStore = null;
        String filePath = null;
        try {
            Uri videoPath = Uri.withAppendedPath(
                    MediaStore.Video.Media.EXTERNAL_CONTENT_URI, "" + fullSizeId);
            cMediaStore = MediaStore.Video.query(resolver, videoPath,
                    new String[]{MediaStore.Video.Media.DATA});
            if (cMediaStore.moveToNext()) {
                filePath = cMediaStore.getString(0);
            }
        } catch (Exception e) {
            LoggingUtil.e(TAG, "Could not read the video file", e);
        } finally {
            CleanupUtils.cleanupCursor(cMediaStore);
        }
        LoggingUtil.d(TAG, "Video file: " + filePath);
        return filePath;
    }

    /**
     * The MediaPlayer is never started; it is created only to read the duration in milliseconds,
     * then stopped and released.
     */
    public static long getVideoDuration(Context context,
                                        ContentResolver resolver, long fullSizeId) {
        long duration = INVALID_VIDEO_DURATION;
        String videoFile = getVideoPath(resolver, fullSizeId);
        if (videoFile != null) {
            try {
                MediaPlayer mp = MediaPlayer.create(context,
                        Uri.fromFile(new File(videoFile)));
                // MediaPlayer.create gives null when the file cannot be prepared, which leaves the
                // invalid duration.
                if (mp != null) {
                    duration = mp.getDuration();
                    mp.stop();
                    mp.release();
                }
            } catch (Exception e) {
                LoggingUtil.e(TAG, "Error getting the video duration.", e);
            }
        }
        return duration;
    }

    /**
     * Calls cancelActionListener in both outcomes: directly when the media service is reachable,
     * or from the Cancel button of an alert when it is not. In the direct call the dialog argument
     * is null and which is 0, so listeners must not rely on the dialog.
     */
    public static void checkMediaService(Context context,
                                         DialogInterface.OnClickListener cancelActionListener) {
        IMediaService mediaService = MediaServiceClient.getService(context);
        if (mediaService == null) {
            AlertDialog.Builder builder = new AlertDialog.Builder(context);
            builder.setMessage(R.string.Media_service_not_available);
            // Back presses and outside taps cannot dismiss the alert, so the neutral button and
            // its listener are the only way out.
            builder.setCancelable(false);
            builder.setNeutralButton(R.string.Cancel_button_text,
                    cancelActionListener);
            builder.setIcon(android.R.drawable.ic_dialog_alert);
            builder.setTitle(android.R.string.dialog_alert_title);
            Dialog dialog = builder.create();
            dialog.show();
        } else {
            if (cancelActionListener != null) {
                cancelActionListener.onClick(null, 0);
            }
        }
    }

    /**
     * Collects the trip's points from PhotoPointProvider, keeps the Picture instances, and offers
     * their media files to other apps through a chooser.
     */
    public static void dispatchShareIntent(Activity activity, int tripId) {
        List<Picture> pictures = new ArrayList<>();

        PhotoPointProvider provider = new PhotoPointProvider(activity);
        List<Track> allPoints = provider.getAllPoints(tripId, false);

        for (Track point : allPoints) {
            // Only points that are Picture instances are shared; other Track points are dropped.
            if (Picture.class.isInstance(point)) {
                pictures.add((Picture) point);
            }
        }

        ArrayList<Uri> imageUris = new ArrayList<Uri>();
        for (Picture p : pictures) {
            // Videos become file Uris built from their MediaStore path string, while photos go
            // through getPhotoFile.
            if (p.isVideo()) {
                String videoPath = PhotoUtils.getVideoPath(activity.getContentResolver(), p.getFullSizeId());
                imageUris.add(Uri.parse("file://" + videoPath));
            } else {
                File photoFile = PhotoUtils.getPhotoFile(activity,p.getFullSizeId());
                // getPhotoFile can return null, and such pictures are skipped.
                if (photoFile != null) {
                    imageUris.add(Uri.fromFile(photoFile));
                }
            }
        }

        Intent tJIntent = new Intent();
        tJIntent.setAction(Intent.ACTION_SEND_MULTIPLE);
        tJIntent.putParcelableArrayListExtra(Intent.EXTRA_STREAM, imageUris);
        tJIntent.putExtra(Intent.EXTRA_TITLE, activity.getString(R.string.trip_using_tj));
        tJIntent.putExtra(Intent.EXTRA_SUBJECT, activity.getString(R.string.trip_using_tj));
        tJIntent.setType("*/*");
        activity.startActivity(Intent.createChooser(tJIntent, activity.getString(R.string.share_trip_to)));
    }
}
