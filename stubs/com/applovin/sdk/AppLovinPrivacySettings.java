// Stand-in for the AppLovin SDK privacy settings: keeps the user's consent.
package com.applovin.sdk;

import android.content.Context;
import android.util.Log;

public class AppLovinPrivacySettings {
    private static final String TAG = "MAX";

    private static boolean hasUserConsent;

    public static void setHasUserConsent(boolean consent, Context context) {
        Log.i(TAG, "setHasUserConsent " + consent);
        hasUserConsent = consent;
    }
}
