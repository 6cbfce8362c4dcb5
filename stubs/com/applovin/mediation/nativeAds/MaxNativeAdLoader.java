// Stand-in for the AppLovin MAX native ad loader: a load fills the view it is given per
// AppLovinSdk.fill, answered later on the main looper.
package com.applovin.mediation.nativeAds;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.os.SystemClock;
import android.util.Log;

import com.applovin.mediation.MaxAd;
import com.applovin.mediation.MaxAdFormat;
import com.applovin.mediation.MaxError;
import com.applovin.sdk.AppLovinSdk;

public class MaxNativeAdLoader {
    private static final String TAG = "MAX";

    private final String adUnitId;
    private MaxNativeAdListener listener;

    public MaxNativeAdLoader(String adUnitId, Context context) {
        this.adUnitId = adUnitId;
        Log.i(TAG, "create " + adUnitId + " NATIVE");
    }

    public void setNativeAdListener(MaxNativeAdListener listener) {
        Log.i(TAG, "setNativeAdListener " + adUnitId);
        this.listener = listener;
    }

    public void loadAd(MaxNativeAdView view) {
        Log.i(TAG, "loadAd " + adUnitId);
        final boolean fill = AppLovinSdk.fill;
        final long start = SystemClock.uptimeMillis();
        new Handler(Looper.getMainLooper()).post(() -> {
            if (listener == null) {
                return;
            }
            if (fill) {
                listener.onNativeAdLoaded(view, new MaxAd(adUnitId, MaxAdFormat.NATIVE, null,
                        AppLovinSdk.networkName, AppLovinSdk.revenue, SystemClock.uptimeMillis() - start));
            } else {
                listener.onNativeAdLoadFailed(adUnitId, new MaxError(204, "No Fill"));
            }
        });
    }

    public void destroy(MaxAd ad) {
        Log.i(TAG, "destroy " + adUnitId);
    }

    // The loader's own destroy: a load still pending no longer answers.
    public void destroy() {
        Log.i(TAG, "destroy " + adUnitId);
        listener = null;
    }
}
