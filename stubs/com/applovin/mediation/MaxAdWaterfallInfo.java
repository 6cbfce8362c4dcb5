// Stand-in for the AppLovin MAX waterfall info: the ad that loaded and how long the load took.
package com.applovin.mediation;

public class MaxAdWaterfallInfo {
    private final MaxAd loadedAd;
    private final long latencyMillis;

    MaxAdWaterfallInfo(MaxAd loadedAd, long latencyMillis) {
        this.loadedAd = loadedAd;
        this.latencyMillis = latencyMillis;
    }

    public MaxAd getLoadedAd() {
        return loadedAd;
    }

    public long getLatencyMillis() {
        return latencyMillis;
    }
}
