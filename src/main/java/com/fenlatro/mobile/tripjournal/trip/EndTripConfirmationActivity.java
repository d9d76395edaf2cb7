/*
 * Asks the user whether to end the current trip and, if a checkbox is ticked, to share it
 * afterwards. finishViewUpdate reads the trip id and wires the two buttons, and onResume hides the
 * share option whenever no network is found. Yes ends the trip directly, or, with the box ticked
 * and a network present, ends it on a background thread that also sends a share intent while a
 * progress dialog shows. In both cases the main menu opens right after the click, without waiting
 * for that thread. No closes the screen.
 */
package com.fenlatro.mobile.tripjournal.trip;

import android.app.ProgressDialog;
import android.os.Bundle;
import android.os.Handler;
import android.view.View;
import android.widget.Button;

import com.fenlatro.mobile.tripjournal.common.BaseActivity;
import com.fenlatro.mobile.tripjournal.common.LoggingUtil;
import com.fenlatro.mobile.tripjournal.common.NavigationDecorator;
import com.fenlatro.mobile.tripjournal.common.NetworkUtils;
import com.fenlatro.mobile.tripjournal.common.PhotoUtils;
import com.fenlatro.mobile.tripjournal.newmap.MapOptionsCheckBox;
import com.fenlatro.mobile.tripjournal.persistence.PersistenceClient;
import com.fenlatro.mobile.tripjournalfull.R;

public class EndTripConfirmationActivity extends BaseActivity {
    private static final String TAG = EndTripConfirmationActivity.class.getSimpleName();

    private int tripId;

    private MapOptionsCheckBox shareCheckBok;

    private Button yesButton;

    private Button noButton;

    @Override
	protected void finishViewUpdate(final Bundle savedInstanceState) {
        // Falls back to -100 when the intent has no TRIP_ID extra; the id is used only for the
        // share intent, not for ending the trip.
        tripId = getIntent().getIntExtra("TRIP_ID", -100);

        yesButton = (Button)this.findViewById(R.id.automatic_fb_export_ok);
        noButton = (Button)this.findViewById(R.id.automatic_fb_export_no);
        shareCheckBok = (MapOptionsCheckBox)this.findViewById(R.id.automatic_facebook_export_checkbox);
        // Starts unchecked each time the views are set up, so sharing has to be chosen explicitly.
        shareCheckBok.setChecked(false);

        yesButton.setOnClickListener(new View.OnClickListener() {
            @Override
			public void onClick(final View v) {
                if (shareCheckBok.isChecked()) {
                    endTripWithFacebookExport();
                } else {
                    endTripNormally();
                }

                // Runs as soon as the trip-ending call returns, which on the sharing path is
                // before the background thread has finished.
                goToMainMenu();
            }
        });

        noButton.setOnClickListener(new View.OnClickListener() {
            @Override
			public void onClick(final View v) {
                EndTripConfirmationActivity.this.finish();
            }
        });
    }

    @Override
    protected void onResume() {
        super.onResume();

        View shareView = findViewById(R.id.LinearLayout01);

        if (NetworkUtils.isNetworkAvailable(this, false)) {
            shareView.setVisibility(View.VISIBLE);
        } else {
            shareView.setVisibility(View.GONE);
        }
    }

    @Override
    protected int getContentViewId() {
        return R.layout.end_trip_export_facebook;
    }

    @Override
    protected int getLayoutId() {
        return R.id.end_trip_export_facebook_layout;
    }

    @Override
    protected int[] getBackgrounds() {
        return null;
    }

    @Override
    protected NavigationDecorator getNavigationDecorator() {
        return null;
    }

    private void endTripNormally() {
        TripManager tm = TripManager.getInstance();
        // Ends whatever trip the DAO reports as current, not the one named by tripId.
        tm.endTrip(PersistenceClient.getDaoFactory().getTripDao().getCurrentTrip());
    }

    private void endTripWithFacebookExport() {
        if (NetworkUtils.isNetworkAvailable(this, true)) {
            final ProgressDialog pd = ProgressDialog.show(this, getString(R.string.TripAdmin_title),
                    getString(R.string.Ending_trip), true);

            // Created on the click's thread, so the dismiss below is posted back to that thread
            // rather than run on the worker.
            final Handler h = new Handler();

            new Thread(new Runnable() {
                @Override
				public void run() {
                    LoggingUtil.d(TAG, "Ending trip...");
                    endTripNormally();

                    PhotoUtils.dispatchShareIntent(EndTripConfirmationActivity.this, tripId);

                    h.post(new Runnable() {
                        @Override
                        public void run() {
                            // Any Throwable from dismiss is caught and only logged.
                            try {
                                pd.dismiss();
                            } catch (Throwable e) {
                                LoggingUtil.e(TAG, "The trip could not be ended.", e);
                            }
                        }
                    });
                }
            }).start();
        } else {
            // Without a network the trip still ends, but no share intent is sent.
            endTripNormally();
        }
    }
}
