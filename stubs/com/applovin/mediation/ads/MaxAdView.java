// Stand-in for the AppLovin MAX ad view (banner / MREC): a real FrameLayout; a load that fills is
// displayed at once (onAdLoaded, onAdDisplayed, onAdRevenuePaid). Auto refresh is only a flag here.
package com.applovin.mediation.ads;

import android.content.Context;
import android.widget.FrameLayout;

import com.applovin.mediation.MaxAdFormat;
import com.applovin.mediation.MaxAdRequestListener;
import com.applovin.mediation.MaxAdRevenueListener;
import com.applovin.mediation.MaxAdViewAdListener;

public class MaxAdView extends FrameLayout {
    private final AdUnit unit;

    public MaxAdView(String adUnitId, Context context) {
        this(adUnitId, MaxAdFormat.BANNER, context);
    }

    public MaxAdView(String adUnitId, MaxAdFormat format, Context context) {
        super(context);
        unit = new AdUnit(adUnitId, format);
    }

    public void setListener(MaxAdViewAdListener listener) {
        unit.setListener(listener);
    }

    public void setRevenueListener(MaxAdRevenueListener listener) {
        unit.setRevenueListener(listener);
    }

    public void setRequestListener(MaxAdRequestListener listener) {
        unit.setRequestListener(listener);
    }

    public void setExtraParameter(String key, String value) {
        unit.setExtraParameter(key, value);
    }

    public void setLocalExtraParameter(String key, Object value) {
        unit.setLocalExtraParameter(key, value);
    }

    /**
     * A filled load only fires callbacks; no creative is added to this view, unlike the SDK, which
     * renders the ad inside it.
     */
    public void loadAd() {
        unit.loadAd(true);
    }

    public void startAutoRefresh() {
        unit.setAutoRefresh(true);
    }

    public void stopAutoRefresh() {
        unit.setAutoRefresh(false);
    }

    public void click() {
        unit.click();
    }

    public void destroy() {
        unit.destroy();
    }
}
