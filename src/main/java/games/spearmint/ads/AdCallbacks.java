package games.spearmint.ads;

/**
 * What the ad units report back to their owner. Each callback gets the mediation, the format and the
 * ad unit id.
 */
public interface AdCallbacks {
    enum AdFormat { BANNER, MREC, INTER, RV }

    enum AdMediation { MAX }

    void onAdReady(AdMediation adMediation, AdFormat adFormat, String adUnitId);

    void onAdHidden(AdMediation adMediation, AdFormat adFormat, String adUnitId);

    void onUserRewarded(AdMediation adMediation, AdFormat adFormat, String adUnitId);

    void onAdClicked(AdMediation adMediation, AdFormat adFormat, String adUnitId);

    void onAdDisplayFailed(AdMediation adMediation, AdFormat adFormat, String adUnitId);

    void onAdDisplaySuccess(AdMediation adMediation, AdFormat adFormat, String adUnitId);
}
