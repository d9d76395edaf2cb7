/*
 * Shows one waypoint's details: it loads the waypoint by the id in the launching intent, fills the
 * title, visit date, thumbnail and media/note counts, and binds buttons that open the notes,
 * photos, coordinates and map screens. Its trip's open flag decides whether photos, videos and
 * notes may be added. For camera capture, PictureSaver and VideoSaver are registered as
 * media-store content observers before the camera starts, and are removed again on the next
 * onResume or onDestroy. For gallery picks, onActivityResult builds a saver just for the chosen
 * item and drops it at once. The waypoint field is reloaded in onResume and onRestart, so counts
 * reflect changes made on other screens.
 */
package com.fenlatro.mobile.tripjournal.trip.waypoint;

import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Matrix;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.provider.MediaStore;
import android.provider.MediaStore.Images;
import android.provider.MediaStore.Video;
import android.view.MotionEvent;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.fenlatro.mobile.tripjournal.common.BaseActivity;
import com.fenlatro.mobile.tripjournal.common.CleanupUtils;
import com.fenlatro.mobile.tripjournal.common.IntentFactory;
import com.fenlatro.mobile.tripjournal.common.LoggingUtil;
import com.fenlatro.mobile.tripjournal.common.NavigationDecorator;
import com.fenlatro.mobile.tripjournal.common.PhotoUtils;
import com.fenlatro.mobile.tripjournal.model.LocationData;
import com.fenlatro.mobile.tripjournal.model.Picture;
import com.fenlatro.mobile.tripjournal.model.Trip;
import com.fenlatro.mobile.tripjournal.model.Waypoint;
import com.fenlatro.mobile.tripjournal.newmap.ViewMapActivity;
import com.fenlatro.mobile.tripjournal.persistence.PersistenceClient;
import com.fenlatro.mobile.tripjournal.persistence.sql.ObjectMapper;
import com.fenlatro.mobile.tripjournal.photo.MediaLocationProvider;
import com.fenlatro.mobile.tripjournal.photo.PictureSaver;
import com.fenlatro.mobile.tripjournal.photo.VideoSaver;
import com.fenlatro.mobile.tripjournal.photo.WaypointMediaLocationProvider;
import com.fenlatro.mobile.tripjournal.photo.image.Util;
import com.fenlatro.mobile.tripjournal.photo.image.gallery.TripMiniThumbFile;
import com.fenlatro.mobile.tripjournal.trip.note.WriteNoteActivity;
import com.fenlatro.mobile.tripjournal.trip.note.WriteNoteDispatcher;
import com.fenlatro.mobile.tripjournalfull.R;

import java.text.DateFormat;
import java.text.MessageFormat;
import java.text.SimpleDateFormat;

/**
 * Activity class for displaying waypoint details.
 */
public class WaypointDetailsActivity extends BaseActivity {

	private static final String TAG = "WaypointDetailsActivity";

	/**
	 * Request code for the gallery image picker; onActivityResult switches on it to run the
	 * picture branch.
	 */
	protected static final int GALERRY_ADD_PICTURE = 101;

	/**
	 * Request code for the gallery video picker, matched in onActivityResult.
	 */
	protected static final int GALERRY_ADD_VIDEO = 102;

	/**
	 * Either the waypoint name or the end-waypoint title; it is used as the navigation title and
	 * passed as a label to the coordinates screen.
	 */
	private String screenTitle;

	/**
	 * Read from the WAYPOINT_ID extra, with -100 when the extra is absent.
	 */
	private int waypointId;

	/**
	 * Replaced by a fresh DAO load on each resume and restart, so holders of an older instance
	 * (such as adminWaypointHandler) keep the object from finishViewUpdate.
	 */
	private Waypoint waypoint;

	private String dateOut;

	private Button showMapButton;

	/**
	 * Loaded once in finishViewUpdate; isOpen() gates every add-media and write-note action.
	 */
	private Trip trip;

	private Button writeNoteButton;

	private Button photoFromGallery;

	private Button videoFromGallery;

	/**
	 * Non-null only while a camera capture is being observed, or briefly during a gallery save.
	 */
	private PictureSaver photoSaver;

	private VideoSaver videoSaver;

	private AdminWaypointOverlay adminWaypointOverlay;

	private AdminWaypointHandler adminWaypointHandler;

	/**
	 * Builds the visit-date text and chooses the screen title; needs waypoint and trip to be
	 * loaded first.
	 */
	private void initializeLabels() {

		// The date pattern comes from a string resource, so each locale can supply its own format.
		final DateFormat dateFormatter = new SimpleDateFormat(getText(R.string.Date_format).toString());
		dateOut = dateFormatter.format(waypoint.getCreated());

		screenTitle = waypoint.getName();

		// The title is replaced only when this waypoint is the trip's end waypoint and the trip is
		// closed; for an open trip the waypoint name is kept even on its end waypoint.
		final Waypoint endWaypoint = PersistenceClient.getDaoFactory().getWaypointDao().getEndWaypointForTrip(waypoint.getTripId());
		if (endWaypoint != null && waypoint.getId() == endWaypoint.getId() && !trip.isOpen()) {
			screenTitle = getText(R.string.EndWaypoint_title).toString();
		}

		final TextView visitedOn = (TextView) findViewById(R.id.visited_on_text);
		// MessageFormat puts dateOut into the placeholder of the localized "visited on" pattern.
		visitedOn.setText(MessageFormat.format(getString(R.string.WaypointDetails_visited_on_text), dateOut));
	}

	/**
	 * Picks the thumbnail in three steps: the waypoint's default picture if its position is above
	 * 0, else the waypoint's first media item, else the bundled nomedia drawable.
	 */
	private void initializePictures() {

		final ImageView defaultPhoto = (ImageView) findViewById(R.id.waypoint_details_photos_picture);

		if (waypoint.getDefaultPicturePosition() > 0) {
			// Thumbnails are read from the trip's mini-thumb file by position, together with the
			// picture's magic value.
			final TripMiniThumbFile photosImage = new TripMiniThumbFile(waypoint.getTripId());
			final byte[] data = photosImage.getMiniThumbFromFile(waypoint.getDefaultPicturePosition(), null, waypoint.getDefaultPictureThumbMagic());
			if (data != null) {

				final Bitmap bitmap = BitmapFactory.decodeByteArray(data, 0, data.length);
				defaultPhoto.setImageBitmap(bitmap);
			}

			// In this branch the background is cleared even when no bytes were read; the
			// first-item branch clears it only after a successful decode.
			defaultPhoto.setBackgroundDrawable(null);
			// Releases the thumb file once the single read is done.
			photosImage.deactivate();

		} else if (waypoint.getNumberOfPictures() > 0) {

			// Queries this waypoint's media; the first row is mapped because the picture count
			// says at least one item exists.
			final Cursor photos = PersistenceClient.getDaoFactory().getMediaDao().getMediaItems(waypoint.getTripId(), waypoint.getId());
			photos.moveToFirst();
			final Picture firstPic = ObjectMapper.mapPicture(photos, false);
			final TripMiniThumbFile photosImage = new TripMiniThumbFile(waypoint.getTripId());
			final byte[] data = photosImage.getMiniThumbFromFile(firstPic.getPosition(), null, firstPic.getMiniThumbMagic());
			if (data != null) {

				final Bitmap bitmap = BitmapFactory.decodeByteArray(data, 0, data.length);
				defaultPhoto.setImageBitmap(bitmap);
				defaultPhoto.setBackgroundDrawable(null);
			}
			// Closed here, since the cursor is used only for its first row.
			photos.close();

		} else {

			final Bitmap bmp = BitmapFactory.decodeResource(getResources(), R.drawable.nomedia);
			defaultPhoto.setImageBitmap(bmp);
		}
	}

	/**
	 * All work runs in the listener passed to PhotoUtils.checkMediaService, so nothing is
	 * registered unless that listener is invoked.
	 */
	private void startTakePhoto() {

		PhotoUtils.checkMediaService(this, new DialogInterface.OnClickListener() {

			@Override
			public void onClick(final DialogInterface dialog, final int which) {

				// Earlier observers are removed first, so only one picture/video saver pair
				// watches the media store at a time.
				unregisterPhotoSaver();
				unregisterVideoSaver();

				final MediaLocationProvider photoLocationProvider = createPhotoLocationProvider();

				// One Handler is shared by both savers; it is bound to the thread that runs this
				// listener.
				final Handler handler = new Handler();
				photoSaver = new PictureSaver(waypoint.getTripId(), waypointId, WaypointDetailsActivity.this, handler, photoLocationProvider);
				videoSaver = new VideoSaver(waypoint.getTripId(), waypointId, handler, photoLocationProvider, WaypointDetailsActivity.this);
				// notifyForDescendants is true, so changes anywhere under the external images and
				// video URIs reach the savers, which attach new items to this waypoint.
				getContentResolver().registerContentObserver(Images.Media.EXTERNAL_CONTENT_URI, true, photoSaver);
				getContentResolver().registerContentObserver(Video.Media.EXTERNAL_CONTENT_URI, true, videoSaver);

				try {
					// Tries the platform still-image camera action first; any Throwable falls
					// through to an explicit camera component.
					final Intent callCamera = new Intent(MediaStore.INTENT_ACTION_STILL_IMAGE_CAMERA);
					startActivity(callCamera);
				} catch (Throwable e) {
					// fall back to the Motorola camera app
					try {
						final Intent callCamera = new Intent(Intent.ACTION_VIEW);
						callCamera.setComponent(new ComponentName("com.motorola.Camera", "com.motorola.Camera.Camera"));
						startActivity(callCamera);
					} catch (Throwable t) {
						// If both launches fail the error is only logged, and the observers stay
						// registered until the next onResume or onDestroy.
						LoggingUtil.e(TAG, "An exception has occured while starting the camera.", t);
					}
					
				}
			}
		});

	}

	/**
	 * Uses the waypoint's stored location, or null when it has none, so new media takes the
	 * waypoint's position; setUp() runs before the provider is handed out.
	 */
	private MediaLocationProvider createPhotoLocationProvider() {
		MediaLocationProvider photoLocationProvider;
		if (waypoint.getLocation() == null) {		
			photoLocationProvider = new WaypointMediaLocationProvider(null);
		} else {
			photoLocationProvider = new WaypointMediaLocationProvider(waypoint.getLocation().toLocation());
		}
		photoLocationProvider.setUp();
		return photoLocationProvider;
	}

	/**
	 * Cleans up, then nulls the field, so repeated calls (onResume, onDestroy, before a new
	 * capture) do nothing on the second call.
	 */
	private void unregisterPhotoSaver() {
		if (photoSaver != null) {
			photoSaver.cleanup();
			photoSaver = null;
		}
	}

	private void unregisterVideoSaver() {

		if (videoSaver != null) {
			videoSaver.cleanup();
			videoSaver = null;
		}

	}

	/**
	 * Passes activityIndex + 1 so the coordinates screen sits one level deeper in the navigation
	 * stack.
	 */
	private void startCoordinates() {

		final Intent intent = IntentFactory.getInstance().createIntent(getApplicationContext(), IntentFactory.WAYPOINT_COORDINATES);
		intent.putExtra("WAYPOINT_ID", waypoint.getId());
		intent.putExtra("CURRENT_ACTVITY_INDEX", activityIndex + 1);
		intent.putExtra("current_activity_label", screenTitle);
		startActivity(intent);
	}

	private void startNotes() {

		final Intent i = IntentFactory.getInstance().createIntent(getApplicationContext(), IntentFactory.NOTES_LIST);
		i.putExtra("TRIP_ID", waypoint.getTripId());
		i.putExtra("WAYPOINT_ID", waypoint.getId());
		i.putExtra("CURRENT_ACTVITY_INDEX", activityIndex + 1);
		startActivity(i);
	}

	/**
	 * Unlike the notes and coordinates intents, no activity index is passed here.
	 */
	private void startPhotos() {

		final Intent intent = IntentFactory.getInstance().createIntent(getApplicationContext(), IntentFactory.TRIP_PHOTOS);
		intent.putExtra("TRIP_ID", waypoint.getTripId());
		intent.putExtra("WAYPOINT_ID", waypoint.getId());
		startActivity(intent);
	}

	/**
	 * Binds every button on the screen. Add actions first check trip.isOpen() and show a
	 * trip-closed toast instead when it is closed.
	 */
	private void initializeListeners() {

		photoFromGallery = (Button) findViewById(R.id.ws_from_gallery_photo_btn);
		photoFromGallery.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(final View v) {
				if (!trip.isOpen()) {
					Toast.makeText(WaypointDetailsActivity.this, WaypointDetailsActivity.this.getString(R.string.WaypointCoordinates_trip_closed_text), Toast.LENGTH_SHORT).show();
				} else {
					addPhotoFromGallery();
				}

			}
		});

		videoFromGallery = (Button) findViewById(R.id.ws_from_gallery_video_btn);
		videoFromGallery.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(final View v) {
				if (!trip.isOpen()) {
					Toast.makeText(WaypointDetailsActivity.this, WaypointDetailsActivity.this.getString(R.string.WaypointCoordinates_trip_closed_text), Toast.LENGTH_SHORT).show();
				} else {
					addVideoFromGallery();
				}

			}
		});

		writeNoteButton = (Button) findViewById(R.id.writeNote_button);
		writeNoteButton.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(final View v) {

				if (!trip.isOpen()) {
					Toast
							.makeText(WaypointDetailsActivity.this, WaypointDetailsActivity.this
									.getString(R.string.WaypointCoordinates_trip_closed_text), Toast.LENGTH_SHORT).show();
				} else {
					startWriteNote();
				}

			}
		});

		final Button notes = (Button) findViewById(R.id.waypoint_details_notes_button);
		notes.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(final View v) {
				// With no notes, an open trip goes straight to writing one and a closed trip does
				// nothing; otherwise the notes list opens.
				if (waypoint.getNumberOfNotes() == 0) {

					if (trip.isOpen()) {
						startWriteNote();
					}
				} else {

					startNotes();
				}

			}
		});

		final Button photos = (Button) findViewById(R.id.waypoint_details_photos_button);
		photos.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(final View v) {
				// Same rule as notes: with no pictures, an open trip starts the camera and a
				// closed trip does nothing; otherwise the photo list opens.
				if (waypoint.getNumberOfPictures() == 0) {

					if (trip.isOpen()) {
						startTakePhoto();
					}
				} else {

					startPhotos();
				}
			}
		});

		final Button coordinatesButton = (Button) findViewById(R.id.waypoint_details_coordinates_button);
		coordinatesButton.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(final View v) {
				startCoordinates();
				((LinearLayout) findView(R.id.ws_actionbar)).setVisibility(View.INVISIBLE);
			}
		});

		showMapButton = (Button) findViewById(R.id.waypoint_details_view_map_button);
		showMapButton.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(final View view) {
				final Intent intent = startViewMap(getApplicationContext(), activityIndex + 1, waypoint);
				startActivity(intent);
			}
		});

		final Button cameraBtn = (Button) findView(R.id.ws_from_camera_button);
		cameraBtn.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(final View v) {
				if (!trip.isOpen()) {
					Toast.makeText(WaypointDetailsActivity.this, WaypointDetailsActivity.this.getString(R.string.WaypointCoordinates_trip_closed_text), Toast.LENGTH_SHORT).show();
				} else {
					startTakePhoto();
				}
			}
		});

		final Button moreBtn = (Button) findView(R.id.ws_more_button);
		moreBtn.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(final View v) {
				final LinearLayout wsActionBar = (LinearLayout) findView(R.id.ws_actionbar);

				// Toggles the quick action bar between VISIBLE and INVISIBLE; it is never set to
				// GONE, so its layout space stays reserved.
				if (wsActionBar.getVisibility() == View.INVISIBLE) {
					wsActionBar.setVisibility(View.VISIBLE);
				} else {
					wsActionBar.setVisibility(View.INVISIBLE);
				}

			}
		});

		// The overlay only holds the edit views; AdminWaypointHandler drives enabling, renaming
		// and deleting with it.
		adminWaypointOverlay = new AdminWaypointOverlay();
		adminWaypointOverlay.setCancelButton((Button) findView(R.id.cancel_button));
		adminWaypointOverlay.setDoneButton((Button) findViewById(R.id.done_button));
		adminWaypointOverlay.setEditNameLayout((RelativeLayout) findViewById(R.id.edit_name_layout));
		adminWaypointOverlay.setNewWaypointName((EditText) findViewById(R.id.waypoint_name_edit_text));
		adminWaypointOverlay.setDeleteButton((Button) findViewById(R.id.delete_button));

		adminWaypointHandler = new AdminWaypointHandler(adminWaypointOverlay, this, waypoint);

		// After a rename, the on-screen title and the in-memory waypoint name both take the edit
		// text's value before the overlay is hidden.
		adminWaypointHandler.setWaypointRenameCallback(new Runnable() {

			@Override
			public void run() {
				final TextView title = (TextView) findView(R.id.Screenname_tag);
				title.setText(adminWaypointOverlay.getNewWaypointName().getText().toString());
				waypoint.setName(adminWaypointOverlay.getNewWaypointName().getText().toString());
				disableEditTripOverlay();
			}

		});

		// A deleted waypoint cannot be shown, so the screen closes.
		adminWaypointHandler.setWaypointDeleteCallback(new Runnable() {

			@Override
			public void run() {
				finish();
			}

		});

	}

	/**
	 * The picked image returns through onActivityResult with GALERRY_ADD_PICTURE.
	 */
	private void addPhotoFromGallery() {

		PhotoUtils.checkMediaService(this, new DialogInterface.OnClickListener() {

			@Override
			public void onClick(final DialogInterface dialog, final int which) {
				final Intent intent = new Intent();
				intent.setType("image/*");
				intent.setAction(Intent.ACTION_GET_CONTENT);
				startActivityForResult(Intent.createChooser(intent, "Select Picture"), GALERRY_ADD_PICTURE);
			}
		});

	}

	/**
	 * Any touch not consumed by a child view hides the quick action bar; returning false leaves
	 * the event unconsumed.
	 */
	@Override
	public boolean onTouchEvent(MotionEvent event) {
		hideQuickActionBar();
		return false;
	}

	private void hideQuickActionBar() {
		final LinearLayout wsActionBar = (LinearLayout) findView(R.id.ws_actionbar);

		// Guarded because findView may not find the bar, for example before the content view is in
		// place.
		if (wsActionBar != null) {
			wsActionBar.setVisibility(View.INVISIBLE);
		}
	}

	/**
	 * Static so it can build the map intent without an instance; the caller supplies the activity
	 * index.
	 */
	public static Intent startViewMap(Context context, int index, Waypoint wp) {
		final Intent i = IntentFactory.getInstance().createIntent(context, IntentFactory.VIEW_MAP);
		i.putExtra("TRIP_ID", wp.getTripId());
		i.putExtra("CURRENT_ACTVITY_INDEX", index);
		i.putExtra("WAYPOINT_ID", wp.getId());
		i.putExtra("SelectedTrackTimestamp", wp.getCreated().getTime());
		i.putExtra("IntentSource", ViewMapActivity.WAYPOINT_SCREEN);

		// if exists coordinates
		final LocationData loc = wp.getLocation();
		// Coordinates are added only when the waypoint has a location; otherwise the map screen
		// gets only ids and the timestamp.
		if (loc != null) {
			i.putExtra("LocationLatitude", loc.getLatitude());
			i.putExtra("LocationLongitude", loc.getLongitude());
		}
		return i;
	}

	/**
	 * Acts only on RESULT_OK with a non-null data URI; unknown request codes fall to the empty
	 * default case.
	 */
	@Override
	protected void onActivityResult(final int requestCode, final int resultCode, final Intent data) {
		super.onActivityResult(requestCode, resultCode, data);

		if (resultCode == RESULT_OK) {

			final Uri mediaUri = data.getData();
			if (mediaUri != null) {
				switch (requestCode) {

				case GALERRY_ADD_PICTURE:

					try {
						// Util.indexOf gives a column's position in proj, and that position
						// matches the cursor because the query uses the same projection: _ID is
						// column 1 and ORIENTATION is column 2.
						final String[] proj = { Images.Media.DATA, Images.Media._ID, Images.Media.ORIENTATION };
						final Cursor cursor = getContentResolver().query(mediaUri, proj, null, null, null);
						try {
							cursor.moveToFirst();
							final int fullSizeId = cursor.getInt(Util.indexOf(proj, Images.Media._ID));
							final int orientationIndex = Util.indexOf(proj, Images.Media.ORIENTATION);
							final int orientation = cursor.getInt(orientationIndex);

							final MediaLocationProvider photoLocationProvider = createPhotoLocationProvider();
							// This saver is never registered as an observer; it saves the chosen
							// picture directly and is unregistered right after.
							photoSaver = new PictureSaver(waypoint.getTripId(), waypointId, WaypointDetailsActivity.this, new Handler(), photoLocationProvider);
							photoSaver.savePicture(fullSizeId, orientation, waypoint.getTripId(), null);
							unregisterPhotoSaver();
						} finally {
							// The cursor is released in finally even if saving throws; the outer
							// catch then logs the error and the activity carries on.
							CleanupUtils.cleanupCursor(cursor);
						}
					} catch (Exception e) {
						LoggingUtil.e(TAG, e.getMessage(), e);
					}
					break;

				case GALERRY_ADD_VIDEO:

					try {
						// _ID is first here, so the index lookup below resolves to column 0.
						final String[] proj = { Video.VideoColumns._ID, Video.VideoColumns.DURATION, Video.VideoColumns.DATE_ADDED };
						final Cursor cursorVideo = getContentResolver().query(mediaUri, proj, null, null, null);
						try {
							cursorVideo.moveToFirst();
							final int fullSizeId = cursorVideo.getInt(Util.indexOf(proj, Images.Media._ID));
							final MediaLocationProvider photoLocationProvider = createPhotoLocationProvider();
							// As with pictures, a one-off saver is created, used for the single
							// item and cleaned up at once.
							videoSaver = new VideoSaver(waypoint.getTripId(), waypointId, new Handler(), photoLocationProvider, this);
							videoSaver.saveVideo(fullSizeId);
							unregisterVideoSaver();
						} finally {
							CleanupUtils.cleanupCursor(cursorVideo);
						}
					} catch (Exception e) {
						LoggingUtil.e(TAG, e.getMessage(), e);
					}
					break;

				default:
					break;
				}
			}

		}

	}

	/**
	 * The trip id comes from the DAO's current trip rather than waypoint.getTripId(); note id 0
	 * with ADD_NOTE asks for a new note.
	 */
	private void startWriteNote() {
		new WriteNoteDispatcher().startWriteNote(this, PersistenceClient.getDaoFactory().getTripDao().getCurrentTrip().getId(), waypoint.getId(), 0, WriteNoteActivity.NoteOperationEnum.ADD_NOTE, false, false);
	}

	/**
	 * Depends on showMapButton having been bound by initializeListeners, which finishViewUpdate
	 * calls.
	 */
	@Override
	protected void onResume() {
		super.onResume();

		waypoint = PersistenceClient.getDaoFactory().getWaypointDao().getWaypoint(waypointId);
		// The map button is enabled only when the waypoint has a location to centre on.
		if (waypoint.getLocation() == null) {
			showMapButton.setEnabled(false);
		} else {
			showMapButton.setEnabled(true);
		}

		initializeLabels();
		initializePictures();
		// Coming back from the camera ends observation, so only media stored while the camera was
		// in front is attached to this waypoint.
		unregisterPhotoSaver();
		unregisterVideoSaver();
		updateLabels();
		hideQuickActionBar();
	}

	/**
	 * Observers are unregistered before super.onDestroy so they do not outlive the activity.
	 */
	@Override
	protected void onDestroy() {
		unregisterPhotoSaver();
		unregisterVideoSaver();
		super.onDestroy();
	}

	@Override
	protected void onRestart() {
		super.onRestart();
		waypoint = PersistenceClient.getDaoFactory().getWaypointDao().getWaypoint(waypointId);
	}

	/**
	 * Order matters: the waypoint must load before its trip, and both before labels and listeners,
	 * which read them.
	 */
	@Override
	protected void finishViewUpdate(final Bundle savedInstanceState) {
		waypointId = getIntent().getIntExtra("WAYPOINT_ID", -100);
		waypoint = PersistenceClient.getDaoFactory().getWaypointDao().getWaypoint(waypointId);
		LoggingUtil.d("DD", "Id: " + waypointId + ", wp: " + waypoint);

		trip = PersistenceClient.getDaoFactory().getTripDao().getTrip(waypoint.getTripId());

		initializeLabels();
		initializeListeners();
		updateLabels();
	}

	/**
	 * Left and right page backgrounds, in that order.
	 */
	@Override
	protected int[] getBackgrounds() {
		return new int[] { R.drawable.book_background_left, R.drawable.book_background_right };
	}

	@Override
	protected int getContentViewId() {
		return R.layout.waypoint_details;
	}

	@Override
	protected int getLayoutId() {

		return R.id.waypointDetails_layout;
	}

	/**
	 * The next item opens the waypoint admin screen for this waypoint and trip; screenTitle
	 * becomes the navigation title.
	 */
	@Override
	protected NavigationDecorator getNavigationDecorator() {
		final NavigationDecorator.NavigationItem previousItem = new NavigationDecorator.NavigationItem();
		previousItem.targetIntent = IntentFactory.PREVIOUS_SCREEN_INTENT;

		final NavigationDecorator.NavigationItem nextItem = new NavigationDecorator.NavigationItem();
		final Intent intent = IntentFactory.getInstance().createIntent(getApplicationContext(), IntentFactory.WAYPOINT_ADMIN);
		intent.putExtra("WAYPOINT_ID", waypointId);
		intent.putExtra("TRIP_ID", waypoint.getTripId());
		nextItem.targetIntent = intent;
		nextItem.targetLabel = getText(R.string.CurrentWaypoint_next_label).toString();
		return new NavigationDecorator(screenTitle, nextItem);
	}

	private void addVideoFromGallery() {

		PhotoUtils.checkMediaService(this, new DialogInterface.OnClickListener() {

			@Override
			public void onClick(final DialogInterface dialog, final int which) {
				final Intent intent = new Intent();
				intent.setType("video/*");
				intent.setAction(Intent.ACTION_GET_CONTENT);
				startActivityForResult(Intent.createChooser(intent, "Select Picture"), GALERRY_ADD_VIDEO);
			}
		});
	}

	/**
	 * Writes the picture and note counts into their label buttons and turns the navigation "next"
	 * button into an Edit button that opens the rename overlay.
	 */
	private void updateLabels() {
		final Button mediaLabel = (Button) findView(R.id.cts_media_label);
		// Concatenating with "" turns the int count into text; setText(int) would treat it as a
		// resource id instead.
		mediaLabel.setText("" + waypoint.getNumberOfPictures());

		final Button notesLabel = (Button) findView(R.id.cts_notes_label);
		notesLabel.setText("" + waypoint.getNumberOfNotes());

		final Button editButton = (Button) findViewById(R.id.nav_next_button);
		editButton.setVisibility(View.VISIBLE);
		editButton.setBackgroundDrawable(getResources().getDrawable(R.drawable.nav_right_button_drawable));
		editButton.setText(getString(R.string.WaypointDetails_edit_button_text));

		editButton.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(final View arg0) {
				enableEditTripOverlay();
				hideQuickActionBar();
			}
		});
	}

    /**
     * Scales to the target size, then rotates, in one matrix. Example: 200x100 to 100x50 gives
     * scale 0.5 on both axes, and rotating 90 degrees yields a 50x100 bitmap.
     */
    public static Bitmap rotateBitmap(Bitmap bitmapOrg, int newWidth, int newHeight, int degree) {
        int width = bitmapOrg.getWidth();
        int height = bitmapOrg.getHeight();
        float scaleWidth = ((float) newWidth) / width;
        float scaleHeight = ((float) newHeight) / height;
        // create a matrix for the manipulation
        Matrix matrix = new Matrix();
        // resize the bit map
        matrix.postScale(scaleWidth, scaleHeight);
        matrix.postRotate(degree);
        // The true flag turns on bilinear filtering while the matrix is applied.
        Bitmap resizedBitmap = Bitmap.createBitmap(bitmapOrg, 0, 0, width, height, matrix, true);
        return resizedBitmap;
    }
    
    /**
     * Fills the edit field with the current name before showing the overlay, so the user edits it
     * rather than retyping it.
     */
    private void enableEditTripOverlay() {

        adminWaypointOverlay.getNewWaypointName().setText(waypoint.getName());

        adminWaypointHandler.enable();
    }

    private void disableEditTripOverlay() {

        adminWaypointHandler.disable();
   }
}
