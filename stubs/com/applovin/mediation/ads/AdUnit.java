// Stand-in helper (not an SDK class) shared by the AppLovin MAX ad stand-ins: holds one ad unit's
// listeners, logs its parameters and delivers its loads, shows and clicks later on the main looper.
package com.applovin.mediation.ads;

import android.os.Handler;
import android.os.Looper;
import android.os.SystemClock;
import android.util.Log;

import com.applovin.mediation.MaxAd;
import com.applovin.mediation.MaxAdFormat;
import com.applovin.mediation.MaxAdListener;
import com.applovin.mediation.MaxAdRequestListener;
import com.applovin.mediation.MaxAdRevenueListener;
import com.applovin.mediation.MaxAdViewAdListener;
import com.applovin.mediation.MaxError;
import com.applovin.mediation.MaxReward;
import com.applovin.mediation.MaxRewardedAdListener;
import com.applovin.sdk.AppLovinSdk;

final class AdUnit {
    static final String TAG = "MAX";

    final String adUnitId;
    final MaxAdFormat format;
    private MaxAdListener listener;
    private MaxAdRevenueListener revenueListener;
    private MaxAdRequestListener requestListener;
    private MaxAd currentAd;
    private boolean ready;
    private boolean destroyed;

    AdUnit(String adUnitId, MaxAdFormat format) {
        this.adUnitId = adUnitId;
        this.format = format;
        log("create " + format.getLabel());
    }

    void log(String method) {
        // "<method> <adUnitId>[ <args>]"
        int space = method.indexOf(' ');
        String message = space < 0 ? method + " " + adUnitId
                : method.substring(0, space) + " " + adUnitId + method.substring(space);
        Log.i(TAG, message);
    }

    private static void post(Runnable r) {
        new Handler(Looper.getMainLooper()).post(r);
    }

    void setListener(MaxAdListener l) {
        log("setListener");
        listener = l;
    }

    void setRevenueListener(MaxAdRevenueListener l) {
        log("setRevenueListener");
        revenueListener = l;
    }

    void setRequestListener(MaxAdRequestListener l) {
        log("setRequestListener");
        requestListener = l;
    }

    /**
     * Only logged; no value is stored, whereas the SDK keeps extra parameters and applies them to
     * its ad requests.
     */
    void setExtraParameter(String key, String value) {
        log("setExtraParameter " + key + "=" + value);
    }

    void setLocalExtraParameter(String key, Object value) {
        log("setLocalExtraParameter " + key + "=" + value);
    }

    boolean isReady() {
        return ready && !destroyed;
    }

    // A load fills unless AppLovinSdk.fill is off; an ad view is displayed (and paid) on its load.
    void loadAd(boolean displayOnLoad) {
        log("loadAd");
        final boolean fill = AppLovinSdk.fill;
        final long start = SystemClock.uptimeMillis();
        post(() -> {
            if (destroyed) {
                return;
            }
            if (requestListener != null) {
                requestListener.onAdRequestStarted(adUnitId);
            }
            if (!fill) {
                ready = false;
                if (listener != null) {
                    listener.onAdLoadFailed(adUnitId, new MaxError(204, "No Fill"));
                }
                return;
            }
            MaxAd ad = new MaxAd(adUnitId, format, null, AppLovinSdk.networkName, AppLovinSdk.revenue,
                    SystemClock.uptimeMillis() - start);
            currentAd = ad;
            ready = true;
            if (listener != null) {
                listener.onAdLoaded(ad);
            }
            if (displayOnLoad) {
                if (listener != null) {
                    listener.onAdDisplayed(ad);
                }
                if (revenueListener != null) {
                    revenueListener.onAdRevenuePaid(ad);
                }
            }
        });
    }

    // Fullscreen show: displayed, paid, rewarded (rewarded ads), then hidden after the ad duration.
    void showAd(String placement, boolean rewarded) {
        String args = placement == null ? "" : " " + placement;
        if (!isReady()) {
            log("showAd" + args + " not ready");
            return;
        }
        log("showAd" + args);
        ready = false;
        final MaxAd loaded = currentAd;
        final MaxAd ad = new MaxAd(adUnitId, format, placement, loaded.getNetworkName(), loaded.getRevenue(),
                loaded.getWaterfall().getLatencyMillis());
        currentAd = ad;
        final boolean earns = AppLovinSdk.userEarnsReward;
        post(() -> {
            if (destroyed) {
                return;
            }
            if (listener != null) {
                listener.onAdDisplayed(ad);
            }
            if (revenueListener != null) {
                revenueListener.onAdRevenuePaid(ad);
            }
            // The reward is given at display time whenever AppLovinSdk.userEarnsReward is on; the
            // SDK rewards only after the viewing criteria are met.
            if (rewarded && earns && listener instanceof MaxRewardedAdListener) {
                ((MaxRewardedAdListener) listener).onUserRewarded(ad, new MaxReward());
            }
        });
        // Hidden after the fixed AppLovinSdk.adDurationMillis delay, not when the player closes
        // the ad as with the SDK.
        new Handler(Looper.getMainLooper()).postDelayed(() -> {
            if (!destroyed && listener != null) {
                listener.onAdHidden(ad);
            }
        }, AppLovinSdk.adDurationMillis);
    }

    // Stands for the player tapping the loaded/shown ad.
    void click() {
        final MaxAd ad = currentAd;
        if (ad == null || destroyed) {
            log("click no ad");
            return;
        }
        log("click");
        post(() -> {
            if (!destroyed && listener != null) {
                listener.onAdClicked(ad);
            }
        });
    }

    /**
     * Only logged; no timed reload happens, unlike SDK ad views, which refresh on their own while
     * auto refresh is on.
     */
    void setAutoRefresh(boolean on) {
        log(on ? "startAutoRefresh" : "stopAutoRefresh");
    }

    void destroy() {
        log("destroy");
        destroyed = true;
        ready = false;
    }
}
