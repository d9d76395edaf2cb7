/*
 * Lists a trip's waypoints and pictures and returns the chosen one to the caller as an activity
 * result. onCreate reads the trip id from the launching intent, fills the adapter from
 * AllPointsProvider, and wires up the checkboxes, labels and sort buttons. Every filter or sort
 * change goes through updateListItems, which rebuilds the adapter's item list in place. Picking a
 * row finishes with RESULT_OK and the row's index in the provider's filtered list, while Cancel
 * finishes without setting a result.
 */
package com.fenlatro.mobile.tripjournal.newmap;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.view.Window;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.ListView;
import android.widget.TextView;

import com.fenlatro.mobile.tripjournal.common.CleanupUtils;
import com.fenlatro.mobile.tripjournal.model.Track;
import com.fenlatro.mobile.tripjournal.newmap.provider.AllPointsProvider;
import com.fenlatro.mobile.tripjournal.settings.configuration.ConfigurationService;
import com.fenlatro.mobile.tripjournal.settings.configuration.SettingsGroupMapOverlays;
import com.fenlatro.mobile.tripjournalfull.R;

import java.util.Collections;
import java.util.Comparator;
import java.util.List;

/**
 * Shows the list of waypoints and pictures of a trip.
 */
public class WaypointsListActivity extends Activity {


    /**
     * Label text colours in ARGB: both share the same RGB, and the disabled one only lowers alpha
     * from 0xff to 0x77, so it appears faded.
     */
    private static int ENABLED_COLOR = 0xff111111;
    private static int DISABLED_COLOR = 0x77111111;
    /**
     * Sentinel returned by getIntExtra when TRIP_ID is absent; onCreate rejects it.
     */
    public static int DEFAULT_TRIP_ID = -100;

    private MapWaypointListAdapter mapWaypointListAdapter;

    int tripId;

    CheckBox waypointsCb;
    CheckBox photosCb;

    Button sortByNameButton;
    Button sortByDateButton;

    private AllPointsProvider allPointsProvider;
    
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        this.requestWindowFeature(Window.FEATURE_NO_TITLE);

        CleanupUtils.releaseMemory();

        allPointsProvider = new AllPointsProvider(getApplicationContext());

        // get the trip ID:
        tripId = getIntent().getIntExtra("TRIP_ID", DEFAULT_TRIP_ID);

        // Launching without a TRIP_ID extra stops the activity with an IllegalStateException
        // before any view is built.
        if (tripId == DEFAULT_TRIP_ID) {
            throw new IllegalStateException("Trip id has not been sent.");
        }
        setContentView(R.layout.mps_waypoints_list_layout);
        
        // get the points to display in the list:
        List<Track> allPoints = allPointsProvider.getFilteredPoints(tripId, false);
        
        // create the adapter:
        mapWaypointListAdapter = new MapWaypointListAdapter(getApplicationContext(), allPoints);
        
        ListView pointsListView = (ListView)findViewById(R.id.mps_wp_list_view);
        pointsListView.setAdapter(mapWaypointListAdapter);
        pointsListView.setDivider(null);
        pointsListView.setDividerHeight(0);
        pointsListView.setBackgroundDrawable(null);

        pointsListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                // Find item index from global tracks collection.
                Track clickedTrack = mapWaypointListAdapter.getItems().get(position);
                // The index refers to a freshly fetched filtered list, not to the adapter row,
                // whose contents and order may differ after filtering or sorting. binarySearch
                // assumes that list is sorted by Track's natural order and returns a negative
                // value (minus the insertion point minus one) if the track is not found.
                int indexInAllTracksCollection = Collections.binarySearch(
                        allPointsProvider.getFilteredPoints(tripId, false), clickedTrack);
                Bundle bundle = new Bundle();
                bundle.putInt("SelectedTrackIndex", indexInAllTracksCollection);
                Intent intent = new Intent();
                intent.putExtras(bundle);
                setResult(RESULT_OK, intent);
                finish();
            }
        });

        TextView waypointsLabel = (TextView)findViewById(R.id.mps_wp_list_waypoints_label);
        TextView photosLabel = (TextView)findViewById(R.id.mps_wp_list_photos_label);

        waypointsCb = (CheckBox)findViewById(R.id.mps_wp_list_waypoints_checkbox);
        photosCb = (CheckBox)findViewById(R.id.mps_wp_list_pictures_checkbox);
        ConfigurationService configService = ConfigurationService.getInstance();

        SettingsGroupMapOverlays settingsGroupMapOverlays =
            (SettingsGroupMapOverlays)configService.get(new SettingsGroupMapOverlays(),
                getApplicationContext());

        // Each checkbox starts checked and enabled only when its overlay is visible in the map
        // overlay settings, so a hidden overlay's checkbox cannot be switched on here.
        photosCb.setChecked(settingsGroupMapOverlays.isPhotoVisible());
        waypointsCb.setChecked(settingsGroupMapOverlays.isWaypointVisible());
        photosCb.setEnabled(settingsGroupMapOverlays.isPhotoVisible());
        waypointsCb.setEnabled(settingsGroupMapOverlays.isWaypointVisible());

        photosLabel.setEnabled(settingsGroupMapOverlays.isPhotoVisible());
        waypointsLabel.setEnabled(settingsGroupMapOverlays.isWaypointVisible());


        // Label colour follows the enabled state just set; for example, a hidden photo overlay
        // gives the photos label DISABLED_COLOR.
        photosLabel.setTextColor(photosLabel.isEnabled() ? ENABLED_COLOR : DISABLED_COLOR);
        waypointsLabel.setTextColor(waypointsLabel.isEnabled() ? ENABLED_COLOR : DISABLED_COLOR);
        
        // Tapping a label toggles its checkbox, which fires cbListener and rebuilds the list.
        photosLabel.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                photosCb.toggle();
            }
        });

        waypointsLabel.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                waypointsCb.toggle();
            }
        });

        sortByNameButton = (Button)findViewById(R.id.mps_wp_list_sort_name_btn);
        sortByDateButton = (Button)findViewById(R.id.mps_wp_list_sort_date_btn);
        // Date sort is the initial selection. The two buttons act as a pair with exactly one
        // selected, and updateListItems reads that state.
        sortByDateButton.setSelected(true);

        View.OnClickListener sortButtonsListener = new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                switch(v.getId()) {
                    case R.id.mps_wp_list_sort_name_btn:
                        sortByNameButton.setSelected(true);
                        sortByDateButton.setSelected(false);
                        updateListItems();
                        break;
                    case R.id.mps_wp_list_sort_date_btn:
                        sortByNameButton.setSelected(false);
                        sortByDateButton.setSelected(true);
                        updateListItems();
                        break;
                    default:
                        break;
                }
            }

        };

        sortByNameButton.setOnClickListener(sortButtonsListener);
        sortByDateButton.setOnClickListener(sortButtonsListener);

        // Any checkbox change rebuilds the list from scratch with the current sort.
        CompoundButton.OnCheckedChangeListener cbListener = new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton v, boolean isChecked) {
                updateListItems();
            }
        };
        
        waypointsCb.setOnCheckedChangeListener(cbListener);
        photosCb.setOnCheckedChangeListener(cbListener);

        Button cancelButton = (Button)findViewById(R.id.mps_wp_list_cancel_btn);
        cancelButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });
    }
    
    /**
     * Rebuilds the adapter's items from scratch: clear, add waypoints if their checkbox is
     * checked, add pictures if theirs is, then sort and redraw. With both unchecked the list ends
     * up empty.
     */
    private void updateListItems() {

        // Orders by name with String.compareTo, which is case-sensitive, so uppercase letters sort
        // before lowercase.
        Comparator<Track> nameComparator = new Comparator<Track>() {
            @Override
            public int compare(Track object1, Track object2) {
                return object1.getName().compareTo(object2.getName());
            }
        };

        mapWaypointListAdapter.getItems().clear();

        if (waypointsCb.isChecked()) {
            List<Track> waypoints = allPointsProvider.wayPointProvider.getFilteredPoints(
                    tripId, false);

            // A null result from a provider is skipped, so the list simply leaves out that group.
            if (waypoints != null) {
                mapWaypointListAdapter.getItems().addAll(waypoints);
            }
        }

        if (photosCb.isChecked()) {
            List<Track> pictures = allPointsProvider.getAllPictures(tripId, false);

            if (pictures != null) {
                mapWaypointListAdapter.getItems().addAll(pictures);
            }
        }

        // With date selected, Collections.sort uses Track's own natural ordering; otherwise it
        // uses the name comparator.
        if (sortByDateButton.isSelected()) {
            Collections.sort(mapWaypointListAdapter.getItems());
        } else {
            Collections.sort(mapWaypointListAdapter.getItems(), nameComparator);
        }

        // Needed because the list was changed in place; without it the ListView keeps showing
        // stale rows.
        mapWaypointListAdapter.notifyDataSetChanged();
    }

}
