/*
 * Records videos that appear in the device MediaStore as journal pictures flagged as video,
 * attached to a waypoint or to the current trip. setLastKnownId stores the highest existing video
 * _ID, and saveNewestMedia later queries the rows above a given ID and passes each to saveVideo.
 * saveVideo skips IDs already in knowIds, builds the Picture with the provider's location, and
 * takes its thumbnail from a frame the media service extracts; after a repeated failure it uses a
 * bundled drawable instead. failedTrials is instance state carried between saveVideo calls.
 * getThumbnail is a separate static helper that reads a thumbnail from a MediaStore thumbnail URI.
 */
package com.fenlatro.mobile.tripjournal.photo;

import android.content.ContentResolver;
import android.content.ContentUris;
import android.content.Context;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.location.Location;
import android.net.Uri;
import android.os.Handler;
import android.os.ParcelFileDescriptor;
import android.provider.MediaStore;
import android.provider.MediaStore.Video;

import com.fenlatro.mobile.tripjournal.common.CleanupUtils;
import com.fenlatro.mobile.tripjournal.common.LoggingUtil;
import com.fenlatro.mobile.tripjournal.common.PhotoUtils;
import com.fenlatro.mobile.tripjournal.model.LocationData;
import com.fenlatro.mobile.tripjournal.model.Picture;
import com.fenlatro.mobile.tripjournal.model.Trip;
import com.fenlatro.mobile.tripjournal.model.Waypoint;
import com.fenlatro.mobile.tripjournal.persistence.PersistenceClient;
import com.fenlatro.mobile.tripjournal.photo.image.Util;
import com.fenlatro.mobile.tripjournal.services.IMediaService;
import com.fenlatro.mobile.tripjournal.services.MediaServiceClient;
import com.fenlatro.mobile.tripjournalfull.R;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.OutputStream;
import java.util.Date;

import org.apache.commons.io.IOUtils;

public class VideoSaver extends MediaSaver {
    
    /**
     * Columns read for each new video in saveNewestMedia; only _ID is used, and it is looked up by
     * name through Util.indexOf.
     */
    private static final String[] VIDEO_PROJECTION = {     
        Video.Media._ID,
        Video.Media.DURATION,
        Video.Media.DATE_ADDED
    }; 


    /**
     * JPEG quality on the 0–100 scale of Bitmap.compress, used only for the fallback thumbnail.
     */
    private static final int THUMBNAIL_QUALITY = 95;
    
    /**
     * _ID must stay the first column because getThumbnail reads the thumbnail ID with getLong(0).
     */
    private static final String[] PROJECTION = {
        MediaStore.Video.Thumbnails._ID,
        MediaStore.Video.Thumbnails.DATA,
    };
    
    /**
     * A value of 0 means the next frame failure is deferred, and 1 means the next one falls back
     * to the drawable. A successful frame read resets it to 0.
     */
    private int failedTrials = 0;
    
    public VideoSaver(int tripId, int waypointId,Handler handler, MediaLocationProvider photoLocationProvider, Context context) {
        super(tripId, waypointId, context, handler, photoLocationProvider);
    }

	@Override
    protected synchronized void setLastKnownId(Context context) {
        // The value stays -1 when no video exists, so a later selection "_id >-1" matches every
        // row.
        maxKnownId = -1;
        Cursor pictureCursor = null;
         try {
             // Sorting by _ID descending puts the largest ID in the first row, so only that row is
             // read.
             pictureCursor = context.getContentResolver().query(
                     Video.Media.EXTERNAL_CONTENT_URI, 
                     new String[]{
                         Video.Media._ID,
                         }, 
                     null, null, Video.Media._ID + " DESC");
             
             if(pictureCursor.moveToFirst()){
                 maxKnownId = pictureCursor.getInt(pictureCursor.getColumnIndex(Video.Media._ID));
                 LoggingUtil.d(TAG, "Max know ID is:" + maxKnownId);                 
             }
         }finally{
             // The cursor is released on both the normal path and the exception path.
             CleanupUtils.cleanupCursor(pictureCursor);
         }
        
    }

	@Override
	protected void saveNewestMedia(int highestKnownId) {
		LoggingUtil.d(TAG, "Start saving pictures newer have"
                + " id higher than: " + highestKnownId);
        // The ID is concatenated directly; for example, highestKnownId 57 gives the selection "_id
        // >57".
        String selection = Video.Media._ID + " >" + highestKnownId;

        Cursor videoCursor = null;

        try {
            videoCursor = context.getContentResolver().query(
                    Video.Media.EXTERNAL_CONTENT_URI, VIDEO_PROJECTION, selection, null, null);

            // Videos whose thumbnail step was deferred or failed are not added to knowIds, so they
            // are tried again if this query runs again.
            while (videoCursor.moveToNext()) {
                int fullSizeId = videoCursor.getInt(Util.indexOf(VIDEO_PROJECTION, Video.Media._ID));
                saveVideo(fullSizeId);
            }

        } finally {
            CleanupUtils.cleanupCursor(videoCursor);
        }		
	}

	
    public void saveVideo(int fullSizeId) {
    	// IDs are added only after savePicture, so this guard blocks duplicates only for videos
    	// that were fully saved.
    	if(knowIds.contains(fullSizeId)){
    		LoggingUtil.d(TAG, "Video is already saved for: " + fullSizeId);
    		return;
    	}
        final Picture pic = newPicture();
        pic.setWaypointId(waypointId);
        int magic;
        // The loop redraws until it gets a nonzero value, so the mini-thumb magic is never 0.
        do {
            magic = sRandom.nextInt();
        } while (magic == 0);
        pic.setMiniThumbMagic(magic);
        pic.setOrientation(90);// set default orientation
        pic.setFullSizeId(fullSizeId);
        Location location = photoLocationProvider.getLastKnownLocation();
        if (location != null) {
            // The creation time from newPicture is captured before setLocation and written back
            // after it, so the picture keeps it.
            Date initialTime = pic.getCreated();
            pic.setLocation(new LocationData(location), true);
            pic.setCreated(initialTime);
        }
        pic.setVideo(true);
        final IMediaService service = MediaServiceClient.getService(context);
        // When no service is available, nothing is saved and the ID stays unrecorded.
        if (service != null) {
            try {
                // The service receives the video's file path, resolved from its full-size ID, and
                // returns a path to a temporary image file; a null return is treated as a failure.
                String tempFilePath =  service.getVideoFrame(PhotoUtils.getVideoPath(context.getContentResolver(),
                		pic.getFullSizeId()));
                
                /**
                 * The first failed attempt to retrieve a video frame is retried later;
                 * on a further failure the thumbnail from resources is used.
                 */
                if(tempFilePath == null){
                	// On a first failure the counter goes to 1 and the method returns without
                	// saving. The following null result then takes the fallback branch.
                	if(failedTrials == 0){
                		failedTrials ++;
                		return;
                	}else{
                        // The bundled video_thumb drawable is compressed to JPEG and used as the
                        // thumbnail bytes.
                        Bitmap bmp = BitmapFactory.decodeResource(context.getResources(),
                                R.drawable.video_thumb);
                        ByteArrayOutputStream baos = new ByteArrayOutputStream();
                        compressBitmap(bmp, baos, THUMBNAIL_QUALITY);
                        byte[] thumbnail = null;
                        if(baos != null){
                            thumbnail = baos.toByteArray();
                        }
                        baos.close();
                        savePicture(pic, thumbnail);
                        knowIds.add(fullSizeId);
                	}
                }else{
                	try {
						LoggingUtil.d(TAG, "Reading temporary file: " + tempFilePath);
                        // The temporary file is read fully into memory and then deleted; the
                        // deletion result is only logged.
                        File tempFile = new File(tempFilePath);
                        ByteArrayOutputStream bout = new ByteArrayOutputStream();
                        FileInputStream in = new FileInputStream(tempFile);
                        try {
                            IOUtils.copyLarge(in, bout);
                        } finally {
                            in.close();
                        }
                        byte[] thumb = bout.toByteArray();
                        bout.close();
                        boolean deleted = tempFile.delete();
                        LoggingUtil.d(TAG, "Deleting temp file: " + tempFilePath +", result: " + deleted);
                        failedTrials = 0;
                        savePicture(pic, thumb);
                        knowIds.add(fullSizeId);
                	} catch (FileNotFoundException e) {
                        LoggingUtil.e(TAG, "The file was not found", e);
                	} catch (IOException e) {
                        LoggingUtil.e(TAG, "An exception has occured", e);
					}
                }
            } catch (Throwable e){
            	LoggingUtil.e(TAG, "An error has occured:", e);
            }
        }
    }
    
    /**
     * A waypointId of 0 or more attaches the video to that waypoint; a negative ID attaches it to
     * the current trip.
     */
    protected Picture newPicture() {
        Picture picture;
        if (waypointId >= 0) {
            final Waypoint waypoint = PersistenceClient.getDaoFactory().getWaypointDao()
                    .getWaypoint(waypointId);
            picture = waypoint.newVideo();
        } else {
            Trip crtTrip = PersistenceClient.getDaoFactory().getTripDao().getCurrentTrip();
            picture = crtTrip.newVideo();
        }
        return picture;
    }
    
    
   
    /**
     * bitmap.recycle frees the bitmap's pixels, so it can't be used after this call. The stream is
     * closed in every case; closing a ByteArrayOutputStream keeps its bytes, so toByteArray still
     * works afterwards.
     */
    private void compressBitmap(Bitmap bitmap, OutputStream os, int quality) throws IOException {
        try {
            bitmap.compress(Bitmap.CompressFormat.JPEG, quality, os);        
            bitmap.recycle();
        } finally {
        	if(os != null){
        		os.close();            		
        	}        	
        }
    }
    
	/**
	 * Returns null when the query yields no cursor or no row, or when opening or decoding the
	 * thumbnail fails. Errors are logged, not thrown.
	 */
	static Bitmap getThumbnail(ContentResolver cr, long origId, Uri baseUri) {
		Bitmap bitmap = null;		

		Cursor c = null;
		try {
			// The blocking and orig_id parameters are appended to the base URI to ask the provider
			// for the thumbnail of the original media with ID origId.
			Uri blockingUri = baseUri
			.buildUpon()
			.appendQueryParameter("blocking", "1")
			.appendQueryParameter("orig_id",
					String.valueOf(origId)).build();
			//blocks till the thumbnail is available 
			c = cr.query(blockingUri, PROJECTION, null,
					null, null);
			if (c == null) {
				bitmap = null;
			} else if (c.moveToFirst()) {
				Uri thumbUri = null;
				try {
					long thumbId = c.getLong(0);
					//_ID is the first column of the projection
					thumbUri = ContentUris.withAppendedId(baseUri,
							thumbId);
					ParcelFileDescriptor pfdInput = cr.openFileDescriptor(thumbUri,"r");
					bitmap = BitmapFactory.decodeFileDescriptor(pfdInput.getFileDescriptor(),null,null);
					pfdInput.close();
			    } catch (FileNotFoundException ex) {
					//if thumbnail can't be accessed, it doesn't fail
					LoggingUtil.e(TAG, "couldn't open thumbnail " + thumbUri
							+ "; " + ex);					
				} catch (IOException ex) {
					LoggingUtil.e(TAG, "couldn't open thumbnail " + thumbUri
							+ "; " + ex);					
				} catch (OutOfMemoryError ex) {
					LoggingUtil.e(TAG, "failed to allocate memory for thumbnail "
							+ thumbUri + "; " + ex);
				}
			} 
		} catch(Exception e){
			LoggingUtil.e(TAG, "An exception has occured.", e);
		} finally {
			CleanupUtils.cleanupCursor(c);
		}
		
		return bitmap;
	}

}
