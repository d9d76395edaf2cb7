/*
 * Sends analytics events to Firebase Analytics only when the log.statistics property is true;
 * otherwise each method returns after that check. Session start and end, named events, screen
 * views and events with a parameter map each fetch the FirebaseAnalytics instance per call.
 */
package com.fenlatro.mobile.tripjournal.common;

import android.content.Context;
import android.os.Bundle;

import com.google.firebase.analytics.FirebaseAnalytics;

import java.util.HashMap;

public class StatisticsLog {

    private static final String TAG = "StatisticsLog";

    public static void logStartSession(Context context) {
        // The check goes through PropertiesUtil, which throws IllegalStateException if its init
        // has not run.
        if (PropertiesUtil.isLogStatisticsEnabled()) {

            LoggingUtil.d(TAG, "Log start session.");
            // Log the event
            final FirebaseAnalytics mFirebaseAnalytics = FirebaseAnalytics.getInstance(context);
            // A null bundle logs the event without parameters.
            mFirebaseAnalytics.logEvent("StartSession", null);
        }
    }

    public static void logEndSession(Context context) {
        if (PropertiesUtil.isLogStatisticsEnabled()) {

            LoggingUtil.d(TAG, "Log end session.");
            // Log the event
            final FirebaseAnalytics mFirebaseAnalytics = FirebaseAnalytics.getInstance(context);
            mFirebaseAnalytics.logEvent("EndSession", null);
        }
    }

    public static void logEvent(Context context,String event){
        if (PropertiesUtil.isLogStatisticsEnabled()) {

            LoggingUtil.d(TAG, "Log event: " + event);
            // Log the event
            final FirebaseAnalytics mFirebaseAnalytics = FirebaseAnalytics.getInstance(context);
            mFirebaseAnalytics.logEvent(event, null);
        }
    }

    public static void logScreenView(Context context, String screenName) {
        if (PropertiesUtil.isLogStatisticsEnabled()){
            LoggingUtil.d(TAG, "Log event: " + screenName);
            // Log the event
            Bundle bundle = new Bundle();
            // The screen name is sent as the single parameter screen of a generic ScreenView
            // event.
            bundle.putString("screen", screenName);
            final FirebaseAnalytics mFirebaseAnalytics = FirebaseAnalytics.getInstance(context);
            mFirebaseAnalytics.logEvent("ScreenView", bundle);
        }
    }

    public static void logEventWithParams(Context context, String event, HashMap<String, String> params) {
        if (PropertiesUtil.isLogStatisticsEnabled()) {
            LoggingUtil.d(TAG, "Log event: " + event);

            Bundle bundle = new Bundle();
            // The whole map is stored as one serializable value under params, not as separate
            // event parameters.
            bundle.putSerializable("params", params);
            // Log the event
            final FirebaseAnalytics mFirebaseAnalytics = FirebaseAnalytics.getInstance(context);
            mFirebaseAnalytics.logEvent(event, bundle);
        }
    }
}
