// Stand-in for io.fabric.sdk.android.Fabric (the Fabric SDK that starts Crashlytics, served by no
// registry): starts nothing, since the Crashlytics stand-in only writes to android.util.Log.
package io.fabric.sdk.android;

import android.content.Context;
import android.util.Log;

import com.crashlytics.android.Crashlytics;

public class Fabric {

    public static void with(Context context, Crashlytics crashlytics) {
        Log.i("Fabric", "Crash reports go to the system log only");
    }
}
