/*
 * Shows the waypoints of one trip as a list, padded with placeholder rows so that the list fills
 * the screen. finishViewUpdate reads the trip id from the intent, sets up the click and
 * context-menu handlers, and attaches a WaypointListAdapter built over the shared waypoints list.
 * onResume then reloads that list from the waypoint DAO and updates the count label each time the
 * screen returns. Tapping a real row opens the waypoint details screen. The context menu offers
 * rename, delete and locate-on-map, and a delete reloads the list through a Handler callback.
 * Placeholder rows carry id -1, and the click handler, the context menu and the counter all skip
 * them.
 */
package com.fenlatro.mobile.tripjournal.trip.waypoint;

import android.content.Intent;
import android.database.Cursor;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.TypedValue;
import android.view.ContextMenu;
import android.view.Display;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.ListView;
import android.widget.TextView;

import com.fenlatro.mobile.tripjournal.common.BaseActivity;
import com.fenlatro.mobile.tripjournal.common.IntentFactory;
import com.fenlatro.mobile.tripjournal.common.LoggingUtil;
import com.fenlatro.mobile.tripjournal.common.NavigationDecorator;
import com.fenlatro.mobile.tripjournal.common.OrientationDecorator;
import com.fenlatro.mobile.tripjournal.model.Waypoint;
import com.fenlatro.mobile.tripjournal.persistence.PersistenceClient;
import com.fenlatro.mobile.tripjournal.persistence.sql.ObjectMapper;
import com.fenlatro.mobile.tripjournal.photo.image.gallery.TripMiniThumbFile;
import com.fenlatro.mobile.tripjournal.trip.widgets.WaypointListAdapter;
import com.fenlatro.mobile.tripjournalfull.R;

import java.util.ArrayList;
import java.util.List;

public class WaypointListActivity extends BaseActivity {

    private static final String TAG = "WaypointListActivity";

    public static String CALLING_FROM_CONTEXT_MENU = "context_menu";

    /**
     * Menu item ids used in two places: when addContextMenu builds the menu and when
     * onContextItemSelected dispatches on item.getItemId().
     */
    private static final int CONTEXTMENU_RENAME_WAYPOINT_ITEM = 0;
    private static final int CONTEXTMENU_DELETE_WAYPOINT_ITEM = 1;
    private static final int CONTEXTMENU_LOCATE_ON_MAP_ITEM = 2;


    private ListView listView;
    private WaypointListAdapter waypointListAdapter;
    /**
     * The adapter is built over this same list object, and populateWaypointList refills it in
     * place rather than replacing it. It holds the real waypoints in creation-date order, followed
     * by placeholder entries whose id is -1.
     */
    private List<Waypoint> waypoints = new ArrayList<Waypoint>();
    /**
     * Created for the current trip in finishViewUpdate and passed to the adapter. onDestroy
     * deactivates it and sets it back to null.
     */
    TripMiniThumbFile minithumbFile;

    /**
     * This attribute keeps track of the current trip
     */
    private int currentTripId;
    /**
     * True when the trip already has an end waypoint. It decides whether the add button and the
     * next navigation item are set up, and it stays false until finishViewUpdate assigns it.
     */
    private boolean isArchiveTrip; // indicates if this is an archive trip or not
    private TextView nrOfWaypoints;

    @Override
    protected void finishViewUpdate(Bundle savedInstanceState) {
        // -100 is the default when the intent has no TRIP_ID extra. Returning early leaves
        // listView null, which is why onResume and onDestroy check listView before using it.
        currentTripId = this.getIntent().getIntExtra("TRIP_ID", -100);
        if (currentTripId == -100) {
            LoggingUtil.e(TAG, "No trip ID has been set to intent. An empty screen is going to be displayed!!");
            return;
        }
        listView = (ListView) findViewById(R.id.WaypointList);
        nrOfWaypoints = (TextView) findViewById(R.id.waypoint_list_waypoints_top);

        addContextMenu(listView);

        AdapterView.OnItemClickListener onItemSelectedListener = new AdapterView.OnItemClickListener() {
            public void onItemClick(AdapterView<?> arg0, View arg1, int arg2, long arg3) {
                arg1.setVisibility(View.VISIBLE);
                // Adapter items are Integer waypoint ids. Placeholder rows give -1, so the >= 0
                // test makes tapping them do nothing.
                Integer waypointId = (Integer) arg0.getItemAtPosition(arg2);
                if (waypointId != null && waypointId >= 0) {
                    Intent intent = IntentFactory.getInstance().createIntent(getApplicationContext(), IntentFactory.WAYPOINT_DETAILS);

                    // putting the activity index for the navigation for the next activity
                    intent.putExtra("CURRENT_ACTVITY_INDEX", activityIndex + 1);
                    // putting current Trip Id to intent.
                    intent.putExtra("TRIP_ID", currentTripId);
                    intent.putExtra("WAYPOINT_ID", waypointId);
                    startActivity(intent);
                }

            }
        };

        listView.setOnItemClickListener(onItemSelectedListener);
        listView.setDivider(null);
        listView.setDividerHeight(0);
        listView.setBackgroundDrawable(null);

        // A trip with a stored end waypoint counts as finished. Only unfinished trips get the
        // add-waypoint styling on the next button.
        Waypoint endWp = PersistenceClient.getDaoFactory().getWaypointDao().getEndWaypointForTrip(currentTripId);
        isArchiveTrip = (endWp != null);
        if (!isArchiveTrip) {
            Button newWaypoint = (Button) findViewById(R.id.nav_next_button);
            newWaypoint.setBackgroundResource(R.drawable.add_nav_btn);
            ViewGroup.MarginLayoutParams ml = (ViewGroup.MarginLayoutParams) newWaypoint.getLayoutParams();
            // These sizes are raw pixels and are not scaled by screen density, unlike the 147dp
            // used in addEmptyWaypoints.
            ml.width = 45;//pixel
            ml.height = 44;
        }
        // minithumbs file for the current trip
        minithumbFile = new TripMiniThumbFile(currentTripId);
        waypointListAdapter = new WaypointListAdapter(this.getApplicationContext(), waypoints, minithumbFile);
        // set the adapter on the ListView
        listView.setAdapter(waypointListAdapter);
    }

    @Override
    protected void onResume() {
        super.onResume();
        if (listView == null) {
            return;
        }
        // Reloading on every resume makes renames, deletions and new waypoints made in other
        // screens show up on return. The count is refreshed second because it is read from the
        // list this call just rebuilt.
        populateWaypointList();
        refreshWaypointCount();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // onDestroy releases the thumbnail file and the adapter cache; listView is null when
        // finishViewUpdate stopped at the trip-id check.
        if (minithumbFile != null) {
            minithumbFile.deactivate();
            minithumbFile = null;
        }
        waypoints.clear();
        if (listView != null && listView.getAdapter() != null) {
            WaypointListAdapter ada = (WaypointListAdapter) listView.getAdapter();
            ada.clearCache();
            listView.setAdapter(null);
        }
    }

    private void populateWaypointList() {
        // The waypoint rows come back in creation-date order. Each one is mapped with
        // ObjectMapper, and the list is cleared first so that a reload never duplicates entries.
        Cursor c = PersistenceClient.getDaoFactory().getWaypointDao().getWaypointsListSortedByCreationDate(currentTripId);
        waypoints.clear();
        Waypoint waypoint;
        while (c.moveToNext()) {
            waypoint = ObjectMapper.mapWaypoint(c);
            waypoints.add(waypoint);
        }
        // The cursor is closed once all rows are read. Placeholders are appended afterwards so
        // that they always sit below the real waypoints.
        c.close();
        addEmptyWaypoints();
        ((BaseAdapter) listView.getAdapter()).notifyDataSetChanged();
    }

    /**
     * Pads the list with placeholder waypoints until it reaches the number of 50-pixel rows that
     * fit beside 147dp of other views. For example, on an 800-pixel-high display with density 1.5,
     * 147dp is 220.5px; (int)(800 - 220.5) is 579, and 579 / 50 is 11. With 4 real waypoints, 7
     * placeholders are added. If there are already 11 or more, nothing is added.
     */
    private void addEmptyWaypoints() {
        Display display = getWindowManager().getDefaultDisplay();

        float pxUsedByOtherViews = TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 147, getResources().getDisplayMetrics());
        int maxEmptyItems = (int) (display.getHeight() - pxUsedByOtherViews) / 50;
        final int size = waypoints.size();
        if (size < maxEmptyItems) {
            for (int i = 0; i < maxEmptyItems - size; i++) {
                // Each placeholder takes the trip id of the first entry, so this step relies on at
                // least one waypoint having been loaded. The id is set to -1 so that the other
                // methods can tell placeholders apart from real waypoints.
                Waypoint w = new Waypoint(waypoints.get(0).getTripId());
                w.setId(-1);
                waypoints.add(w);
            }
        }
    }

    /**
     * Counts only entries with id >= 0 and picks the plural form of the label from that count. For
     * example, 4 real waypoints and 7 placeholders give a count of 4.
     */
    private void refreshWaypointCount() {
        // retrieve number of waypoints
        int noOfWaypoints = 0;
        for (Waypoint waypoint : waypoints) {
            if (waypoint.getId() >= 0) { // not counting the "dummy" ones
                noOfWaypoints++;
            }
        }
        // set number of waypoints in the TextView
        nrOfWaypoints.setText(
                getResources().getQuantityString(R.plurals.no_of_places, noOfWaypoints, noOfWaypoints)
        );


    }

    @Override
    protected int[] getBackgrounds() {
        return new int[]{R.drawable.book_background_left, R.drawable.book_background_right};
    }

    @Override
    protected int getContentViewId() {
        return R.layout.waypoint_list;
    }

    @Override
    protected int getLayoutId() {
        return R.id.waypoint_list_layout;
    }

    private void addContextMenu(final ListView listView) {
        listView.setOnCreateContextMenuListener(new View.OnCreateContextMenuListener() {
            public void onCreateContextMenu(ContextMenu menu, View v, ContextMenu.ContextMenuInfo menuInfo) {
                menu.setHeaderTitle(R.string.WaypointAdmin_title);
                //Set the context of the menu item based on selected list's item
                AdapterView.AdapterContextMenuInfo info = (AdapterView.AdapterContextMenuInfo) menuInfo;
                // The adapter's item id for the pressed row is passed to getItem as an index, and
                // getItem's Integer result is taken as the waypoint id. When that id is -1 (a
                // placeholder), no items are added and the menu has only its header.
                int waypointId = (int) listView.getAdapter().getItemId(info.position);

                if (((Integer) listView.getAdapter().getItem(waypointId)).intValue() != -1) {

                    Waypoint w = PersistenceClient.getDaoFactory().getWaypointDao().getWaypoint(((Integer) listView.getAdapter().getItem(waypointId)).intValue());
                    final Waypoint endWaypoint = PersistenceClient.getDaoFactory().getWaypointDao().getEndWaypointForTrip(currentTripId);
                    final Waypoint startWaypoint = PersistenceClient.getDaoFactory().getWaypointDao().getFirstWaypointForTrip(currentTripId);

                    // The trip's first waypoint and its end waypoint (if any) can only be renamed.
                    // Every other waypoint also gets a delete item. endWaypoint is null for
                    // unfinished trips, which is why it is checked before being compared.
                    if (w.getId() == startWaypoint.getId() || (endWaypoint != null && w.getId() == endWaypoint.getId())
                            ) {
                        menu.add(0, CONTEXTMENU_RENAME_WAYPOINT_ITEM, 0, getString(R.string.ContextMenu_Rename_waypoint));
                    } else {
                        menu.add(0, CONTEXTMENU_RENAME_WAYPOINT_ITEM, 1, getString(R.string.ContextMenu_Rename_waypoint));
                        menu.add(0, CONTEXTMENU_DELETE_WAYPOINT_ITEM, 2, getString(R.string.ContextMenu_Delete_waypoint));
                    }

                    // Locate on map is offered only for waypoints that have a stored location.
                    if(w.getLocation() != null){
                        menu.add(0, CONTEXTMENU_LOCATE_ON_MAP_ITEM, 3, getString(R.string.ContextMenu_Locate_on_map));
                    }
                }
            }
        });
    }

    @Override
    public boolean onContextItemSelected(MenuItem item) {
        final AdapterView.AdapterContextMenuInfo menuInfo = (AdapterView.AdapterContextMenuInfo) item.getMenuInfo();
        // In this method, unlike the menu builder, the menu position indexes getItem directly to
        // obtain the waypoint id, which is then loaded from the DAO.
        final int waypointId = ((Integer) listView.getAdapter().getItem(menuInfo.position)).intValue();
        final Waypoint waypoint = PersistenceClient.getDaoFactory().getWaypointDao().getWaypoint(waypointId);
        boolean executedAction = false;
        // Returns true for the three item ids this class adds to the menu. Any other id falls
        // through and returns false.
        switch (item.getItemId()) {
            case CONTEXTMENU_RENAME_WAYPOINT_ITEM:
                Intent a = WaypointAdminActivity.startRenameWaypoint(getApplicationContext(), activityIndex + 1, waypoint, true);

                startActivity(a);
                executedAction = true;
                break;
            case CONTEXTMENU_DELETE_WAYPOINT_ITEM:
                // The Handler is created on the thread running this callback. Each message it
                // receives from the delete flow reloads the list, recounts the waypoints and
                // redraws the adapter.
                Handler handler = new Handler() {
                    public void handleMessage(Message msg) {
                        populateWaypointList();
                        refreshWaypointCount();
                        waypointListAdapter.notifyDataSetChanged();
                    }
                };
                WaypointAdminActivity.startDeleteWaypoint(handler,
                        this,
                        getString(R.string.Warning_title),
                        getString(R.string.WaypointAdmin_delete_waypoint_dialog_message),
                        getString(R.string.Warning_no_button_label),
                        getString(R.string.Warning_yes_button_label), getString(R.string.deleting), getString(R.string.deleting_waypoint), waypoint);
                executedAction = true;
                break;
            case CONTEXTMENU_LOCATE_ON_MAP_ITEM:
                Intent i = WaypointDetailsActivity.startViewMap(getApplicationContext(), activityIndex + 1, waypoint);
                startActivity(i);
                executedAction = true;
                break;
        }
        return executedAction;
    }


    @Override
    protected NavigationDecorator getNavigationDecorator() {
        NavigationDecorator.NavigationItem previous = new NavigationDecorator.NavigationItem();
        previous.targetIntent = IntentFactory.PREVIOUS_SCREEN_INTENT;
        previous.targetLabel = getText(R.string.TripView_title).toString();

        NavigationDecorator decorator;
        // A finished trip gets only a title. An unfinished trip also gets a next item that opens
        // the new-waypoint map view for this trip.
        if (isArchiveTrip) {
            decorator = new NavigationDecorator(getText(R.string.WaypointList_title).toString(), null);
        } else {
            NavigationDecorator.NavigationItem nextItem = new NavigationDecorator.NavigationItem();
            Intent nextIntent = IntentFactory.getInstance().createIntent(this, IntentFactory.NEW_WAYPOINT_MAP_VIEW);
            // putting the activity index for the navigation for the next activity
            nextIntent.putExtra("CURRENT_ACTVITY_INDEX", activityIndex + 1);
            // putting current Trip Id to intent.
            nextIntent.putExtra("TRIP_ID", currentTripId);
            // Passes -100 as the waypoint id, the same not-set value this class checks for
            // TRIP_ID.
            nextIntent.putExtra("WAYPOINT_ID", -100);
            nextItem.targetIntent = nextIntent;
            nextItem.targetLabel = "";


            decorator = new NavigationDecorator(getText(R.string.WaypointList_title).toString(), nextItem);

        }
        return decorator;
    }

    @Override
    public OrientationDecorator getOrientationDecorator() {
        OrientationDecorator orientationDecorator = super.getOrientationDecorator();
        return orientationDecorator;
    }
}
