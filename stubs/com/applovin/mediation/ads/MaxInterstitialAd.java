// Stand-in for the AppLovin MAX interstitial ad: loads fill per AppLovinSdk.fill; a shown ad is
// displayed, paid, and hidden after AppLovinSdk.adDurationMillis.
package com.applovin.mediation.ads;

import android.app.Activity;

import com.applovin.mediation.MaxAdFormat;
import com.applovin.mediation.MaxAdListener;
import com.applovin.mediation.MaxAdRevenueListener;

public class MaxInterstitialAd {
    private final AdUnit unit;

    public MaxInterstitialAd(String adUnitId, Activity activity) {
        unit = new AdUnit(adUnitId, MaxAdFormat.INTERSTITIAL);
    }

    public void setListener(MaxAdListener listener) {
        unit.setListener(listener);
    }

    public void setRevenueListener(MaxAdRevenueListener listener) {
        unit.setRevenueListener(listener);
    }

    public void setExtraParameter(String key, String value) {
        unit.setExtraParameter(key, value);
    }

    public void setLocalExtraParameter(String key, Object value) {
        unit.setLocalExtraParameter(key, value);
    }

    public void loadAd() {
        unit.loadAd(false);
    }

    public boolean isReady() {
        return unit.isReady();
    }

    /**
     * Nothing appears on screen here: both show calls only fire callbacks, ignoring any activity,
     * while the SDK presents a fullscreen ad.
     */
    public void showAd() {
        unit.showAd(null, false);
    }

    public void showAd(String placement, Activity activity) {
        unit.showAd(placement, false);
    }

    public void destroy() {
        unit.destroy();
    }
}
