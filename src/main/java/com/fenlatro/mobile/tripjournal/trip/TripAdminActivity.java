/*
 * Shows the administration screen for one trip, chosen by the TRIP_ID intent extra, and wires its
 * rename, end, reopen and delete buttons. finishViewUpdate loads the trip through the trip DAO,
 * sets button visibility from the current trip and from the trip's open state, and attaches
 * listeners that call the helper methods. The static helpers take a Context and the trip rather
 * than reading activity fields. Deletion asks for confirmation, deletes on a background thread,
 * then signals a Handler that returns to the main screen. Reopening while another trip is current
 * first asks to end that trip.
 */
package com.fenlatro.mobile.tripjournal.trip;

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
import com.fenlatro.mobile.tripjournal.menu.MainMenuActivity;
import com.fenlatro.mobile.tripjournal.model.Trip;
import com.fenlatro.mobile.tripjournal.persistence.PersistenceClient;
import com.fenlatro.mobile.tripjournal.persistence.TripDao;
import com.fenlatro.mobile.tripjournalfull.R;

public class TripAdminActivity extends BaseActivity {

    /**
     * Extra key under which startRenameTrip passes the trip's current name to the rename screen.
     */
    public static final String DEFAULT_TRIP_NAME_FROM_ADMIN = "trip_name_from_admin";

    private static final String TAG = "CurrentActivity";

    /**
     * Loaded once in finishViewUpdate and read later by the button listeners; it stays null when
     * no TRIP_ID was passed.
     */
    private Trip trip;
    private int tripId;

    @Override
    protected void finishViewUpdate(Bundle savedInstanceState) {

        // -100 is a sentinel for an intent with no TRIP_ID extra. In that case no button gets a
        // listener and the screen stays empty.
        tripId = getIntent().getIntExtra("TRIP_ID", -100);

        if (tripId == -100) {
            LoggingUtil.e(TAG, "No trip ID has been set to intent. An empty screen is going to be displayed!!");
        } else {
            TripDao dao = PersistenceClient.getDaoFactory().getTripDao();
            trip = dao.getTrip(tripId);

            final Button renameTrip = (Button) findViewById(R.id.RenameTrip_button);
            renameTrip.setOnClickListener(new View.OnClickListener() {
                public void onClick(View v) {
                    // The rename screen gets the next activity index and this screen's title as
                    // its label. Passing false means the context-menu flag is not added.
                    Intent intent = TripAdminActivity.startRenameTrip(TripAdminActivity.this, getString(R.string.TripAdmin_title), activityIndex + 1, trip, false);
                    startActivity(intent);
                }
            });

            final Button endTrip = (Button) findViewById(R.id.EndTrip_button);
            // The end button is shown only when this trip is the current trip, for example current
            // id 7 and tripId 7. Any other trip, or no current trip, hides it, though its listener
            // is still attached.
            Trip currentTrip = PersistenceClient.getDaoFactory().getTripDao().getCurrentTrip();
            if (currentTrip != null && currentTrip.getId() == tripId) {
                endTrip.setVisibility(View.VISIBLE);
            } else {
                endTrip.setVisibility(View.INVISIBLE);
            }
            endTrip.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    startEndTrip();
                }
            });

            final Button reopenTrip = (Button) findViewById(R.id.ReopenTrip_button);
            // Reopen is offered only for a closed trip.
            if (trip.isOpen()) {
                reopenTrip.setVisibility(View.INVISIBLE);
            } else {
                reopenTrip.setVisibility(View.VISIBLE);
            }
            reopenTrip.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    startReopenTrip(TripAdminActivity.this, tripId, null);
                }
            });

            final Button deleteTrip = (Button) findView(R.id.DeleteTrip_button);
            deleteTrip.setOnClickListener(new View.OnClickListener() {
                public void onClick(View v) {
                    // The Handler is created on the UI thread inside the click, so handleMessage
                    // runs there once the background delete sends its message. CLEAR_TOP finishes
                    // the activities above an existing main screen, including this one.
                    Handler handler = new Handler() {
                        @Override
                        public void handleMessage(Message msg) {
                            Intent intent = IntentFactory.getInstance().createIntent(TripAdminActivity.this, IntentFactory.MAIN_SCREEN);
                            intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                            startActivity(intent);
                        }
                    };
                    startDeleteTrip(
                            handler,
                            TripAdminActivity.this,
                            getString(R.string.Warning_title),
                            getString(R.string.TripAdmin_delete_trip_dialog_message),
                            getString(R.string.Warning_yes_button_label),
                            getString(R.string.Warning_no_button_label),
                            getString(R.string.deleting),
                            getString(R.string.deleting_trip),
                            trip);
                }
            });
        }
    }


    /**
     * Shows a yes/no dialog where only the positive button calls deleteTrip; the negative button
     * just dismisses. deleting and deletingTrip become the progress dialog's title and text.
     */
    public static void startDeleteTrip(
            final Handler handler,
            final Context context,
            String title,
            String message,
            String ok,
            String cancel,
            final String deleting,
            final String deletingTrip,
            final Trip trip) {
        new AlertDialog.Builder(context).setTitle(title).setMessage(message).setNegativeButton(cancel, new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int whichButton) {
            }
        })


                .setPositiveButton(ok, new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int which) {
                        deleteTrip(handler, context, deleting, deletingTrip, trip);
                    }
                }).show();

    }

    private static void deleteTrip(final Handler handler, final Context context, final String deleting,
                                   final String deletingTrip, final Trip trip) {

        // Indeterminate, non-cancelable progress dialog that stays up while the delete runs.
        final ProgressDialog pd = ProgressDialog.show(context, deleting, deletingTrip, true, false);

        // The DAO delete runs off the UI thread. After it returns, message 0 goes to the caller's
        // handler and then the progress dialog is dismissed.
        Thread startDelete = new Thread() {
  	        public void run() {
  	        	TripDao tripDao = PersistenceClient.getDaoFactory().getTripDao();
                tripDao.deleteTrip(trip.getId());
                handler.sendEmptyMessage(0);
                pd.dismiss();
  	        }
  	    };
        startDelete.start();
    }

    /**
     * If some trip is already current, reopening needs a confirmation: yes ends that trip and then
     * reopens tripId. With no current trip, tripId is reopened at once without a dialog.
     */
    public static void startReopenTrip(final Context context, final int tripId, final Runnable tripReopenedCallback) {

        final Trip currentTrip = PersistenceClient.getDaoFactory().getTripDao().getCurrentTrip();
        if (currentTrip != null) {
            new AlertDialog.Builder(context)
                .setTitle(context.getString(R.string.Warning_title))
                .setMessage(context.getString(R.string.TripAdmin_reopen_trip_dialog_message))
                .setNegativeButton(context.getString(R.string.Warning_no_button_label), new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int whichButton) {
                    }
                })
                .setPositiveButton(context.getString(R.string.Warning_yes_button_label), new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int which) {
                        final TripManager tm = TripManager.getInstance();
                        // The current trip is looked up again at click time, not taken from
                        // currentTrip captured above.
                        tm.endTrip(PersistenceClient.getDaoFactory().getTripDao().getCurrentTrip());
                        tm.reopenTrip(tripId);

                        //restart main activity
                        clearActivitiesUntil(MainMenuActivity.class.getSimpleName(), true);
                        // The callback runs after the clearActivitiesUntil call and only on this
                        // confirmed path; the no-current-trip branch below does not invoke it.
                        if (tripReopenedCallback != null) {
                            tripReopenedCallback.run();
                        }
                    }
                }).show();
        }
        else {
            final TripManager tm = TripManager.getInstance();
            tm.reopenTrip(tripId);
            clearActivitiesUntil(MainMenuActivity.class.getSimpleName(), true);
        }
    }


    /**
     * Opens the end-trip screen with this trip's id; this activity does not end the trip itself.
     */
    private void startEndTrip() {
        Intent intent = IntentFactory.getInstance().createIntent(this, IntentFactory.END_TRIP_EXPORT_FACEBOOK);
        intent.putExtra("TRIP_ID", trip.getId());
        startActivity(intent);
    }

    /**
     * Builds but does not start the rename intent, so each caller launches it. The context-menu
     * extra is present only when calledFromContextMenu is true.
     */
    public static Intent startRenameTrip(Context context, String label, int index, final Trip trip, boolean calledFromContextMenu) {
        final Intent intent = IntentFactory.getInstance().createIntent(context, IntentFactory.RENAME_TRIP);
        intent.putExtra("CURRENT_ACTVITY_INDEX", index);
        intent.putExtra("current_activity_label", label);
        intent.putExtra("TRIP_ID", trip.getId());
        intent.putExtra(DEFAULT_TRIP_NAME_FROM_ADMIN, trip.getName());
        if (calledFromContextMenu) {
            intent.putExtra(TripArchiveActivity.CALLING_FROM_CONTEXT_MENU, true);
        }
        return intent;
    }

    @Override
    protected int[] getBackgrounds() {
        return new int[] { R.drawable.book_background_left, R.drawable.book_background_right };
    }

    @Override
    protected int getContentViewId() {
        return R.layout.trip_admin;
    }

    @Override
    protected int getLayoutId() {
        return R.id.trip_admin_layout;
    }

    @Override
    protected NavigationDecorator getNavigationDecorator() {
        NavigationDecorator.NavigationItem previousItem = new NavigationDecorator.NavigationItem();
        previousItem.targetIntent = IntentFactory.PREVIOUS_SCREEN_INTENT;
        if (getIntent().getStringExtra("current_activity_label") != null) {
            previousItem.targetLabel = getText(R.string.TripView_title).toString();
        }
        return new NavigationDecorator(getText(R.string.TripAdmin_title).toString(), null);
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Wakes any thread waiting on this activity's monitor whenever a started activity returns
        // a result.
        synchronized(this) {
            notifyAll();
            LoggingUtil.d(TAG, "Result has been received");
        }
    }
}
