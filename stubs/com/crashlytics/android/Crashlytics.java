// Stand-in for com.crashlytics.android.Crashlytics (Fabric's crash reporting kit, served by no
// registry): log lines go to android.util.Log; nothing is sent anywhere.
package com.crashlytics.android;

import android.util.Log;

public class Crashlytics {

    /** priority is an android.util.Log level (Log.DEBUG, Log.ERROR, ...). */
    public static void log(int priority, String tag, String msg) {
        Log.println(priority, tag, msg);
    }
}
