package com.fenlatro.mobile.tripjournal;

import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.os.Environment;
import android.os.Looper;
import android.provider.MediaStore;
import android.view.View;
import android.widget.TextView;

import com.fenlatro.mobile.tripjournal.gps.TrackRouteClient;
import com.fenlatro.mobile.tripjournal.persistence.PersistenceClient;
import com.fenlatro.mobile.tripjournal.persistence.sql.ContentProviderBase;
import com.fenlatro.mobile.tripjournal.persistence.sql.TripContentProvider;
import com.fenlatro.mobile.tripjournal.services.MediaServiceClient;
import com.fenlatro.mobile.tripjournalfull.R;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowStatFs;
import org.robolectric.util.ReflectionHelpers;

import java.time.Duration;

/**
 * Does the host's part of a start, as a phone does it: storage mounted, the splash screen's
 * permissions answered, the splash screen started and followed to the screen it opens.
 */
public final class AppDriver {

    /**
     * The four permissions the splash screen asks for; start grants all of them, and tests pass a
     * subset to splash to leave the rest for the user to answer.
     */
    public static final String[] SPLASH_PERMISSIONS = {Manifest.permission.CAMERA,
            Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_COARSE_LOCATION,
            Manifest.permission.WRITE_EXTERNAL_STORAGE};

    private AppDriver() {
    }

    /** The app keeps its database, DAOs and service clients in statics made once per process, while
     * Robolectric gives each test a new application in the same JVM: they are cleared and the
     * application's onCreate runs again, as in a new process. The phone has its media store and
     * room on its card (no out-of-space notice). */
    public static void freshProcess() {
        // The fields are named as strings, so a renamed field fails here when the test runs, not
        // when it compiles.
        ReflectionHelpers.setStaticField(PersistenceClient.class, "daoFactory", null);
        ReflectionHelpers.setStaticField(TrackRouteClient.class, "INSTANCE", null);
        ReflectionHelpers.setStaticField(MediaServiceClient.class, "INSTANCE", null);
        // All four are cleared before the providers are set up and onCreate runs, so those build
        // new ones rather than reuse an earlier test's.
        ContentProviderBase.dbManager = null;
        Robolectric.setupContentProvider(TripContentProvider.class);
        // Registered under the media store's authority, so media URIs from the app and the camera
        // reach the in-memory store.
        Robolectric.setupContentProvider(PhoneMediaStore.class, MediaStore.AUTHORITY);
        // Robolectric ran onCreate before the statics were cleared; running it again rebuilds them
        // for this test.
        RuntimeEnvironment.getApplication().onCreate();
        // Half of the 100000 blocks free and available, so the app finds room on the card.
        ShadowStatFs.registerStats(TripJournalApplication.APPLICATION_FOLDER, 100000, 50000, 50000);
    }

    /** Starts the app and makes a trip through the new-trip screen; returns its current-trip screen. */
    public static Activity openNewTrip() {
        Activity menu = start();
        menu.findViewById(R.id.NewTrip_button).performClick();
        Activity newTrip = follow(menu);
        newTrip.findViewById(R.id.nav_next_button).performClick();
        return follow(newTrip);
    }

    /** The button hands the toggle to a worker thread that posts it back to the screen. */
    public static void tapTrackRoute(Activity current) throws InterruptedException {
        boolean recording = TrackRouteClient.getTrackRouteService().isRecording();
        current.findViewById(R.id.TrackRoute_button).performClick();
        // Gives the worker up to 500 passes of 10 ms, about 5 s, to flip the state; each pass
        // idles the main looper so the posted toggle runs. It returns without failing if the state
        // never flips, so callers assert it themselves.
        for (int i = 0; i < 500 && TrackRouteClient.getTrackRouteService().isRecording() == recording; i++) {
            Thread.sleep(10);
            shadowOf(Looper.getMainLooper()).idle();
        }
    }

    /** Clicks the screen's view; returns the intent of the activity that started, or null. */
    public static Intent click(Activity screen, int viewId) {
        screen.findViewById(viewId).performClick();
        // The started intent is taken off the queue, so a later follow on this screen sees only a
        // later start.
        return shadowOf(screen).getNextStartedActivity();
    }

    /** Taps a button of the alert dialog on screen; the dialog hands the tap on through the main looper. */
    public static void answer(int button) {
        ShadowAlertDialog.getLatestAlertDialog().getButton(button).performClick();
        shadowOf(Looper.getMainLooper()).idle();
    }

    public static String text(Activity screen, int id) {
        return text(screen.getWindow().getDecorView(), id);
    }

    public static String text(View parent, int id) {
        return ((TextView) parent.findViewById(id)).getText().toString();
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
        // Advances only the main looper's clock, by 1.5 s; the delayed request runs only if its
        // delay fits within that.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(1500));
        return splash;
    }

    /** Opens the activity the given one started last, or returns null when it started none. */
    @SuppressWarnings("unchecked")
    public static <T extends Activity> T follow(Activity from) {
        Intent next = shadowOf(from).getNextStartedActivity();
        // An intent without a component, such as one started by action alone, counts as no screen.
        if (next == null || next.getComponent() == null) {
            return null;
        }
        try {
            Class<T> type = (Class<T>) Class.forName(next.getComponent().getClassName());
            // Built with the intent, so the new screen reads its extras; setup takes it through to
            // resumed.
            T activity = Robolectric.buildActivity(type, next).setup().get();
            shadowOf(Looper.getMainLooper()).idle();
            return activity;
        } catch (ClassNotFoundException e) {
            throw new IllegalStateException(e);
        }
    }
}
