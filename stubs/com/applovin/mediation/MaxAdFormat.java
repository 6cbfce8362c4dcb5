// Stand-in for the AppLovin MAX ad format: label and size; the adaptive banner height follows a
// plain rule (round(width * 50 / 320) clamped to 50..90 dp).
package com.applovin.mediation;

import android.content.Context;
import android.util.DisplayMetrics;

import com.applovin.sdk.AppLovinSdkUtils;

public final class MaxAdFormat {
    public static final MaxAdFormat BANNER = new MaxAdFormat("BANNER", 320, 50);
    public static final MaxAdFormat MREC = new MaxAdFormat("MREC", 300, 250);
    public static final MaxAdFormat INTERSTITIAL = new MaxAdFormat("INTER", 0, 0);
    public static final MaxAdFormat REWARDED = new MaxAdFormat("REWARDED", 0, 0);
    // The format of ads from MaxNativeAdLoader.
    public static final MaxAdFormat NATIVE = new MaxAdFormat("NATIVE", 0, 0);

    private final String label;
    private final int width;
    private final int height;

    private MaxAdFormat(String label, int width, int height) {
        this.label = label;
        this.width = width;
        this.height = height;
    }

    public String getLabel() {
        return label;
    }

    public AppLovinSdkUtils.Size getSize() {
        return new AppLovinSdkUtils.Size(width, height);
    }

    // For the screen width in dp.
    public AppLovinSdkUtils.Size getAdaptiveSize(Context context) {
        DisplayMetrics dm = context.getResources().getDisplayMetrics();
        return getAdaptiveSize(Math.round(dm.widthPixels / dm.density), context);
    }

    public AppLovinSdkUtils.Size getAdaptiveSize(int widthDp, Context context) {
        if (this != BANNER) {
            return getSize();
        }
        int h = Math.max(50, Math.min(90, Math.round(widthDp * 50f / 320f)));
        return new AppLovinSdkUtils.Size(widthDp, h);
    }

    @Override
    public String toString() {
        return label;
    }
}
