/*
 * Runs all ads for an Android game activity through Google Mobile Ads: a bottom banner, a
 * medium-rectangle view, an interstitial and two rewarded ad units (primary and fallback), and
 * passes GDPR consent to several mediation SDKs. Each load method stores a ready ad in a field and
 * schedules a retry on failure. Each show method takes the ad out of its field, so an ad is shown
 * once, and its dismiss or fail callback loads the next one. The flags mInterstitialShowing and
 * mRewardedShowing stay true while a full-screen ad is up, and onResume and isAdAvailable use them
 * to reload when no dismiss callback arrived. A reward reaches the game only after both the earned
 * and the dismiss callbacks, counted in mRewardedSuccessEvent, or through the recovery in
 * onResume.
 */
package games.spearmint.matchanimal;

import android.content.SharedPreferences;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.util.DisplayMetrics;
import android.view.Display;
import android.view.Gravity;
import android.view.View;
import android.widget.FrameLayout;

import com.adcolony.sdk.AdColonyAppOptions;
import com.applovin.sdk.AppLovinPrivacySettings;
import com.fyber.inneractive.sdk.external.InneractiveAdManager;
import com.google.ads.mediation.adcolony.AdColonyMediationAdapter;
import com.google.ads.mediation.inmobi.InMobiConsent;
import com.google.android.gms.ads.AdError;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.AdSize;
import com.google.android.gms.ads.AdView;
import com.google.android.gms.ads.FullScreenContentCallback;
import com.google.android.gms.ads.LoadAdError;
import com.google.android.gms.ads.MobileAds;
import com.google.android.gms.ads.interstitial.InterstitialAd;
import com.google.android.gms.ads.interstitial.InterstitialAdLoadCallback;
import com.google.android.gms.ads.rewarded.RewardedAd;
import com.google.android.gms.ads.rewarded.RewardedAdLoadCallback;
import com.ironsource.mediationsdk.IronSource;
import com.unity3d.ads.metadata.MetaData;
import com.vungle.mediation.VungleConsent;
import com.vungle.warren.Vungle;

import org.json.JSONException;
import org.json.JSONObject;

public abstract class AdActivity extends FirebaseActivity {

    /**
     * Read from the ad_enabled preference in onCreate, defaulting to true, and cleared by
     * removeAds. While it is false, showBannerAd and loadInterstitialAd return early, but the MREC
     * and rewarded paths do not check it.
     */
    private boolean mAdEnabled = false;
    private AdView mGADBanner = null;
    private AdView mGADMREC = null;
    private InterstitialAd mGADInterstitial = null;
    /**
     * A non-null value means a loaded ad is ready. Show methods null the field right after show,
     * and load methods return early while it is set, so only one ad per unit is held at a time.
     */
    private RewardedAd mGADRewarded = null;
    private RewardedAd mGADRewardedFallback = null;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        mPreferences = PreferenceManager.getDefaultSharedPreferences(this);
        mAdEnabled = mPreferences.getBoolean("ad_enabled", true);

        // Loads start only once the SDK reports initialization and are staggered: the interstitial
        // at once, then rewarded, MREC and fallback rewarded with delays of 2500, 5000 and 10000
        // passed to run.
        MobileAds.initialize(this, status -> {
            run(this::loadInterstitialAd);
            run(this::loadRewardedVideo, 2500);
            run(this::loadGADMREC, 5000);
            run(this::loadRewardedVideoFallback, 10000);
        });
    }

    @Override
    protected void onPause() {
        super.onPause();

        IronSource.onPause(this);
    }

    @Override
    protected void onResume() {
        super.onResume();

        IronSource.onResume(this);
        // Recover from ads that were left open while the app was in the background
        run(() -> {
            // A flag still true after resume means neither the dismiss nor the fail callback
            // cleared it. loadInterstitialAd resets the flag and requests an ad only if none is
            // held.
            if (mInterstitialShowing) {
                trackEvent("interstitial_reload", "");
                loadInterstitialAd();
            }
            if (mRewardedShowing) {
                trackEvent("rewarded_reload", "");
                loadRewardedVideo();
            }
            // mRewardEarned is still set when the earned callback arrived but the dismiss did not.
            // The reward is granted here and the counter reset to 0, so a late dismiss reaches
            // only 1 and cannot grant it a second time.
            if (mRewardEarned) {
                mRewardEarned = false;
                mRewardedSuccessEvent = 0;
                runOnGLThread(JNIHelper::handleWatchVideoCompleted);
            }
        }, 4000);
    }

    // MARK: - Google Ads

    @Override
    public void showBannerAd() {
        run(() -> {
            if (!mAdEnabled) {
                return;
            }

            // An existing banner is made visible and given a new request instead of adding a
            // second view.
            if (mGADBanner != null) {
                mGADBanner.setVisibility(View.VISIBLE);
                mGADBanner.loadAd(new AdRequest.Builder().build());
                return;
            }

            // On the first show the banner is wrapped in a full-width container whose height is
            // the adaptive banner's pixel height, pinned to the bottom centre of mFrameLayout.
            mGADBanner = new AdView(this);
            mGADBanner.setAdSize(getAdSize());
            mGADBanner.setAdUnitId("<BANNER_AD_UNIT_ID>");
            FrameLayout frameLayout = new FrameLayout(getApplicationContext());
            FrameLayout.LayoutParams flp = new FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT, getAdSize().getHeightInPixels(this));
            flp.gravity = Gravity.BOTTOM | Gravity.CENTER_HORIZONTAL;
            frameLayout.setLayoutParams(flp);
            mFrameLayout.addView(frameLayout);

            FrameLayout.LayoutParams layoutParams = new FrameLayout.LayoutParams(FrameLayout.LayoutParams.WRAP_CONTENT, FrameLayout.LayoutParams.WRAP_CONTENT);
            layoutParams.gravity = Gravity.BOTTOM | Gravity.CENTER_HORIZONTAL;
            frameLayout.addView(mGADBanner, layoutParams);
            mGADBanner.loadAd(new AdRequest.Builder().build());
        });
    }

    public AdSize getAdSize() {
        // Determine the screen width to use for the ad width.
        Display display = getWindowManager().getDefaultDisplay();
        DisplayMetrics outMetrics = new DisplayMetrics();
        display.getMetrics(outMetrics);

        float widthPixels = outMetrics.widthPixels;
        float density = outMetrics.density;

        // Adaptive banner widths are in dp, so the pixel width is divided by density; for example
        // 1080 px at density 2.625 gives 411.
        int adWidth = (int) (widthPixels / density);

        // Get adaptive ad size and return for setting on the ad view.
        return AdSize.getCurrentOrientationAnchoredAdaptiveBannerAdSize(this, adWidth);
    }

    @Override
    public int getBannerAdHeight() {
        // A fresh adaptive size is computed on each call, so the height follows the current
        // display width and orientation.
        return getAdSize().getHeightInPixels(this);
    }

    @Override
    public void hideBannerAd() {
        run(() -> {
            if (mGADBanner != null) {
                // INVISIBLE keeps the view and its layout space, so showBannerAd can reuse it
                // without rebuilding the container.
                mGADBanner.setVisibility(View.INVISIBLE);
            }
        });
    }

    @Override
    public void showNativeAd() {
        // Showing goes through run with a delay of 200, while hiding is passed to run with no
        // delay.
        run(this::showGADMREC, 200);
    }

    @Override
    public void hideNativeAd() {
        run(this::hideGADMREC);
    }

    private void loadGADMREC() {
        // A new view is created on every call. The callers shown here destroy or null the previous
        // view first, and the view is added to the layout only later, by showGADMREC.
        mGADMREC = new AdView(this);
        mGADMREC.setAdSize(AdSize.MEDIUM_RECTANGLE);
        mGADMREC.setAdUnitId("<MREC_AD_UNIT_ID>");
        mGADMREC.loadAd(new AdRequest.Builder().build());
    }

    boolean mGADMRECShown = false;

    private void showGADMREC() {
        // The check skips while a request is still in flight, and while the MREC is already shown,
        // so the shown view stays the one that hide removes.
        if (mGADMREC == null || mGADMREC.isLoading() || mGADMRECShown) {
            return;
        }

        // If addView throws, the failed view is dropped and a new one is loaded.
        try {
            FrameLayout.LayoutParams layoutParams = new FrameLayout.LayoutParams(FrameLayout.LayoutParams.WRAP_CONTENT, FrameLayout.LayoutParams.WRAP_CONTENT);
            layoutParams.gravity = Gravity.BOTTOM | Gravity.CENTER_HORIZONTAL;
            mFrameLayout.addView(mGADMREC, layoutParams);
            mGADMRECShown = true;
        } catch (Exception e) {
            e.printStackTrace();
            mGADMREC = null;
            mGADMRECShown = false;
            run(this::loadGADMREC, 2000);
        }
    }

    private void hideGADMREC() {
        // Only a shown MREC is removed and destroyed. Its replacement load is scheduled with a
        // delay of 3000, and showGADMREC returns early on the null field until then.
        if (mGADMRECShown) {
            mFrameLayout.removeView(mGADMREC);
            mGADMREC.destroy();
            mGADMREC = null;
            run(AdActivity.this::loadGADMREC, 3000);
        }

        mGADMRECShown = false;
    }

    boolean mInterstitialShowing = false;

    @Override
    public void loadInterstitialAd() {
        // Clearing the flag here is how the dismiss, fail, resume and isAdAvailable paths all end
        // the showing state, even when the early return follows.
        mInterstitialShowing = false;
        if (!mAdEnabled || mGADInterstitial != null) {
            return;
        }

        InterstitialAd.load(this, "<INTERSTITIAL_AD_UNIT_ID>", new AdRequest.Builder().build(), new InterstitialAdLoadCallback() {
            @Override
            public void onAdLoaded(InterstitialAd interstitialAd) {
                mGADInterstitial = interstitialAd;
            }

            @Override
            public void onAdFailedToLoad(LoadAdError loadAdError) {
                // Failed loads retry after a delay of 3000 and repeat for as long as requests keep
                // failing.
                run(AdActivity.this::loadInterstitialAd, 3000);
            }
        });
    }

    @Override
    public void showInterstitialAd() {
        run(() -> {
            if (mGADInterstitial == null) {
                return;
            }
            // The game side gets handleAdShowing on the GL thread before the ad is shown, and the
            // showing flag is set before show so the resume recovery can see it.
            runOnGLThread(JNIHelper::handleAdShowing);
            mInterstitialShowing = true;
            mGADInterstitial.setFullScreenContentCallback(new FullScreenContentCallback() {

                @Override
                public void onAdDismissedFullScreenContent() {
                    mInterstitialShowing = false;
                    run(AdActivity.this::loadInterstitialAd, 100);
                }

                @Override
                public void onAdFailedToShowFullScreenContent(AdError adError) {
                    mInterstitialShowing = false;
                    run(AdActivity.this::loadInterstitialAd, 100);
                }

                @Override
                public void onAdShowedFullScreenContent() {
                }
            });
            mGADInterstitial.show(this);
            // Clearing the field right after show stops the same ad being shown twice, and
            // isAdAvailable(1) reports false until a reload finishes.
            mGADInterstitial = null;
            handleInterstitialOpened();
        });
    }

    @Override
    public void handleInterstitialOpened() {
        run(() -> {
            // Tracking is skipped when GameActivity has no current activity.
            if (GameActivity.getActivity() == null) {
                return;
            }
            trackEvent("interstitial_ad_view", "{\"country\":\"" + getCountry() + "\"}");
            trackContentViewOnFB();
        });
    }

    boolean mRewardedShowing = false;

    void loadRewardedVideo() {
        // Unlike the interstitial load, this path ignores mAdEnabled, so rewarded ads still load
        // after removeAds.
        mRewardedShowing = false;
        if (mGADRewarded != null) {
            return;
        }
        RewardedAd.load(this, "<REWARDED_AD_UNIT_ID>", new AdRequest.Builder().build(), new RewardedAdLoadCallback() {
            @Override
            public void onAdLoaded(RewardedAd rewardedAd) {
                mGADRewarded = rewardedAd;
            }

            @Override
            public void onAdFailedToLoad(LoadAdError loadAdError) {
                run(AdActivity.this::loadRewardedVideo, 3000);
            }
        });
    }

    /**
     * Counts the earned and dismiss callbacks of the current rewarded show, from 0 up to 2.
     * mRewardEarned records that the earned callback has arrived.
     */
    int mRewardedSuccessEvent = 0;
    boolean mRewardEarned = false;

    @Override
    public void showRewardVideo() {
        run(() -> {
            // When no primary ad is held, the fallback unit is tried. showFallbackRewardVideo also
            // returns without showing anything when it holds no ad.
            if (mGADRewarded == null) {
                showFallbackRewardVideo();
                return;
            }
            runOnGLThread(JNIHelper::handleAdShowing);
            mRewardedShowing = true;
            // The counter is reset for each show, so callbacks from an earlier ad do not count
            // toward this one.
            mRewardedSuccessEvent = 0;
            FullScreenContentCallback fullScreenContentCallback = new FullScreenContentCallback() {

                @Override
                public void onAdDismissedFullScreenContent() {
                    mRewardedShowing = false;
                    run(AdActivity.this::loadRewardedVideo, 100);
                    // Dismiss counts as one of the two events, in either order. If the user closes
                    // the ad before earning, the count stops at 1 and no reward is sent.
                    handleRewardedSuccessEvent(true);
                }

                @Override
                public void onAdFailedToShowFullScreenContent(AdError adError) {
                    mRewardedShowing = false;
                    run(AdActivity.this::loadRewardedVideo, 100);
                }

                @Override
                public void onAdShowedFullScreenContent() {
                }
            };
            mGADRewarded.setFullScreenContentCallback(fullScreenContentCallback);
            // The earned callback marks mRewardEarned and adds the other event. If the app goes to
            // the background before the dismiss, onResume grants the reward from that flag.
            mGADRewarded.show(this, rewardItem -> {
                trackEvent("rewarded_ad_completed", null);
                handleRewardedSuccessEvent(false);
            });
            mGADRewarded = null;
            handleRewardedAdStarted();
        });
    }

    private void loadRewardedVideoFallback() {
        if (mGADRewardedFallback != null) {
            return;
        }
        RewardedAd.load(this, "<REWARDED_FALLBACK_AD_UNIT_ID>", new AdRequest.Builder().build(), new RewardedAdLoadCallback() {
            @Override
            public void onAdLoaded(RewardedAd rewardedAd) {
                mGADRewardedFallback = rewardedAd;
            }

            @Override
            public void onAdFailedToLoad(LoadAdError loadAdError) {
                // The fallback retries after a longer delay of 5000, separate from the primary
                // unit's 3000 retry loop.
                run(AdActivity.this::loadRewardedVideoFallback, 5000);
            }
        });
    }

    private void showFallbackRewardVideo() {
        if (mGADRewardedFallback == null) {
            return;
        }
        runOnGLThread(JNIHelper::handleAdShowing);
        // The fallback does not set mRewardedShowing, so the reload in onResume and isAdAvailable
        // never covers this unit.
        mRewardedSuccessEvent = 0;
        FullScreenContentCallback fullScreenContentCallback = new FullScreenContentCallback() {

            @Override
            public void onAdDismissedFullScreenContent() {
                run(AdActivity.this::loadRewardedVideoFallback, 100);
                handleRewardedSuccessEvent(true);
            }

            @Override
            public void onAdFailedToShowFullScreenContent(AdError adError) {
                run(AdActivity.this::loadRewardedVideoFallback, 100);
            }

            @Override
            public void onAdShowedFullScreenContent() {
            }
        };
        mGADRewardedFallback.setFullScreenContentCallback(fullScreenContentCallback);
        mGADRewardedFallback.show(this, rewardItem -> {
            trackEvent("rewarded_ad_completed", null);
            handleRewardedSuccessEvent(false);
        });
        mGADRewardedFallback = null;
        handleRewardedAdStarted();
    }

    // The reward is granted once both the earned callback and the dismiss callback have arrived
    public void handleRewardedSuccessEvent(boolean fromDismiss) {
        // Example: earned arrives, mRewardEarned becomes true and the count becomes 1. Dismiss
        // arrives, the count becomes 2, the flag is cleared and handleWatchVideoCompleted is
        // passed to run with a delay of 500.
        if (!fromDismiss) {
            mRewardEarned = true;
        }
        mRewardedSuccessEvent += 1;
        if (mRewardedSuccessEvent >= 2) {
            mRewardEarned = false;
            run(() -> runOnGLThread(JNIHelper::handleWatchVideoCompleted), 500);
        }
    }

    @Override
    public void handleRewardedAdStarted() {
        run(() -> {
            trackEvent("rewarded_ad_view", "{\"country\":\"" + getCountry() + "\"}");
            trackContentViewOnFB();
        });
    }

    // MARK: - Preference

    private SharedPreferences mPreferences;

    public void removeAds() {
        run(() -> {
            // Only the flag, the stored preference and the banner change here. An interstitial
            // that is already loaded stays in mGADInterstitial.
            mAdEnabled = false;
            SharedPreferences.Editor editor = mPreferences.edit();
            // apply writes in the background. The value is read back in the next onCreate.
            editor.putBoolean("ad_enabled", false);
            editor.apply();
            hideBannerAd();
        });
    }

    @Override
    public boolean isAdAvailable(int type) {
        // Type 1 reports the interstitial and type 2 reports whether either rewarded unit is
        // ready. Any other type returns true.
        switch (type) {
            case 1: {
                // Holding no ad while still flagged as showing means a dismiss was missed, so a
                // reload starts. The rewarded check also runs here but does not affect the
                // returned value.
                if (mGADInterstitial == null && mInterstitialShowing) {
                    trackEvent("interstitial_reload", "");
                    run(this::loadInterstitialAd);
                }
                if (mGADRewarded == null && mRewardedShowing) {
                    trackEvent("rewarded_reload", "");
                    run(this::loadRewardedVideo);
                }
                return mGADInterstitial != null;
            }
            case 2: {
                return mGADRewarded != null || mGADRewardedFallback != null;
            }
        }
        return true;
    }

    @Override
    public void setConsentGranted(boolean granted) {
        // The same boolean goes to each mediation SDK in its own form: strings "1" or "0" for
        // AdColony and InMobi, opt-in or opt-out enums for Vungle, and plain booleans for the
        // others.
        AdColonyAppOptions appOptions = AdColonyMediationAdapter.getAppOptions();
        appOptions.setPrivacyFrameworkRequired("GDPR", true);
        appOptions.setPrivacyConsentString("GDPR", granted ? "1" : "0");

        AppLovinPrivacySettings.setHasUserConsent(granted, this);

        IronSource.setConsent(granted);

        MetaData metaData = new MetaData(this);
        metaData.set("gdpr.consent", granted);
        metaData.commit();

        VungleConsent.updateConsentStatus(granted ? Vungle.Consent.OPTED_IN : Vungle.Consent.OPTED_OUT, "1.0.0");

        JSONObject extraConsents = new JSONObject();
        // If put throws, the error is printed and InMobi still receives the object with whatever
        // keys were set.
        try {
            extraConsents.put("gdpr_consent_available", true);
            extraConsents.put("gdpr", granted ? "1" : "0");
        } catch (JSONException e) {
            e.printStackTrace();
        }
        InMobiConsent.updateGDPRConsent(extraConsents);

        InneractiveAdManager.setGdprConsent(granted);
        InneractiveAdManager.setGdprConsentString("myGdprConsentString");
    }

    @Override
    public void reloadAds() {
        // Dropping the references lets each load method pass its non-null guard. Loads are then
        // staggered with delays of 0, 3000 and 10000, and the banner and MREC are left as they
        // are.
        mGADInterstitial = null;
        mGADRewarded = null;
        mGADRewardedFallback = null;
        run(this::loadInterstitialAd);
        run(this::loadRewardedVideo, 3000);
        run(this::loadRewardedVideoFallback, 10000);
    }
}
