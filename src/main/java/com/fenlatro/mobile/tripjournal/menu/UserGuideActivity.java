/*
 * Shows the user guide bundled in the app's assets in a WebView, filling in the layout, background
 * and navigation hooks that BaseActivity declares. finishViewUpdate configures and loads the page,
 * then logs a screen view named UserGuide.
 */
package com.fenlatro.mobile.tripjournal.menu;

import android.graphics.Color;
import android.os.Build;
import android.os.Bundle;
import android.webkit.WebSettings;
import android.webkit.WebView;

import com.fenlatro.mobile.tripjournal.common.BaseActivity;
import com.fenlatro.mobile.tripjournal.common.IntentFactory;
import com.fenlatro.mobile.tripjournal.common.NavigationDecorator;
import com.fenlatro.mobile.tripjournal.common.StatisticsLog;
import com.fenlatro.mobile.tripjournalfull.R;

public class UserGuideActivity extends BaseActivity {
    private static final String TAG = "UserGuideActivity";
    private static final String USERGUIDE_URL = "file:///android_asset/userguide/index.html";

    @Override
    protected void finishViewUpdate(Bundle savedInstanceState) {
        WebView wv = (WebView) findViewById(R.id.user_guide_webview);
        wv.getSettings().setJavaScriptEnabled(true);
        wv.loadUrl(USERGUIDE_URL);
        wv.setBackgroundColor(Color.TRANSPARENT);
        wv.getSettings().setBuiltInZoomControls(true);
        wv.getSettings().setPluginState(WebSettings.PluginState.ON);
        wv.getSettings().setAllowFileAccess(true);
        wv.getSettings().setAllowContentAccess(true);
        // The two file-URL access settings exist only from API 16, so they are applied only on
        // Jelly Bean and later.
        if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.JELLY_BEAN) {
            wv.getSettings().setAllowFileAccessFromFileURLs(true);
            wv.getSettings().setAllowUniversalAccessFromFileURLs(true);
        }
        StatisticsLog.logScreenView(this, "UserGuide");
    }

    @Override
    protected int[] getBackgrounds() {
        // Two drawables: a left and a right page background.
        return new int[] { R.drawable.book_background_left, R.drawable.book_background_right };
    }

    @Override
    protected int getContentViewId() {
        return R.layout.user_guide_webview;
    }

    @Override
    protected int getLayoutId() {
        return R.id.user_guide_layout;
    }

    @Override
    protected NavigationDecorator getNavigationDecorator() {
        NavigationDecorator.NavigationItem previousItem = new NavigationDecorator.NavigationItem();
        previousItem.targetIntent = IntentFactory.PREVIOUS_SCREEN_INTENT;
        // The title comes from a string resource, and null is passed as the second argument.
        return new NavigationDecorator(getText(R.string.User_Guide_title).toString(), null);
    }
}
