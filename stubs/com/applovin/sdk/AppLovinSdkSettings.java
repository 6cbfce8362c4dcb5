// Stand-in for the AppLovin SDK settings: logs what it is set to.
package com.applovin.sdk;

import android.util.Log;

public class AppLovinSdkSettings {
    private static final String TAG = "MAX";

    AppLovinSdkSettings() {
    }

    public void setMuted(boolean muted) {
        Log.i(TAG, "setMuted " + muted);
    }

    public void setExtraParameter(String key, String value) {
        Log.i(TAG, "setExtraParameter " + key + "=" + value);
    }

    public void setVerboseLogging(boolean verboseLogging) {
        Log.i(TAG, "setVerboseLogging " + verboseLogging);
    }
}
