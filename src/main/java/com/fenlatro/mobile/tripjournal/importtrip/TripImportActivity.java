/*
 * Forwards an incoming import link to the background import service and closes at once, so this
 * activity never shows a screen of its own. onCreate calls doStartService, which copies the
 * scheme, scheme-specific part and fragment of the launching intent's data URI into the service's
 * extras before finishing.
 */
package com.fenlatro.mobile.tripjournal.importtrip;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;

import com.fenlatro.mobile.tripjournal.importtrip.service.TripImportService;

public class TripImportActivity extends Activity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        doStartService();
    }

    private Bundle createBundle() {
        Uri uri = getIntent().getData();
        Bundle data = new Bundle();

        // With no data URI the bundle stays empty, and the service is still started.
        if (uri != null) {
            String scheme = uri.getScheme();
            String ssp = uri.getSchemeSpecificPart();
            String fragment = uri.getFragment();
            data.putString("Scheme", scheme);
            data.putString("Scheme-Specific-Part", ssp);
            data.putString("Fragment", fragment);
        }

        return data;
    }

    private void doStartService() {
        Intent serviceIntent = new Intent(TripImportActivity.this, TripImportService.class);
        serviceIntent.putExtras(createBundle());
        startService(serviceIntent);
        finish();
    }
}
