/*
 * Chooses where the user lands after an import, using the boolean extras "Error" and "IsFinished"
 * and the int extra "TRIP_ID" of the launching intent. An error, or a finished import whose trip
 * the trip DAO cannot find, opens the error message screen and stops the import service. A
 * finished import with a stored trip opens the main, trip archive and current-trip screens and
 * then stops the service. Any other case only reopens the main screen.
 */
package com.fenlatro.mobile.tripjournal.importtrip;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;

import com.fenlatro.mobile.tripjournal.common.ErrorMessageActivity;
import com.fenlatro.mobile.tripjournal.common.IntentFactory;
import com.fenlatro.mobile.tripjournal.importtrip.service.TripImportService;
import com.fenlatro.mobile.tripjournal.persistence.PersistenceClient;
import com.fenlatro.mobile.tripjournalfull.R;

/**
 * Opens the screen matching the outcome of a trip import and stops the
 * import service.
 */
public class TripImportStopServiceActivity extends Activity {

    public static final String ERROR = "Error";
    public static final String IS_FINISHED = "IsFinished";

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Error takes precedence: when both flags are set, IsFinished is never read.
        if (getIntent().getBooleanExtra(ERROR, false)) {
            showErrorMessage(R.string.trip_import_error_message);
        } else {
            startTripJournal(getIntent().getBooleanExtra(IS_FINISHED, false));
        }
    }

    private void showErrorMessage(int message) {
        Intent errorIntent = IntentFactory.getInstance().createIntent(
                TripImportStopServiceActivity.this, IntentFactory.ERROR_MESSAGE_ACTIVITY);
        errorIntent.putExtra(ErrorMessageActivity.MESSAGE_KEY, message);
        // Adding these distinct single-bit flag constants gives the same value as combining them
        // with |.
        errorIntent.setFlags(Intent.FLAG_ACTIVITY_NO_HISTORY + Intent.FLAG_ACTIVITY_SINGLE_TOP
                + Intent.FLAG_ACTIVITY_EXCLUDE_FROM_RECENTS);

        startActivity(errorIntent);

        // The service is stopped only after the error screen has been started, and the activity
        // then closes itself.
        stopService(new Intent(TripImportStopServiceActivity.this, TripImportService.class));
        finish();
    }

    private void startTripJournal(boolean isFinished) {
        Intent mainIntent = IntentFactory.getInstance().createIntent(
                TripImportStopServiceActivity.this, IntentFactory.MAIN_SCREEN);
        mainIntent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
        if (isFinished) {
            // Open TripArchive | CurrentTrip screens.
            int tripId = getIntent().getIntExtra("TRIP_ID", -1);
            
            // first, check if the trip was imported or an error occured.
            if(PersistenceClient.getDaoFactory().getTripDao().getTrip(tripId) == null){
                showErrorMessage(R.string.trip_import_trip_does_not_exist);
            } else {
            
            // The screens are started one after another; the current-trip screen, started last,
            // receives the trip id and the archive title as its label.
            startActivity(mainIntent);

            Intent arhiveIntent = IntentFactory.getInstance().createIntent(
                    TripImportStopServiceActivity.this, IntentFactory.TRIP_ARCHIVE);
            startActivity(arhiveIntent);

            Intent currentTripIntent = IntentFactory.getInstance().createIntent(
                    TripImportStopServiceActivity.this, IntentFactory.CURRENT_TRIP);
            currentTripIntent.putExtra("TRIP_ID", tripId);
            currentTripIntent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP + Intent.FLAG_ACTIVITY_NEW_TASK);
            currentTripIntent.putExtra("current_activity_label", getString(R.string.TripArchive_title));

            startActivity(currentTripIntent);

            stopService(new Intent(TripImportStopServiceActivity.this, TripImportService.class));
            finish();
            }
        } else {
            // When the import is not finished, the main screen is reopened with CLEAR_TOP and kept
            // out of the recents list.
            mainIntent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP
                    + Intent.FLAG_ACTIVITY_EXCLUDE_FROM_RECENTS);
            startActivity(mainIntent);
        }
    }
}
