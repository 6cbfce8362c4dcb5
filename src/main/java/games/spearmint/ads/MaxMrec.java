/*
 * Wraps one MREC ad view that loads while hidden and is shown on demand in the manager's ad frame
 * layout. loadAd builds the view on its first call through create, optionally after an Amazon bid
 * request, and reloads it on later calls. The listener marks an ad ready only when the view is not
 * on screen, hiding it and stopping auto refresh so that it waits for show. The ready, loading and
 * showing flags together decide whether a load or a show is allowed. Each load outcome releases
 * the AdsManager queue, and failures schedule a backoff reload through that queue.
 */
package games.spearmint.ads;

import android.app.Activity;
import android.os.Handler;
import android.os.Looper;
import android.text.TextUtils;
import android.view.Gravity;
import android.view.View;
import android.widget.FrameLayout;

import com.amazon.device.ads.AdError;
import com.amazon.device.ads.DTBAdCallback;
import com.amazon.device.ads.DTBAdRequest;
import com.amazon.device.ads.DTBAdResponse;
import com.amazon.device.ads.DTBAdSize;
import com.applovin.mediation.MaxAd;
import com.applovin.mediation.MaxAdFormat;
import com.applovin.mediation.MaxAdViewAdListener;
import com.applovin.mediation.MaxError;
import com.applovin.mediation.ads.MaxAdView;
import com.applovin.sdk.AppLovinSdkUtils;

import java.util.concurrent.TimeUnit;

public class MaxMrec
{
    /**
     * Static, so it is shared by every instance; each load sets it and each show sets it to 0.
     */
    public static double s_Revenue = 0;

    /**
     * Starts at 5, so the backoff begins near its cap: the first failure raises it to 6 and waits
     * 64 s, and every later failure waits 128 s.
     */
    private int retryCount = 5;
    private MaxAdView mMaxMrec = null;
    private final Handler handler = new Handler(Looper.getMainLooper());
    private boolean loading = false;
    /**
     * True from a load that finished while the view was hidden until the next show; while it is
     * true, loadAd does nothing.
     */
    private boolean ready = false;
    /**
     * Set by show and cleared by hide; it decides whether a finished load counts as ready.
     */
    private boolean showing = false;
    private AdCallbacks mAdCallbacks = null;
    private final AdCallbacks.AdFormat adFormat = AdCallbacks.AdFormat.MREC;
    private final AdCallbacks.AdMediation adMediation = AdCallbacks.AdMediation.MAX;
    private final String mAdUnitId;
    private final String mApsAdUnitId;
    private final boolean bannerOnTop;
    /**
     * The last loaded ad, returned by getMaxAd; a show does not clear it.
     */
    private MaxAd maxAd = null;
    public boolean pendingAdLoading = false;

    public MaxMrec(final String adUnitId, final String apsAdUnitId, final boolean bannerOnTop, final AdCallbacks adCallbacks)
    {
        mAdUnitId = adUnitId;
        mApsAdUnitId = apsAdUnitId;
        this.bannerOnTop = bannerOnTop;
        mAdCallbacks = adCallbacks;
    }

    /**
     * Sizes the view to 300x250 dp converted to pixels, anchors it at the top or bottom center
     * according to bannerOnTop, and issues the first request. If there is no manager, it returns
     * before setting loading, and the view stays null.
     */
    private void create()
    {
        final AdsManager adsManager = AdsManager.getInstance();
        if (adsManager == null)
        {
            return;
        }

        final Activity activity = adsManager.getActivity();
        loading = true;
        mMaxMrec = new MaxAdView(mAdUnitId, MaxAdFormat.MREC, activity);
        final int width = AppLovinSdkUtils.dpToPx(activity, 300);
        final int height = AppLovinSdkUtils.dpToPx(activity, 250);
        final FrameLayout.LayoutParams flp = new FrameLayout.LayoutParams(width, height);
        if (bannerOnTop)
        {
            flp.gravity = Gravity.TOP | Gravity.CENTER_HORIZONTAL;
        } else
        {
            flp.gravity = Gravity.BOTTOM | Gravity.CENTER_HORIZONTAL;
        }
        mMaxMrec.setLayoutParams(flp);
        mMaxMrec.setExtraParameter("disable_precache", "true");
        mMaxMrec.setExtraParameter("allow_pause_auto_refresh_immediately", "true");
        mMaxMrec.setRequestListener(adUnitId -> AdsUtils.log("MaxMrec AdRequestStarted"));
        mMaxMrec.setListener(new MaxAdViewAdListener()
        {
            @Override
            public void onAdLoaded(MaxAd maxAd)
            {
                // A success resets the backoff to its starting value of 5.
                retryCount = 5;
                MaxMrec.this.maxAd = maxAd;
                s_Revenue = maxAd.getRevenue();
                AdsUtils.log("MaxMrec onAdLoaded " + "Showing:" + showing);
                loading = false;
                // While the ad is on screen, a load only frees the queue: it does not change the
                // ready state or notify the callbacks.
                if (showing)
                {
                    handleAdLoadResponse();
                    return;
                }

                // Hiding the view and stopping auto refresh keep the loaded ad waiting until show
                // makes it visible.
                mMaxMrec.setVisibility(View.GONE);
                mMaxMrec.stopAutoRefresh();

                ready = true;
                mAdCallbacks.onAdReady(adMediation, adFormat, mAdUnitId);
                handleAdLoadResponse();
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
                // Same formula as the interstitial, but the higher starting count gives 64 s on
                // the first failure and 128 s from then on.
                long delayMillis = TimeUnit.SECONDS.toMillis((long) Math.pow(2, Math.min(7, retryCount)));
                handleAdLoadResponse();
                scheduleAdReloading(delayMillis);
                AdsUtils.log("MaxMrec onAdLoadFailed " + "Showing:" + showing);
            }

            @Override
            public void onAdDisplayFailed(MaxAd ad, MaxError error)
            {
                loading = false;
                mAdCallbacks.onAdDisplayFailed(adMediation, adFormat, mAdUnitId);
                // A display failure retries after a fixed 1 second.
                scheduleAdReloading(1000);
            }

            @Override
            public void onAdCollapsed(MaxAd ad) {}

            @Override
            public void onAdDisplayed(MaxAd ad) {}

            @Override
            public void onAdExpanded(MaxAd ad) {}

            @Override
            public void onAdHidden(MaxAd ad) {}
        });

        // The view starts hidden, so it only appears through show.
        mMaxMrec.setVisibility(View.GONE);
        mMaxMrec.setRevenueListener(adsManager.getMaxAdRevenueListener());
        setCeilingPrice(adsManager);

        // If pub didn't setup APS, load the mediation ad directly
        if (TextUtils.isEmpty(mApsAdUnitId))
        {
            mMaxMrec.loadAd();
            return;
        }

        // Otherwise, fetch APS ad first and load the mediation ad in the callback
        final AppLovinSdkUtils.Size size = MaxAdFormat.MREC.getSize();
        final DTBAdSize adSize = new DTBAdSize(size.getWidth(), size.getHeight(), mApsAdUnitId);
        final DTBAdRequest adLoader = new DTBAdRequest();
        adLoader.setSizes(adSize);
        // The mediation load runs in both callbacks, either with the bid response or with the
        // error attached.
        adLoader.loadAd(new DTBAdCallback()
        {
            @Override
            public void onSuccess(final DTBAdResponse dtbAdResponse)
            {
                mMaxMrec.setLocalExtraParameter("amazon_ad_response", dtbAdResponse);
                mMaxMrec.loadAd();
            }

            @Override
            public void onFailure(final AdError adError)
            {
                mMaxMrec.setLocalExtraParameter("amazon_ad_error", adError);
                mMaxMrec.loadAd();
            }
        });
    }

    public MaxAd getMaxAd()
    {
        return maxAd;
    }

    /**
     * Does nothing while a request is in flight or a loaded ad is waiting to be shown. The first
     * call goes through create, which makes its own request, so the ceiling and the load below
     * apply only to later calls.
     */
    public void loadAd()
    {
        if (loading || ready)
        {
            return;
        }

        if (mMaxMrec == null)
        {
            create();
            return;
        }

        final AdsManager adsManager = AdsManager.getInstance();
        if (adsManager == null)
        {
            return;
        }

        setCeilingPrice(adsManager);

        loading = true;
        mMaxMrec.loadAd();
    }

    public boolean isReady()
    {
        return ready && mMaxMrec != null;
    }

    /**
     * Refuses while a load is in flight or no ad is ready. The view is added to the manager's
     * frame layout only when it has no parent, so later shows just make it visible.
     */
    public boolean show()
    {
        if (mMaxMrec == null || loading || !ready)
        {
            return false;
        }

        final AdsManager adsManager = AdsManager.getInstance();
        if (adsManager == null)
        {
            return false;
        }

        if (mMaxMrec.getParent() == null)
        {
            adsManager.getAdFrameLayout().addView(mMaxMrec);
        }

        mMaxMrec.setVisibility(View.VISIBLE);
        // Clearing ready lets loadAd fetch another ad while this one is on screen; a load that
        // finishes while showing only frees the queue.
        ready = false;
        showing = true;
        s_Revenue = 0;
        return true;
    }

    /**
     * Only hides the view: it does not reload the ad or detach the view, so the next show reuses
     * the same parent.
     */
    public boolean hide()
    {
        if (!showing || mMaxMrec == null)
        {
            return false;
        }
        showing = false;
        mMaxMrec.setVisibility(View.GONE);
        return true;
    }

    public void destroy()
    {
        if (mMaxMrec != null)
        {
            mMaxMrec.destroy();
        }
        // Removing the handler callbacks stops any delayed reload from firing after the view is
        // destroyed.
        handler.removeCallbacksAndMessages(null);
    }

    private void setCeilingPrice(final AdsManager adsManager)
    {
        final double historicalHighestCPM = AdsUtils.getHistoricalHighestCPM(adsManager.getSharedPreferences(), AdsUtils.ECPM_HISTORY_MREC);
        // A historical high below 0.01 sets no ceiling.
        if (historicalHighestCPM < 0.01f) return;

        // Example: a historical high of 0.8 gives a ceiling of 1.2.
        final double ceiling = historicalHighestCPM * 1.5;
        mMaxMrec.setExtraParameter("mCv4b", String.valueOf(ceiling));
        AdsUtils.log("MaxMrec setCeilingPrice: " + " - " + historicalHighestCPM + " " + ceiling);
    }

    /**
     * Releases the manager's running flag and runs its queue after each load outcome, including
     * loads that finish while the ad is showing.
     */
    private void handleAdLoadResponse()
    {
        final AdsManager adsManager = AdsManager.getInstance();
        if (adsManager == null) return;

        adsManager.queuedAdLoadingRunning = false;
        adsManager.executeQueuedAdLoading();
    }

    /**
     * After the delay, marks this unit as pending and lets the manager's queue carry out the
     * reload.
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
