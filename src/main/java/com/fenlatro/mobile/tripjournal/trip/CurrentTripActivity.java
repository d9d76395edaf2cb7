/*
 * Shows one trip and its actions: the trip comes from the TRIP_ID extra or, without one, the DAO's
 * current trip, and the layout switches between an open-trip capture bar and an archived-trip bar.
 * finishViewUpdate looks up the views, wires every button to launch the map, media, notes,
 * waypoint, statistics, share, note-writing or camera screens, and builds a TripAdminHandler over
 * an EditTripOverlay for rename, end and reopen callbacks. onResume and onRestart reload the trip
 * from persistence, then refresh the map button, the thumbnail and the counters, because other
 * screens may have changed it. callCamera registers two media-store observers for the trip, and
 * unregisterPhotoSaver drops them on the next resume or on destroy.
 */
package com.fenlatro.mobile.tripjournal.trip;

import android.content.ComponentName;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Bundle;
import android.os.Handler;
import android.provider.MediaStore;
import android.view.Menu;
import android.view.MotionEvent;
import android.view.View;
import android.view.View.OnClickListener;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.fenlatro.mobile.tripjournal.common.IntentFactory;
import com.fenlatro.mobile.tripjournal.common.LoggingUtil;
import com.fenlatro.mobile.tripjournal.common.NavigationDecorator;
import com.fenlatro.mobile.tripjournal.common.OrientationDecorator;
import com.fenlatro.mobile.tripjournal.common.PhotoUtils;
import com.fenlatro.mobile.tripjournal.model.Picture;
import com.fenlatro.mobile.tripjournal.model.Trip;
import com.fenlatro.mobile.tripjournal.model.Waypoint;
import com.fenlatro.mobile.tripjournal.newmap.ViewMapActivity;
import com.fenlatro.mobile.tripjournal.persistence.PersistenceClient;
import com.fenlatro.mobile.tripjournal.persistence.sql.ObjectMapper;
import com.fenlatro.mobile.tripjournal.photo.MediaSaver;
import com.fenlatro.mobile.tripjournal.photo.PictureSaver;
import com.fenlatro.mobile.tripjournal.photo.TripMediaLocationProvider;
import com.fenlatro.mobile.tripjournal.photo.VideoSaver;
import com.fenlatro.mobile.tripjournal.photo.image.gallery.TripMiniThumbFile;
import com.fenlatro.mobile.tripjournal.trip.note.WriteNoteActivity;
import com.fenlatro.mobile.tripjournal.trip.note.WriteNoteDispatcher;
import com.fenlatro.mobile.tripjournalfull.R;

import java.text.DateFormat;
import java.text.SimpleDateFormat;

/**
 * The id and drawable getters near the end are overrides that hand this screen's layout, track
 * button, signal label and signal images to TrackingActivity.
 */
public class CurrentTripActivity extends TrackingActivity {
	private static final String TAG = "CurrentTripActivity";
	public static final String WAYPOINT_ENTITY = "Waypoint";
	public static final int CURRENT_WAYPOINT_DEFAULTPIC_NEW_WIDTH = 114; 
	public static final int CURRENT_WAYPOINT_DEFAULTPIC_NEW_HEIGHT = 114;
	public static final String CURRENT_ACTIVITY_LABEL = "current_activity_label";
	public static final String NOTE_OPERATION  = "note_operation";
	public static final int ROTATION_DEGREE = 3;
	
	/**
	 * Created with no looper argument, so it is bound to the thread that runs finishViewUpdate;
	 * both media savers receive it in callCamera.
	 */
	private Handler mHandler;
 	
	/**
	 * Replaced by refreshCurrentTrip on view build, resume and restart; click handlers read it
	 * when clicked, so they act on the most recent reload.
	 */
	private Trip currentTrip;
	private Button camera;
	private Button writeNote;	
	private Button showMapButton;
	private ImageView defaultWaypointPic;
	/**
	 * Non-null only from a confirmed callCamera until the next unregisterPhotoSaver, which runs on
	 * every resume and on destroy.
	 */
	private MediaSaver photoSaver;
	private MediaSaver videoSaver;
	
	private LinearLayout currentTripActionbar;
	private LinearLayout archiveTripActionbar;
	
	/**
	 * Shown and hidden by the lock button, and hidden again by any unhandled touch and on every
	 * resume.
	 */
	private LinearLayout tripAdminActionbar;
	
	private EditTripOverlay editTripOverlay;
	private TripAdminHandler tripAdminHandler;
	
	/**
	 * Cached by updateLabels on each resume; the photos button reads it to choose between the
	 * media list and the camera.
	 */
	private int mediaItemsNumber;
	private int notesNumber;
	
	@Override
	protected String getTag() {
		return TAG;
	}
	
	/**
	 * tripAdminActionbar is assigned only in finishViewUpdate, so the null check covers touches
	 * and resumes that come before the view is built.
	 */
	private void hideQuickActionBar() {
		if (tripAdminActionbar != null) {
			tripAdminActionbar.setVisibility(View.INVISIBLE);
		}
	}
	
	/**
	 * Returns false, so the event is not consumed; its only effect is to hide the admin bar.
	 */
	@Override
	public boolean onTouchEvent(MotionEvent event) {
		hideQuickActionBar();
		return false;
	}
	
	/**
	 * Also re-run by both reopen callbacks with the same saved state, which reloads the trip and
	 * reapplies the open or archived layout; each setOnClickListener call replaces the earlier
	 * listener, so re-running does not stack handlers.
	 */
	@Override
    protected void finishViewUpdate(final Bundle savedInstanceState) {
		super.finishViewUpdate(savedInstanceState);
		// Must come first, because the visibility branch below and every listener dereference
		// currentTrip.
		refreshCurrentTrip();
		
		tripAdminActionbar = (LinearLayout) findView(R.id.cts_trip_admin_actionbar_rl);
		
		currentTripActionbar = (LinearLayout) findViewById(R.id.current_trip_actionbar);
		archiveTripActionbar = (LinearLayout) findViewById(R.id.trip_view_actionbar);
		Button trackButton = (Button) findViewById(R.id.TrackRoute_button); 

		// An open trip gets the capture bar and the track button; a closed trip gets the archive
		// bar, and this branch leaves the admin bar's visibility as it was.
		if (currentTrip.isOpen()) {
			currentTripActionbar.setVisibility(View.VISIBLE);
			trackButton.setVisibility(View.VISIBLE);
			archiveTripActionbar.setVisibility(View.INVISIBLE);
			tripAdminActionbar.setVisibility(View.INVISIBLE);
		} 
		else {
			currentTripActionbar.setVisibility(View.INVISIBLE);
			trackButton.setVisibility(View.INVISIBLE);
			archiveTripActionbar.setVisibility(View.VISIBLE);
		}
		mHandler = new Handler();
				
		DateFormat dateFormatter = new SimpleDateFormat(getText(R.string.Date_format).toString());
		dateFormatter.format(currentTrip.getStartDate());
				
		defaultWaypointPic = (ImageView) findViewById(R.id.WaypointDefaultPic_image);
		
		showMapButton = (Button) findViewById(R.id.map_button);
		showMapButton.setOnClickListener(new OnClickListener() {
        	public void onClick(View v) {
        		// Every child screen opened from here with CURRENT_ACTVITY_INDEX gets this
        		// screen's activityIndex plus one; the photos list and the end-trip screen get no
        		// index.
        		Intent lIntent = IntentFactory.getInstance().createIntent(getApplicationContext(), IntentFactory.VIEW_MAP);
        		lIntent.putExtra("TRIP_ID", currentTrip.getId());
        		lIntent.putExtra("CURRENT_ACTVITY_INDEX", activityIndex + 1);
        		lIntent.putExtra("IntentSource", ViewMapActivity.TRIP_SCREEN);
        		startActivity(lIntent);        		
            }
        });				

		camera = (Button) findViewById(R.id.Camera_button);
		camera.setOnClickListener(new OnClickListener() {
            public void onClick(View v) {
                callCamera();
            }

        });
		
		Button newWaypoint = (Button) findViewById(R.id.current_trip_new_waypoint_button);
		newWaypoint.setOnClickListener(new OnClickListener() {
            public void onClick(View v) {
                startNewWaypoint();
            }

        });
		
		writeNote = (Button) findViewById(R.id.WriteNote_button);
		writeNote.setOnClickListener(new OnClickListener() {
        	public void onClick(View v) {
        		startWriteNote();
        	}
        });
		
		Button lockButton = (Button) findViewById(R.id.Lock_button);
		lockButton.setOnClickListener(new OnClickListener() {
            public void onClick(View v) {
                // Flips between VISIBLE and INVISIBLE; a bar that was hidden any other way comes
                // back as visible on the next press.
                tripAdminActionbar.setVisibility(tripAdminActionbar.getVisibility() == View.VISIBLE ? View.INVISIBLE : View.VISIBLE);	
            }
        });
		
		Button endTripButton = (Button) findView(R.id.cts_tripadmin_end_btn);
		endTripButton.setOnClickListener(new OnClickListener() {
			public void onClick(View v) {
				endTrip();
			}
		});
		
		Button reopenTripButton = (Button) findView(R.id.cts_archive_tripadmin_reopen_btn);
		reopenTripButton.setOnClickListener(new OnClickListener() {
			public void onClick(View v) {
				// The Runnable handed over rebuilds this view through finishViewUpdate with the
				// original saved state, so the bars can switch to the open-trip layout.
				TripAdminActivity.startReopenTrip(CurrentTripActivity.this, currentTrip.getId(), new Runnable() {
					public void run() {
						finishViewUpdate(savedInstanceState);
					}
					
				});					
				
			}
		});
		
		Button adminShareButton = (Button) findViewById(R.id.cts_tripadmin_share_btn);
		Button archiveShareButton = (Button) findViewById(R.id.cts_archive_tripadmin_share_btn);		
		
		// A single listener is shared by the admin and archive share buttons, so both share the
		// same trip id in the same way.
		OnClickListener shareOnClickListener = new OnClickListener() {
			public void onClick(View view) {
				PhotoUtils.dispatchShareIntent(CurrentTripActivity.this, currentTrip.getId());				
			}
		};
		
		archiveShareButton.setOnClickListener(shareOnClickListener);
		adminShareButton.setOnClickListener(shareOnClickListener);		
    	
		Button statsButton = (Button) findViewById(R.id.cts_tripadmin_info_btn);
		statsButton.setOnClickListener(new OnClickListener() {
			public void onClick(View view) {
				startStatistics();
			}
		});	
		
		Button statsButtonArchive = (Button) findViewById(R.id.cts_archive_tripadmin_info_btn);
		statsButtonArchive.setOnClickListener(new OnClickListener() {
			public void onClick(View view) {
				startStatistics();
			}
		});	

		Button allPhotosB = (Button) findViewById(R.id.photobutton);
		allPhotosB.setOnClickListener(new OnClickListener() {
            public void onClick(View v) {
                //go to photos_list activity if there are photos taken   
            	if (mediaItemsNumber > 0) {
                	Intent lIntent = IntentFactory.getInstance().createIntent(getApplicationContext(), IntentFactory.TRIP_PHOTOS);
            		lIntent.putExtra("TRIP_ID", currentTrip.getId());
            		lIntent.putExtra(CurrentTripActivity.CURRENT_ACTIVITY_LABEL, getText(R.string.TripView_title));
            		startActivity(lIntent);
            	} else if (currentTrip.isOpen()) {
                	callCamera();
                }	
            }
        });

		Button allNotesB = (Button) findViewById(R.id.notesbutton);
        allNotesB.setOnClickListener(new OnClickListener() {
        	public void onClick(View v) {
        		// Unlike the photos button, this count is queried at click time rather than taken
        		// from the cached notesNumber.
        		if (PersistenceClient.getDaoFactory().getNoteDao().getNoteCount(currentTrip.getId()) > 0) {
            		Intent lIntent = IntentFactory.getInstance().createIntent(getApplicationContext(), IntentFactory.NOTES_LIST);
            		lIntent.putExtra("TRIP_ID", currentTrip.getId());
                	lIntent.putExtra("CURRENT_ACTVITY_INDEX", activityIndex + 1);
                	lIntent.putExtra(CurrentTripActivity.CURRENT_ACTIVITY_LABEL, getString(R.string.TripView_title));
                	startActivity(lIntent);
                } else if (currentTrip.isOpen()) {
                	startWriteNote();
                }
        		
        	}
        });
         
        Button allWaypointsB = (Button) findViewById(R.id.WaypointButton);
        allWaypointsB.setOnClickListener(new OnClickListener() {
        	public void onClick(View v) {
        		Intent lIntent = IntentFactory.getInstance().createIntent(getApplicationContext(), IntentFactory.WAYPOINT_LIST);
        		lIntent.putExtra("TRIP_ID", currentTrip.getId());
            	lIntent.putExtra("CURRENT_ACTVITY_INDEX", activityIndex + 1);
            	startActivity(lIntent);
        	}
        });        
        
        // The overlay only holds view references; TripAdminHandler, built below, drives it through
        // enable and disable.
        editTripOverlay = new EditTripOverlay();		
        editTripOverlay.setDoneButton((Button) findViewById(R.id.done_button));
        editTripOverlay.setEditNameLayout((RelativeLayout) findViewById(R.id.edit_name_layout));
        editTripOverlay.setNewTripName((EditText) findViewById(R.id.trip_name_edit_text));
        editTripOverlay.setCancelButton((Button) findViewById(R.id.cancel_button));
        editTripOverlay.setEndButton((Button) findViewById(R.id.end_button));
        Button endButton = (Button) findViewById(R.id.cts_tripadmin_end_btn);
        endButton.setOnClickListener(new OnClickListener() {
			public void onClick(View v) {
				endTrip();
			}
		});        
		
		editTripOverlay.setDeleteTripDialog((RelativeLayout) findViewById(R.id.delete_trip_dialog));
		editTripOverlay.setDeleteButton((Button) findViewById(R.id.delete_button));
		editTripOverlay.setDeleteTripDialogCancel((Button) findView(R.id.delete_trip_dialog_no_button));
		editTripOverlay.setDeleteTripDialogOk((Button) findView(R.id.delete_trip_dialog_ok_btn));		
		
		// Receives the trip as loaded now; later reloads reach it through setCurrentTrip in
		// refreshCurrentTrip.
		tripAdminHandler = new TripAdminHandler(editTripOverlay, this, currentTrip);
		// Copies the typed name into the screen title, then closes the overlay; saving the name is
		// left to TripAdminHandler.
		tripAdminHandler.setTripRenameCallback(new Runnable() {
			public void run() {
				TextView title = (TextView) findView(R.id.Screenname_tag);
				title.setText(editTripOverlay.getNewTripName().getText().toString());				
				disableEditTripOverlay();
			}
		});
		
		tripAdminHandler.setTripEndCallback(new Runnable() {
			public void run() {
				endTrip();
			}
		});
		
		tripAdminHandler.setTripReopenCallback(new Runnable() {
			public void run() {
				TripAdminActivity.startReopenTrip(CurrentTripActivity.this, currentTrip.getId(), new Runnable() {
					public void run() {
						finishViewUpdate(savedInstanceState);
					}
				});
				
			}
		});		
	}
	
	/**
	 * Only opens the end-trip screen with the trip id; closing the trip is not done here.
	 */
	private void endTrip() {		
		Intent intent = IntentFactory.getInstance().createIntent(this, IntentFactory.END_TRIP_EXPORT_FACEBOOK);
		intent.putExtra("TRIP_ID", currentTrip.getId());
		startActivity(intent);		
	}
	
	/**
	 * The -1 default marks a missing extra; for example TRIP_ID 7 loads trip 7, and no TRIP_ID
	 * loads whatever getCurrentTrip returns.
	 */
	private void refreshCurrentTrip() {
		int currentTripId = getIntent().getIntExtra("TRIP_ID", -1);
		if (currentTripId != -1) {
			currentTrip = PersistenceClient.getDaoFactory().getTripDao().getTrip(currentTripId);
		} else {		
			currentTrip = PersistenceClient.getDaoFactory().getTripDao().getCurrentTrip();	
		}
		// The handler is null on the first call from finishViewUpdate, which creates it after the
		// reload.
		if (tripAdminHandler != null) {
			tripAdminHandler.setCurrentTrip(currentTrip);
		}
	}

	@Override
    protected void onStop() {
		super.onStop();
        LoggingUtil.d(TAG, "onStop");
		camera = null; 
    }

    @Override
    protected void onDestroy() {
        // Cleans up any savers still held from a camera launch before the activity is torn down.
        unregisterPhotoSaver();
        super.onDestroy();
    }
    
    @Override
    protected void onResume() {
    	//refresh the internal currentTrip variable in case something has changed in another activity
    	refreshCurrentTrip();
    	
    	super.onResume();
    	// Returning from the camera resumes this screen, so each saver lives only from the camera
    	// launch until this point.
    	unregisterPhotoSaver();

		// The map is enabled if any one of a track, a located waypoint or a located media item
		// exists; for example a trip with only a located photo still enables it.
		if (PersistenceClient.getDaoFactory().getTrackDao().getFirstTrack(currentTrip.getId()) == null && 
			PersistenceClient.getDaoFactory().getWaypointDao().getFirstWaypointHavingLocationInformation(currentTrip.getId()) == null &&
			PersistenceClient.getDaoFactory().getMediaDao().getFirstMediaItemHavingLocationInformation(currentTrip.getId()) == null) {
			//disable Map Button
			showMapButton.setEnabled(false);
		} else {
			showMapButton.setEnabled(true);
		}
		
		setDefaultPicture();
		updateLabels();
		hideQuickActionBar();
	}

	private void setDefaultPicture() {
		//Change Default current waypoint picture
        if (currentTrip != null) {
        	Waypoint currentWaypoint = PersistenceClient.getDaoFactory().getWaypointDao().getCurrentWaypoint(currentTrip.getId());
        	// A default picture position of zero or below counts as none and falls through to the
        	// trip's first media item.
        	if (currentWaypoint != null && (currentWaypoint.getDefaultPicturePosition() > 0)) {
            	TripMiniThumbFile photosImage = new TripMiniThumbFile(currentWaypoint.getTripId());
            	// A null result leaves the image view as it was, so an earlier thumbnail or
            	// background stays visible.
            	byte[] data = photosImage.getMiniThumbFromFile(currentWaypoint.getDefaultPicturePosition(), null, currentWaypoint.getDefaultPictureThumbMagic());
            	if (data != null) {
            		Bitmap bitmap = BitmapFactory.decodeByteArray(data, 0, data.length);
                    defaultWaypointPic.setImageBitmap(bitmap);
                    defaultWaypointPic.setBackgroundDrawable(null);
            	}
                // This releases the thumbnail file. The first-media branch below releases it too,
                // and also closes the cursor.
                photosImage.deactivate();
        	} else if (currentTrip.getNumberOfPictures() > 0) {
        		// no default picture on the current waypoint: use the trip's first media item
            	Cursor c = PersistenceClient.getDaoFactory().getMediaDao().getMediaItems(currentTrip.getId());
                // getNumberOfPictures above is greater than zero, so the first row is expected to
                // exist; only that one row is mapped.
                c.moveToFirst();
            	Picture firstPic = ObjectMapper.mapPicture(c, false);
               	TripMiniThumbFile photosImage = new TripMiniThumbFile(currentTrip.getId());
            	byte[] data = photosImage.getMiniThumbFromFile(firstPic.getPosition(), null, firstPic.getMiniThumbMagic());
            	if (data != null) {
            		Bitmap bitmap = BitmapFactory.decodeByteArray(data, 0, data.length);
                    defaultWaypointPic.setImageBitmap(bitmap);
                    defaultWaypointPic.setBackgroundDrawable(null);
            	}
            	photosImage.deactivate();
            	c.close();
        	} else {	
            	// This branch sets the placeholder image but keeps the view's background, unlike
            	// the two thumbnail branches.
            	Bitmap bmp = BitmapFactory.decodeResource(getResources(),R.drawable.nomedia);
            	defaultWaypointPic.setImageBitmap(bmp);	
        	}	
        }
        
	}
	
	/**
	 * The Android lifecycle runs onResume after this, which calls refreshCurrentTrip and
	 * setDefaultPicture again.
	 */
	@Override
    protected void onRestart() {
		super.onRestart();
		refreshCurrentTrip();
		setDefaultPicture();
	}		
	
    @Override
	protected int[] getBackgrounds() {
		return new int[] { R.drawable.book_background_left, R.drawable.book_background_right };
	}

	@Override
	protected int getContentViewId() {		
		return R.layout.current_trip;
	}
	
	@Override
	protected int getLayoutId() {
		return R.id.current_trip_layout;
	}
	
	@Override
	protected NavigationDecorator getNavigationDecorator() {
		// The trip name becomes the navigation title, so currentTrip must already be loaded when
		// this is called.
		return new NavigationDecorator(currentTrip.getName(), null);
	}
	
	@Override
	protected OrientationDecorator getOrientationDecorator() {
		OrientationDecorator orientationDecorator = super.getOrientationDecorator();
		
		return orientationDecorator;
	}	
	
	@Override
	protected int getTrackRouteButtonId() {
		return R.id.TrackRoute_button;
	}
	
	@Override
	protected int getTrackRouteTextViewId() {
		return R.id.current_trip_signal_label;
	}
	
	@Override
	protected int[] getImageIds() {
		// The order runs default, signal, bad, average, good and no signal.
		return new int[] { 
				R.drawable.track_button_default, 
				R.drawable.track_button_signal, 
				R.drawable.track_button_bad_signal, 
				R.drawable.track_button_avg_signal, 
				R.drawable.track_button_good_signal, 
				R.drawable.track_button_no_signal };
	}
	
	/**
	 * The trip id comes from the DAO's current trip, not from the currentTrip field, together with
	 * the constants -100 and 0 and the ADD_NOTE operation.
	 */
	private void startWriteNote() {
		WriteNoteDispatcher noteDispatcher = new WriteNoteDispatcher();
		noteDispatcher.startWriteNote(this, 
                PersistenceClient.getDaoFactory().getTripDao().getCurrentTrip().getId(), 
                -100, 0,
                WriteNoteActivity.NoteOperationEnum.ADD_NOTE, false, false);
	}
	
	private void callCamera() {
		// Saver setup and the camera launch run only inside the dialog listener handed to
		// PhotoUtils.checkMediaService, so nothing is registered until that listener fires.
		PhotoUtils.checkMediaService(this, new DialogInterface.OnClickListener() {
			
			public void onClick(DialogInterface dialog, int which) {
                // Cleans up savers left from an earlier press before the fields are replaced.
                unregisterPhotoSaver();
                // One location provider, set up once, is shared by the picture and video savers.
                TripMediaLocationProvider photoLocationProvider = new TripMediaLocationProvider(getApplicationContext());
                photoLocationProvider.setUp();
            	photoSaver = new PictureSaver(currentTrip.getId(), -100, CurrentTripActivity.this, mHandler, photoLocationProvider);
                videoSaver = new VideoSaver(currentTrip.getId(), -100, mHandler, photoLocationProvider, CurrentTripActivity.this);
                
				// notifyForDescendants is true, so changes to entries under the images and video
				// URIs also reach the savers.
				getContentResolver().registerContentObserver(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, true, photoSaver);
                getContentResolver().registerContentObserver(MediaStore.Video.Media.EXTERNAL_CONTENT_URI, true, videoSaver);
                
                try {
                	// Any Throwable from the standard still-image camera action falls back to an
                	// explicit camera component; if that also fails, the error is only logged and
                	// the savers stay registered until the next resume.
                	Intent lIntent = new Intent(MediaStore.INTENT_ACTION_STILL_IMAGE_CAMERA);
                	startActivity(lIntent);
                } catch (Throwable n) {
                	// fall back to the Motorola camera app
                	try {
                		Intent lIntent = new Intent("android.intent.action.VIEW");
                		lIntent.setComponent(new ComponentName("com.motorola.Camera", "com.motorola.Camera.Camera"));
                		startActivity(lIntent);
	                } catch (Throwable t) {
	                	LoggingUtil.e(TAG, "An exception has occured while starting the camera.", t);
	                }
                }
            }
		});
	}

	/**
	 * The fields are set to null after cleanup, so a second call does nothing until callCamera
	 * creates new savers.
	 */
	private void unregisterPhotoSaver() {
		if (photoSaver != null) {
			photoSaver.cleanup();
			photoSaver = null;
		}
		if (videoSaver != null) {
            videoSaver.cleanup();
            videoSaver = null;            
        }

	}
	
	private void startNewWaypoint() {
		Intent lIntent = IntentFactory.getInstance().createIntent(this, IntentFactory.NEW_WAYPOINT_MAP_VIEW);
    	lIntent.putExtra("CURRENT_ACTVITY_INDEX", activityIndex + 1);
    	lIntent.putExtra("TRIP_ID", currentTrip.getId());
    	// The same -100 waypoint value is passed here as in the note and saver calls.
    	lIntent.putExtra("WAYPOINT_ID", -100);
        startActivity(lIntent);        											
	}
	
	@Override
	public boolean onCreateOptionsMenu (Menu menu) {
		boolean lSuper = false;
		// Adds Main menu (group 0, id 1) and Settings (group 1, id 3); returning false when
		// showMenu is false means Android shows no options menu.
		if (showMenu()) {
			menu.add(0, 1, 0, 
					getString(R.string.Menu_Main_menu)).setIcon(R.drawable.ci_mainmenu_mnuicon);
			menu.add(1, 3, 0, 
					getString(R.string.Menu_Settings)).setIcon(android.R.drawable.ic_menu_preferences);
			lSuper = true;
		}
		return lSuper;
	}
	
	private void updateLabels() {
		
		Button mediaLabel = (Button) findView(R.id.cts_media_label);
		// The media count is cached for the photos button; places and notes counts are fetched
		// fresh on each resume.
		mediaItemsNumber = PersistenceClient.getDaoFactory().getMediaDao().getTotalNumberOfMediaItems(currentTrip.getId());
		// Concatenating with an empty string turns the int into its decimal text, for example 3
		// becomes "3".
		mediaLabel.setText("" + mediaItemsNumber);
		
		Button waypointLabel = (Button) findView(R.id.cts_places_label);		
		waypointLabel.setText("" + PersistenceClient.getDaoFactory().getWaypointDao().getWaypointCount(currentTrip.getId()));
		
		Button notesLabel = (Button) findView(R.id.cts_notes_label);
		notesNumber = PersistenceClient.getDaoFactory().getNoteDao().getNoteCount(currentTrip.getId());
		notesLabel.setText("" + notesNumber);
		
		// The shared navigation next button becomes this screen's edit button, and its listener is
		// set again on every resume.
		Button editButton = (Button) findViewById(R.id.nav_next_button);
		editButton.setVisibility(View.VISIBLE);
		editButton.setBackgroundDrawable(getResources().getDrawable(R.drawable.nav_right_button_drawable));
		editButton.setText(getString(R.string.CurrentTrip_next_label));
		editButton.setOnClickListener(new OnClickListener() {
			public void onClick(View v) {				
				enableEditTripOverlay();
			}
		});
	}
	
	private void startStatistics() {
		Intent lIntent = IntentFactory.getInstance().createIntent(getApplicationContext(), IntentFactory.TRIP_STATISTICS);
		lIntent.putExtra("CURRENT_ACTVITY_INDEX", activityIndex + 1);
		lIntent.putExtra("TRIP_ID", currentTrip.getId());
		startActivity(lIntent);
	}	
	
    private void enableEditTripOverlay() {
    	// The name field is filled with the current name before the overlay opens, so editing
    	// starts from the stored name rather than earlier input.
    	editTripOverlay.getNewTripName().setText(currentTrip.getName());    	
    	tripAdminHandler.enable();
    }
    
    private void disableEditTripOverlay() {
		// Called by the rename callback once the new title has been shown.
		tripAdminHandler.disable();
    }	
}
