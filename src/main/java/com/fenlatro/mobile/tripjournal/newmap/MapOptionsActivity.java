/*
 * Lets the user switch between map and satellite display and toggle the photo and waypoint
 * overlays. Overlay visibility is read from and saved through ConfigurationService, while the map
 * type is not saved here but returned to the caller under isSatelliteModeOn. The two type buttons
 * act as a pair of which exactly one is selected, and nothing is written until OK is pressed.
 */
package com.fenlatro.mobile.tripjournal.newmap;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.view.Window;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.TextView;

import com.fenlatro.mobile.tripjournal.common.CleanupUtils;
import com.fenlatro.mobile.tripjournal.settings.configuration.ConfigurationService;
import com.fenlatro.mobile.tripjournal.settings.configuration.SettingsGroupMapOverlays;
import com.fenlatro.mobile.tripjournalfull.R;

public class MapOptionsActivity extends Activity {

    // Class members
    private SettingsGroupMapOverlays settingsGroupMapOverlays;

    // Activity lifecycle overrides
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // Window features must be requested before content is set, hence this call ahead of
        // setContentView.
        requestWindowFeature(Window.FEATURE_NO_TITLE);

        super.onCreate(savedInstanceState);

        CleanupUtils.releaseMemory();

        setContentView(R.layout.mps_options_layout);

        // Settings must be loaded before the checkboxes are initialised from them below.
        initSettings();

        final Button mapButton = (Button) findViewById(R.id.mps_options_map_button);
        final Button satelliteButton = (Button) findViewById(R.id.mps_options_satellite_button);
        final Button okButton = (Button) findViewById(R.id.mps_options_ok_button);

        // Get the info about the map type
        final boolean isSatelliteOn = getIntent().getBooleanExtra("isSatelliteModeOn", false);
        // The caller passes the current mode; when the extra is missing, map mode is preselected.
        if (isSatelliteOn) {
            satelliteButton.setSelected(true);
        } else {
            mapButton.setSelected(true);
        }

        // Photos
        final CheckBox tripPhotosCheckBox = (CheckBox) findViewById(R.id.mps_options_pictures_checkbox);

        // Waypoints
        final CheckBox waypointsCheckBox = (CheckBox) findViewById(R.id.mps_options_waypoints_checkbox);

        // Checkboxes start from the saved overlay settings, not from the intent.
        tripPhotosCheckBox.setChecked(settingsGroupMapOverlays.isPhotoVisible());
        waypointsCheckBox.setChecked(settingsGroupMapOverlays.isWaypointVisible());
        
        TextView tripPhotosLabel = (TextView) findViewById(R.id.mps_options_photos_label);
        // Tapping a label flips its checkbox, so the text also works as a touch target.
        tripPhotosLabel.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                tripPhotosCheckBox.toggle();
            }
        });

        TextView waypointsLabel = (TextView) findViewById(R.id.mps_options_waypoints_label);
        waypointsLabel.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                waypointsCheckBox.toggle();
            }
        });

        mapButton.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                // Selected state serves as the radio choice; OK reads only the satellite button's
                // state.
                mapButton.setSelected(true);
                satelliteButton.setSelected(false);
            }
        });

        satelliteButton.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                mapButton.setSelected(false);
                satelliteButton.setSelected(true);
            }
        });

        // Leaving by Back skips this handler, so the activity returns RESULT_CANCELED and no
        // overlay change is saved.
        okButton.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                
                // Checkbox states are copied into the loaded settings object and saved before the
                // result is returned.
                settingsGroupMapOverlays.setPhotoVisible(tripPhotosCheckBox.isChecked());
                settingsGroupMapOverlays.setWaypointVisible(waypointsCheckBox.isChecked());
                
                ConfigurationService.getInstance().save(settingsGroupMapOverlays, getApplicationContext());

                Bundle bundle = new Bundle();
                // Same key as the incoming extra, so the caller can read this value and pass it
                // back unchanged next time.
                bundle.putBoolean("isSatelliteModeOn", satelliteButton.isSelected());

                Intent intent = new Intent();
                intent.putExtras(bundle);
                setResult(RESULT_OK, intent);

                finish();
            }
        });
    }

    private void initSettings() {

        // Fetches the overlay group through ConfigurationService, passing a fresh instance and the
        // application context.
        settingsGroupMapOverlays = ConfigurationService.getInstance().get(new SettingsGroupMapOverlays(), getApplicationContext());

    }

}
