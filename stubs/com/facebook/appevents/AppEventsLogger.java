// Stand-in for the Facebook SDK's AppEventsLogger: logs each event it is given.
package com.facebook.appevents;

import android.content.Context;
import android.os.Bundle;
import android.util.Log;

import java.util.TreeMap;

public class AppEventsLogger {
    private static final String TAG = "Facebook";

    private AppEventsLogger() {
    }

    public static AppEventsLogger newLogger(Context context) {
        return new AppEventsLogger();
    }

    public void logEvent(String eventName, double valueToSum, Bundle parameters) {
        Log.i(TAG, "logEvent " + eventName + " " + valueToSum + " " + format(parameters));
    }

    // Bundle as {k=v, ...} with sorted keys.
    static String format(Bundle bundle) {
        if (bundle == null) {
            return "null";
        }
        TreeMap<String, Object> sorted = new TreeMap<>();
        for (String key : bundle.keySet()) {
            sorted.put(key, bundle.get(key));
        }
        return sorted.toString();
    }
}
