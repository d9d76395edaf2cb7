/*
 * Drives the main menu screen: finishViewUpdate looks up the six image buttons, and onResume
 * either starts a background market authorization or, once authorized, wires the button listeners
 * a single time, enables or disables buttons from the current and archived trip state, and raises
 * storage notifications. Authorization results arrive in onActivityResult, which sets the
 * authorized flag that the following onResume reads. The options menu offers database backup and
 * restore, which copy the database file and thumbnail folders between application storage and a
 * backup folder on background tasks, plus development entries gated by PropertiesUtil. The back
 * key stops the media and route-tracking services before the default key handling runs.
 */
package com.fenlatro.mobile.tripjournal.menu;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.AssetManager;
import android.location.Location;
import android.location.LocationManager;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.provider.Settings;
import android.util.Log;
import android.view.KeyEvent;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.ImageButton;
import android.widget.Toast;

import com.fenlatro.mobile.tripjournal.TripJournalApplication;
import com.fenlatro.mobile.tripjournal.common.BaseActivity;
import com.fenlatro.mobile.tripjournal.common.CleanupUtils;
import com.fenlatro.mobile.tripjournal.common.IntentFactory;
import com.fenlatro.mobile.tripjournal.common.LoggingUtil;
import com.fenlatro.mobile.tripjournal.common.MarketStoreProfile;
import com.fenlatro.mobile.tripjournal.common.NavigationDecorator;
import com.fenlatro.mobile.tripjournal.common.NumberOfTripsStatisticsHandler;
import com.fenlatro.mobile.tripjournal.common.PropertiesUtil;
import com.fenlatro.mobile.tripjournal.gps.TrackRouteClient;
import com.fenlatro.mobile.tripjournal.model.LocationData;
import com.fenlatro.mobile.tripjournal.model.Track;
import com.fenlatro.mobile.tripjournal.model.Trip;
import com.fenlatro.mobile.tripjournal.persistence.DaoFactory;
import com.fenlatro.mobile.tripjournal.persistence.PersistenceClient;
import com.fenlatro.mobile.tripjournal.persistence.sql.ContentProviderBase;
import com.fenlatro.mobile.tripjournal.persistence.sql.SQLBuilderFactory;
import com.fenlatro.mobile.tripjournal.photo.image.gallery.MiniThumbFile;
import com.fenlatro.mobile.tripjournal.services.MediaServiceClient;
import com.fenlatro.mobile.tripjournal.trip.TripManager;
import com.fenlatro.mobile.tripjournalfull.R;

import java.io.BufferedReader;
import java.io.File;
import java.io.InputStreamReader;
import java.util.Date;

import org.apache.commons.io.FileUtils;

/**
 * The main menu of the application. This screen holds all the buttons / entries representing the initial operations the user
 * can perform when the application is initialized
 */
public class MainMenuActivity extends BaseActivity {

	/**
	 * Tag used by the logger
	 */
	private static final String TAG = "MainMenuActivity";
	
	/**
	 * Folder that receives the database copy and the thumbnail folders on backup, and that restore
	 * reads them back from.
	 */
	private static final String BACKUP_FOLDER = TripJournalApplication.APPLICATION_FOLDER + "/backup";
	
	/**
	 * Name passed to getDatabasePath by both backup and restore, so both act on this one database
	 * file only.
	 */
	private static final String DATABASE_FILE_NAME = "tripjournal.db";

	/**
	 * Options menu item ids, also the values onOptionsItemSelected switches on, so each must stay
	 * distinct from the others and from the literal 4 used for the memory entry.
	 */
	protected static final int MENU_DATABASE_BACKUP = 10;
	
	protected static final int MENU_DATABASE_RESTORE = 20;
	
	protected static final int MENU_ENABLE_SQL_LOGGING = 30;
	
	/**
	 * Id of the development entry that imports a route from an asset file into the current trip.
	 */
	protected static final int MENU_ADD_ROOUTE = 40;
	
	protected static final int MENU_USER_MOCK_GPS = 50;
	
	/**
	 * Id of the development entry whose handler below opens the market page through MarketUtil.
	 */
	protected static final int MENU_SEND_LOG = 60;
	
	/**
	 * Only do last trip rating popup if the user has created at least this number of trips.
	 */
	private static final int MIN_TRIP_NO_FOR_RATING = 3;
	
	/**
	 * The key which is used to access the preferences for demo code authorization.
	 */
	public static final String DEMO_CODE_CHECKED = "DEMO_CODE_CHECKED";
	
	/**
	 * This code is used when creating the activity for demo login.
	 */
	public static final int DEMO_REQUEST_CODE = 1119;
	
	/**
	 * The key which is used to access the preferences for market code authorization.
	 */
	public static final String MARKET_CODE_CHECKED = "MARKET_CODE_CHECKED";
	
	/**
	 * This code is used when creating the activity for market authorization.
	 */
	public static final int MARKET_REQUEST_CODE = 1118;
	
	/**
	 * The key used to access the trip which will be shown in the map view representing the new trip
	 */
	public static final String TRIP_NAME_NEW_TRIP_MAP_VIEW = "TRIP_NAME_NEW_TRIP_MAP_VIEW";
	
	/**
	 * The name of the entity holding the trips' information
	 */
	public static final String TRIP_ENTITY = "Trip";
	
	/**
	 * Free storage limit below which the out of storage notification is displayed.
	 */
	private static final int SD_CARD_FREE_SPACE_LIMIT = 50;
	
	/**
	 * The code used for displaying the sd card not mounted notification activity.
	 */
	private static final int SD_CARD_NOT_MOUNTED = 1120;
	
	/**
	 * The code used for displaying out of sd card memory notification activity.
	 */
	private static final int OUT_OF_STORAGE = 1121;

	/**
	 * The button fields are looked up in finishViewUpdate; they have no click listeners until
	 * performInitialization runs with authorized set.
	 */
	private ImageButton newTripButton;
	
	/**
	 * Flag which indicates if the user is authorized to use this application.
	 */
	private boolean authorized = false;
	
	/**
	 * Flag which indicates if the first initialization has been performed.
	 */
	private boolean initDone = false;

	/**
	 * Enabled only while the trip DAO reports a current trip, re-evaluated on each authorized
	 * onResume.
	 */
	private ImageButton continueTripButton;
	
	private ImageButton settingsButton;

	/**
	 * Enabled only when at least one archived trip exists, and disabled with all other buttons
	 * when no storage is present.
	 */
	private ImageButton tripArchive;
	
	/**
	 * Dialog used for displaying the rating popup.
	 */
	private AlertDialog ratingDialog;
	
	private ImageButton userGuide;

	/**
	 * Once listeners are wired, opens the market page through MarketUtil.
	 */
	private ImageButton feedback;
	
	/**
	 * Flag which indicates if the free storage space notification was displayed.
	 */
	private boolean freeSpaceNotificationDisplayed = false;
	
	/**
	 * Flag which indicates if the rating popup should be displayed.
	 */
	private boolean shouldDisplayRatingPopup = false;

	/**
	 * Activities are instantiated by the platform, which needs this public no-argument
	 * constructor.
	 */
	public MainMenuActivity(){
		super();
	}

	/**
	 * Seeds authorized from the market profile and caches the button views; it attaches no
	 * listeners, so the buttons do nothing until performInitialization runs.
	 */
	protected void finishViewUpdate(Bundle savedInstanceState) {
		// A market profile that needs no authorization code makes the activity authorized at once;
		// otherwise authorized stays false until onActivityResult records a successful response.
		authorized = !PropertiesUtil.getMarket().needsAuthorizationCode(this);

		// Index 0 marks the main menu as the first screen; screens started from here receive
		// activityIndex + 1 as CURRENT_ACTVITY_INDEX.
		this.activityIndex = 0;

		continueTripButton = (ImageButton)findViewById(R.id.ContinueTrip_button);
		settingsButton = (ImageButton)findViewById(R.id.Settings_button);
		newTripButton = (ImageButton)findViewById(R.id.NewTrip_button);
		tripArchive = (ImageButton)findViewById(R.id.TripArchive_button);
		userGuide = (ImageButton)findViewById(R.id.UserGuide_button);
		feedback = (ImageButton)findViewById(R.id.mms_feedback_button);
		
	}
	
	/**
	 * Runs its body at most once per activity instance and only after authorization: initDone
	 * stops listeners from being reattached and the GPS prompt from reappearing on every onResume.
	 */
	private void performInitialization(){
		if(!initDone && authorized){
			//add event handlers
			tripArchive.setOnClickListener(new View.OnClickListener(){
				public void onClick(View view) {
					startArchive();
				}
			});
	
			newTripButton.setOnClickListener(new View.OnClickListener() {
				public void onClick(View v) {
					// Read at click time, so the check reflects the trip state when the button is
					// pressed rather than when the listener was wired.
					Trip openTrip = PersistenceClient.getDaoFactory().getTripDao().getCurrentTrip();
					if(openTrip != null){
						new AlertDialog.Builder(MainMenuActivity.this)
							.setTitle(getString(R.string.Warning_title))
							.setMessage(getString(R.string.NewTrip_open_trip_dialog_message))
							.setNegativeButton(getString(R.string.Warning_no_button_label), new DialogInterface.OnClickListener() {
								// Choosing No leaves the open trip untouched and starts nothing.
								public void onClick(DialogInterface dialog, int whichButton) {
								}
							})
							.setPositiveButton(getString(R.string.Warning_yes_button_label), new DialogInterface.OnClickListener() {
								public void onClick(DialogInterface dialog, int which) {
									TripManager tm = TripManager.getInstance();
									// The open trip is ended before the new one starts; the
									// current trip is looked up again here instead of reusing
									// openTrip from the outer listener.
									tm.endTrip(PersistenceClient.getDaoFactory().getTripDao().getCurrentTrip());
									startNewTrip();
								}
							})
							.show();
					}
					else{
						startNewTrip();	
					}
				}
	
			});
			
			this.continueTripButton.setOnClickListener(new View.OnClickListener() {
				
				public void onClick(View v) {
						startCurrentTrip();
				}
			});
			
			this.settingsButton.setOnClickListener(new View.OnClickListener(){
				public void onClick(View view){
						startSettingsActivity();
				}
			});
			
			this.userGuide.setOnClickListener(new View.OnClickListener(){
				
				public void onClick(View v) {
					startUserGuide();	
				}
			});

			this.feedback.setOnClickListener(new View.OnClickListener(){
				
				public void onClick(View v) {
					MarketUtil.goToMarket(MainMenuActivity.this);
				}
			});
			
			// The GPS prompt appears only when the location service exists and its GPS provider is
			// switched off; Yes opens the system location settings screen.
			LocationManager locationManager = (LocationManager)getSystemService(Context.LOCATION_SERVICE);
			if(locationManager != null && !locationManager.isProviderEnabled(LocationManager.GPS_PROVIDER)){
				AlertDialog.Builder builder = new AlertDialog.Builder(this);
				// A null listener lets No simply dismiss the dialog.
				builder.setNegativeButton("No", null);
				builder.setMessage(R.string.GPS_disabled);
                builder.setPositiveButton("Yes", new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						startActivity(new Intent(Settings.ACTION_LOCATION_SOURCE_SETTINGS)); 						
					}
                });
                Dialog noGPSDialog = builder.create();
                noGPSDialog.show();
			}
			
			// Set last, after every listener exists, so any later onResume skips this whole block.
			initDone = true;
		}
	}	
	
	/**
	 * Shows release notes with a link to the market when MarketRatingManager says the popup is
	 * due; both buttons call updateDisplayMarketRatingPopup and updateApplicationVersion first, so
	 * either choice records that it was seen, and only OK then opens the market.
	 */
	private void displayRatingPopup(){
			final MarketRatingManager marketRatingManager = new MarketRatingManager(this);

			// When an update is reported, the stored preferences are removed before
			// shouldDisplayRatingPopup is asked, so that check sees no earlier stored state.
			if(marketRatingManager.isUpdateAvailable()){
				marketRatingManager.removePreferences();
			}
				
			boolean isMarketRatingDisplayedForFirstTime = marketRatingManager.shouldDisplayRatingPopup();
			
			if(isMarketRatingDisplayedForFirstTime)
			{
				// The release notes are read as a two-element array: index 0 is the title and
				// index 1 the message.
				String releaseNotes[] = marketRatingManager.getReleaseNotes();

				String title = releaseNotes[0];

				String message = releaseNotes[1];

				AlertDialog.Builder dialog = new AlertDialog.Builder(this);
				dialog
				.setTitle(title)
				.setMessage(message)
				.setPositiveButton("OK", new DialogInterface.OnClickListener() {
					
					public void onClick(DialogInterface dialog, int which) {
						marketRatingManager.updateDisplayMarketRatingPopup();
						marketRatingManager.updateApplicationVersion();
						
						MarketUtil.goToMarket(MainMenuActivity.this);
					}
				})
				.setNegativeButton("Cancel", new DialogInterface.OnClickListener() {
					
					public void onClick(DialogInterface dialog, int which) {
						marketRatingManager.updateDisplayMarketRatingPopup();
						marketRatingManager.updateApplicationVersion();
					}
				})
				.setCancelable(false);
				
				// Kept so onPause can dismiss it if it is still showing.
				this.ratingDialog = dialog.show();
			}
	}
	
	/**
	 * Handles three request codes: the demo and market authorization screens and the no-storage
	 * notification; any other code, including OUT_OF_STORAGE, is ignored.
	 */
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		
		if(MainMenuActivity.DEMO_REQUEST_CODE == requestCode){
			switch(resultCode){
				case Activity.RESULT_OK:
					// A RESPONSE extra of 0 means success; a missing extra defaults to -1 and
					// counts as failure, leaving authorized false so onResume starts authorization
					// again while the profile still needs a code.
					int responseCode  = data.getIntExtra("RESPONSE", -1);
					if(responseCode == 0){
						// The flag is stored in a preferences file and under a key both named
						// DEMO_CODE_CHECKED; commit writes it synchronously before the log line.
						SharedPreferences.Editor preferenceEditor = getSharedPreferences(MainMenuActivity.DEMO_CODE_CHECKED, 0).edit();
						preferenceEditor.putBoolean(MainMenuActivity.DEMO_CODE_CHECKED, true);
						preferenceEditor.commit();
						Log.d("Demo", "Authorization succeded.");
						// Setting authorized here lets the onResume that follows this result run
						// performInitialization.
						authorized = true;
					}

				break;

			default:
			break;
			}
		}
		else if(MainMenuActivity.SD_CARD_NOT_MOUNTED == requestCode){
			switch(resultCode){
				case Activity.RESULT_OK:
					// Confirming the no-storage notification closes the main menu; any other
					// result leaves it open with its buttons disabled.
					finish();
				break;

				default:
				break;
			}
		}
		else if(MainMenuActivity.MARKET_REQUEST_CODE == requestCode){
			switch(resultCode){
			
				case Activity.RESULT_OK:
					int responseCode  = data.getIntExtra("RESPONSE", -1);
					if(responseCode == 0){
						SharedPreferences.Editor preferenceEditor = getSharedPreferences(MainMenuActivity.MARKET_CODE_CHECKED, 0).edit();
						preferenceEditor.putBoolean(MainMenuActivity.MARKET_CODE_CHECKED, true);
						preferenceEditor.commit();
						Log.d("Market", "Authorization succeeded.");
						authorized = true;
					}

					break;

				// Cancelling market authorization closes the main menu, whereas a cancelled demo
				// authorization falls to its default branch and changes nothing.
				case Activity.RESULT_CANCELED:
					finish();
					break;

				default:
					break;
			}	
		}
	}
	
	/**
	 * Starts a plain background thread that waits half a second and then hands this activity to
	 * the market profile's performAuthorization; an exception is only logged and leaves authorized
	 * false. Each call starts a new thread, so each unauthorized onResume starts another attempt.
	 */
	private void performAuthorization(){
		
		Thread t = new Thread(new Runnable(){

			public void run() {
				try {
					//short delay before starting the authorization
					Thread.sleep(500);
					PropertiesUtil.getMarket().performAuthorization(MainMenuActivity.this);
					
				} 
				catch (Exception e) {
					LoggingUtil.e(TAG, "An exception has occured", e);
				}
			}
		});
		
		t.start();		
	}
	
	protected void onResume() {
		LoggingUtil.d(TAG, "onResume");
		
		super.onResume();

		// While unauthorized and a code is still required, only authorization is started, so
		// listeners, button states and storage checks wait for a later resume; the trip count,
		// rating check and statistics steps at the end run in both cases.
		if(!authorized && PropertiesUtil.getMarket().needsAuthorizationCode(this)){
			performAuthorization();
		}
		else{	
			performInitialization();
	
			//check if there is an unfinished trip
			Trip unfinishedTrip = PersistenceClient.getDaoFactory().getTripDao().getCurrentTrip();
			// The continue button is enabled exactly when the trip DAO has a current trip.
			if(unfinishedTrip != null){
				showContinueButton();
			}
			else{
				hideContinueButton();
			}
			
			int archivedTripsNr = PersistenceClient.getDaoFactory().getTripDao().getArchivedTripCount(); 
			// With zero archived trips the archive button is disabled; any positive count enables
			// it.
			if(archivedTripsNr == 0){
				disableArchiveButton();
			}
			else{
				enableArchiveButton();
			}
			
			// With no storage at all, the notification screen is opened with SD_CARD_NOT_MOUNTED
			// after a one-second delay on a background thread, and meanwhile every button is
			// disabled so none of the menu actions can be started.
			if(!TripJournalApplication.hasStorage()){

				Thread t = new Thread(new Runnable(){
	
					@Override
					public void run() {
						try {
							Thread.sleep(1000);
							
							Intent info = IntentFactory.getInstance().createIntent(MainMenuActivity.this, IntentFactory.NOTIFICATION_ACTIVITY);
							info.putExtra("StorageNotificationType", NotificationActivity.Notification.SD_CARD_NOT_MOUNTED.name());
							startActivityForResult(info, MainMenuActivity.SD_CARD_NOT_MOUNTED);
						} 
						catch (Exception e) {
							LoggingUtil.e(TAG, "An exception has occured", e);
						}
					}
				});
	
				t.start();
				// The buttons are disabled right away on the calling thread, before the delayed
				// notification appears.
				this.newTripButton.setEnabled(false);
				this.tripArchive.setEnabled(false);
				this.continueTripButton.setEnabled(false);
				this.settingsButton.setEnabled(false);
				this.feedback.setEnabled(false);
				this.userGuide.setEnabled(false);
			}				
			else if(TripJournalApplication.getAvailableStorage() < SD_CARD_FREE_SPACE_LIMIT &&
					!this.freeSpaceNotificationDisplayed){
	
				Thread t = new Thread(new Runnable(){
	
					@Override
					public void run() {
						try {
							Thread.sleep(1000);
							
							Intent info = IntentFactory.getInstance().createIntent(MainMenuActivity.this, IntentFactory.NOTIFICATION_ACTIVITY);
							info.putExtra("StorageNotificationType", NotificationActivity.Notification.OUT_OF_STORAGE.name());
							// OUT_OF_STORAGE has no branch in onActivityResult, so closing this
							// notification leaves the menu as it was.
							startActivityForResult(info, MainMenuActivity.OUT_OF_STORAGE);
						} 
						catch (Exception e) {
							LoggingUtil.e(TAG, "An exception has occured", e);
						}
					}
				});
	
				t.start();
				this.freeSpaceNotificationDisplayed = true;
			}
		}
		
		// Counted on every resume, whether or not the activity is authorized.
		int tripCount = PersistenceClient.getDaoFactory().getTripDao().getTripCount();
	
		//check if we have an amount of trips the application will display a rating pop-up
		if(PropertiesUtil.getMarket().equals(MarketStoreProfile.ANDROID_MARKET)){
			if(tripCount >= MainMenuActivity.MIN_TRIP_NO_FOR_RATING &&
				this.shouldDisplayRatingPopup){
					
				displayRatingPopup();
			}
		}
		
		// Built fresh on each resume with this activity, and run after the rating check.
		NumberOfTripsStatisticsHandler numberOfTripsStatisticsHandler = 
			new NumberOfTripsStatisticsHandler(this);
		
		numberOfTripsStatisticsHandler.handleNumberOfTrips(); 
	}

	/**
	 * Only enables the button; its visibility is not changed.
	 */
	private void showContinueButton() {
		this.continueTripButton.setEnabled(true);
	}
	
	private void disableArchiveButton(){
		this.tripArchive.setEnabled(false);
	}
	
	private void enableArchiveButton(){
		this.tripArchive.setEnabled(true);
	}
	
	/**
	 * Only disables the button; it stays in the layout.
	 */
	private void hideContinueButton() {
		this.continueTripButton.setEnabled(false);	
	}

	@Override
	protected int[] getBackgrounds() { 
		// Left and right page drawables, in that order.
		return new int[]{R.drawable.book_background_left,R.drawable.book_background_right};
	}

	@Override
	protected int getContentViewId() {
		return R.layout.main_menu;
	}

	@Override
	protected int getLayoutId() {
		return R.id.MainMenuLayout;
	}

	@Override
	protected NavigationDecorator getNavigationDecorator() {
		return new NavigationDecorator(getString(R.string.main_menu_title), null);
	}
	
	/**
	 * Unlike the other launchers, passes no CURRENT_ACTVITY_INDEX extra.
	 */
	private void startSettingsActivity() { 
		Intent createIntent = IntentFactory.getInstance().createIntent(
				getApplicationContext(),
				IntentFactory.SETTINGS_SCREEN);
			
		startActivity(createIntent);
	}
	
	private void startArchive() { 
		Intent createIntent = IntentFactory.getInstance().createIntent(
			getApplicationContext(),
				IntentFactory.TRIP_ARCHIVE);
		
		// From this menu activityIndex + 1 is 1, which becomes the archive screen's index.
		createIntent.putExtra("CURRENT_ACTVITY_INDEX", this.activityIndex + 1);
		startActivity(createIntent);
	}
	
	/**
	 * Does nothing when no current trip exists; otherwise the trip id and a back label go with the
	 * index to the current trip screen.
	 */
	private void startCurrentTrip() {
		Trip currentTrip = PersistenceClient.getDaoFactory().getTripDao().getCurrentTrip();
	
		if(currentTrip != null){
			Intent createIntent = IntentFactory.getInstance().createIntent(
					getApplicationContext(),
					IntentFactory.CURRENT_TRIP);
	
			createIntent.putExtra("CURRENT_ACTVITY_INDEX", this.activityIndex + 1);
			createIntent.putExtra("TRIP_ID",currentTrip.getId());
			createIntent.putExtra("current_activity_label", this.getString(R.string.CurrentTrip_previous_label));
			
			startActivity(createIntent);
		}
	}
	
	private void startUserGuide(){
		Intent createIntent = IntentFactory.getInstance().createIntent(
					getApplicationContext(),
					IntentFactory.USER_GUIDE);
	
		createIntent.putExtra("CURRENT_ACTVITY_INDEX", this.activityIndex + 1);
		
		startActivity(createIntent);
	}

	/**
	 * Backup and restore are always listed; the development entries, including the memory entry
	 * with the literal id 4, appear only when displayDevelopmentMenu returns true, and returning
	 * true lets the menu be shown.
	 */
	@Override
	public boolean onCreateOptionsMenu(Menu menu) {

		menu.add(Menu.NONE, MENU_DATABASE_BACKUP, Menu.NONE, R.string.BACKUP);
		menu.add(Menu.NONE, MENU_DATABASE_RESTORE, Menu.NONE, R.string.RESTORE);
		
		if(PropertiesUtil.displayDevelopmentMenu())
		{
			menu.add(Menu.NONE, 4, Menu.NONE, "Clear memory");
			menu.add(Menu.NONE, MENU_ENABLE_SQL_LOGGING, Menu.NONE, "Enable SQL logging");
			menu.add(Menu.NONE, MENU_ADD_ROOUTE, Menu.NONE, "Add big route");	
			menu.add(Menu.NONE, MENU_USER_MOCK_GPS, Menu.NONE, "Use Mock GPS");
			menu.add(Menu.NONE, MENU_SEND_LOG, Menu.NONE, "Send Error Log");
		}
		
		return true;
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		// Starts true so every handled id reports the selection as consumed; only the default
		// branch returns false.
		boolean result = true; 
		
		switch (item.getItemId()) {
	
			case 4:
				// profileMemory is called before and after CleanupUtils.releaseMemory, bracketing
				// the release.
				this.profileMemory();
				CleanupUtils.releaseMemory();
				this.profileMemory();
			break;
	
			case (MENU_DATABASE_BACKUP):
				
	      		// The progress dialog is cancelable, and it is dismissed by the background task
	      		// whether the backup succeeds or fails; a failure is also told in a toast.
	      		ProgressDialog progress = ProgressDialog.show(this, 
	      			getString(R.string.BACKUP_title), "", true, true);
	      		
	      		// The file name is resolved with getDatabasePath inside the background task.
	      		performBackup(progress, DATABASE_FILE_NAME);
	      	break;
	      	
			case (MENU_DATABASE_RESTORE):
				
				// Restore overwrites the current database, so it runs only after the user confirms
				// with Yes.
				AlertDialog.Builder adb = new AlertDialog.Builder(this)
				.setTitle(getString(R.string.Restore_title))
				.setMessage(getString(R.string.Restore_message));
	
				adb.setNegativeButton(R.string.Warning_no_button_label, new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int which) {
					}
				});
				
				adb.setPositiveButton(R.string.Warning_yes_button_label, new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int which) {
						
						// The progress dialog is shown on the UI thread before the background task
						// starts.
						ProgressDialog restoreprogressDialog = ProgressDialog.show(MainMenuActivity.this, 
								MainMenuActivity.this.getString(R.string.RESTORE_title), "", true, true);
				      		
						performRestore(restoreprogressDialog);
					 }
				});
				
		
				adb.show();
	      		
			break;	
			
			case MENU_ENABLE_SQL_LOGGING:
				 	
				// Turns SQL logging on; no menu entry turns it off again.
				SQLBuilderFactory.enableSqlLogging(true);
			break;
			
			case MENU_ADD_ROOUTE:
				
				// Imports the bundled asset file with the provider name gps into the current trip.
				this.getLocationsFromFile("drumbran.csv", "gps");
			break;
			
			case MENU_SEND_LOG:
				
				MarketUtil.goToMarket(this);
				
			break;
			
			default:
				result = false;
			break;
		}
		
		return result;
	}

	/**
	 * Executes the backup operation.
	 * 
	 */
	private void performBackup(final ProgressDialog progress, final String dbName)
	{

					
		// Raw AsyncTask: all file work happens in doInBackground and nothing is returned, so there
		// is no onPostExecute step.
		AsyncTask asynchTask = new AsyncTask() {
			
			@Override
			protected Object doInBackground(Object...objects) {
				
				try {
					File dbFile = getDatabasePath(dbName);
					
					// When the database file does not exist nothing is copied and no error is
					// shown; the dialog is still dismissed in finally.
					if(dbFile.exists()){ 
	
						String backupFolder = MainMenuActivity.BACKUP_FOLDER;
						File destDir = new File(backupFolder);
						if(destDir.exists()){
							destDir.delete();
						}
						else{
							destDir.mkdirs();
						}
				    	   
						// copyFileToDirectory keeps the source file name, so the copy lands at
						// BACKUP_FOLDER/tripjournal.db, the path performRestore reads.
						FileUtils.copyFileToDirectory(dbFile, destDir);
				    	
						String sourceDir = MiniThumbFile.APPLICATION_THUMBS_FOLDER;
						File thumbsDir = new File(sourceDir);
						if(thumbsDir.exists()){
							// copyDirectoryToDirectory places the folder inside the target, so the
							// mini thumbnails end up under BACKUP_FOLDER/thumbs followed by the
							// source folder's own name.
							FileUtils.copyDirectoryToDirectory(thumbsDir, new File(backupFolder +'/' + "thumbs"));
						}
						
						sourceDir = TripJournalApplication.PHOTO_THUMBS_FOLDER;
						thumbsDir = new File(sourceDir);
						
						if(thumbsDir.exists()){
							// The photo thumbnail folder is copied into the backup folder under
							// its own name.
							FileUtils.copyDirectoryToDirectory(thumbsDir, new File(backupFolder));
						}

						LoggingUtil.i(MainMenuActivity.TAG, "Backup succeded");
					}
				}  
				catch (Exception e) {
					LoggingUtil.e(MainMenuActivity.TAG, "Could not perform the back-up.", e);
					// The toast is posted with runOnUiThread because this code runs on the
					// background thread.
					runOnUiThread(new Runnable() {
						public void run() {
							Toast.makeText(MainMenuActivity.this, getString(R.string.BACKUP_error_message), Toast.LENGTH_LONG).show();
						}
					});
				}
				finally {
					progress.dismiss();
				}
				
				return null;
			}
		};
			
		asynchTask.execute();
	}
	
	/**
	 * Executes the restore operation. Please note this will not create a backup for the current database. This should be done by the
	 * user before invoking this operation. This operation will delete the content of the current database.  
	 */
	private void performRestore(final ProgressDialog progress){
		// Created on the UI thread, so runnables posted through it run there; the completion
		// dialog is shown this way.
		final Handler h = new Handler();
		
		AsyncTask asynchTask = new AsyncTask() {
			
			@Override
			protected Object doInBackground(Object... arg0) {

				String backupFolder = MainMenuActivity.BACKUP_FOLDER;
				File backupFile = new File(backupFolder + '/' + MainMenuActivity.DATABASE_FILE_NAME);
				
				try {
					// With no backup database file the restore does nothing but dismiss the
					// progress dialog, and no message is shown.
					if(backupFile.exists()){

						File destFile = getDatabasePath(MainMenuActivity.DATABASE_FILE_NAME);

						// The open database is closed first, so its next use opens the restored file.
						ContentProviderBase.getDBManager().close();
						FileUtils.copyFile(backupFile, destFile);
						
						String sourceDir = MiniThumbFile.APPLICATION_THUMBS_FOLDER;
						File thumbsDir = new File(sourceDir);
						if(!thumbsDir.exists()){
							thumbsDir.mkdirs();
						}
						
						// The copy target becomes the thumbnail folder's parent, so
						// BACKUP_FOLDER/thumbs/<name>, written by backup, is copied back over the
						// folder it came from.
						thumbsDir = thumbsDir.getParentFile();
						
						File backupThumbsDir = new File(backupFolder + '/' + "thumbs");
						if(backupThumbsDir.exists()){
							FileUtils.copyDirectory(backupThumbsDir, thumbsDir);
						}
						
						sourceDir = TripJournalApplication.APPLICATION_FOLDER;
						File photosDir = new File(sourceDir);
						if(!photosDir.exists()){
							photosDir.mkdirs();
						}

						// Copies BACKUP_FOLDER/Photos into the application folder as
						// APPLICATION_FOLDER/Photos.
						FileUtils.copyDirectoryToDirectory(new File(backupFolder + '/' + "Photos"), photosDir);
						
						// Runs only after every file has been copied back, so it acts on the
						// restored database.
						ContentProviderBase.fixDb();
	
						LoggingUtil.i(MainMenuActivity.TAG, "Restore succeded");
						
				        h.post(new Runnable() {
							
        					@Override
				            public void run() {
        						// The progress dialog is dismissed both here and in finally;
        						// dismissing a dialog that is no longer showing has no effect.
        						progress.dismiss();
				    				
        						AlertDialog.Builder builder = new AlertDialog.Builder(MainMenuActivity.this);
				    				
				    			final AlertDialog infoDialog = builder.create();
				    			infoDialog.setIcon(android.R.drawable.ic_dialog_info);
				    			
				    			infoDialog.setCancelable(true);
				    			infoDialog.setTitle("Info");
				    			infoDialog.setMessage(MainMenuActivity.this.getString(R.string.RESTORE_message));
				    			
				    			infoDialog.setButton(AlertDialog.BUTTON_POSITIVE, "Ok", new DialogInterface.OnClickListener() {
				                    public void onClick(DialogInterface dialog, int which) {
				                    	infoDialog.cancel();
				                    }
				    			});

				    			infoDialog.setIcon(android.R.drawable.ic_dialog_info);
				    			infoDialog.show();	
				            }
				        });

					}
				}

				catch (Exception e) {
					// Failures are only logged; unlike backup, no toast is shown.
					LoggingUtil.e(MainMenuActivity.TAG, "Could not perform the restore.", e);
				}
				finally {
					progress.dismiss();
				}
				
				return null;	
			}
		};
		
		asynchTask.execute();
	}
	
	/**
	 * Not for production
	 * @param locationsFileName
	 */
	private void getLocationsFromFile(String locationsFileName, final String provider){
		
		// The current trip is read once before the thread starts; if there is none,
		// currentTrip.getId() throws on the first line and the catch block ends the import.
		final Trip currentTrip = PersistenceClient.getDaoFactory().getTripDao().getCurrentTrip();
		final DaoFactory dao = PersistenceClient.getDaoFactory();
		
		final String fileName = locationsFileName;
		final Handler handler = new Handler(); 
		final ProgressDialog pd = ProgressDialog.show(this, "Importing: " + fileName, "Starting...");
		final String p = provider;
		
		Thread t = new Thread(new Runnable() {

			@Override
			public void run() {
				//read the track info from the asset folder file
				BufferedReader f;
				AssetManager assetManager = MainMenuActivity.this.getAssets();
				
				try {
					f = new BufferedReader(new InputStreamReader(assetManager.open(fileName)), 1024);
				
					String line;
					String[] args;
					int index = 0;
					// A single Location is reused and refilled for every line.
					Location l = new Location(p);
					
					while((line = f.readLine()) != null){
						// A line such as 23.5,46.7,350 gives longitude 23.5, latitude 46.7 and
						// altitude 350; a line with fewer than three fields or a non-number throws
						// and ends the import, keeping the points saved so far.
						args = line.split(",");
						if(args != null){
							l.setLongitude(Double.parseDouble(args[0]));
							l.setLatitude(Double.parseDouble(args[1]));
							l.setAltitude(Double.parseDouble(args[2]));
							// Every imported point gets the same fixed accuracy of 10.
							l.setAccuracy(10);
							
							Track track = new Track();
							track.setLocation(new LocationData(l), true);

							track.setCreated(new Date(System.currentTimeMillis()));
							track.setTripId(currentTrip.getId());
							
							// The zoom level is computed from the location and trip id before the
							// save, and statistics are updated before the save as well.
							int zoomLevel = dao.getTrackDao().computeLocationZoomLevel(track.getLocation().toLocation(), track.getTripId());
							track.setZoomLevel(zoomLevel);
							
							dao.getStatisticsDao().updateTrackStatistics(track);
							dao.getTrackDao().saveTrack(track);
							index++;
							// Every hundredth point posts a progress message; the count is copied
							// into a final local for the runnable, so after 300 lines the dialog
							// reads 300 points imported.
							if(index % 100 == 0){
								final int progress = index;
								handler.post(new Runnable() {
									
									public void run() {
										pd.setMessage(progress + " points imported");
									}
								});
							}
						}
					}
					
					f.close();
				} 
				catch (Exception e) {
					LoggingUtil.e(MainMenuActivity.TAG, "Exception occured ", e);
				}
				finally{
					// The dialog is dismissed whether the import finishes or fails.
					pd.dismiss();
				}
			}
		});
		
		t.start();
	}
	
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		
		// The back key stops the media and route-tracking services before super handles the key.
		if(keyCode == KeyEvent.KEYCODE_BACK){
				MediaServiceClient.stopService(getApplicationContext());
				TrackRouteClient.stopService(getApplicationContext());
		}

		return super.onKeyDown(keyCode, event);
	}

	@Override
	protected void onPause() {
		super.onPause();
		
		// A still-showing rating dialog is dismissed when the activity pauses; the next qualifying
		// onResume can show it again.
		if(this.ratingDialog != null && this.ratingDialog.isShowing()){
			this.ratingDialog.dismiss();
		}
	}
	
	/**
	 * Opens the new-trip map screen with activityIndex + 1; its only caller ends any open trip
	 * first or runs it when none is open.
	 */
	private void startNewTrip(){
		//open the map screen
		Intent intent = IntentFactory.getInstance().createIntent(
				this,
				IntentFactory.NEW_TRIP_MAP_VIEW);
		
		intent.putExtra("CURRENT_ACTVITY_INDEX", this.activityIndex + 1);
		
		this.startActivity(intent);
	}
}
