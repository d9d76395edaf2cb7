package com.fenlatro.mobile.tripjournal.trip;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;

import com.fenlatro.mobile.tripjournal.common.IntentFactory;
import com.fenlatro.mobile.tripjournal.newmap.ViewMapActivity;
import com.fenlatro.mobile.tripjournalfull.R;

/**
 * Displays a popup screen providing the user with options for creating a new trip:
 * find location manually, or use GPS to find location automatically, or cancel.
 * 
 */
public class NewTripOptionsPopupActivity extends Activity {

  /**
   * Tells the result of the manual map flow apart in onActivityResult().
   */
  private static final int NEW_TRIP_REQUEST_CODE = 1;

  private int currentActivityIndex;

  @Override
  protected void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);
    // Defaults to 0 when the extra is missing. Each screen started from here receives it plus one.
    currentActivityIndex = getIntent().getIntExtra("CURRENT_ACTVITY_INDEX", 0);
    setContentView(R.layout.new_trip_options);
    initButtonListeners(); 
  }
  
  /** Initialize all button listeners on this activity. */
  private void initButtonListeners() {

    Button manualButton = (Button) findViewById(R.id.newtripoptions_manual_btn);
    manualButton.setOnClickListener(new View.OnClickListener() {
      
      @Override
      public void onClick(View v) {
        startNewTripManual();
      }
    });
    
    Button gpsButton = (Button) findViewById(R.id.newtripoptions_gps_btn);
    gpsButton.setOnClickListener(new View.OnClickListener() {
      
      @Override
      public void onClick(View v) {
        // The GPS path closes the popup at once. The manual path keeps it open to wait for a
        // result.
        startNewTripGPS();
        
        finish();
      }
    });
    
    Button cancelButton = (Button) findViewById(R.id.newtripoptions_cancel_btn);
    cancelButton.setOnClickListener(new View.OnClickListener() {
      
      @Override
      public void onClick(View v) {
        finish();
      }
    });
  }

  // start new trip using GPS
  private void startNewTripGPS(){
    Intent intent = IntentFactory.getInstance().createIntent(getApplicationContext(), IntentFactory.NEW_TRIP);
    intent.putExtra("CURRENT_ACTVITY_INDEX", currentActivityIndex + 1);
    startActivity(intent);
  }
  
  // start new trip by manually entering starting location
  private void startNewTripManual() {
    Intent viewMapIntent = IntentFactory.getInstance().createIntent(getApplicationContext(), IntentFactory.VIEW_MAP);
    viewMapIntent.putExtra("CURRENT_ACTVITY_INDEX", currentActivityIndex + 1);
    viewMapIntent.putExtra("IntentSource", ViewMapActivity.NEW_TRIP_SCREEN);
    startActivityForResult(viewMapIntent, NEW_TRIP_REQUEST_CODE);
  }
  
  @Override
  protected void onActivityResult(int requestCode, int resultCode, Intent data) {
    super.onActivityResult(requestCode, resultCode, data);
    // Any cancelled result closes the popup. A RESULT_OK for another request code is ignored.
    switch (resultCode) {
      case Activity.RESULT_OK:
        // Returned from new trip 
        if (requestCode == NEW_TRIP_REQUEST_CODE) {
          // The returned intent is pointed at the new trip screen and started as a new view, and
          // then the current instance closes.
          data.setAction(Intent.ACTION_VIEW);
          data.setComponent(IntentFactory.getInstance()
              .createIntent(getApplicationContext(), IntentFactory.NEW_TRIP).getComponent());
          startActivity(data);
          finish();
        }
        break;
      case Activity.RESULT_CANCELED:
        finish();
        break;
      default:
        break;
    }
  }
  
}
