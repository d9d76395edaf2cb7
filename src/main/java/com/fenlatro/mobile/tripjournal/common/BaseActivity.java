/*
 * Base screen for the app's activities: it sets up the window and layout, tracks each live screen
 * on the shared ActivityStack, and supplies a common options menu. onCreate sets the window
 * features and inflates getContentViewId. It then calls the subclass's finishViewUpdate, retrying
 * each step once after freeing memory on OutOfMemoryError, and only then pushes an ActivityInfo.
 * The finished flag makes finish followed by onDestroy pop only one entry. clearActivitiesUntil
 * and goBack unwind screens by finishing whatever entry is on top. Failures in onPause, onResume,
 * onStop, onPostResume and onDestroy are logged, stored in ApplicationMessages.lastError and
 * rethrown wrapped in RuntimeException.
 */
package com.fenlatro.mobile.tripjournal.common;

import android.app.Activity;
import android.app.ActivityManager;
import android.app.Dialog;
import android.content.Intent;
import android.content.res.Configuration;
import android.os.Bundle;
import android.support.v7.app.AlertDialog;
import android.view.KeyEvent;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;

import com.fenlatro.mobile.tripjournal.menu.MainMenuActivity;
import com.fenlatro.mobile.tripjournal.model.Trip;
import com.fenlatro.mobile.tripjournal.persistence.PersistenceClient;
import com.fenlatro.mobile.tripjournalfull.R;

import java.util.ArrayList;
import java.util.Arrays;

public abstract class BaseActivity extends Activity {

	/**
	 * Dialog id handled by onCreateDialog, which builds a fixed error message with one OK button;
	 * any other id gives null.
	 */
	public static final int ERROR = 1;
	
	/**
	 * Item ids are offset from Menu.FIRST so they stay distinct; onOptionsItemSelected switches on
	 * them.
	 */
	protected static final int MENU_MAIN_MENU    = Menu.FIRST;
	protected static final int MENU_CURRENT_TRIP = Menu.FIRST + 1;
	protected static final int MENU_SETTINGS     = Menu.FIRST + 2;
	protected static final int MENU_CLEAR_MEMORY     = Menu.FIRST + 3;
	protected static final int MENU_SHOW_ROUTE     = Menu.FIRST + 4;
	
	// associated id of entity that is displayed
	// can be trip id / waypoint id / photo id / note id 
	public static final String ENTITY_ID = "ENTITY_ID";
	public static final String PHOTO_DATA = "PHOTO_DATA";
	public static final String PHOTO_INDEX = "PHOTO_INDEX";
	public static final String TRIP_ID = "TRIP_ID";
	public static final String WAYPOINT_ID = "WAYPOINT_ID";
	public static final String PHOTO_ID = "PHOTO_ID";
	public static final String NOTE_ID = "NOTE_ID";
	/**
	 * Intent extra carrying a screen's depth: each launched screen gets the caller's activityIndex
	 * plus one, and its parity is only logged as RIGHT or LEFT.
	 */
	public static final String CURRENT_ACTVITY_INDEX = "CURRENT_ACTVITY_INDEX";

	/**
	 * Created in onResume when null, then recycled and cleared in onStop, so a screen that returns
	 * from the stopped state decorates itself again.
	 */
	private ScreenDecorator screenDecorator;
	
	
	protected void profileMemory() {
		ActivityManager am = (ActivityManager)getSystemService(ACTIVITY_SERVICE);
		ActivityManager.MemoryInfo mem = new ActivityManager.MemoryInfo();
		am.getMemoryInfo(mem);
		LoggingUtil.d("Profile", getClass().getName() + ": available memory: " + mem.availMem + " #### low memory " + mem.lowMemory);
	}
	
	/**
	 * Fullscreen only in portrait, so landscape keeps the status bar; subclasses may override
	 * this.
	 */
	protected boolean displayFullScreen() {
		int orientation = getResources().getConfiguration().orientation;
		return orientation == Configuration.ORIENTATION_PORTRAIT;
	}
	
    @Override
    public void onCreate(Bundle savedInstanceState)  {
    	finished = false;
    	LoggingUtil.d("BaseActivity", "create activity " + getClass().getName());
    	super.onCreate(savedInstanceState);
    	
		// The no-title request and the fullscreen flags are set before setContentView below,
		// because the window rejects feature requests once content has been added.
		boolean fullScreen = displayFullScreen();

		// Hide title bar
		requestWindowFeature(Window.FEATURE_NO_TITLE);

		if (fullScreen) {
			getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN,
					WindowManager.LayoutParams.FLAG_FULLSCREEN);
		}
		
        
        // On OutOfMemoryError the layout is retried once after CleanupUtils.releaseMemory. If the
        // retry fails too, that second error is logged and the first one is rethrown, so the
        // activity is never pushed onto the stack.
        try {
			setContentView(getContentViewId());
		} catch (OutOfMemoryError err) {
			LoggingUtil.e(getLocalClassName(), "OOM occured. Let try to recover.");
			try {
				CleanupUtils.releaseMemory();
				setContentView(getContentViewId());
			} catch(OutOfMemoryError e) {
				LoggingUtil.logApplicationError(e);
				throw err;
			}
		}

        // Defaults to 0 when the launching intent carries no depth extra.
        activityIndex = getIntent().getIntExtra(CURRENT_ACTVITY_INDEX, 0);
        LoggingUtil.d("ORIENTATION", getLocalClassName() + " " + (activityIndex % 2 == 0 ? "RIGHT" : "LEFT"));

        // Same single retry as the layout step, so a subclass's finishViewUpdate can run twice,
        // the second time after a partial first attempt.
        try {
			finishViewUpdate(savedInstanceState);
        } catch (OutOfMemoryError err) {
			LoggingUtil.e(getLocalClassName(), "OOM occured. Let's try to recover.");
			try {
				CleanupUtils.releaseMemory();
				finishViewUpdate(savedInstanceState);
			} catch(OutOfMemoryError e) {
				LoggingUtil.logApplicationError(e);
				throw err;
			}
        }
        
        
        // Pushed only after view setup has succeeded. The label is the navigation decorator's
        // screenTitle when there is one, else it stays null. Any failure here records lastError
        // and finishes the screen instead of throwing.
        try {
        	ActivityInfo ai = new ActivityInfo();
        	ai.activity = this;
        	NavigationDecorator navDec = getNavigationDecorator();
        	if(navDec != null)
        		ai.label = navDec.screenTitle;
	        ActivityStack.getInstance().push(ai);
	        
	        printStack();
    	} catch(Throwable ex) {
    		LoggingUtil.e("BaseActivity", "onCreate error ",ex);
    		ApplicationMessages.lastError = "error " + ex.getMessage();
    		LoggingUtil.logApplicationError(ex);
    		finish();
    	}

    	// Reached even when the push failed and finish was called.
    	StatisticsLog.logStartSession(this);
    }

	protected abstract void finishViewUpdate(Bundle savedInstanceState);

	protected Dialog onCreateDialog(int id) {
		Dialog dialog;
		AlertDialog.Builder builder;
		switch(id) {
		case ERROR:
			builder = new AlertDialog.Builder(this);
			builder.setMessage("An internal error occured. The requested page cannot be reached.")
					.setCancelable(false).setNeutralButton("OK", null);
			dialog = builder.create();
			break;
		default:
			dialog = null;
		}
		return dialog;
	}

	protected abstract int[] getBackgrounds();

	/**
	 * Adds a background orientation entry only when getBackgrounds returns exactly two ids, passed
	 * in that order; any other result gives an empty decorator.
	 */
	protected OrientationDecorator getOrientationDecorator() {
		OrientationDecorator orientationDecorator = new OrientationDecorator();
		int[] backs = getBackgrounds();
		if (backs != null && backs.length == 2)
			orientationDecorator.addOrientation(new OrientationDecorator.OrientationValue(this
					.getLayoutId(), OrientationDecorator.OrientationElement.BACKGROUND, backs[0],
					backs[1]));
		return orientationDecorator;
	}

	protected abstract int getLayoutId();

	protected abstract NavigationDecorator getNavigationDecorator();

	@Override
	protected void onDestroy() {
		try {
            super.onDestroy();
       } catch(Throwable ex) {
    		LoggingUtil.e("BaseActivity", "onStop error ",ex);
    		ApplicationMessages.lastError = "error " + ex.getMessage();
    		LoggingUtil.logApplicationError(ex);
    		throw new RuntimeException(ex);
    	} finally {
	   		// Runs even when super.onDestroy throws. It is skipped when finish already popped for
	   		// this instance, and it removes whatever entry is on top.
	   		if(!finished) {
		   		if(!ActivityStack.getInstance().isEmpty()) {
					ActivityStack.getInstance().pop();
			   	}
	   		}
			finished = true;
    		printStack();
    	}
		// Not reached if super.onDestroy threw, since the rethrow leaves the method.
		StatisticsLog.logEndSession(this);
	}


	@Override
	protected void onPostResume() {
		try {
			super.onPostResume();
		} catch(Throwable ex) {
			LoggingUtil.e("BaseActivity", "onStop error ",ex);
			ApplicationMessages.lastError = "error " + ex.getMessage();
			LoggingUtil.logApplicationError(ex);
			throw new RuntimeException(ex);
		}
	}

	@Override
	protected void onStop() {
		try {
			super.onStop();
			if(screenDecorator != null) {
				screenDecorator.recycle(this);
				screenDecorator = null;
			}
		} catch(Throwable ex) {
			LoggingUtil.e("BaseActivity", "onStop error ",ex);
			ApplicationMessages.lastError = "error " + ex.getMessage();
			LoggingUtil.logApplicationError(ex);
			throw new RuntimeException(ex);
		}

	}
	
	@Override
	protected void onResume() {
		try {
			super.onResume();
			// Cleared on resume, so a later finish or onDestroy pops an entry again.
			finished = false;
			if(screenDecorator == null) {
				screenDecorator = new ScreenDecorator(this);
				screenDecorator.decorate(this);
			}
		} catch(Throwable ex) {
			LoggingUtil.e("BaseActivity", "onStop error ",ex);
			ApplicationMessages.lastError = "error " + ex.getMessage();
			LoggingUtil.logApplicationError(ex);
			throw new RuntimeException(ex);
		}
	}
	
	@Override
	protected void onPause() {
		try {
			super.onPause();
		} catch(Throwable ex) {
			LoggingUtil.e("BaseActivity", "onPause error ",ex);
			ApplicationMessages.lastError = "error " + ex.getMessage();
			LoggingUtil.logApplicationError(ex);
			throw new RuntimeException(ex);
		}
		
	}
	
	private boolean finished;

	/**
	 * Key codes of the ten digits, delete, space and back, filled once when the class loads; the
	 * list is public and mutable.
	 */
	public static ArrayList<Integer> keyList = new ArrayList<Integer>();
	
	static {
		keyList.add(KeyEvent.KEYCODE_0);
		keyList.add(KeyEvent.KEYCODE_1);
		keyList.add(KeyEvent.KEYCODE_2);
		keyList.add(KeyEvent.KEYCODE_3);
		keyList.add(KeyEvent.KEYCODE_4);
		keyList.add(KeyEvent.KEYCODE_5);
		keyList.add(KeyEvent.KEYCODE_6);
		keyList.add(KeyEvent.KEYCODE_7);
		keyList.add(KeyEvent.KEYCODE_8);
		keyList.add(KeyEvent.KEYCODE_9);
		
		keyList.add(KeyEvent.KEYCODE_DEL);
		keyList.add(KeyEvent.KEYCODE_SPACE);
		keyList.add(KeyEvent.KEYCODE_BACK);
	}

	@Override
	public void finish() {
		super.finish();
		// Pops only when the stack has entries and this instance has not popped yet; the flag then
		// keeps the later onDestroy from popping a second entry.
		if(!ActivityStack.getInstance().isEmpty() && !finished)
			ActivityStack.getInstance().pop();
		printStack();
		finished = true;
		LoggingUtil.d("BaseActivity", "perform finish");
	}

	protected static boolean clearActivitiesUntil(String className) {
		return clearActivitiesUntil(className, true);
	}
	
	protected void goBack(int numberOfScreens) {
		// Always leaves the bottom entry: with four entries and a request for five, three screens
		// are finished. Each finish pops the top entry, so the next peek sees the screen below it.
		int numberOfPops = Math.min(ActivityStack.getInstance().size()-1, numberOfScreens);
		for(int i=0; i<numberOfPops; ++i) {
			ActivityInfo ai = ActivityStack.getInstance().peek(); 
			ai.activity.finish();
		}
	}
	
	protected static boolean clearActivitiesUntil(String className, boolean closeLast) {
		boolean found = false;
		ActivityStack.getInstance().iterator();
		int start;
		// With closeLast false the search starts one below the top, so the current screen itself
		// never counts as a match; with one entry, start is -1 and nothing is found.
		if(closeLast)
			start = ActivityStack.getInstance().size() - 1;
		else
			start = ActivityStack.getInstance().size() - 2;
			
		for(int i = start; i >= 0; --i) {
			ActivityInfo ai = ActivityStack.getInstance().elementAt(i);
			if(ai.activity.getClass().getSimpleName().equals(className)) {
				found = true;
				break;
			}
		}
		if(found) {
			ActivityInfo lastAct = null;
			// The top entry is saved here. The loop below still finishes its activity, and its
			// ActivityInfo is pushed back afterwards.
			if(!closeLast && !ActivityStack.getInstance().isEmpty()) {
				lastAct = ActivityStack.getInstance().peek();
			}
			// Relies on finish popping the top entry on each pass. Example: [MainMenuActivity, A,
			// B] cleared until MainMenuActivity finishes B, then A, and stops with
			// MainMenuActivity on top; if no match was found, the stack is left untouched.
			while(!ActivityStack.getInstance().isEmpty()) {
				ActivityInfo ai = ActivityStack.getInstance().peek();
				if(ai == null || ai.activity.getClass().getSimpleName().equals(className))
					break;
				else {
					LoggingUtil.d("STACK", "force finish activity " + ai.activity.getClass().getSimpleName());
					ai.activity.finish();
				}
			}
			
			// re-add last visited 
			if(lastAct != null)	{
				ActivityStack.getInstance().push(lastAct);
			}
			
			for(int i=0; i<10; ++i) {
				System.gc();
			}			
		}
		return found;
	}
	
	/**
	 * The cast is unchecked and erased, so a wrong type shows up as a ClassCastException at the
	 * caller's assignment, not here.
	 */
	@SuppressWarnings("unchecked")
	public <T extends View> T findView(int id) {
		return ((T) super.findViewById(id));
	}

	
    
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
    	// Subclasses that return false from showMenu get no menu at all.
    	if(!showMenu())
    		return false;
    	
    	// Any exception while building the menu is logged, and the items added so far are still
    	// shown because true is returned.
    	try {
    		menu.add(0, MENU_MAIN_MENU, 0, getString(R.string.Menu_Main_menu)).setIcon(
	            R.drawable.ci_mainmenu_mnuicon);
	        menu.add(1, MENU_SETTINGS, 0, getString(R.string.Menu_Settings)).setIcon(
	            android.R.drawable.ic_menu_preferences);
	        // The current-trip item appears only when the trip DAO reports a current trip.
	        Trip currentTrip = PersistenceClient.getDaoFactory().getTripDao().getCurrentTrip();
	        if (currentTrip != null)
		        menu.add(2, MENU_CURRENT_TRIP, 0, getString(R.string.Menu_Current_trip)).setIcon(
			        R.drawable.ci_currenttrip_mnuicon);
	        // Stays -1 only when the intent has no extras; with extras but no TRIP_ID, getInt
	        // returns 0. Either way the route item needs a positive id and a stored last location.
	        int targetTrip = -1;
	        if(getIntent() != null && getIntent().getExtras() != null) {
	        	targetTrip = getIntent().getExtras().getInt(BaseActivity.TRIP_ID);
	        }
	        
	        if(targetTrip > 0 && PersistenceClient.getDaoFactory().getTrackDao().getLastLocationForTrip(targetTrip) != null) {
		        menu.add(2, MENU_SHOW_ROUTE, 0, getString(R.string.Menu_Show_route)).setIcon(
				        R.drawable.ci_route_mnuicon);
	        }
	        if(PropertiesUtil.displayDevelopmentMenu())
	        	menu.add(0, MENU_CLEAR_MEMORY, 0, "Clear memory");
	    } catch (Exception e) {
	    	LoggingUtil.e(TAG, "Could not display menu.", e);
	    }

		
        return true;
    }
    
    private static String TAG = BaseActivity.class.getSimpleName();

    protected int activityIndex;
    
    protected boolean showMenu() {
    	return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
    	Intent intent;
        switch (item.getItemId()) {
        case MENU_MAIN_MENU:
	       intent = IntentFactory.getInstance().createIntent(getApplicationContext(), IntentFactory.MAIN_SCREEN);
	       intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
	       startActivity(intent);
	       return true;
        case MENU_CURRENT_TRIP:
        	
        	// Finishes every screen above the main menu first, so the current trip screen opens
        	// directly over it.
        	clearActivitiesUntil(MainMenuActivity.class.getSimpleName());
        	
		    intent = IntentFactory.getInstance().createIntent(getApplicationContext(), IntentFactory.CURRENT_TRIP);
	        intent.putExtra(BaseActivity.CURRENT_ACTVITY_INDEX, activityIndex+1);
	        startActivity(intent);

        	return true;
        case MENU_SETTINGS:
            intent = IntentFactory.getInstance().createIntent(getApplicationContext(),IntentFactory.SETTINGS_SCREEN);
	        intent.putExtra(BaseActivity.CURRENT_ACTVITY_INDEX, activityIndex+1);
            startActivity(intent);
        	return true;
        case MENU_CLEAR_MEMORY:
        	profileMemory();
        	CleanupUtils.releaseMemory();
        	profileMemory();
        	return true;
        case MENU_SHOW_ROUTE:
        	intent = IntentFactory.getInstance().createIntent(getApplicationContext(), IntentFactory.VIEW_MAP);
        	int targetTrip = -1;
	        if(getIntent() != null && getIntent().getExtras() != null) {
	        	targetTrip = getIntent().getExtras().getInt(BaseActivity.TRIP_ID);
	        }
	        intent.putExtra(BaseActivity.CURRENT_ACTVITY_INDEX, activityIndex+1);
	        intent.putExtra(BaseActivity.TRIP_ID, targetTrip);
        	
	        // IntentSource is 12 when the map's trip is the current trip, and 14 otherwise,
	        // including when no trip is current.
	        Trip currentTrip = PersistenceClient.getDaoFactory().getTripDao().getCurrentTrip();
	        if(currentTrip != null && currentTrip.getId() == targetTrip)
	        	intent.putExtra("IntentSource", 12);
	        else {
	        	LoggingUtil.d(TAG, "Opening map for archived trip");
	        	intent.putExtra("IntentSource", 14);
	        }
	        startActivity(intent);
        	return true;
        }
        return false;
    }
    
    /**
     * Stack entry pairing an activity with its optional title; toString gives the class's simple
     * name, which printStack logs.
     */
    public static class ActivityInfo {
    	Activity activity;
    	String label;
    	public String toString() {
    		return activity.getClass().getSimpleName();
    	}
    	public Activity getActivity() {
    		return activity;
    	}
    }
    
    /**
     * Logs the whole stack, bottom to top, under the STACK tag.
     */
    private static void printStack() {
    	LoggingUtil.d("STACK", Arrays.toString(ActivityStack.getInstance().toArray(new ActivityInfo[ActivityStack.getInstance().size()])));
    }
    
    
	protected abstract int getContentViewId();

		
	/**
	 * Frees database memory before passing the callback to the platform.
	 */
	@Override
	public void onLowMemory() {
		LoggingUtil.e(getLocalClassName(), "Application is running out of memory");
		CleanupUtils.releaseMemory();
		super.onLowMemory();
	}
    
	/**
	 * FLAG_ACTIVITY_CLEAR_TOP brings an existing main menu forward and finishes the screens above
	 * it in the task.
	 */
	protected void goToMainMenu() {
		Intent createIntent = IntentFactory.getInstance().createIntent(this, IntentFactory.MAIN_SCREEN);
		createIntent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
		startActivity(createIntent);		
	}
}
