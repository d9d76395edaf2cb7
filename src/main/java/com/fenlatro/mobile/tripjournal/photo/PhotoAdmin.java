/*
 * Static helpers the photo screens use to confirm and perform comment or photo deletion, to build
 * intents for the comment, rename and map screens, and to make a photo its waypoint's default. All
 * of them read and write media through the DAOs from PersistenceClient. The confirmation dialogs
 * act only in the positive button's listener. Photo deletion and setAsDefaultPhoto then send an
 * empty message 0 to the caller's Handler.
 */
package com.fenlatro.mobile.tripjournal.photo;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Handler;

import com.fenlatro.mobile.tripjournal.common.IntentFactory;
import com.fenlatro.mobile.tripjournal.model.LocationData;
import com.fenlatro.mobile.tripjournal.model.Picture;
import com.fenlatro.mobile.tripjournal.model.Waypoint;
import com.fenlatro.mobile.tripjournal.newmap.ViewMapActivity;
import com.fenlatro.mobile.tripjournal.persistence.MediaDao;
import com.fenlatro.mobile.tripjournal.persistence.PersistenceClient;
import com.fenlatro.mobile.tripjournal.persistence.WaypointDao;

/**
 * Action and navigation utilities for the photos activities.
 * 
 */
public class PhotoAdmin {
	
	/**
	 * These are the extra keys PhotoCommentActivity reads, and the two values for COMMENT that say
	 * whether it adds or edits.
	 */
	public static final String COMMENT = "comment";
	public static final String PHOTO_COMMENT = "photo_comment";
	
	
	public static final String ATTACH_COMMENT = "Add";
	public static final String EDIT_COMMENT = "Edit";
	
	
	/**
	 * On OK the photo's comment is set to null and the picture saved again. Unlike
	 * startDeletePhoto, no Handler is involved, so the caller is not notified afterwards.
	 */
	public static void startDeleteComment(Context context, String title, String messageString, 
			String ok, String cancel, int photoId) {
		
		new AlertDialog.Builder(context).setTitle(title).setMessage(messageString).setNegativeButton(cancel,
				new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int whichButton) {
						// Cancel the dialog, nothing happens
					}
				}).setPositiveButton(ok, new DialogInterface.OnClickListener() {
						public void onClick(DialogInterface dialog, int which) {
							
							deletePhotoComment(photoId);
							
						}
					}).show();	
	}
	
	private static Picture deletePhotoComment(int photoId){
		
		// The picture must exist, since setComment is called on the result without a check.
		Picture p = PersistenceClient.getDaoFactory().getMediaDao().getMediaItem(photoId, false);
		p.setComment(null);
		
		MediaDao pictureDao = PersistenceClient.getDaoFactory().getMediaDao();
		Picture savedPicture = pictureDao.saveMediaItem(p, false);
		return savedPicture;
	}
	
	
	/**
     * Starts a new screen for attaching or editing a comment for a photo.
     * 
     * @param context
     * @param tripId
     * @param photoId
     * 
     * @return Intent
     */
    public static Intent startAttachComment(Context context, int tripId, int photoId) {
        
    	Intent createIntent = IntentFactory.getInstance().createIntent(context,
                IntentFactory.PHOTO_COMMENT);
    	
        createIntent.putExtra("TRIP_ID", tripId);
        createIntent.putExtra("PHOTO_ID", photoId);
        
        Picture p = PersistenceClient.getDaoFactory().getMediaDao().getMediaItem(photoId, false);
        // A null comment opens the screen in Add mode with empty text. Any non-null comment, even
        // an empty string, opens in Edit mode with that text.
        if (p.getComment() != null) {
        	 createIntent.putExtra(PHOTO_COMMENT, p.getComment());
        	 createIntent.putExtra(COMMENT, EDIT_COMMENT);
        }else {
   		 	createIntent.putExtra(PHOTO_COMMENT, "");
   		 	createIntent.putExtra(COMMENT, ATTACH_COMMENT);
   	 }
        return createIntent;
    }
	
	public static void startDeletePhoto(
			final Handler handler, 
			Context context, final int pictureId, 
			String title,
			String messageString, 
			String ok, 
			String cancel) {
		
		new AlertDialog.Builder(context).setTitle(title).setMessage(messageString).setNegativeButton(cancel,
				new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int whichButton) {
						// Cancel the dialog, nothing happens
					}
				}).setPositiveButton(ok, new DialogInterface.OnClickListener() {
						public void onClick(DialogInterface dialog, int which) {
							deletePhoto(pictureId);
							// Message 0 is sent only after the DAO delete has returned, on the
							// dialog's thread.
							handler.sendEmptyMessage(0);
						}
					}).show();	
	}
	
	private static void deletePhoto(int pictureId) {
		
		MediaDao tripDao = PersistenceClient.getDaoFactory().getMediaDao();
		tripDao.deleteMediaItem(pictureId);
	}
	
	/**
     * Starts a new screen for rename the name of the photo.
     * 
     * @param context
     * @param tripId
     * @param photoId
     * @param calledFromConextMenu
     * 
     * @return Intent
     */
    public static Intent startRenamePhoto(Context context, int tripId, int photoId, boolean calledFromConextMenu) {
        
        Intent createIntent = IntentFactory.getInstance().createIntent(context,
                IntentFactory.RENAME_PHOTO);
        createIntent.putExtra("TRIP_ID", tripId);
        createIntent.putExtra("PHOTO_ID", photoId);
        
        return createIntent;
    }

	/**
	 * The intent passes the photo's trip and its creation time in milliseconds, plus latitude and
	 * longitude only when the photo has a location. The activity index is passed on plus one, so a
	 * caller at index 2 sends 3.
	 */
	public static Intent startLocateOnMap(Context context, int photoId, int activityIndex) {
		Intent intent = IntentFactory.getInstance().createIntent(context, IntentFactory.VIEW_MAP);
		
		Picture photo = PersistenceClient.getDaoFactory().getMediaDao().getMediaItem(photoId, false);
		
		intent.putExtra("CURRENT_ACTVITY_INDEX", activityIndex + 1);
		
		intent.putExtra("TRIP_ID", photo.getTripId());
		// getCreated must be non-null, since getTime is called on it without a check.
		intent.putExtra("SelectedTrackTimestamp", photo.getCreated().getTime());
		intent.putExtra("IntentSource", ViewMapActivity.PHOTO_SCREEN);

		LocationData loc = photo.getLocation();
		if (loc != null) {
			intent.putExtra("LocationLatitude", loc.getLatitude());
			intent.putExtra("LocationLongitude", loc.getLongitude());
		}

		return intent;
	}

	/**
	 * Moves the waypoint default to this photo. Any previous default for the same trip and
	 * waypoint is cleared and saved. The photo is flagged, and the waypoint records its position
	 * and thumbnail magic. The DAO's setDefaultForWaypoint is called for both pictures in addition
	 * to the item saves, and message 0 then goes to the handler.
	 */
	public static void setAsDefaultPhoto(Handler h, Context context, int photoId, int activityIndex) {
		MediaDao pictureDao = PersistenceClient.getDaoFactory().getMediaDao();
		WaypointDao waypointDao = PersistenceClient.getDaoFactory().getWaypointDao();
		Picture photo = pictureDao.getMediaItem(photoId, false);
		Picture defaultPictureForWaypoint = null;
		
		// This lookup runs before the photo is flagged. If the photo already is the default, it is
		// first cleared and saved here, then set again below.
		defaultPictureForWaypoint = pictureDao.getDefaultWaypointMediaItem(photo.getTripId(), photo
				.getWaypointId(), true);
		if (defaultPictureForWaypoint != null) {
			defaultPictureForWaypoint.setDefaultForWaypoint(false);
			
			pictureDao.saveMediaItem(defaultPictureForWaypoint, false);
		}
		photo.setDefaultForWaypoint(true);
		Waypoint waypoint = waypointDao.getWaypoint(photo.getWaypointId());
		waypoint.setDefaultPicturePosition(photo.getPosition());
		waypoint.setDefaultPictureThumbMagic(photo.getMiniThumbMagic());
		pictureDao.setDefaultForWaypoint(photo.getId(), photo.getTripId(), true);
		if (defaultPictureForWaypoint != null) {
			pictureDao.setDefaultForWaypoint(defaultPictureForWaypoint.getId(), photo.getTripId(), false);
		}
		pictureDao.saveMediaItem(photo, false);
		waypointDao.saveWaypoint(waypoint);
		h.sendEmptyMessage(0);
	}


}
