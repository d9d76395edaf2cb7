/*
 * Shows the bundled map help page from the app's assets in a WebView and closes when OK is
 * pressed.
 */
package com.fenlatro.mobile.tripjournal.newmap;

import android.app.Activity;
import android.os.Bundle;
import android.view.View;
import android.view.Window;
import android.webkit.WebView;
import android.widget.Button;

import com.fenlatro.mobile.tripjournal.common.StatisticsLog;
import com.fenlatro.mobile.tripjournalfull.R;

public class MapHelpActivity extends Activity {
    private final static String TAG = "MapHelpActivity";
    private final static String USERGUIDE_URL = "file:///android_asset/userguide/maphelp_index.html";

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        setContentView(R.layout.map_help);

        WebView wv = (WebView)findViewById(R.id.user_guide_webview);
        // JavaScript is turned on for the local help page, and the built-in zoom controls let the
        // user scale it.
        wv.getSettings().setJavaScriptEnabled(true);
        wv.loadUrl(USERGUIDE_URL);
        // A zero ARGB value makes the WebView background fully transparent, so the layout behind
        // it shows through.
        wv.setBackgroundColor(0x00000000);
        wv.getSettings().setBuiltInZoomControls(true);
        // Records a view of this screen under the name MapHelpScreen.
        StatisticsLog.logScreenView(this, "MapHelpScreen");

        Button okButton = (Button) findViewById(R.id.mh_ok_button);
        okButton.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                finish();
            }
        });
    }
}
