// Stand-in for an AppLovin MAX ad: a plain holder of what the stand-in SDK filled.
package com.applovin.mediation;

/**
 * A plain class with a public constructor here, whereas AppLovin's MaxAd is an interface the SDK
 * implements.
 */
public class MaxAd {
    private final String adUnitId;
    private final MaxAdFormat format;
    private final String placement;
    private final String networkName;
    private final double revenue;
    private final MaxAdWaterfallInfo waterfall;

    public MaxAd(String adUnitId, MaxAdFormat format, String placement, String networkName,
                 double revenue, long latencyMillis) {
        this.adUnitId = adUnitId;
        this.format = format;
        this.placement = placement;
        this.networkName = networkName;
        this.revenue = revenue;
        this.waterfall = new MaxAdWaterfallInfo(this, latencyMillis);
    }

    public String getAdUnitId() {
        return adUnitId;
    }

    public MaxAdFormat getFormat() {
        return format;
    }

    public String getPlacement() {
        return placement;
    }

    public String getNetworkName() {
        return networkName;
    }

    public double getRevenue() {
        return revenue;
    }

    public MaxAdWaterfallInfo getWaterfall() {
        return waterfall;
    }
}
