// Stand-in for the AppLovin SDK privacy settings: logs the user's consent.
package com.applovin.sdk;

import android.content.Context;
import android.util.Log;

public class AppLovinPrivacySettings {
    private static final String TAG = "MAX";

    public static void setHasUserConsent(boolean consent, Context context) {
        Log.i(TAG, "setHasUserConsent " + consent);
    }
}
