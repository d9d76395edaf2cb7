/*
 * Checks what the start sequence leaves behind, using AppDriver to mount or unmount storage, grant
 * permissions and follow the splash screen to the screen it opens. Each test begins from a freshly
 * created application with the app's statics cleared. One test reaches the main menu and reads the
 * services the application bound; one answers the splash screen's permission request with denials
 * and checks that nothing opens; one runs the start with storage unmounted and waits for the
 * menu's delayed storage notice.
 */
package com.fenlatro.mobile.tripjournal;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.Fragment;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Environment;
import android.os.Looper;
import android.os.Process;

import com.fenlatro.mobile.tripjournal.gps.TrackRouteClient;
import com.fenlatro.mobile.tripjournal.gps.TrackRouteServiceImpl;
import com.fenlatro.mobile.tripjournal.menu.MainMenuActivity;
import com.fenlatro.mobile.tripjournal.menu.NotificationActivity;
import com.fenlatro.mobile.tripjournal.services.MediaService;
import com.fenlatro.mobile.tripjournal.services.MediaServiceClient;
import com.fenlatro.mobile.tripjournalfull.R;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class StartTest {

    @Before
    public void freshProcess() {
        // Runs before every test, since Robolectric makes a new application per test while the
        // app's statics would otherwise carry over from the previous one in the same JVM.
        AppDriver.freshProcess();
    }

    @Test
    public void startReachesMainMenuWithServicesRunning() throws Exception {
        Activity menu = AppDriver.start();

        assertTrue(menu instanceof MainMenuActivity);
        // no open trip and no archived trip yet
        assertFalse(menu.findViewById(R.id.ContinueTrip_button).isEnabled());
        assertFalse(menu.findViewById(R.id.TripArchive_button).isEnabled());
        assertTrue(menu.findViewById(R.id.NewTrip_button).isEnabled());
        assertTrue(menu.findViewById(R.id.Settings_button).isEnabled());
        // the application's start bound both services
        List<String> bound = new ArrayList<>();
        // getNextStartedService removes one intent per call, so the loop drains the queue; only
        // membership is checked, so the order of binding does not matter.
        for (Intent i; (i = shadowOf(menu.getApplication()).getNextStartedService()) != null; ) {
            bound.add(i.getComponent().getClassName());
        }
        assertTrue(bound.contains(TrackRouteServiceImpl.class.getName()));
        assertTrue(bound.contains(MediaService.class.getName()));
        assertFalse(TrackRouteClient.getTrackRouteService().isRecording());
        // The media service must report this process's own pid, that is, it runs in the test's
        // process.
        assertEquals(Process.myPid(), MediaServiceClient.getService(menu).getPid());
    }

    @Test
    public void splashOpensNoMainMenuWhenAPermissionIsDenied() {
        // the camera is denied, the three others granted: the denial ends the splash screen, and
        // three grants open nothing
        Activity splash = AppDriver.splash(Environment.MEDIA_MOUNTED, Manifest.permission.ACCESS_FINE_LOCATION,
                Manifest.permission.ACCESS_COARSE_LOCATION, Manifest.permission.WRITE_EXTERNAL_STORAGE);
        // The splash screen receives the denial for the camera alone; the three other permissions
        // were already granted.
        deny(splash, Manifest.permission.CAMERA);
        assertTrue(splash.isFinishing());
        // deny already took the permission-request intent off the queue, so null here means the
        // denial started no further screen.
        assertNull(shadowOf(splash).getNextStartedActivity());

        // two denied: two grants open nothing
        splash = AppDriver.splash(Environment.MEDIA_MOUNTED, Manifest.permission.ACCESS_COARSE_LOCATION,
                Manifest.permission.WRITE_EXTERNAL_STORAGE);
        deny(splash, Manifest.permission.CAMERA, Manifest.permission.ACCESS_FINE_LOCATION);
        assertTrue(splash.isFinishing());
        assertNull(shadowOf(splash).getNextStartedActivity());
    }

    /** The splash screen asked for the given permissions through the framework; the user taps Deny. */
    private static void deny(Activity splash, String... names) {
        // The permission request is the first activity the splash screen starts; taking it off the
        // queue here is what lets callers assert that nothing was started after the answer.
        assertEquals(PackageManager.ACTION_REQUEST_PERMISSIONS, shadowOf(splash).getNextStartedActivity().getAction());
        Fragment request = splash.getFragmentManager().findFragmentByTag("RxPermissions");
        int[] denied = new int[names.length];
        Arrays.fill(denied, PackageManager.PERMISSION_DENIED);
        // All requested names are answered with PERMISSION_DENIED, one entry per name, so the
        // result arrays stay the same length.
        request.onRequestPermissionsResult(42, names, denied);
        // The result's handling is posted to the main looper, so idling it lets the splash screen
        // react before the caller's assertions.
        shadowOf(Looper.getMainLooper()).idle();
    }

    @Test
    public void withoutStorageMainMenuShowsNoticeAndDisablesButtons() throws Exception {
        // With the card unmounted the splash screen still opens the main menu, which follow builds
        // from the intent it started.
        Activity menu = AppDriver.follow(AppDriver.splash(Environment.MEDIA_UNMOUNTED, AppDriver.SPLASH_PERMISSIONS));

        for (int id : new int[] {R.id.NewTrip_button, R.id.Settings_button, R.id.UserGuide_button, R.id.mms_feedback_button}) {
            assertFalse(menu.findViewById(id).isEnabled());
        }
        // The notice starts only after a delay; sleeping in real time and then advancing the main
        // looper by 100 ms covers a delay timed either by a worker thread or by a posted message.
        Thread.sleep(1500);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
        Intent notice = shadowOf(menu).getNextStartedActivity();
        assertEquals(NotificationActivity.class.getName(), notice.getComponent().getClassName());
        // The notice type travels as the enum's name under the "StorageNotificationType" extra.
        assertEquals(NotificationActivity.Notification.SD_CARD_NOT_MOUNTED.name(), notice.getStringExtra("StorageNotificationType"));
    }
}
