// Stand-in for Amazon APS registration: keeps the app id and logs the settings it is given.
package com.amazon.device.ads;

import android.content.Context;
import android.util.Log;

import java.util.Arrays;

/**
 * Logs each call and keeps the app id; unlike the Amazon SDK, it initializes nothing and ignores
 * the context.
 */
public class AdRegistration {
    private static final String TAG = "APS";

    private static AdRegistration sInstance;

    private final String appId;

    private AdRegistration(String appId) {
        this.appId = appId;
    }

    public static synchronized AdRegistration getInstance(String appId, Context context) {
        Log.i(TAG, "getInstance " + appId);
        if (sInstance == null || !sInstance.appId.equals(appId)) {
            sInstance = new AdRegistration(appId);
        }
        return sInstance;
    }

    public static void setAdNetworkInfo(DTBAdNetworkInfo info) {
        Log.i(TAG, "setAdNetworkInfo " + info);
    }

    public static void setMRAIDSupportedVersions(String[] versions) {
        Log.i(TAG, "setMRAIDSupportedVersions " + Arrays.toString(versions));
    }

    public static void setMRAIDPolicy(MRAIDPolicy policy) {
        Log.i(TAG, "setMRAIDPolicy " + policy);
    }
}
