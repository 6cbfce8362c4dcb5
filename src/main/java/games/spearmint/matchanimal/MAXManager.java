/*
 * Drives the game's banner, MREC, interstitial and rewarded ads through AppLovin MAX and, when
 * APS_ENABLED is nonzero, first asks Amazon for a bid that is attached to each MAX load request.
 * The constructor reads lifetime revenue counters from preferences, sets up both SDKs and, once
 * AppLovin reports it is initialized, schedules interstitial, rewarded and MREC creation at
 * staggered delays. Ad views and listeners are touched inside runnables posted to mHandler, while
 * game-side notifications go through runOnGLThread into JniManager. One shared revenue listener
 * reports each paid impression to Adjust, Firebase and the Facebook logger, and feeds milestone
 * events and persisted lifetime totals.
 */
package games.spearmint.matchanimal;

import android.content.Context;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.os.Bundle;
import android.os.SystemClock;
import android.view.Gravity;
import android.view.View;
import android.widget.FrameLayout;

import androidx.annotation.NonNull;

import com.adjust.sdk.Adjust;
import com.adjust.sdk.AdjustAdRevenue;
import com.adjust.sdk.AdjustEvent;
import com.amazon.device.ads.AdError;
import com.amazon.device.ads.AdRegistration;
import com.amazon.device.ads.DTBAdCallback;
import com.amazon.device.ads.DTBAdNetwork;
import com.amazon.device.ads.DTBAdNetworkInfo;
import com.amazon.device.ads.DTBAdRequest;
import com.amazon.device.ads.DTBAdResponse;
import com.amazon.device.ads.DTBAdSize;
import com.amazon.device.ads.MRAIDPolicy;
import com.applovin.mediation.MaxAd;
import com.applovin.mediation.MaxAdFormat;
import com.applovin.mediation.MaxAdListener;
import com.applovin.mediation.MaxAdRevenueListener;
import com.applovin.mediation.MaxAdViewAdListener;
import com.applovin.mediation.MaxError;
import com.applovin.mediation.MaxReward;
import com.applovin.mediation.MaxRewardedAdListener;
import com.applovin.mediation.ads.MaxAdView;
import com.applovin.mediation.ads.MaxInterstitialAd;
import com.applovin.mediation.ads.MaxRewardedAd;
import com.applovin.sdk.AppLovinPrivacySettings;
import com.applovin.sdk.AppLovinSdk;
import com.applovin.sdk.AppLovinSdkUtils;
import com.facebook.ads.AdSettings;
import com.facebook.appevents.AppEventsConstants;
import com.facebook.appevents.AppEventsLogger;
import com.google.firebase.analytics.FirebaseAnalytics;

import java.util.Collections;
import java.util.concurrent.TimeUnit;

public class MAXManager extends AdManager
{
    /**
     * Any value other than 0 sends an Amazon bid request before each MAX load; 0 loads MAX
     * directly.
     */
    public static long APS_ENABLED = 1;
    /**
     * Copy of the AppLovin configuration country code, written in the init callback; it stays
     * empty until then.
     */
    public static String COUNTRY = "";

    static final String APS_APP_ID = "YOUR_APS_APP_ID";
    static final String APS_BANNER = "YOUR_APS_BANNER_SLOT_ID";
    static final String APS_MREC = "YOUR_APS_MREC_SLOT_ID";
    static final String APS_INTR_VIDEO = "YOUR_APS_INTERSTITIAL_SLOT_ID";
    static final String APS_RV_VIDEO = "YOUR_APS_REWARDED_SLOT_ID";

    static final String MAX_BANNER = "YOUR_MAX_BANNER_AD_UNIT_ID";
    static final String MAX_MREC = "YOUR_MAX_MREC_AD_UNIT_ID";
    static final String MAX_INTERSTITIAL = "YOUR_MAX_INTERSTITIAL_AD_UNIT_ID";
    static final String MAX_REWARDED = "YOUR_MAX_REWARDED_AD_UNIT_ID";

    private MaxAdView mMaxBanner = null;
    private MaxAdView mMaxMREC = null;
    /**
     * True once an MREC has loaded and is parked hidden, waiting for showAgentMREC; cleared when
     * it is shown.
     */
    boolean mMRECLoaded = false;
    /**
     * True between showAgentMREC making the MREC visible and hideAgentMREC hiding it and
     * requesting a new one.
     */
    boolean mMRECShowing = false;

    private MaxInterstitialAd mMaxInterstitial = null;
    /**
     * Consecutive failed interstitial loads, driving the retry delay; reset to 0 on a successful
     * load.
     */
    int mInterstitialRetryAttempt = 0;

    private MaxRewardedAd mMaxRewarded = null;
    int mRewardedRetryAttempt = 0;
    /**
     * elapsedRealtime at the moment a rewarded ad is shown, used by onAdHidden to measure how long
     * it stayed open.
     */
    long mRewardedStartTime = 0;
    /**
     * Guards handleRewardedAdCompleted so a show grants at most one reward even when both the
     * reward callback and the duration rule fire.
     */
    boolean mRewardConsumed = false;

    /**
     * Adjust revenue for the last loaded MREC, held until the MREC is actually shown and then sent
     * from showAgentMREC.
     */
    AdjustAdRevenue mAdjustMRECRevenue = null;
    /**
     * Firebase impression bundle paired with mAdjustMRECRevenue; its VALUE also feeds the
     * aggregate and lifetime totals on show.
     */
    Bundle mFirebaseMRECRevenue = null;
    /**
     * Single listener shared by all four ad objects so every format goes through the same
     * reporting path.
     */
    MaxAdRevenueListener mMaxAdRevenueListener = null;

    /**
     * Set in the AppLovin init callback; showAgentBanner does nothing until it is true.
     */
    private boolean mInitialized = false;
    /**
     * Revenue summed since the last fullscreen report, including shown MRECs; zeroed after the
     * Adjust event posted for a fullscreen impression.
     */
    double mAggregateAdRevenue = 0;

    /**
     * Lifetime ad revenue, persisted under ad_rev_ltv and compared against milestones in
     * increaseAdRevLTV.
     */
    private double mAdRevLTV = 0;
    /**
     * Count of fullscreen impressions, persisted under count_fs.
     */
    private int mCountFS = 0;
    private String mCountryCode = "";

    public MAXManager(GameActivity aActivity)
    {
        mActivity = aActivity;

        // initBase runs before initSDK, so base setup is in place before SDK callbacks can start
        // posting work.
        initBase();
        initSDK();
    }

    public void initSDK()
    {
        SharedPreferences preferences = mActivity.getPreferences(Context.MODE_PRIVATE);
        mCountFS = preferences.getInt("count_fs", 0);
        // The total is stored as a String, so it is parsed back here; with no stored value the
        // default "0.0" gives 0.
        mAdRevLTV = Double.parseDouble(preferences.getString("ad_rev_ltv", "0.0"));

        /* init amazon SDK*/
        AdRegistration.getInstance(APS_APP_ID, mActivity);
        // Tells Amazon its bids are mediated by MAX, matching the amazon_ad_response and
        // amazon_ad_error extras set on each MAX ad below.
        AdRegistration.setAdNetworkInfo(new DTBAdNetworkInfo(DTBAdNetwork.MAX));
        AdRegistration.setMRAIDSupportedVersions(new String[]{"1.0", "2.0", "3.0"});
        AdRegistration.setMRAIDPolicy(MRAIDPolicy.CUSTOM);
        AdSettings.setDataProcessingOptions(new String[] {});

        /* init Applovin SDK */
        AppLovinSdk.getInstance(mActivity).setMediationProvider("max");
        // Everything that depends on AppLovin being ready runs in this callback rather than in the
        // constructor.
        AppLovinSdk.initializeSdk(mActivity, configuration -> {
            mInitialized = true;
            mCountryCode = AppLovinSdk.getInstance(mActivity).getConfiguration().getCountryCode();
            COUNTRY = mCountryCode;
            // Only a US country code adds the country:us targeting keyword; other codes leave
            // targeting unchanged.
            if (mCountryCode.equalsIgnoreCase("US"))
            {
                AppLovinSdk.getInstance(mActivity).getTargetingData().setKeywords(Collections.singletonList("country:us"));
            }
            // Creation is staggered: interstitial at once, rewarded after 1500 ms, MREC after 3000
            // ms, so the three first loads do not start together.
            mHandler.post(this::createInterstitialAd);
            mHandler.postDelayed(this::createRewardedAd,1500);
            mHandler.postDelayed(this::createMRECAd,3000);
        });

        mMaxAdRevenueListener = ad -> {
            double revenue = ad.getRevenue();
            // Negative revenue is skipped entirely, so it never reaches Adjust, Firebase or the
            // lifetime totals.
            if (revenue < 0)
                return;

            // Only the interstitial and rewarded units count as fullscreen; banner and MREC do
            // not.
            boolean isFullscreenAd = ad.getAdUnitId().equalsIgnoreCase(MAXManager.MAX_INTERSTITIAL) ||
                    ad.getAdUnitId().equalsIgnoreCase(MAXManager.MAX_REWARDED);

            // Send ad revenue info to Adjust
            AdjustAdRevenue adjustAdRevenue = new AdjustAdRevenue("applovin_max_sdk");
            adjustAdRevenue.setRevenue(revenue, "USD");
            adjustAdRevenue.setAdRevenueNetwork(ad.getNetworkName());
            adjustAdRevenue.setAdRevenueUnit(ad.getAdUnitId());
            adjustAdRevenue.setAdRevenuePlacement(ad.getPlacement());

            //send event to firebase revenue
            Bundle firebaseAdRevenue = new Bundle();
            firebaseAdRevenue.putString(FirebaseAnalytics.Param.AD_PLATFORM, "appLovin");
            firebaseAdRevenue.putString(FirebaseAnalytics.Param.AD_SOURCE, ad.getNetworkName());
            firebaseAdRevenue.putString(FirebaseAnalytics.Param.AD_FORMAT, ad.getFormat().getLabel());
            firebaseAdRevenue.putString(FirebaseAnalytics.Param.AD_UNIT_NAME, ad.getAdUnitId());
            firebaseAdRevenue.putDouble(FirebaseAnalytics.Param.VALUE, revenue);
            firebaseAdRevenue.putString(FirebaseAnalytics.Param.CURRENCY, "USD");

            // MREC revenue is parked instead of sent, since the MREC loads hidden and is only
            // counted when showAgentMREC reveals it; a later MREC load overwrites an unsent pair.
            if (ad.getAdUnitId().equalsIgnoreCase(MAXManager.MAX_MREC))
            {
                mAdjustMRECRevenue = adjustAdRevenue;
                mFirebaseMRECRevenue = firebaseAdRevenue;
            }
            else
            {
                Adjust.trackAdRevenue(adjustAdRevenue);
                FirebaseAnalytics.getInstance(mActivity).logEvent(FirebaseAnalytics.Event.AD_IMPRESSION, firebaseAdRevenue);
                // Banner, interstitial and rewarded impressions count immediately toward the
                // aggregate and lifetime totals.
                mAggregateAdRevenue += revenue;
                increaseAdRevLTV(revenue, isFullscreenAd);
            }

            // For fullscreen impressions the aggregate, which already includes this ad's revenue,
            // is reported to Firebase and the Facebook logger as one value. Example: a shown MREC
            // of 0.003 followed by an interstitial of 0.01 reports 0.013.
            if (isFullscreenAd)
            {
                Bundle firebaseFS = new Bundle();
                firebaseFS.putDouble(FirebaseAnalytics.Param.VALUE, mAggregateAdRevenue);
                firebaseFS.putString(FirebaseAnalytics.Param.CURRENCY, "USD");
                FirebaseAnalytics.getInstance(mActivity).logEvent("fullscreen_ad_view", firebaseFS);
                Bundle fbEvent = new Bundle();
                fbEvent.putString(AppEventsConstants.EVENT_PARAM_CURRENCY, "USD");
                AppEventsLogger.newLogger(mActivity).logEvent(
                        AppEventsConstants.EVENT_NAME_ADDED_TO_CART, mAggregateAdRevenue, fbEvent);
                // The Adjust event is posted to the handler and the aggregate is zeroed only after
                // that event is built, so the next report starts from 0.
                mHandler.post(() -> {
                    // Send ILRD to Adjust
                    AdjustEvent adjustEvent = new AdjustEvent("YOUR_ADJUST_EVENT_TOKEN");
                    adjustEvent.addPartnerParameter("fb_content_type", ad.getFormat().toString());
                    adjustEvent.addPartnerParameter("fb_content_id", ad.getAdUnitId());
                    adjustEvent.addPartnerParameter("_valueToSum", String.valueOf(mAggregateAdRevenue));
                    adjustEvent.addPartnerParameter("fb_currency", "USD");
                    Adjust.trackEvent(adjustEvent);
                    mAggregateAdRevenue = 0;
                });
            }
        };
    }

    /**
     * Adds revenue to the lifetime total, fires at most one milestone event per call and persists
     * both counters.
     */
    private void increaseAdRevLTV(double revenue, boolean isFullscreenAd) {
        double old = mAdRevLTV;
        mAdRevLTV += revenue;

        // The branches form an else-if chain, so only the lowest milestone crossed fires. Example:
        // old 0.01 and revenue 0.05 gives 0.06, crossing both 0.02 and 0.05, yet only ad_value_2c
        // is tracked; ad_value_5c does not fire on a later call because old is then already above
        // 0.05.
        if(old < 0.02f && mAdRevLTV >= 0.02f)
        {
            mActivity.trackEvent("ad_value_2c", "");
        }
        else if(old < 0.05f && mAdRevLTV >= 0.05f)
        {
            mActivity.trackEvent("ad_value_5c", "");
        }
        else if(old < 0.1f && mAdRevLTV >= 0.1f)
        {
            mActivity.trackEvent("ad_value_10c", "");
        }
        else if(old < 0.25 && mAdRevLTV >= 0.25)
        {
            mActivity.trackEvent("ad_value_25c", "");
        }
        else if(old < 0.5 && mAdRevLTV >= 0.5)
        {
            mActivity.trackEvent("ad_value_50c", "");
        }
        else if(old < 0.75 && mAdRevLTV >= 0.75)
        {
            mActivity.trackEvent("ad_value_75c", "");
        }
        else if(old < 1 && mAdRevLTV >= 1)
        {
            mActivity.trackEvent("ad_value_100c", "");
        }

        // Fullscreen impressions are counted here, so an MREC passing false never changes
        // count_fs.
        if (isFullscreenAd)
            mCountFS += 1;

        SharedPreferences.Editor editor = mActivity.getPreferences(Context.MODE_PRIVATE).edit();
        editor.putString("ad_rev_ltv", String.valueOf(mAdRevLTV));
        editor.putInt("count_fs", mCountFS);
        // apply writes the preferences in the background; the in-memory fields are the values used
        // for the rest of the session.
        editor.apply();
    }

    @Override
    public void showAgentBanner()
    {
        // Runs on the handler so view changes happen there; callers may be on any thread.
        mHandler.post(()-> {
            if (!isAdEnabled() || !mInitialized || mActivity == null
                    || mActivity.getFrameLayout() == null)
                return;

            // After the first creation the same view is reused: showing only makes it visible
            // again and resumes auto refresh.
            if (mMaxBanner != null)
            {
                mMaxBanner.setVisibility(View.VISIBLE);
                mMaxBanner.startAutoRefresh();
                return;
            }

            mMaxBanner = new MaxAdView(MAX_BANNER, mActivity);
            // The adaptive banner height is in dp and is converted to pixels for the layout;
            // getAgentBannerAdHeight repeats this computation so the game reserves the same
            // height.
            int height = MaxAdFormat.BANNER.getAdaptiveSize(mActivity).getHeight();
            int heightPx = AppLovinSdkUtils.dpToPx(mActivity, height);
            FrameLayout.LayoutParams layoutParams = new FrameLayout.LayoutParams(
                    FrameLayout.LayoutParams.MATCH_PARENT, heightPx);
            layoutParams.gravity = Gravity.BOTTOM | Gravity.CENTER;
            mMaxBanner.setLayoutParams(layoutParams);
            mMaxBanner.setExtraParameter("adaptive_banner", "true");
            mMaxBanner.setBackgroundColor(Color.BLACK);
            // The banner is added to the activity's frame layout anchored at the bottom center,
            // with a black background behind the ad.
            mActivity.getFrameLayout().addView(mMaxBanner);
            mMaxBanner.setRevenueListener(mMaxAdRevenueListener);

            /* Add APS parameters */
            if (APS_ENABLED == 0)
            {
                mMaxBanner.loadAd();
                return;
            }
            mActivity.trackEvent("aps_ad_request", "{\"format\":\"banner\"}");
            AppLovinSdkUtils.Size size = MaxAdFormat.BANNER.getSize();
            DTBAdSize dtbBannerSize = new DTBAdSize(size.getWidth(), size.getHeight(), APS_BANNER);
            DTBAdRequest loader = new DTBAdRequest();
            loader.setSizes(dtbBannerSize);
            // Success and failure both end in loadAd; the Amazon response or error is attached as
            // a local extra so MAX can use or skip the bid.
            loader.loadAd(new DTBAdCallback() {
                @Override public void onSuccess(@NonNull DTBAdResponse dtbAdResponse)
                {
                    mMaxBanner.setLocalExtraParameter("amazon_ad_response", dtbAdResponse);
                    mMaxBanner.loadAd();
                }
                @Override public void onFailure(@NonNull AdError adError)
                {
                    mMaxBanner.setLocalExtraParameter("amazon_ad_error", adError);
                    mMaxBanner.loadAd();
                }
            });
        });
    }

    @Override
    public int getAgentBannerAdHeight()
    {
        // Matches the height used when showAgentBanner lays out the banner, in pixels.
        int height = MaxAdFormat.BANNER.getAdaptiveSize(mActivity).getHeight();
        return AppLovinSdkUtils.dpToPx(mActivity, height);
    }

    @Override
    public void hideAgentBanner()
    {
        // Hiding keeps the view for reuse and stops auto refresh so the hidden banner stops
        // loading new ads.
        mHandler.post(()-> {
            if (mMaxBanner != null)
            {
                mMaxBanner.setVisibility(View.GONE);
                mMaxBanner.stopAutoRefresh();
            }
        });
    }

    /**
     * Builds a 300 by 250 dp MREC that loads while hidden; showAgentMREC reveals it only once it
     * reports loaded.
     */
    private void createMRECAd()
    {
        if (!isAdEnabled() || mActivity == null
                || mActivity.getFrameLayout() == null)
            return;

        try
        {
            mMaxMREC = new MaxAdView(MAX_MREC, MaxAdFormat.MREC, mActivity);
            int width = AppLovinSdkUtils.dpToPx(mActivity, 300);
            int height = AppLovinSdkUtils.dpToPx(mActivity, 250);
            FrameLayout.LayoutParams params = new FrameLayout.LayoutParams(width, height);
            params.gravity = Gravity.BOTTOM | Gravity.CENTER;
            mMaxMREC.setLayoutParams(params);
            mActivity.getFrameLayout().addView(mMaxMREC);

            mMaxMREC.setListener(new MaxAdViewAdListener() {
                @Override
                public void onAdLoaded(MaxAd ad)
                {
                    // A loaded MREC stays hidden with refresh stopped, so the loaded creative
                    // waits unchanged until showAgentMREC.
                    mMaxMREC.setVisibility(View.GONE);
                    mMRECLoaded = true;
                    mMaxMREC.stopAutoRefresh();
                }
                // Load failures are ignored here, so mMRECLoaded stays false and showAgentMREC
                // does nothing until a later load succeeds.
                @Override public void onAdLoadFailed(String adUnitId, MaxError error) { }
                @Override public void onAdClicked(MaxAd ad) { }
                @Override public void onAdExpanded(MaxAd ad) { }
                @Override public void onAdCollapsed(MaxAd ad) { }
                @Override public void onAdDisplayed(MaxAd ad) { }
                @Override public void onAdHidden(MaxAd ad) { }
                @Override public void onAdDisplayFailed(MaxAd ad, MaxError error) { }
            });
            mMaxMREC.setRevenueListener(mMaxAdRevenueListener);
            mMaxMREC.setVisibility(View.GONE);

            /* Add APS parameters */
            if (APS_ENABLED == 0)
            {
                mMaxMREC.loadAd();
                return;
            }
            mActivity.trackEvent("aps_ad_request", "{\"format\":\"mrec\"}");
            AppLovinSdkUtils.Size size = MaxAdFormat.MREC.getSize();
            // Sizes come from MaxAdFormat.MREC so the Amazon slot request matches the MAX view.
            DTBAdSize dtbBannerSize = new DTBAdSize(size.getWidth(), size.getHeight(), APS_MREC);
            DTBAdRequest loader = new DTBAdRequest();
            loader.setSizes(dtbBannerSize);
            loader.loadAd(new DTBAdCallback() {
                @Override public void onSuccess(@NonNull DTBAdResponse dtbAdResponse)
                {
                    mMaxMREC.setLocalExtraParameter("amazon_ad_response", dtbAdResponse);
                    mMaxMREC.loadAd();
                }
                @Override public void onFailure(@NonNull AdError adError)
                {
                    mMaxMREC.setLocalExtraParameter("amazon_ad_error", adError);
                    mMaxMREC.loadAd(); }
            });
        }
        catch (Exception e)
        {
            e.printStackTrace();
            // Any exception during creation clears the view reference and the loaded flag, leaving
            // show and hide as no-ops.
            mMaxMREC = null;
            mMRECLoaded = false;
        }
    }

    @Override
    public void showAgentMREC()
    {
        mHandler.post(()-> {
            // Showing requires a loaded ad; the loaded flag is consumed so the same load is not
            // shown twice.
            if (mMaxMREC != null && mMRECLoaded)
            {
                mMaxMREC.setVisibility(View.VISIBLE);
                mMRECShowing = true;
                mMRECLoaded = false;
                // Deferred MREC revenue is sent now that the ad is visible, to Adjust and
                // Firebase, and added to the aggregate and lifetime totals as a non-fullscreen
                // impression.
                if (mAdjustMRECRevenue != null)
                {
                    Adjust.trackAdRevenue(mAdjustMRECRevenue);
                    mAdjustMRECRevenue = null;
                    FirebaseAnalytics.getInstance(mActivity).logEvent(FirebaseAnalytics.Event.AD_IMPRESSION, mFirebaseMRECRevenue);
                    mAggregateAdRevenue += mFirebaseMRECRevenue.getDouble(FirebaseAnalytics.Param.VALUE, 0);
                    increaseAdRevLTV(mFirebaseMRECRevenue.getDouble(FirebaseAnalytics.Param.VALUE, 0), false);
                    mFirebaseMRECRevenue = null;
                }
            }
        });
    }

    @Override
    public void hideAgentMREC()
    {
        mHandler.post(()-> {
            // Only a currently showing MREC is hidden; it then loads a new ad, whose onAdLoaded
            // sets mMRECLoaded again for the next show.
            if (mMaxMREC != null && mMRECShowing)
            {
                mMaxMREC.setVisibility(View.GONE);
                mMRECShowing = false;
                mMaxMREC.loadAd();
            }
        });
    }

    private void createInterstitialAd()
    {
        // With ads disabled no interstitial object is created, so isAgentAdLoaded(1) and
        // showAgentInterstitial stay inert.
        if (!isAdEnabled())
            return;

        mHandler.post(()-> {
            mMaxInterstitial = new MaxInterstitialAd(MAX_INTERSTITIAL, mActivity);
            mMaxInterstitial.setListener(new MaxAdListener() {
                @Override public void onAdLoaded(MaxAd ad) { mInterstitialRetryAttempt = 0; }
                // A new ad is loaded after each close so one is ready for the next show.
                @Override public void onAdHidden(MaxAd ad) { mHandler.post(()-> mMaxInterstitial.loadAd()); }
                @Override public void onAdClicked(MaxAd ad) { }
                @Override public void onAdDisplayed(MaxAd ad) { }
                @Override public void onAdLoadFailed(String adUnitId, MaxError error) {
                    mInterstitialRetryAttempt++;
                    // Retry delay is 2 to the power of the attempt count in seconds, capped at
                    // 2^6: attempts 1, 2, 3 wait 2, 4, 8 s, and attempt 6 or later waits 64 s.
                    long delayMillis = TimeUnit.SECONDS.toMillis((long) Math.pow(2, Math.min(6, mInterstitialRetryAttempt)));
                    mHandler.postDelayed(()-> mMaxInterstitial.loadAd(), delayMillis);
                }
                @Override public void onAdDisplayFailed(MaxAd ad, MaxError error) {
                    // A failed display immediately requests a fresh ad rather than keeping the
                    // failed one.
                    mHandler.post(()-> mMaxInterstitial.loadAd());
                }
            });
            mMaxInterstitial.setRevenueListener(mMaxAdRevenueListener);

            /* Map APS parameters */
            if (APS_ENABLED == 0)
            {
                mMaxInterstitial.loadAd();
                return;
            }
            mActivity.trackEvent("aps_ad_request", "{\"format\":\"interstitial\"}");
            DTBAdRequest loader = new DTBAdRequest();
            // Interstitial bids use the Amazon video slot at 320 by 480.
            loader.setSizes(new DTBAdSize.DTBVideo(320, 480, APS_INTR_VIDEO));
            loader.loadAd(new DTBAdCallback() {
                @Override public void onSuccess(@NonNull DTBAdResponse dtbAdResponse)
                {
                    mMaxInterstitial.setLocalExtraParameter("amazon_ad_response", dtbAdResponse);
                    mMaxInterstitial.loadAd();
                }
                @Override public void onFailure(@NonNull AdError adError) {
                    mMaxInterstitial.setLocalExtraParameter("amazon_ad_error", adError);
                    mMaxInterstitial.loadAd(); }
            });
        });
    }

    @Override
    public void showAgentInterstitial()
    {
        mHandler.post(()-> {
            // Showing is skipped when no interstitial exists or none is ready, so callers should
            // check isAgentAdLoaded first.
            if (mMaxInterstitial == null || !mMaxInterstitial.isReady() || mActivity == null)
                return;

            try
            {
                // The game is told an ad is showing on its GL thread before display; if posting
                // that fails the ad is not shown at all.
                mActivity.runOnGLThread(JniManager::handleAdShowing);
            }
            catch (Exception e)
            {
                e.printStackTrace();
                return;
            }
            handleInterstitialOpened();
            mMaxInterstitial.showAd();
        });
    }

    void createRewardedAd()
    {
        mHandler.post(()-> {
            // The rewarded instance is fetched by ad unit ID through getInstance; it is not gated
            // by isAdEnabled, unlike the interstitial.
            mMaxRewarded = MaxRewardedAd.getInstance(MAX_REWARDED, mActivity);
            mMaxRewarded.setListener(new MaxRewardedAdListener() {
                @Override public void onUserRewarded(MaxAd ad, MaxReward reward) {
                    // Reward callbacks go through handleRewardedAdCompleted, whose mRewardConsumed
                    // check keeps one reward per show.
                    handleRewardedAdCompleted();
                }
                @Override public void onAdLoaded(MaxAd ad) { mRewardedRetryAttempt = 0; }
                @Override public void onAdLoadFailed(String adUnitId, MaxError error) {
                    mRewardedRetryAttempt++;
                    // Same backoff as interstitials: 2, 4, 8 s and so on, capped at 64 s from the
                    // sixth consecutive failure.
                    long delayMillis = TimeUnit.SECONDS.toMillis((long) Math.pow(2, Math.min(6, mRewardedRetryAttempt)));
                    mHandler.postDelayed(()-> mMaxRewarded.loadAd(), delayMillis);
                }
                @Override public void onAdDisplayFailed(MaxAd ad, MaxError error) {
                    mHandler.post(()-> mMaxRewarded.loadAd());
                }
                @Override public void onAdDisplayed(MaxAd ad) { }
                @Override public void onAdHidden(MaxAd ad) {
                    mHandler.post(()-> mMaxRewarded.loadAd());
                    // A rewarded ad was hidden.
                    // Treat the reward as earned if the ad stayed open for more than 25 seconds.
                    long dur = SystemClock.elapsedRealtime() - mRewardedStartTime;
                    if (dur > 25000)
                        handleRewardedAdCompleted();
                }
                @Override public void onAdClicked(MaxAd ad) { }

                @Override public void onRewardedVideoStarted(MaxAd ad) { }
                @Override public void onRewardedVideoCompleted(MaxAd ad) { }
            });
            mMaxRewarded.setRevenueListener(mMaxAdRevenueListener);

            /* Map APS parameters */
            if (APS_ENABLED == 0)
            {
                mMaxRewarded.loadAd();
                return;
            }
            mActivity.trackEvent("aps_ad_request", "{\"format\":\"rv\"}");
            DTBAdRequest loader = new DTBAdRequest();
            // Rewarded bids use the Amazon rewarded video slot at 320 by 480.
            loader.setSizes(new DTBAdSize.DTBVideo(320, 480, APS_RV_VIDEO));
            loader.loadAd(new DTBAdCallback() {
                @Override public void onSuccess(@NonNull DTBAdResponse dtbAdResponse)
                {
                    mMaxRewarded.setLocalExtraParameter("amazon_ad_response", dtbAdResponse);
                    mMaxRewarded.loadAd();
                }
                @Override public void onFailure(@NonNull AdError adError) {
                    mMaxRewarded.setLocalExtraParameter("amazon_ad_error", adError);
                    mMaxRewarded.loadAd(); }
            });
        });
    }

    @Override
    public void showAgentRewardedAd(String placementID)
    {
        mHandler.post(()-> {
            if (mMaxRewarded == null || !mMaxRewarded.isReady() || mActivity == null)
                return;

            try
            {
                mActivity.runOnGLThread(JniManager::handleAdShowing);
            }
            catch (Exception e)
            {
                e.printStackTrace();
                return;
            }
            // The consumed flag and start time are reset per show, so each show can grant once and
            // its duration rule measures only this show.
            mRewardConsumed = false;
            mRewardedStartTime = SystemClock.elapsedRealtime();
            handleRewardedAdStarted(placementID);
            // The placement ID goes both to the base start handler and to the MAX show call.
            mMaxRewarded.showAd(placementID);
        });
    }

    public void handleRewardedAdCompleted()
    {
        // The check and set run on the handler, so duplicate completions posted from separate
        // callbacks see the flag in order and only the first passes.
        mHandler.post(()-> {
            if (mRewardConsumed)
                return;

            mRewardConsumed = true;
            // The game is notified on its GL thread 300 ms after the first completion.
            mHandler.postDelayed(() -> mActivity.runOnGLThread(JniManager::handleWatchVideoCompleted), 300);
        });
    }

    @Override
    public boolean isAgentAdLoaded(int aProvider)
    {
        // Provider 1 reports the interstitial and 2 the rewarded ad; any other value, banner and
        // MREC included, returns false.
        if (aProvider == 1)
        {
            return mMaxInterstitial != null && mMaxInterstitial.isReady();
        }
        else if (aProvider == 2)
        {
            return mMaxRewarded != null && mMaxRewarded.isReady();
        }

        return false;
    }

    @Override
    public void setConsent(boolean aConsent)
    {
        // Consent is forwarded to AppLovin on the handler; Amazon and Facebook settings are left
        // as set in initSDK.
        mHandler.post(()-> AppLovinPrivacySettings.setHasUserConsent(aConsent, mActivity));
    }
}
