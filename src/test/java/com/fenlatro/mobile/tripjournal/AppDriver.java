package com.fenlatro.mobile.tripjournal;

import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.os.Environment;
import android.os.Looper;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowEnvironment;

import java.time.Duration;

/**
 * Does the host's part of a start, as a phone does it: storage mounted, the splash screen's
 * permissions answered, the splash screen started and followed to the screen it opens.
 */
public final class AppDriver {

    public static final String[] SPLASH_PERMISSIONS = {Manifest.permission.CAMERA,
            Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_COARSE_LOCATION,
            Manifest.permission.WRITE_EXTERNAL_STORAGE};

    private AppDriver() {
    }

    /** Starts the app with its card in and every permission granted; returns the screen it opens. */
    public static Activity start() {
        return follow(splash(Environment.MEDIA_MOUNTED, SPLASH_PERMISSIONS));
    }

    /** Starts the splash screen with the given storage state and granted permissions, and lets
     * its delayed permission request run. */
    public static Activity splash(String storageState, String... granted) {
        Application app = RuntimeEnvironment.getApplication();
        ShadowEnvironment.setExternalStorageState(storageState);
        shadowOf(app).grantPermissions(granted);
        Activity splash = Robolectric.buildActivity(SplashScreenActivity.class).setup().get();
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(1500));
        return splash;
    }

    /** Opens the activity the given one started last, or returns null when it started none. */
    @SuppressWarnings("unchecked")
    public static <T extends Activity> T follow(Activity from) {
        Intent next = shadowOf(from).getNextStartedActivity();
        if (next == null || next.getComponent() == null) {
            return null;
        }
        try {
            Class<T> type = (Class<T>) Class.forName(next.getComponent().getClassName());
            T activity = Robolectric.buildActivity(type, next).setup().get();
            shadowOf(Looper.getMainLooper()).idle();
            return activity;
        } catch (ClassNotFoundException e) {
            throw new IllegalStateException(e);
        }
    }
}
