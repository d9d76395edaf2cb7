/*
 * Maps integer screen aliases to intents that open the app's activities. A static table built at
 * class load links each alias to an intent action and an activity class name. The singleton
 * returned by getInstance first checks its own prebuilt intents, which hold only the shared
 * PREVIOUS_SCREEN intent. Otherwise it builds a fresh explicit intent from the table. An alias
 * with no entry yields null, so callers must check the result before starting an activity.
 */
package com.fenlatro.mobile.tripjournal.common;

import android.content.Context;
import android.content.Intent;

import com.fenlatro.mobile.tripjournal.menu.MainMenuActivity;
import com.fenlatro.mobile.tripjournal.menu.NotificationActivity;
import com.fenlatro.mobile.tripjournal.menu.UserGuideActivity;
import com.fenlatro.mobile.tripjournal.newmap.EditManualWaypointActivity;
import com.fenlatro.mobile.tripjournal.newmap.EditManualWaypointTimestampActivity;
import com.fenlatro.mobile.tripjournal.newmap.MapHelpActivity;
import com.fenlatro.mobile.tripjournal.newmap.MapOptionsActivity;
import com.fenlatro.mobile.tripjournal.newmap.ViewMapActivity;
import com.fenlatro.mobile.tripjournal.newmap.WaypointsListActivity;
import com.fenlatro.mobile.tripjournal.photo.NewGallery;
import com.fenlatro.mobile.tripjournal.photo.OnePictureFullscreenActivity;
import com.fenlatro.mobile.tripjournal.photo.PhotoCommentActivity;
import com.fenlatro.mobile.tripjournal.photo.PlayVideoActivity;
import com.fenlatro.mobile.tripjournal.photo.RenamePhotoActivity;
import com.fenlatro.mobile.tripjournal.photo.TripPhotoDetailsGalleryActivity;
import com.fenlatro.mobile.tripjournal.photo.WaypointPhotoDetailsGalleryActivity;
import com.fenlatro.mobile.tripjournal.settings.SettingsScreenActivity;
import com.fenlatro.mobile.tripjournal.trip.CompassActivity;
import com.fenlatro.mobile.tripjournal.trip.CurrentTripActivity;
import com.fenlatro.mobile.tripjournal.trip.EndTripConfirmationActivity;
import com.fenlatro.mobile.tripjournal.trip.NewTripMapViewActivity;
import com.fenlatro.mobile.tripjournal.trip.NewTripOptionsPopupActivity;
import com.fenlatro.mobile.tripjournal.trip.NewWaypointMapViewActivity;
import com.fenlatro.mobile.tripjournal.trip.RenameTripActivity;
import com.fenlatro.mobile.tripjournal.trip.TripAdminActivity;
import com.fenlatro.mobile.tripjournal.trip.TripArchiveActivity;
import com.fenlatro.mobile.tripjournal.trip.TripStatisticsActivity;
import com.fenlatro.mobile.tripjournal.trip.note.HtcWriteImageNoteActivity;
import com.fenlatro.mobile.tripjournal.trip.note.NoteViewActivity;
import com.fenlatro.mobile.tripjournal.trip.note.NotesListActivity;
import com.fenlatro.mobile.tripjournal.trip.note.SamsungWriteImageNoteActivity;
import com.fenlatro.mobile.tripjournal.trip.note.WriteNoteActivity;
import com.fenlatro.mobile.tripjournal.trip.waypoint.RenameWaypointActivity;
import com.fenlatro.mobile.tripjournal.trip.waypoint.WaypointAdminActivity;
import com.fenlatro.mobile.tripjournal.trip.waypoint.WaypointCoordinatesActivity;
import com.fenlatro.mobile.tripjournal.trip.waypoint.WaypointDetailsActivity;
import com.fenlatro.mobile.tripjournal.trip.waypoint.WaypointListActivity;

import java.util.HashMap;
import java.util.Map;

public class IntentFactory {

	/**
	 * The alias values have gaps and FRAUD_DETECTION_ACTIVITY has no entry in the map, so
	 * createIntent returns null for it. These fields are public and not
	 * final, so changing one after class load breaks its lookup.
	 */
	public static int PREVIOUS_SCREEN = 0;

	/**
	 * Some aliases lead to the same screen: TRIP_PHOTOS and WAYPOINT_PHOTOS both open NewGallery,
	 * NEW_TRIP and NEW_TRIP_MAP_VIEW both open NewTripMapViewActivity, and LOCK_SCREEN opens
	 * CompassActivity. Adding a screen means picking an unused value here and adding a matching
	 * put in the static block.
	 */
	public static int MAIN_SCREEN = 1;
	public static int TRIP_ARCHIVE = 2;
	public static int NEW_TRIP = 3;
	public static int RENAME_TRIP = 5;
	public static int CURRENT_TRIP= 6;
	public static int TRIP_ADMIN= 7;
	public static int TRIP_PHOTO_DETAILS_GALLERY = 9;
	public static int TRIP_PHOTOS = 11;
	public static int RENAME_PHOTO = 13;
	public static int PHOTO_COMMENT = 15;
	public static int WRITE_TRIP_NOTE = 17;
	public static int NOTE_VIEW = 19;
	public static int NOTES_LIST = 20;
	public static int WAYPOINT_DETAILS = 21;
	public static int WAYPOINT_LIST = 23;
	public static int TRIP_STATISTICS = 25;
	public static int LOCK_SCREEN = 26;
	public static int WAYPOINT_ADMIN = 27;
	public static int RENAME_WAYPOINT = 28;
	public static int WAYPOINT_COORDINATES = 29;
	public static int WAYPOINT_PHOTOS = 30;
	public static int VIEW_MAP = 31;
	public static int SETTINGS_SCREEN = 32;
	public static int WAYPOINT_PHOTO_DETAILS_GALLERY = 34;
	public static int MAP_OPTIONS = 37;
	public static int MAP_WAYPOINTS_LIST = 38;
	public static int USER_GUIDE = 39;
	public static int ERROR_MESSAGE_ACTIVITY = 42;
	public static int PLAY_VIDEO_ACTIVITY = 48;
	public static int ONE_PICTURE_FULLSCREEN_ACTIVITY = 51;
	public static int NOTIFICATION_ACTIVITY = 52;
	public static int FRAUD_DETECTION_ACTIVITY = 53;
	public static int EDIT_MANUAL_WAYPOINT_ACTIVITY = 56;
	public static int EDIT_MANUAL_WAYPOINT_TIMESTAMP_ACTIVITY = 57;
	public static int NEW_TRIP_OPTIONS_ACTIVITY = 58;
	public static int MAP_HELP_ACTIVITY = 63;
	public static int END_TRIP_EXPORT_FACEBOOK = 68;
	public static int NEW_TRIP_MAP_VIEW = 69;
	public static int NEW_WAYPOINT_MAP_VIEW = 70;
	public static int SAMSUNG_WRITE_NOTE_ACTIVITY = 74;
	public static int HTC_WRITE_NOTE_ACTIVITY = 75;

	/**
	 * Keyed by each alias's value at the moment the static block runs. The aliases are declared
	 * above it, so their values are already set when the puts execute.
	 */
	private static Map<Integer,IntentConfiguration> STATIC_INTENT_CONFIGURATION = new HashMap<Integer, IntentFactory.IntentConfiguration>();

	/**
	 * One shared Intent with no action and no component. For PREVIOUS_SCREEN, createIntent hands
	 * out this very object, so extras or flags a caller puts on it remain for every later caller.
	 */
	public static Intent PREVIOUS_SCREEN_INTENT;

	private  static IntentFactory INSTANCE;

	static {

		// Each put links an alias to an action and a class name. MAIN_SCREEN alone uses
		// ACTION_MAIN and the rest use ACTION_VIEW. HashMap keeps one value per key, so a second
		// put with an alias already used would silently replace the first entry.
		STATIC_INTENT_CONFIGURATION.put(MAIN_SCREEN, new IntentConfiguration(Intent.ACTION_MAIN, MainMenuActivity.class.getName()));
		STATIC_INTENT_CONFIGURATION.put(TRIP_ARCHIVE, new IntentConfiguration(Intent.ACTION_VIEW, TripArchiveActivity.class.getName()));
		// NEW_TRIP, the new-trip options' GPS choice, opens the new-trip map at the GPS position.
		STATIC_INTENT_CONFIGURATION.put(NEW_TRIP, new IntentConfiguration(Intent.ACTION_VIEW, NewTripMapViewActivity.class.getName()));
		STATIC_INTENT_CONFIGURATION.put(RENAME_TRIP, new IntentConfiguration(Intent.ACTION_VIEW, RenameTripActivity.class.getName()));
		STATIC_INTENT_CONFIGURATION.put(CURRENT_TRIP, new IntentConfiguration(Intent.ACTION_VIEW, CurrentTripActivity.class.getName()));
		STATIC_INTENT_CONFIGURATION.put(TRIP_ADMIN, new IntentConfiguration(Intent.ACTION_VIEW, TripAdminActivity.class.getName()));
		STATIC_INTENT_CONFIGURATION.put(TRIP_PHOTOS, new IntentConfiguration(Intent.ACTION_VIEW, NewGallery.class.getName()));
		STATIC_INTENT_CONFIGURATION.put(TRIP_PHOTO_DETAILS_GALLERY, new IntentConfiguration(Intent.ACTION_VIEW, TripPhotoDetailsGalleryActivity.class.getName()));
		STATIC_INTENT_CONFIGURATION.put(TRIP_STATISTICS, new IntentConfiguration(Intent.ACTION_VIEW, TripStatisticsActivity.class.getName()));
		STATIC_INTENT_CONFIGURATION.put(RENAME_PHOTO, new IntentConfiguration(Intent.ACTION_VIEW, RenamePhotoActivity.class.getName()));
		STATIC_INTENT_CONFIGURATION.put(PHOTO_COMMENT, new IntentConfiguration(Intent.ACTION_VIEW, PhotoCommentActivity.class.getName()));
		STATIC_INTENT_CONFIGURATION.put(WRITE_TRIP_NOTE, new IntentConfiguration(Intent.ACTION_VIEW, WriteNoteActivity.class.getName()));
		STATIC_INTENT_CONFIGURATION.put(NOTE_VIEW, new IntentConfiguration(Intent.ACTION_VIEW, NoteViewActivity.class.getName()));
		STATIC_INTENT_CONFIGURATION.put(NOTES_LIST, new IntentConfiguration(Intent.ACTION_VIEW, NotesListActivity.class.getName()));
		STATIC_INTENT_CONFIGURATION.put(WAYPOINT_DETAILS, new IntentConfiguration(Intent.ACTION_VIEW, WaypointDetailsActivity.class.getName()));
		STATIC_INTENT_CONFIGURATION.put(WAYPOINT_LIST, new IntentConfiguration(Intent.ACTION_VIEW, WaypointListActivity.class.getName()));
		// LOCK_SCREEN opens CompassActivity, so the alias name and the target screen differ.
		STATIC_INTENT_CONFIGURATION.put(LOCK_SCREEN, new IntentConfiguration(Intent.ACTION_VIEW, CompassActivity.class.getName()));

		STATIC_INTENT_CONFIGURATION.put(WAYPOINT_ADMIN, new IntentConfiguration(Intent.ACTION_VIEW, WaypointAdminActivity.class.getName()));
		STATIC_INTENT_CONFIGURATION.put(RENAME_WAYPOINT, new IntentConfiguration(Intent.ACTION_VIEW, RenameWaypointActivity.class.getName()));
		STATIC_INTENT_CONFIGURATION.put(WAYPOINT_COORDINATES, new IntentConfiguration(Intent.ACTION_VIEW, WaypointCoordinatesActivity.class.getName()));
		// Same target and action as TRIP_PHOTOS, so the two aliases produce identical intents, and
		// any difference must come from extras the caller adds.
		STATIC_INTENT_CONFIGURATION.put(WAYPOINT_PHOTOS, new IntentConfiguration(Intent.ACTION_VIEW, NewGallery.class.getName()));
		STATIC_INTENT_CONFIGURATION.put(SETTINGS_SCREEN, new IntentConfiguration(Intent.ACTION_VIEW, SettingsScreenActivity.class.getName()));
		STATIC_INTENT_CONFIGURATION.put(VIEW_MAP, new IntentConfiguration(Intent.ACTION_VIEW, ViewMapActivity.class.getName()));
		STATIC_INTENT_CONFIGURATION.put(WAYPOINT_PHOTO_DETAILS_GALLERY, new IntentConfiguration(Intent.ACTION_VIEW, WaypointPhotoDetailsGalleryActivity.class.getName()));
		STATIC_INTENT_CONFIGURATION.put(MAP_OPTIONS, new IntentConfiguration(Intent.ACTION_VIEW, MapOptionsActivity.class.getName()));
		STATIC_INTENT_CONFIGURATION.put(MAP_WAYPOINTS_LIST, new IntentConfiguration(Intent.ACTION_VIEW, WaypointsListActivity.class.getName()));
		STATIC_INTENT_CONFIGURATION.put(USER_GUIDE, new IntentConfiguration(Intent.ACTION_VIEW, UserGuideActivity.class.getName()));
		STATIC_INTENT_CONFIGURATION.put(ERROR_MESSAGE_ACTIVITY, new IntentConfiguration(Intent.ACTION_VIEW, ErrorMessageActivity.class.getName()));
		STATIC_INTENT_CONFIGURATION.put(PLAY_VIDEO_ACTIVITY, new IntentConfiguration(Intent.ACTION_VIEW, PlayVideoActivity.class.getName()));
		STATIC_INTENT_CONFIGURATION.put(ONE_PICTURE_FULLSCREEN_ACTIVITY, new IntentConfiguration(Intent.ACTION_VIEW, OnePictureFullscreenActivity.class.getName()));
		STATIC_INTENT_CONFIGURATION.put(NOTIFICATION_ACTIVITY, new IntentConfiguration(Intent.ACTION_VIEW,NotificationActivity.class.getName()));
		STATIC_INTENT_CONFIGURATION.put(EDIT_MANUAL_WAYPOINT_ACTIVITY, new IntentConfiguration(Intent.ACTION_VIEW, EditManualWaypointActivity.class.getName()));
		STATIC_INTENT_CONFIGURATION.put(EDIT_MANUAL_WAYPOINT_TIMESTAMP_ACTIVITY, new IntentConfiguration(Intent.ACTION_VIEW, EditManualWaypointTimestampActivity.class.getName()));
		STATIC_INTENT_CONFIGURATION.put(NEW_TRIP_OPTIONS_ACTIVITY, new IntentConfiguration(Intent.ACTION_VIEW, NewTripOptionsPopupActivity.class.getName()));
		STATIC_INTENT_CONFIGURATION.put(MAP_HELP_ACTIVITY, new IntentConfiguration(Intent.ACTION_VIEW, MapHelpActivity.class.getName()));
		STATIC_INTENT_CONFIGURATION.put(END_TRIP_EXPORT_FACEBOOK, new IntentConfiguration(Intent.ACTION_VIEW, EndTripConfirmationActivity.class.getName()));
		// Same target as NEW_TRIP; both aliases give equal intents.
		STATIC_INTENT_CONFIGURATION.put(NEW_TRIP_MAP_VIEW, new IntentConfiguration(Intent.ACTION_VIEW, NewTripMapViewActivity.class.getName()));
		STATIC_INTENT_CONFIGURATION.put(NEW_WAYPOINT_MAP_VIEW, new IntentConfiguration(Intent.ACTION_VIEW, NewWaypointMapViewActivity.class.getName()));
		STATIC_INTENT_CONFIGURATION.put(SAMSUNG_WRITE_NOTE_ACTIVITY, new IntentConfiguration(Intent.ACTION_VIEW, SamsungWriteImageNoteActivity.class.getName()));
		STATIC_INTENT_CONFIGURATION.put(HTC_WRITE_NOTE_ACTIVITY, new IntentConfiguration(Intent.ACTION_VIEW, HtcWriteImageNoteActivity.class.getName()));

		// Created after the table is filled. The constructor only runs from getInstance after
		// class initialisation, so it always finds this field non-null.
		PREVIOUS_SCREEN_INTENT = new Intent();
	}


	/**
	 * Prebuilt intents that are checked before the table. They are returned as shared objects
	 * rather than copies, unlike table entries, which are rebuilt on each call.
	 */
	private Map<Integer, Intent> staticIntents = new HashMap<Integer, Intent>();
	
	/**
	 * Private, so the only instance comes from getInstance. It seeds the prebuilt map with the
	 * PREVIOUS_SCREEN intent.
	 */
	private IntentFactory() { 
		
		staticIntents.put(PREVIOUS_SCREEN, PREVIOUS_SCREEN_INTENT);
	}

	/**
	 * Resolves an alias in two steps. For example, createIntent(ctx, 0) returns the shared
	 * PREVIOUS_SCREEN_INTENT. createIntent(ctx, 2) misses the prebuilt map, finds (ACTION_VIEW,
	 * TripArchiveActivity) in the table and returns a new intent for that activity.
	 * createIntent(ctx, 4) finds nothing in either map and returns null.
	 */
	public Intent createIntent(Context context, int intentAlias) {
		// The prebuilt map wins. If an alias were in both maps, the table entry would never be
		// used.
		Intent result = staticIntents.get(intentAlias);
		if (result == null) {
			
			IntentConfiguration cfg = STATIC_INTENT_CONFIGURATION.get(intentAlias);
			
			if (cfg != null) {
				// A new Intent is made on every call, so a caller may add extras to it without
				// affecting other callers.
				result = new Intent(cfg.action);
				// The component is set from the context's package name plus the stored class name,
				// so the activity must be declared in the calling application's package.
				result.setClassName(context, cfg.activityClassName);
			}
		}
		
		return result;
	}
	
	/**
	 * Synchronized on the class so that two threads calling at once cannot each create an
	 * instance. The instance is created on the first call and kept afterwards.
	 */
	public static synchronized IntentFactory getInstance() {
		if (INSTANCE == null) {
			INSTANCE = new IntentFactory();
		}
		
		return INSTANCE;
	}

	/**
	 * A plain holder for the action and class name. Its fields are package-visible and not final,
	 * and createIntent reads them directly.
	 */
	public static class IntentConfiguration {
		String action;
		String activityClassName;
		
		public IntentConfiguration(String action, String activityClassName) {
			this.action = action;
			this.activityClassName = activityClassName;
		}
	}
}
