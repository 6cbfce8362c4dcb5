// Stand-in for the Adjust SDK's entry point: logs what it is handed and delivers attributions
// (standing for Adjust's server) to the listener of the config given to initSdk.
package com.adjust.sdk;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;

import java.util.TreeMap;

public class Adjust {
    private static final String TAG = "Adjust";
    private static AdjustConfig config;

    public static void initSdk(AdjustConfig adjustConfig) {
        config = adjustConfig;
        Log.i(TAG, "initSdk " + adjustConfig.appToken + " " + adjustConfig.environment);
    }

    public static void onResume() {
        Log.i(TAG, "onResume");
    }

    public static void onPause() {
        Log.i(TAG, "onPause");
    }

    public static void trackEvent(AdjustEvent event) {
        StringBuilder sb = new StringBuilder("trackEvent ").append(event.eventToken);
        if (event.currency != null) {
            sb.append(" revenue=").append(event.revenue).append(' ').append(event.currency);
        }
        if (!event.partnerParameters.isEmpty()) {
            sb.append(" partner=").append(new TreeMap<>(event.partnerParameters));
        }
        Log.i(TAG, sb.toString());
    }

    public static void trackAdRevenue(AdjustAdRevenue adRevenue) {
        StringBuilder sb = new StringBuilder("trackAdRevenue ").append(adRevenue.source);
        if (adRevenue.currency != null) {
            sb.append(" revenue=").append(adRevenue.revenue).append(' ').append(adRevenue.currency);
        }
        if (adRevenue.network != null) {
            sb.append(" network=").append(adRevenue.network);
        }
        if (adRevenue.unit != null) {
            sb.append(" unit=").append(adRevenue.unit);
        }
        if (adRevenue.placement != null) {
            sb.append(" placement=").append(adRevenue.placement);
        }
        Log.i(TAG, sb.toString());
    }

    // The context is only used by the real SDK to store the token; neither is kept here.
    public static void setPushToken(String token, Context context) {
        Log.i(TAG, "setPushToken " + token);
    }

    // Setting (tests / launcher only): stands for Adjust's server sending an attribution. It is
    // posted to the listener of the config given to initSdk; without one nothing happens.
    public static void deliverAttribution(AdjustAttribution attribution) {
        AdjustConfig current = config;
        if (current == null || current.attributionListener == null) {
            return;
        }
        OnAttributionChangedListener listener = current.attributionListener;
        new Handler(Looper.getMainLooper()).post(() -> listener.onAttributionChanged(attribution));
    }
}
