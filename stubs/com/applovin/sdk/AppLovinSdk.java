// Stand-in for the AppLovin SDK entry point: one instance, holding its settings and targeting data;
// it builds a new configuration on each call. The public static fields are the stand-in's settings
// (set only by tests and the launcher) for what the ad server would decide.
package com.applovin.sdk;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;

public class AppLovinSdk {
    private static final String TAG = "MAX";

    // Loads fill (onAdLoaded) when true, fail with 204 "No Fill" when false.
    public static boolean fill = true;
    // USD paid per impression.
    public static double revenue = 0.01;
    // Network name reported on each ad.
    public static String networkName = "AppLovin";
    // How long a shown fullscreen ad stays open before onAdHidden.
    public static long adDurationMillis = 30000;
    // Whether a shown rewarded ad calls onUserRewarded.
    public static boolean userEarnsReward = true;

    private static AppLovinSdk sInstance;

    private final Context context;
    private final AppLovinSdkSettings settings = new AppLovinSdkSettings();
    private final AppLovinTargetingData targetingData = new AppLovinTargetingData();

    public interface SdkInitializationListener {
        void onSdkInitialized(AppLovinSdkConfiguration configuration);
    }

    private AppLovinSdk(Context context) {
        this.context = context.getApplicationContext() != null ? context.getApplicationContext() : context;
    }

    public static synchronized AppLovinSdk getInstance(Context context) {
        if (sInstance == null) {
            sInstance = new AppLovinSdk(context);
        }
        return sInstance;
    }

    public static void initializeSdk(Context context, SdkInitializationListener listener) {
        Log.i(TAG, "initializeSdk");
        AppLovinSdk sdk = getInstance(context);
        new Handler(Looper.getMainLooper()).post(() -> listener.onSdkInitialized(sdk.getConfiguration()));
    }

    public void setMediationProvider(String provider) {
        Log.i(TAG, "setMediationProvider " + provider);
    }

    public AppLovinSdkConfiguration getConfiguration() {
        return new AppLovinSdkConfiguration(context);
    }

    public AppLovinTargetingData getTargetingData() {
        return targetingData;
    }

    public AppLovinSdkSettings getSettings() {
        return settings;
    }
}
