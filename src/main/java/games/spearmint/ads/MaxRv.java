/*
 * Manages one AppLovin MAX rewarded ad unit, with an optional Amazon APS video bid attached before
 * the first load. The first loadAd creates the ad and its listener, and later calls only reload
 * when nothing is ready. The loading flag blocks overlapping requests until a load, hide or
 * failure callback clears it. Load and impression times are stored in AdsManager preferences under
 * keys built from "rv" and the ad unit id. After each load result AdsManager's queue is released
 * and re-run. After a failure or a closed ad, a delayed task on the main-thread handler marks
 * pendingAdLoading and asks AdsManager to load again, while mRewardConsumed lets the reward reach
 * the callbacks once per show.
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
import com.applovin.mediation.MaxError;
import com.applovin.mediation.MaxReward;
import com.applovin.mediation.MaxRewardedAdListener;
import com.applovin.mediation.ads.MaxRewardedAd;

import java.util.concurrent.TimeUnit;

public class MaxRv {
    private MaxRewardedAd mMaxRv = null;
    private AdCallbacks mAdCallbacks = null;
    private final String mAdUnitId;
    private final String mApsAdUnitId;
    private long mLastLoadedTime = 0;
    /**
     * Set in show and compared in onAdHidden to decide whether the ad stayed open more than 20
     * seconds.
     */
    private long mLastImpressionTime = 0;
    /**
     * Reset to false by show and set by handleOnUserRewarded, so a reward from onUserRewarded and
     * one from onAdHidden are not both delivered for the same show.
     */
    private boolean mRewardConsumed = false;
    private final AdCallbacks.AdFormat adFormat = AdCallbacks.AdFormat.RV;
    private final AdCallbacks.AdMediation adMediation = AdCallbacks.AdMediation.MAX;
    private final String adFormatKey = "rv";
    /**
     * Number of load failures since the last success; onAdLoaded resets it and onAdLoadFailed uses
     * it for the retry delay.
     */
    private int retryCount;
    /**
     * Static, so it holds the revenue of the most recently loaded rewarded ad across all
     * instances.
     */
    public static double s_Revenue;
    private boolean loading = false;
    /**
     * Set to true by the delayed reload task before AdsManager.executeQueuedAdLoading runs; this
     * class never sets it back to false.
     */
    public boolean pendingAdLoading = false;
    private final Handler handler = new Handler(Looper.getMainLooper());
    public MaxRv(String adUnitId, String apsAdUnitId, AdCallbacks adCallbacks) {
        mAdUnitId = adUnitId;
        mApsAdUnitId = apsAdUnitId;
        mAdCallbacks = adCallbacks;
    }

    public void loadAd() {
        if(loading)
            return;
        AdsManager adsManager = AdsManager.getInstance();
        if (adsManager == null) return;

        Activity activity = adsManager.getActivity();
        // Later calls reuse the ad object: they reload only when it is not ready, and leave
        // loading false when an ad is already waiting.
        if (mMaxRv != null) {
            if (!mMaxRv.isReady()) {
                loading = true;
                setCeilingPrice(adsManager);
                mMaxRv.loadAd();
            }
            return;
        }

        loading = true;
        SharedPreferences sharedPreferences = adsManager.getPreferences();
        // Restore the persisted times on the first load so the values carry over to a new MaxRv
        // instance.
        mLastLoadedTime = sharedPreferences.getLong(adFormatKey + "_load_time_" + mAdUnitId, 0);
        mLastImpressionTime = sharedPreferences.getLong(adFormatKey + "_impression_time_" + mAdUnitId, 0);

        mMaxRv = MaxRewardedAd.getInstance(mAdUnitId, activity);
        mMaxRv.setListener(new MaxRewardedAdListener() {
            @Override
            public void onUserRewarded(MaxAd maxAd, MaxReward maxReward) {
                handleOnUserRewarded();
            }

            @Override
            public void onAdLoaded(MaxAd maxAd) {
                AdsManager adsManager = AdsManager.getInstance();
                if (adsManager == null) return;
                retryCount = 0;
                s_Revenue = maxAd.getRevenue();
                mLastLoadedTime = SystemClock.elapsedRealtime();
                adsManager.getPreferencesEditor().putLong(adFormatKey + "_load_time_" + mAdUnitId, mLastLoadedTime).apply();
                mAdCallbacks.onAdReady(adMediation, adFormat, mAdUnitId);
                loading = false;
                // loading is cleared first, otherwise a loadAd call made while the queue runs
                // would return early.
                handleAdLoadResponse();
            }

            @Override
            public void onAdHidden(MaxAd maxAd) {
                loading = false;
                mAdCallbacks.onAdHidden(adMediation, adFormat, mAdUnitId);
                // Counts as rewarded if more than 20000 ms passed since show. For example, shown
                // at 100000 and hidden at 125000 gives 25000, so the reward is sent unless
                // onUserRewarded already sent it; hidden at 110000 sends nothing here.
                boolean shownLongEnough = (SystemClock.elapsedRealtime() - mLastImpressionTime) > 20000;
                if (shownLongEnough)
                    handleOnUserRewarded();
                scheduleAdReloading(1000);
            }

            @Override
            public void onAdClicked(MaxAd maxAd) {
                if (mAdCallbacks != null)
                    mAdCallbacks.onAdClicked(adMediation, adFormat, mAdUnitId);
            }

            @Override
            public void onAdLoadFailed(String adUnitId, MaxError maxError) {
                loading = false;
                //  Reload with exponential delay
                retryCount++;
                // Delay is 2^min(6, retryCount) seconds: 2 s after the first failure, 4 s after
                // the second, and capped at 64 s from the sixth on.
                long delayMillis = TimeUnit.SECONDS.toMillis((long) Math.pow(2, Math.min(6, retryCount)));
                handleAdLoadResponse();
                scheduleAdReloading(delayMillis);
            }

            @Override
            public void onAdDisplayFailed(MaxAd maxAd, MaxError maxError) {
                loading = false;
                mAdCallbacks.onAdDisplayFailed(adMediation, adFormat, mAdUnitId);
                scheduleAdReloading(1000);
            }

            @Override
            public void onAdDisplayed(MaxAd maxAd) {
                //  do nothing
            }
        });

        mMaxRv.setRevenueListener(adsManager.getMaxAdRevenueListener());
        setCeilingPrice(adsManager);

        //  Load ad
        if (TextUtils.isEmpty(mApsAdUnitId)) {
            // Without an APS unit id the MAX request goes out directly.
            mMaxRv.loadAd();
        } else {
            DTBAdRequest request = new DTBAdRequest();
            // Otherwise a 320x480 APS video bid is requested first; on success the response, on
            // failure the error, is attached as a local extra parameter and the MAX load starts
            // either way.
            request.setSizes(new DTBAdSize.DTBVideo(320, 480, mApsAdUnitId));
            request.loadAd(new DTBAdCallback() {
                @Override
                public void onFailure(AdError adError) {
                    mMaxRv.setLocalExtraParameter("amazon_ad_error", adError);
                    mMaxRv.loadAd();
                }

                @Override
                public void onSuccess(DTBAdResponse dtbAdResponse) {
                    mMaxRv.setLocalExtraParameter("amazon_ad_response", dtbAdResponse);
                    mMaxRv.loadAd();
                }
            });
        }
    }

    public boolean show(String placement, Activity activity) {
        // Returns false without showing when no ad is ready or AdsManager is gone; otherwise it
        // clears the reward flag, shows, and records the impression time in memory and in
        // preferences.
        if (isReady()) {
            AdsManager adsManager = AdsManager.getInstance();
            if (adsManager == null) return false;
            loading = false;
            mRewardConsumed = false;
            mMaxRv.showAd(placement, activity);
            mLastImpressionTime = SystemClock.elapsedRealtime();
            AdsUtils.log(adFormatKey + "_impression_time_" + mAdUnitId);
            adsManager.getPreferencesEditor().putLong(adFormatKey + "_impression_time_" + mAdUnitId, mLastImpressionTime).apply();
            adsManager.sendAdEvent("rewarded_ad_view", null);
            return true;
        }

        return false;
    }

    public boolean isReady() {
        return (mMaxRv != null && mMaxRv.isReady());
    }

    private void handleOnUserRewarded() {
        if (!mRewardConsumed) {
            mRewardConsumed = true;
            mAdCallbacks.onUserRewarded(adMediation, adFormat, mAdUnitId);
        }
    }

    /**
     * Only cancels delayed reload tasks queued on the handler.
     */
    public void destroy() {
        handler.removeCallbacksAndMessages(null);
    }

    /**
     * Sets a price parameter at 1.5 times the highest recorded rewarded CPM, and a history below
     * 0.01 sets nothing. For example, a highest CPM of 2.0 sends "3.0".
     */
    private void setCeilingPrice(AdsManager adsManager) {
        double highestPrice = AdsUtils.getHistoricalHighestCPM(adsManager.getSharedPreferences(), AdsUtils.ECPM_HISTORY_RV);
        if(highestPrice < 0.01f)
            return;
        double price = highestPrice * 1.5f;
        mMaxRv.setExtraParameter("mCv4b", String.valueOf(price));
        AdsUtils.log("RV setCeilingPrice: " + " - " + highestPrice + " " + price);
    }

    /**
     * Called after each load result: clears AdsManager's queuedAdLoadingRunning flag and lets it
     * start the next queued load.
     */
    private void handleAdLoadResponse() {
        AdsManager adsManager = AdsManager.getInstance();
        if (adsManager == null) return;
        adsManager.queuedAdLoadingRunning = false;
        adsManager.executeQueuedAdLoading();
    }

    /**
     * Posts to the main-thread handler, so destroy can cancel it. It does not call loadAd itself
     * but sets pendingAdLoading and leaves the load to AdsManager's queue.
     */
    private void scheduleAdReloading(long delay) {
        handler.postDelayed(() -> {
            AdsManager adsManager = AdsManager.getInstance();
            if (adsManager == null) return;

            pendingAdLoading = true;
            adsManager.executeQueuedAdLoading();
        }, delay);
    }
}
