// Stand-in for Firebase Analytics: logs each event with its parameters (keys sorted).
package com.google.firebase.analytics;

import android.content.Context;
import android.os.Bundle;
import android.util.Log;

import java.util.TreeMap;

public class FirebaseAnalytics {
    private static final String TAG = "FirebaseAnalytics";
    private static FirebaseAnalytics instance;

    public static class Param {
        public static final String AD_FORMAT = "ad_format";
        public static final String AD_PLATFORM = "ad_platform";
        public static final String AD_SOURCE = "ad_source";
        public static final String AD_UNIT_NAME = "ad_unit_name";
        public static final String CURRENCY = "currency";
        public static final String VALUE = "value";
    }

    public static class Event {
        public static final String AD_IMPRESSION = "ad_impression";
    }

    private FirebaseAnalytics() {
    }

    // The context is not kept, so the singleton never holds an Activity.
    public static synchronized FirebaseAnalytics getInstance(Context context) {
        if (instance == null) {
            instance = new FirebaseAnalytics();
        }
        return instance;
    }

    /**
     * Only logs the flag; the real method turns collection on or off.
     */
    public void setAnalyticsCollectionEnabled(boolean enabled) {
        Log.i(TAG, "setAnalyticsCollectionEnabled " + enabled);
    }

    @SuppressWarnings("deprecation")
    public void logEvent(String name, Bundle params) {
        TreeMap<String, Object> sorted = new TreeMap<>();
        if (params != null) {
            for (String key : params.keySet()) {
                sorted.put(key, params.get(key));
            }
        }
        Log.i(TAG, "logEvent " + name + " " + sorted);
    }
}
