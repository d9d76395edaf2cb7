/*
 * Shows the list of archived trips and lets the user open, rename, export, delete or reopen one. A
 * cursor of archived trips from the trip DAO feeds a TripListAdapter together with a thumbnail
 * file. finishViewUpdate wires the click and context-menu listeners, then loads the cursor and
 * builds the adapter. onResume creates a fresh thumbnail file, refreshes the trip count and
 * rebuilds the adapter, and onPause deactivates that file. Context-menu actions are handed to
 * TripAdminActivity; for delete, a Handler requeries the cursor, rebuilds the list and recounts
 * once the deletion reports back.
 */
package com.fenlatro.mobile.tripjournal.trip;

import android.content.Intent;
import android.database.Cursor;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.ContextMenu;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ListView;
import android.widget.TextView;

import com.fenlatro.mobile.tripjournal.common.BaseActivity;
import com.fenlatro.mobile.tripjournal.common.IntentFactory;
import com.fenlatro.mobile.tripjournal.common.NavigationDecorator;
import com.fenlatro.mobile.tripjournal.common.OrientationDecorator;
import com.fenlatro.mobile.tripjournal.model.Trip;
import com.fenlatro.mobile.tripjournal.persistence.PersistenceClient;
import com.fenlatro.mobile.tripjournal.photo.image.gallery.TripDefaultPhotosMinithumbFile;
import com.fenlatro.mobile.tripjournal.trip.widgets.TripListAdapter;
import com.fenlatro.mobile.tripjournalfull.R;

/**
 * The TripArchiveActivity visualises the ListView that contains the trips
 * archived.
 */
public class TripArchiveActivity extends BaseActivity {
    /**
     * Each id is both the item id added in the context-menu listener and the case label in
     * onContextItemSelected, so the two must stay in step.
     */
    private static final int CONTEXTMENU_RENAME_TRIP_ITEM = 0;
    private static final int CONTEXTMENU_EXPORT_TRIP_ITEM = 1;
    private static final int CONTEXTMENU_DELETE_TRIP_ITEM = 2;
    private static final int CONTEXTMENU_REOPEN_TRIP_ITEM = 3;
    private TextView nrOfTrips;
    private TextView tripsLabel;
    public static String CALLING_FROM_CONTEXT_MENU = "context_menu";
    /**
     * Written by the context-menu listener from the long-pressed row's item id;
     * onContextItemSelected looks the trip up again from the row position instead.
     */
    private int tripId;
    /**
     * Managed cursor over the archived trips; initCursor replaces it, and the adapter, the delete
     * handler and refreshTripCount all read it.
     */
    private Cursor trips;
    private TripListAdapter tripListAdapter;
    /**
     * Exists only between onResume and onPause; each new adapter receives whatever instance is
     * current when populateTripList runs.
     */
    private TripDefaultPhotosMinithumbFile minithumbFile;
    private ListView listView;


    @Override
    protected void finishViewUpdate(Bundle savedInstanceState) {
        listView = (ListView) findViewById(R.id.PhotoList);
        //create this listviewmenu
        addContextMenu(listView);

        AdapterView.OnItemClickListener onItemSelectedListener = new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View v, int position, long id) {
                v.setVisibility(View.VISIBLE);
                // Adapter items are Integer trip ids; a null or negative id opens nothing.
                Integer selectedTripId = (Integer) parent.getItemAtPosition(position);

                if (selectedTripId != null && selectedTripId >= 0) {

                    Intent tripOverviewIntent = IntentFactory.getInstance().createIntent(getApplicationContext(), IntentFactory.CURRENT_TRIP);

                    // The next screen is told it sits one level deeper than this one.
                    tripOverviewIntent.putExtra("CURRENT_ACTVITY_INDEX", activityIndex + 1);
                    tripOverviewIntent.putExtra("TRIP_ID", selectedTripId);
                    tripOverviewIntent.putExtra("current_activity_label", getString(R.string.TripArchive_title));
                    startActivity(tripOverviewIntent);
                }
            }
        };
        listView.setOnItemClickListener(onItemSelectedListener);
        listView.setDivider(null);
        listView.setDividerHeight(0);
        listView.setBackgroundDrawable(null);
        initCursor();
        populateTripList();

    }

    private void addContextMenu(ListView listView) {

        //set this listviewmenu as the contextmenu
        listView.setOnCreateContextMenuListener(new View.OnCreateContextMenuListener() {
            @Override
            public void onCreateContextMenu(ContextMenu menu, View v, ContextMenu.ContextMenuInfo menuInfo) {
                //get the chosen tripId
                AdapterView.AdapterContextMenuInfo info = (AdapterView.AdapterContextMenuInfo) menuInfo;
                // The id is kept in the field so it stays available after the menu closes.
                tripId = (int) listView.getAdapter().getItemId(info.position);

                Integer selectedTripId = (Integer) listView.getAdapter().getItem(tripId);
                // For an item of -1 no entries are added, so the menu stays empty.
                if (selectedTripId != -1) {
                    //define the menu
                    menu.setHeaderTitle(R.string.TripAdmin_title);
                    menu.add(0, CONTEXTMENU_RENAME_TRIP_ITEM, 0, getString(R.string.ContextMenu_Rename_trip));
                    menu.add(0, CONTEXTMENU_EXPORT_TRIP_ITEM, 1, getString(R.string.ContextMenu_Export_trip));
                    menu.add(0, CONTEXTMENU_DELETE_TRIP_ITEM, 2, getString(R.string.ContextMenu_Delete_trip));
                    menu.add(0, CONTEXTMENU_REOPEN_TRIP_ITEM, 3, getString(R.string.TripAdmin_reopen_trip_button_text));
                }
            }
        });
    }


    @Override
    protected void onPause() {
        super.onPause();
        // Nulling after deactivate prevents a second deactivate; onResume then creates a new
        // instance.
        if (minithumbFile != null) {
            minithumbFile.deactivate();
            minithumbFile = null;
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
        // The views are looked up before refreshTripCount, which writes into them.
        nrOfTrips = (TextView) findViewById(R.id.trip_archive_trips_top);
        tripsLabel = (TextView) findViewById(R.id.trip_archive_trips_label_top);
        minithumbFile = new TripDefaultPhotosMinithumbFile();
        // The count is refreshed first, so an empty archive finishes the activity before the list
        // is rebuilt.
        refreshTripCount();
        populateTripList();
    }

    private void populateTripList() {
        // A new adapter is built on every call so that it picks up the current cursor and the
        // thumbnail file made in onResume.
        tripListAdapter = new TripListAdapter(this, trips, minithumbFile);
        ListView listView = (ListView) findViewById(R.id.PhotoList);
        //add all trips
        listView.setAdapter(tripListAdapter);
    }

    private void initCursor() {

        // The old cursor is unmanaged before it is closed, so the activity does not later try to
        // requery or close a cursor that is already closed; a failure to unmanage is ignored.
        if (trips != null) {
            try {
                stopManagingCursor(trips);
            } catch (Throwable e) {
                //NOOP (cursor no longer managed, no point in throwing an exception)
            }
            trips.close();
        }

        trips = PersistenceClient.getDaoFactory().getTripDao().getArchivedTrips();
        // Managed cursors are deactivated when the activity stops and requeried when it restarts.
        startManagingCursor(trips);
    }

    @Override
    public NavigationDecorator getNavigationDecorator() {
        NavigationDecorator.NavigationItem previousItem = new NavigationDecorator.NavigationItem();
        previousItem.targetIntent = IntentFactory.PREVIOUS_SCREEN_INTENT;
        return new NavigationDecorator(getText(R.string.TripArchive_title).toString(), null);
    }

    @Override
    protected int[] getBackgrounds() {
        // Left and right page backgrounds.
        return new int[]{R.drawable.book_background_left, R.drawable.book_background_right};
    }

    @Override
    protected int getContentViewId() {
        return R.layout.trip_archive;
    }

    @Override
    protected int getLayoutId() {
        return R.id.trip_archive_layout;
    }


    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        boolean opMenu = super.onCreateOptionsMenu(menu);
        //hide options menu item 5 on this screen
        menu.removeItem(5);
        return opMenu;
    }

    @Override
    public OrientationDecorator getOrientationDecorator() {
        OrientationDecorator orientationDecorator = super.getOrientationDecorator();
        return orientationDecorator;
    }

    @Override
    public boolean onContextItemSelected(MenuItem item) {
        boolean handled = true;
        AdapterView.AdapterContextMenuInfo info = (AdapterView.AdapterContextMenuInfo) item.getMenuInfo();
        // Looks up the trip id again from the row position rather than using the tripId field,
        // then loads the full Trip for the chosen action.
        int tripId = ((Integer) listView.getAdapter().getItem(info.position)).intValue();
        Trip trip = PersistenceClient.getDaoFactory().getTripDao().getTrip(tripId);
        switch (item.getItemId()) {

            case CONTEXTMENU_RENAME_TRIP_ITEM:
                Intent renameTripIntent = TripAdminActivity.startRenameTrip(TripArchiveActivity.this, getString(R.string.TripAdmin_title), activityIndex + 1, trip, true);
                startActivity(renameTripIntent);
                break;
            case CONTEXTMENU_DELETE_TRIP_ITEM:
                // Created on the UI thread, so handleMessage runs there once the delete reports
                // back. It requeries the cursor, rebuilds the adapter and recounts, and the
                // recount finishes the activity if the archive is now empty.
                final Handler handler = new Handler() {
                    @Override
                    public void handleMessage(Message msg) {
                        if (trips != null) {
                            trips.requery();
                        }
                        tripListAdapter.notifyDataSetChanged();
                        populateTripList();
                        refreshTripCount();
                    }
                };
                TripAdminActivity.startDeleteTrip(handler, TripArchiveActivity.this, getString(R.string.Warning_title), getString(R.string.TripAdmin_delete_trip_dialog_message),
                        getString(R.string.Warning_yes_button_label), getString(R.string.Warning_no_button_label), getString(R.string.deleting), getString(R.string.deleting_trip), trip);
                break;
            case CONTEXTMENU_REOPEN_TRIP_ITEM:
                //just reopen this trip.
                TripAdminActivity.startReopenTrip(TripArchiveActivity.this, tripId, null);
                break;
            // An unknown item id returns false, marking the selection as not handled here.
            default:
                handled = false;
        }

        return handled;
    }

    private void refreshTripCount() {
        int nrTrips = trips.getCount();
        // finish() only schedules the close; the labels below are still set.
        if (nrTrips == 0) {
            finish();
        }
        // A count of exactly 1 gets the singular label; for 0 or 3, say, the plural label is shown
        // next to the number.
        if (nrTrips == 1) {
            tripsLabel.setText(getString(R.string.SingleTrip));
        } else {
            tripsLabel.setText(getString(R.string.TripArchive_trips_label));
        }
        nrOfTrips.setText("" + nrTrips);
    }

    @Override
    public void onContextMenuClosed(Menu menu) {
        super.onContextMenuClosed(menu);
    }
}
