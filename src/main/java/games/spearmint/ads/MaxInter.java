/*
 * Wraps one interstitial ad unit. loadAd creates the ad object on its first call, optionally after
 * an Amazon bid request, and reloads it on later calls. show displays the ad once it is ready, and
 * the listener sets the retry and reload timing. Every load outcome clears the AdsManager's
 * queuedAdLoadingRunning flag and re-runs its queue, and delayed reloads set pendingAdLoading
 * before re-running that same queue. Load and impression times are saved in preferences for each
 * ad unit, and s_Revenue holds the revenue of the last loaded ad until it is shown.
 */
package games.spearmint.ads;

import android.app.Activity;
import android.content.SharedPreferences;
import android.os.Handler;
import android.os.Looper;
import android.os.SystemClock;
import android.text.TextUtils;

import com.amazon.device.ads.AdError;
import com.amazon.device.ads.DTBAdCallback;
import com.amazon.device.ads.DTBAdRequest;
import com.amazon.device.ads.DTBAdResponse;
import com.amazon.device.ads.DTBAdSize;
import com.applovin.mediation.MaxAd;
import com.applovin.mediation.MaxAdListener;
import com.applovin.mediation.MaxAdWaterfallInfo;
import com.applovin.mediation.MaxError;
import com.applovin.mediation.ads.MaxInterstitialAd;

import java.util.concurrent.TimeUnit;

public class MaxInter
{
    /**
     * Static, so it is shared by every MaxInter instance: each load overwrites it and each show
     * sets it back to 0.
     */
    public static double s_Revenue = 0;

    /**
     * Exponent for the retry backoff; it is reset to 1 on every successful load.
     */
    private int retryCount = 1;
    /**
     * Set by show and read in onAdHidden to decide whether onUserRewarded fires as well.
     */
    private boolean isRvImpression = false;
    private MaxInterstitialAd mMaxInter = null;
    private AdCallbacks mAdCallbacks = null;
    private long mLastLoadedTime = 0;
    private long mLastImpressionTime = 0;
    private final AdCallbacks.AdFormat adFormat = AdCallbacks.AdFormat.INTER;
    private final AdCallbacks.AdMediation adMediation = AdCallbacks.AdMediation.MAX;
    private final String adFormatKey = "max_inter";
    private final String mAdUnitId;
    private final String mApsAdUnitId;
    /**
     * Blocks overlapping requests; it is set before each request and cleared by each listener
     * outcome and by show.
     */
    private boolean loading = false;
    /**
     * Set true when a delayed reload fires, just before the manager's queue runs; nothing in this
     * class resets it.
     */
    public boolean pendingAdLoading = false;
    /**
     * Uses the main looper, so delayed reloads run on the UI thread and destroy can cancel them
     * all in one call.
     */
    private final Handler handler = new Handler(Looper.getMainLooper());
    /**
     * Seconds to wait after the ad closes before the next load is queued.
     */
    public int adReloadDelay = 5;

    public MaxInter(final String adUnitId, final String apsAdUnitId, final AdCallbacks adCallbacks)
    {
        mAdUnitId = adUnitId;
        mApsAdUnitId = apsAdUnitId;
        mAdCallbacks = adCallbacks;
    }

    /**
     * Returns at once while a request is in flight or when there is no AdsManager. Once the ad
     * object exists, only an ad that is not ready is reloaded, so a ready ad is kept rather than
     * replaced.
     */
    public void loadAd()
    {
        if (loading)
        {
            return;
        }

        final AdsManager adsManager = AdsManager.getInstance();
        if (adsManager == null)
        {
            return;
        }

        final Activity activity = adsManager.getActivity();
        if (mMaxInter != null)
        {
            if (!mMaxInter.isReady())
            {
                loading = true;
                AdsUtils.log("Max Inter loadAd");
                setCeilingPrice(adsManager);
                mMaxInter.loadAd();
            }

            return;
        }

        // Runs only on the first call: it restores the saved times under keys built from the
        // format key, a suffix and the ad unit id, for example "max_inter_load_time_" followed by
        // the id.
        final SharedPreferences sharedPreferences = adsManager.getPreferences();
        mLastLoadedTime = sharedPreferences.getLong(adFormatKey + "_load_time_" + mAdUnitId, 0);
        mLastImpressionTime = sharedPreferences.getLong(adFormatKey + "_impression_time_" + mAdUnitId, 0);
        loading = true;
        AdsUtils.log("Max Inter loadAd First");
        mMaxInter = new MaxInterstitialAd(mAdUnitId, activity);
        mMaxInter.setListener(new MaxAdListener()
        {
            @Override
            public void onAdLoaded(MaxAd ad)
            {
                final MaxAdWaterfallInfo waterfallInfo = ad.getWaterfall();
                if (waterfallInfo != null)
                {
                    AdsUtils.log("Waterfall X Network Name: " + waterfallInfo.getLoadedAd().getNetworkName());
                    AdsUtils.log("Waterfall X latency was: " + waterfallInfo.getLatencyMillis() + " milliseconds");
                }

                final AdsManager adsManager = AdsManager.getInstance();
                if (adsManager == null) return;

                // A success resets the backoff, so the next failure waits 4 s again.
                retryCount = 1;
                s_Revenue = ad.getRevenue();
                mLastLoadedTime = SystemClock.elapsedRealtime();
                adsManager.getPreferencesEditor().putLong(adFormatKey + "_load_time_" + mAdUnitId, mLastLoadedTime).apply();
                loading = false;
                // The callbacks learn about the ad before the manager's queue is released for its
                // next load.
                mAdCallbacks.onAdReady(adMediation, adFormat, mAdUnitId);
                handleAdLoadResponse();
                AdsUtils.log("Max Inter onAdLoaded " + (s_Revenue * 1000));
            }

            @Override
            public void onAdHidden(MaxAd ad)
            {
                AdsUtils.log("Max Inter onAdHidden");
                loading = false;
                mAdCallbacks.onAdHidden(adMediation, adFormat, mAdUnitId);
                if (isRvImpression)
                {
                    mAdCallbacks.onUserRewarded(adMediation, adFormat, mAdUnitId);
                }
                // With the default adReloadDelay of 5, the next load is queued 5000 ms after the
                // ad closes.
                scheduleAdReloading(adReloadDelay * 1000L);
            }

            @Override
            public void onAdClicked(MaxAd ad)
            {
                if (mAdCallbacks != null) mAdCallbacks.onAdClicked(adMediation, adFormat, mAdUnitId);
            }

            @Override
            public void onAdLoadFailed(String adUnitId, MaxError error)
            {
                loading = false;
                retryCount++;
                // Exponential backoff capped at 2^7 seconds. The first failure raises retryCount
                // to 2 and waits 4 s, then 8, 16, 32 and 64 s, and from the sixth failure on it
                // waits 128 s.
                long delayMillis = TimeUnit.SECONDS.toMillis((long) Math.pow(2, Math.min(7, retryCount)));
                // The queue is released at once, even though this unit's own retry waits for the
                // delay.
                handleAdLoadResponse();
                scheduleAdReloading(delayMillis);
                AdsUtils.log("Max Inter onAdLoadFailed: " + error.getCode() + " retry: " + retryCount);
            }

            @Override
            public void onAdDisplayFailed(MaxAd ad, MaxError error)
            {
                loading = false;
                mAdCallbacks.onAdDisplayFailed(adMediation, adFormat, mAdUnitId);
                // A display failure retries after a fixed 1 second, with no backoff.
                scheduleAdReloading(1000);
                AdsUtils.log("Max Inter onAdDisplayFailed: " + error.getCode());
            }

            @Override
            public void onAdDisplayed(MaxAd ad) {}
        });
        mMaxInter.setRevenueListener(adsManager.getMaxAdRevenueListener());
        // The ceiling is set before the first request; later reloads set it again in loadAd.
        setCeilingPrice(adsManager);

        // If pub didn't setup APS, load the mediation ad directly
        if (TextUtils.isEmpty(mApsAdUnitId))
        {
            mMaxInter.loadAd();
            return;
        }

        // Otherwise, fetch APS ad first and load the mediation ad in the callback
        final DTBAdSize adSize = new DTBAdSize.DTBVideo(320, 480, mApsAdUnitId);
        final DTBAdRequest adLoader = new DTBAdRequest();
        adLoader.setSizes(adSize);
        // The mediation load starts in both callbacks, either with the bid response attached or
        // with the error attached, so it always follows the bid request.
        adLoader.loadAd(new DTBAdCallback()
        {
            @Override
            public void onSuccess(final DTBAdResponse dtbAdResponse)
            {
                mMaxInter.setLocalExtraParameter("amazon_ad_response", dtbAdResponse);
                mMaxInter.loadAd();
            }

            @Override
            public void onFailure(final AdError adError)
            {
                mMaxInter.setLocalExtraParameter("amazon_ad_error", adError);
                mMaxInter.loadAd();
            }
        });
    }

    /**
     * Returns false and changes nothing when there is no manager or the ad is not ready.
     */
    public boolean show(String placement, boolean rvImpression, Activity activity)
    {
        final AdsManager adsManager = AdsManager.getInstance();
        if (adsManager == null)
        {
            return false;
        }

        if (isReady())
        {
            AdsUtils.log("Max Inter showAd " + (s_Revenue * 1000));
            isRvImpression = rvImpression;
            loading = false;
            mMaxInter.showAd(placement, activity);
            // The impression time is taken after showAd and written to preferences with apply.
            mLastImpressionTime = SystemClock.elapsedRealtime();
            adsManager.getPreferencesEditor().putLong(adFormatKey + "_impression_time_" + mAdUnitId, mLastImpressionTime).apply();
            // Revenue is cleared so that it only ever describes an ad that has loaded and not yet
            // been shown.
            s_Revenue = 0;
            adsManager.sendAdEvent("interstitial_ad_view", null);
            return true;
        }
        return false;
    }

    public boolean isReady()
    {
        return mMaxInter != null && mMaxInter.isReady();
    }

    public void destroy()
    {
        // Pending reloads are cancelled first, so that none of them runs against the destroyed ad.
        handler.removeCallbacksAndMessages(null);

        if (mMaxInter != null)
        {
            mMaxInter.destroy();
        }
    }

    private void setCeilingPrice(final AdsManager adsManager)
    {
        final double historicalHighestCPM = AdsUtils.getHistoricalHighestCPM(adsManager.getSharedPreferences(), AdsUtils.ECPM_HISTORY_INTER);
        // Skips the ceiling when the history gives no meaningful price (below 0.01).
        if (historicalHighestCPM < 0.01f) return;

        // Example: a historical high of 2.0 gives a ceiling of 3.0.
        final double ceiling = historicalHighestCPM * 1.5;
        // The ceiling is passed as a decimal string in the ad's extra parameters.
        mMaxInter.setExtraParameter("mCv4b", String.valueOf(ceiling));
        AdsUtils.log("Inter setCeilingPrice: " + " - " + historicalHighestCPM + " " + ceiling);
    }

    /**
     * Marks the manager's current queued load as finished and lets the manager start the next one;
     * it is called after both success and failure.
     */
    private void handleAdLoadResponse()
    {
        final AdsManager adsManager = AdsManager.getInstance();
        if (adsManager == null) return;

        adsManager.queuedAdLoadingRunning = false;
        adsManager.executeQueuedAdLoading();
    }

    /**
     * Does not load directly: after the delay it marks this unit as pending and hands control to
     * the manager's queue.
     */
    private void scheduleAdReloading(final long delayMillis)
    {
        handler.postDelayed(() ->
        {
            final AdsManager adsManager = AdsManager.getInstance();
            if (adsManager == null) return;

            pendingAdLoading = true;
            adsManager.executeQueuedAdLoading();
        }, delayMillis);
    }
}
