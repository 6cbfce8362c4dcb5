// Stand-in for the AppLovin SDK settings: keeps what it is set to.
package com.applovin.sdk;

import android.util.Log;

import java.util.HashMap;
import java.util.Map;

public class AppLovinSdkSettings {
    private static final String TAG = "MAX";

    private boolean muted;
    private boolean verboseLogging;
    private final Map<String, String> extraParameters = new HashMap<>();

    AppLovinSdkSettings() {
    }

    public void setMuted(boolean muted) {
        Log.i(TAG, "setMuted " + muted);
        this.muted = muted;
    }

    public void setExtraParameter(String key, String value) {
        Log.i(TAG, "setExtraParameter " + key + "=" + value);
        extraParameters.put(key, value);
    }

    public void setVerboseLogging(boolean verboseLogging) {
        Log.i(TAG, "setVerboseLogging " + verboseLogging);
        this.verboseLogging = verboseLogging;
    }
}
