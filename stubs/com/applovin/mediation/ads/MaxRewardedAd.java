// Stand-in for the AppLovin MAX rewarded ad: loads fill per AppLovinSdk.fill; a shown ad is
// displayed, paid, rewarded (per AppLovinSdk.userEarnsReward), and hidden after
// AppLovinSdk.adDurationMillis.
package com.applovin.mediation.ads;

import android.app.Activity;

import com.applovin.mediation.MaxAdFormat;
import com.applovin.mediation.MaxAdRevenueListener;
import com.applovin.mediation.MaxRewardedAdListener;

public class MaxRewardedAd {
    private final AdUnit unit;

    private MaxRewardedAd(String adUnitId) {
        unit = new AdUnit(adUnitId, MaxAdFormat.REWARDED);
    }

    // A new object on each call (no cache).
    public static MaxRewardedAd getInstance(String adUnitId, Activity activity) {
        return new MaxRewardedAd(adUnitId);
    }

    public void setListener(MaxRewardedAdListener listener) {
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

    public void showAd(String placement) {
        unit.showAd(placement, true);
    }

    public void showAd(String placement, Activity activity) {
        unit.showAd(placement, true);
    }
}
