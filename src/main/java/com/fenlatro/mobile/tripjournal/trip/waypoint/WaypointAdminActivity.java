/*
 * Shows the options screen for one waypoint of a trip. It reads the trip and waypoint ids from the
 * intent and loads that waypoint along with the trip's first and last waypoints. Rename opens the
 * rename screen through the static startRenameWaypoint. Delete is offered only for waypoints
 * between the two ends: it shows a confirmation dialog, deletes on a background thread, then
 * signals a Handler that navigates back. The two static helpers take the context and labels as
 * arguments, so other screens can reuse them.
 */
package com.fenlatro.mobile.tripjournal.trip.waypoint;

import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.View;
import android.widget.Button;

import com.fenlatro.mobile.tripjournal.common.BaseActivity;
import com.fenlatro.mobile.tripjournal.common.IntentFactory;
import com.fenlatro.mobile.tripjournal.common.LoggingUtil;
import com.fenlatro.mobile.tripjournal.common.NavigationDecorator;
import com.fenlatro.mobile.tripjournal.model.Waypoint;
import com.fenlatro.mobile.tripjournal.persistence.PersistenceClient;
import com.fenlatro.mobile.tripjournalfull.R;

/**
 * This class responsible for the 'Waypoint options' menu.
 */
public class WaypointAdminActivity extends BaseActivity {
    private static final String TAG = "WaypointAdminActivity";

    /**
     * Both ids are -100 when the intent lacks the extra, and finishViewUpdate treats that value as
     * "not set".
     */
    private int waypointId;
    private int tripId;
    private Waypoint waypoint;
    private Button renameWaypoint;
    private Button deleteWaypoint;

    public static final String DEFAULT_WAYPOINT_NAME_FROM_ADMIN = "WaypointNameFromAdmin";

    @Override
    protected void finishViewUpdate(Bundle savedInstanceState){
        // -100 is the default getInt returns for an absent key, so a missing TRIP_ID or
        // WAYPOINT_ID sends control to the logging branch below.
        tripId = getIntent().getExtras().getInt("TRIP_ID", -100);
        waypointId = getIntent().getExtras().getInt("WAYPOINT_ID", -100);

        if (waypointId != -100 && tripId != -100) {
            waypoint = PersistenceClient.getDaoFactory().getWaypointDao().getWaypoint(waypointId);
            // The trip's end and first waypoints are fetched only to decide below whether the
            // delete button is offered.
            Waypoint endWayPoint = PersistenceClient.getDaoFactory().getWaypointDao().getEndWaypointForTrip(tripId);
            Waypoint firstWayPoint = PersistenceClient.getDaoFactory().getWaypointDao().getFirstWaypointForTrip(tripId);

            renameWaypoint = (Button) findViewById(R.id.renameWaypoint_button);
            deleteWaypoint = (Button) findViewById(R.id.deleteWaypoint_button);

            renameWaypoint.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    // activityIndex + 1 is passed as the index of the screen being opened, and
                    // false means the context-menu extra is not added to the intent.
                    Intent intent = startRenameWaypoint(getApplicationContext(), activityIndex + 1, waypoint, false);
                    startActivity(intent);
                }
            });

            // The first and last waypoint cannot be deleted.
            if ((endWayPoint == null || endWayPoint.getId() != waypoint.getId())
                        && (firstWayPoint == null || firstWayPoint.getId() != waypoint.getId())) {
                // Deletion is wired only when the waypoint's id differs from both ends, and a null
                // end counts as no match. Example: for a trip with waypoint ids 5, 7 and 9, only 7
                // gets a delete listener; 5 and 9 get a hidden button.
                deleteWaypoint.setOnClickListener(new View.OnClickListener() {
                    // The Handler is created on the UI thread along with the listener, so
                    // handleMessage runs there even though the deletion thread sends the message.
                    // It ignores the message content and always calls goBack(2).
                    final Handler handler = new Handler() // what to do if ok is clicked
                    {
                        @Override
                        public void handleMessage(Message msg) {
                            goBack(2);
                        }
                    };
                        @Override
                    public void onClick(View v) {
                        startDeleteWaypoint(handler, WaypointAdminActivity.this, getString(R.string.Warning_title), getString(R.string.WaypointAdmin_delete_waypoint_dialog_message), getString(R.string.Warning_no_button_label), getString(R.string.Warning_yes_button_label), getString(R.string.deleting), getString(R.string.deleting_waypoint), waypoint );
                    }
                });
            } else {
                // INVISIBLE hides the button but keeps its space in the layout.
                deleteWaypoint.setVisibility(View.INVISIBLE);
            }
        } else { // the activity cannot set as the waypoint or the trip has not been set the to the intent.
            // No listeners are attached on this path, so neither button does anything.
            LoggingUtil.e(TAG, "No waypoint or trip ID has been set to intent. An empty screen is going to be displayed!!");
        }
    }

    @Override
    protected int getContentViewId() {
        return R.layout.waypoint_admin;
    }

    @Override
    protected int[] getBackgrounds() {
        return new int[]{
            R.drawable.book_background_left,
            R.drawable.book_background_right};
    }

    @Override
    protected int getLayoutId() {
        return R.id.waypoint_admin_layout;
    }

    @Override
    protected NavigationDecorator getNavigationDecorator() {
        NavigationDecorator.NavigationItem item = new NavigationDecorator.NavigationItem();
        item.targetIntent =  IntentFactory.PREVIOUS_SCREEN_INTENT;
        // Only the title is shown and null is passed as the navigation item.
        return new NavigationDecorator(getText(R.string.WaypointAdmin_title).toString(), null);
    }

    /**
     * Builds the rename intent but does not start it. The current name is re-read from the DAO by
     * id, so the extra carries the stored name even if the passed Waypoint object is stale.
     */
    public static Intent startRenameWaypoint(Context context, int lastActivityIndex,
        Waypoint waypoint, boolean isContextMenuAction) {
        Intent renameIntent = IntentFactory.getInstance().createIntent(context, IntentFactory.RENAME_WAYPOINT);
        renameIntent.putExtra("CURRENT_ACTVITY_INDEX", lastActivityIndex);
        renameIntent.putExtra("WAYPOINT_ID", waypoint.getId());
        renameIntent.putExtra(WaypointAdminActivity.DEFAULT_WAYPOINT_NAME_FROM_ADMIN,
                PersistenceClient.getDaoFactory().getWaypointDao().getWaypoint(waypoint.getId()).getName());
        if (isContextMenuAction) {
            renameIntent.putExtra(WaypointListActivity.CALLING_FROM_CONTEXT_MENU, true);
        }
        return renameIntent;
    }

    /**
     * The "no" button does nothing beyond closing the dialog, and only "yes" starts the deletion.
     * The caller's Handler is passed along so the caller decides what happens once the waypoint is
     * gone.
     */
    public static void startDeleteWaypoint(final Handler handler, final Context context, String title, String message, String noButtonLabel, String yesButtonLabel, final String deleting, final String deletingWaypoint, final Waypoint waypoint) {
            AlertDialog.Builder alertBoxBuilder = new AlertDialog.Builder(context);
            alertBoxBuilder.setTitle(title);
            alertBoxBuilder.setMessage(message);

            alertBoxBuilder.setNegativeButton(noButtonLabel, new DialogInterface.OnClickListener() {// no button
                public void onClick(DialogInterface dialog, int whichButton) {
                    //nothing happens
                }
            });

            alertBoxBuilder.setPositiveButton(yesButtonLabel, new DialogInterface.OnClickListener() { //yes button
                public void onClick(DialogInterface dialog, int which) {
                    deleteWaypoint(handler, context, deleting, deletingWaypoint, waypoint);
                }
            });
            alertBoxBuilder.show();
        }

    private static void deleteWaypoint(final Handler handler, final Context context,
            final String deleting, final String deletingWaypoint, final Waypoint waypoint) {
        // The progress dialog is indeterminate and not cancelable, so the user cannot dismiss it
        // while the delete runs.
        final ProgressDialog pd = ProgressDialog.show(context, deleting, deletingWaypoint, true, false); // show the progress bar

        // The DAO delete runs on a new thread, not the UI thread. Once it returns, the progress
        // dialog is closed and an empty message 0 goes to the handler, whose handleMessage runs on
        // the thread that created it.
        Thread deleteTripToD = new Thread(){
                public void run(){
                    PersistenceClient.getDaoFactory().getWaypointDao().deleteWaypoint(waypoint);
                    pd.dismiss(); // hide the progress bar
                    handler.sendEmptyMessage(0);
                }
            };
        deleteTripToD.start(); // start the thread to delete
    }
}
