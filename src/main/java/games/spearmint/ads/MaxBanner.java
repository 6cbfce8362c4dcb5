/*
 * Manages one MAX banner inside AdsManager's shared frame layout and can swap it for a native ad
 * for a while. loadAd builds the banner view once, while maxBanner is null. It wires the
 * listeners, adds the view to the frame, and sets a price ceiling from the banner eCPM history. It
 * then either loads at once or first fetches an Amazon APS bid and loads from that callback. show,
 * hide and the activity pause/resume hooks switch visibility and auto-refresh together.
 * activateNativeMode destroys the banner and loads a native ad into its own container; 30 seconds
 * later deactivateNativeMode removes it and calls loadAd to rebuild the banner.
 */
package games.spearmint.ads;

import android.app.Activity;
import android.content.Context;
import android.os.Handler;
import android.text.TextUtils;
import android.util.DisplayMetrics;
import android.view.Display;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.FrameLayout;

import com.amazon.device.ads.AdError;
import com.amazon.device.ads.DTBAdCallback;
import com.amazon.device.ads.DTBAdRequest;
import com.amazon.device.ads.DTBAdResponse;
import com.amazon.device.ads.DTBAdSize;
import com.applovin.mediation.MaxAd;
import com.applovin.mediation.MaxAdFormat;
import com.applovin.mediation.MaxAdViewAdListener;
import com.applovin.mediation.MaxAdWaterfallInfo;
import com.applovin.mediation.MaxError;
import com.applovin.mediation.ads.MaxAdView;
import com.applovin.mediation.nativeAds.MaxNativeAdListener;
import com.applovin.mediation.nativeAds.MaxNativeAdLoader;
import com.applovin.mediation.nativeAds.MaxNativeAdView;
import com.applovin.mediation.nativeAds.MaxNativeAdViewBinder;
import com.applovin.sdk.AppLovinSdkUtils;

import games.spearmint.matchanimal.R;

public class MaxBanner {
    private final String mAdUnitId;
    private final String mApsAdUnitId;
    /**
     * Created by each showNativeAd and set to null by hideNativeAd once a shown ad is torn down.
     */
    private MaxNativeAdLoader nativeAdLoader = null;
    private MaxAd nativeAd = null;
    private MaxNativeAdView mNativeAdView = null;
    private FrameLayout nativeContainer = null;
    /**
     * True from activateNativeMode until deactivateNativeMode; it makes repeat activations no-ops.
     */
    private boolean nativeMode = false;
    /**
     * Counts consecutive load failures with codes -5001 or 204. A successful load, any other error
     * code or a native-mode switch resets it.
     */
    private int bannerNoFillCount = 0;
    private MaxAdView maxBanner = null;
    private final boolean bannerOnTop;
    /**
     * Static, so one flag governs every instance. While it is false, each newly loaded banner is
     * hidden at once instead of being reported as displayed.
     */
    public static boolean s_BannerReadyToShowOnLoad = false;

    private final AdCallbacks adCallbacks;
    private final AdCallbacks.AdFormat adFormat = AdCallbacks.AdFormat.BANNER;
    private final AdCallbacks.AdMediation adMediation = AdCallbacks.AdMediation.MAX;

    public MaxBanner(String adUnitId, String apsAdUnitId, boolean bannerOnTop, AdCallbacks callbacks) {
        mAdUnitId = adUnitId;
        mApsAdUnitId = apsAdUnitId;
        this.bannerOnTop = bannerOnTop;
        this.adCallbacks = callbacks;
    }

    /**
     * Does nothing without an AdsManager or while a banner view already exists. A rebuild
     * therefore needs maxBanner to be null, as activateNativeMode leaves it.
     */
    public void loadAd() {
        AdsUtils.log("MaxBanner loadAd #1");

        AdsManager adsManager = AdsManager.getInstance();
        if (adsManager == null)
            return;

        if (maxBanner == null)
        {
            Activity activity = adsManager.getActivity();

            AdsUtils.log("MaxBanner loadAd #2");
            maxBanner = new MaxAdView(mAdUnitId, activity);

            // Width in dp. The adaptive height for it is converted to pixels, while the view
            // itself spans the parent's width.
            int bannerWidth = 400;
            int bannerHeight = MaxAdFormat.BANNER.getAdaptiveSize(bannerWidth, activity).getHeight();
            int heightPx = AppLovinSdkUtils.dpToPx( activity, bannerHeight );
            FrameLayout.LayoutParams params = new FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, heightPx);
            if (bannerOnTop)
                params.gravity = Gravity.TOP | Gravity.CENTER_HORIZONTAL;
            else
                params.gravity = Gravity.BOTTOM | Gravity.CENTER_HORIZONTAL;
            maxBanner.setLayoutParams( params );
            maxBanner.setExtraParameter("adaptive_banner", "true");
            // This width must match the 400 used above for the height, or the reserved space and
            // the served creative would disagree.
            maxBanner.setLocalExtraParameter("adaptive_banner_width", bannerWidth);

            // listeners
            maxBanner.setRequestListener(maxAdUnitId -> {
                AdsUtils.log("MaxBanner AdRequestStarted");
            });

            maxBanner.setListener(new MaxAdViewAdListener() {
                @Override
                public void onAdLoaded(MaxAd ad) {
                    // Any successful load ends a failure streak.
                    bannerNoFillCount = 0;
                    // hide() also stops auto-refresh, so a banner loaded while the flag is false
                    // stays hidden until show() is called.
                    if (!s_BannerReadyToShowOnLoad)
                        MaxBanner.this.hide();
                    else {
                        if (adCallbacks != null)
                            adCallbacks.onAdDisplaySuccess(adMediation, adFormat, mAdUnitId);
                    }

                    MaxAdWaterfallInfo waterfallInfo = ad.getWaterfall();
                    if (waterfallInfo != null && waterfallInfo.getLoadedAd() != null)
                        AdsUtils.log("MaxBanner onAdLoaded: " + waterfallInfo.getLoadedAd().getNetworkName() + " bannerReadyToShowOnLoad" + s_BannerReadyToShowOnLoad);
                }

                @Override
                public void onAdDisplayed(MaxAd ad) {
                    AdsManager adsManager = AdsManager.getInstance();
                    if (adsManager == null)
                        return;
                    // Applies the ceiling again on each display, so history gathered since the
                    // last load shapes the next refresh.
                    setCeilingPrice(adsManager);
                }

                @Override
                public void onAdHidden(MaxAd ad) {
                }

                @Override
                public void onAdClicked(MaxAd ad) {
                    if (adCallbacks != null)
                        adCallbacks.onAdClicked(adMediation, adFormat, mAdUnitId);
                }

                @Override
                public void onAdLoadFailed(String adUnitId, MaxError error) {
                    int code = error.getCode();
                    // Only these two codes extend the streak; any other error starts it over.
                    if (code == -5001 || code == 204) {
                        bannerNoFillCount++;
                    } else { // if error was of other types
                        bannerNoFillCount = 0;
                    }

                    AdsUtils.log("MaxBanner onAdLoadFailed: bannerNoFillCount: " +
                            bannerNoFillCount + " -" + code + " - " + error.getMessage());
                }

                @Override
                public void onAdDisplayFailed(MaxAd ad, MaxError error) {
                    AdsUtils.log("MaxBanner onAdDisplayFailed: " + error.getMessage());
                }

                @Override
                public void onAdExpanded(MaxAd ad) {

                }

                @Override
                public void onAdCollapsed(MaxAd ad) {

                }

            });

            // setup the frame
            adsManager.getAdFrameLayout().addView(maxBanner);

            // get the revenue listener
            maxBanner.setRevenueListener(adsManager.getMaxAdRevenueListener());
            // Set before the first request so that request already carries the ceiling.
            setCeilingPrice(adsManager);
            // APS
            if (TextUtils.isEmpty(mApsAdUnitId)) {
                // load the banner
                AdsUtils.log("MaxBanner loadAd #3");
                maxBanner.loadAd();
            } else {
                // The APS bid uses MAX's fixed banner size, not the adaptive height used for the
                // view.
                AppLovinSdkUtils.Size maxAdSize = MaxAdFormat.BANNER.getSize();
                DTBAdSize dtbSize = new DTBAdSize(maxAdSize.getWidth(), maxAdSize.getHeight(), mApsAdUnitId);

                // Create a DTBAdRequest
                DTBAdRequest adLoader = new DTBAdRequest();

                // Setting the sizes in the request
                adLoader.setSizes(dtbSize);
                // load the banner
                adLoader.loadAd(new DTBAdCallback() {
                    @Override
                    public void onSuccess(DTBAdResponse dtbAdResponse) {
                        // The banner is gone if native mode began while the bid was pending.
                        if (maxBanner == null)
                            return;
                        // Pass the winning bid info to AppLovin
                        maxBanner.setLocalExtraParameter("amazon_ad_response", dtbAdResponse);
                        // Success and failure each lead to exactly one MAX load, so the banner
                        // loads only after APS has answered.
                        maxBanner.loadAd();
                        AdsUtils.log("MaxBanner loadAd #4");
                    }

                    @Override
                    public void onFailure(AdError adError) {
                        if (maxBanner == null)
                            return;
                        // No corresponding winning bid to pass to applovin.
                        // Notify adapter of failure
                        maxBanner.setLocalExtraParameter("amazon_ad_error", adError);
                        maxBanner.loadAd();
                        AdsUtils.log("MaxBanner loadAd #5");
                    }
                });
            }
        }
    }

    public void show() {
        if (maxBanner != null) {
            maxBanner.setVisibility(View.VISIBLE);
            // Refresh runs only while the banner is visible; hide() pairs these steps in reverse.
            maxBanner.startAutoRefresh();
        }
    }

    public void hide() {
        if (maxBanner != null) {
            maxBanner.stopAutoRefresh();
            maxBanner.setVisibility(View.GONE);
        }
    }

    /**
     * Stops and destroys the view but keeps the reference, so a later loadAd on this instance does
     * not rebuild the banner.
     */
    public void destroy() {
        if (maxBanner != null)
        {
            maxBanner.stopAutoRefresh();
            maxBanner.destroy();
        }
    }

    private void setCeilingPrice(AdsManager adsManager){
        // Reads the highest stored banner eCPM; with no usable history, nothing is set.
        double historicalHighestCPM = AdsUtils.getHistoricalHighestCPM(adsManager.getSharedPreferences(),AdsUtils.ECPM_HISTORY_BANNER);
        if (historicalHighestCPM < 0.01f)
            return; // no usable CPM history yet
        // Example: a highest recorded eCPM of 2.0 gives a ceiling of 3.0, sent as the string
        // "3.0".
        double ceiling = historicalHighestCPM * 1.5;
        maxBanner.setExtraParameter("mCv4b", String.valueOf(ceiling));
        AdsUtils.log("MaxBanner setCeilingPrice: "+" - " + historicalHighestCPM + " " + ceiling);
    }

    public void handleActivityResume() {
        // start only if actually is showing
        if (maxBanner != null && maxBanner.getVisibility() == View.VISIBLE)
            maxBanner.startAutoRefresh();
    }

    public void handleActivityPause() {
        // The visibility check leaves a hidden banner's already stopped refresh untouched.
        if (maxBanner != null && maxBanner.getVisibility() == View.VISIBLE)
            maxBanner.stopAutoRefresh();
    }

    /// Methods below deal in showing native ads from the banner
    public void activateNativeMode() {
        // Replaces the banner with a native ad for 30 seconds.
        AdsUtils.log("MaxBanner activateNativeMode");
        // Makes repeat calls a no-op while native mode lasts, as in deactivateNativeMode.
        if (nativeMode)
            return;
        nativeMode = true;
        // Clears the banner failure streak when native mode begins.
        bannerNoFillCount = 0;
        if (maxBanner != null)
            maxBanner.destroy(); // the banner is reloaded when native mode is deactivated
        // Clearing the reference lets showNativeAd pass its guard, lets the APS callbacks drop a
        // late bid, and lets loadAd rebuild later.
        maxBanner = null;

        // show native ad
        showNativeAd();

        // start a handler for deactivating after a specific time
        Handler handler = new Handler();
        // 30000 ms is 30 seconds. If native mode has already ended by then, the nativeMode check
        // turns this call into a no-op.
        handler.postDelayed(() -> deactivateNativeMode(), 30000);
    }

    /**
     * Removes the native ad, rebuilds the banner through loadAd, then clears nativeMode; loadAd
     * does not read that flag.
     */
    public void deactivateNativeMode() {
        if (!nativeMode)
            return;
        hideNativeAd();
        bannerNoFillCount = 0;
        // make the banner load again
        loadAd();
        nativeMode = false;
    }

    /**
     * Maps the views of R.layout.max_native_banner to the native ad's title, body, media, options
     * and call-to-action slots; the loader fills this view when the ad arrives.
     */
    private MaxNativeAdView createNativeAdView(Activity activity) {
        // Create a native ad view binder
        MaxNativeAdViewBinder binder = new MaxNativeAdViewBinder.Builder(R.layout.max_native_banner)
                .setTitleTextViewId(R.id.title_text_view)
                .setBodyTextViewId(R.id.body_text_view)
                .setMediaContentViewGroupId(R.id.media_view_container)
                .setOptionsContentViewGroupId(R.id.options_view)
                .setCallToActionButtonId(R.id.cta_button)
                .build();

        // Create a native ad view
        return new MaxNativeAdView(binder, activity);
    }

    private void showNativeAd() {
        AdsManager adsManager = AdsManager.getInstance();
        if (adsManager == null)
            return;

        // Runs only while the banner is gone, so the banner and the native ad never share the
        // frame.
        if (maxBanner != null)
            return;
        Activity activity = adsManager.getActivity();

        // create the container
        WindowManager windowManager = (WindowManager) activity.getSystemService(Context.WINDOW_SERVICE);
        DisplayMetrics displayMetrics = new DisplayMetrics();
        Display display = windowManager.getDefaultDisplay();
        display.getMetrics(displayMetrics);
        // Uses the same adaptive height as the banner so the swap keeps the same space. The
        // container always sits at the bottom, whatever bannerOnTop says.
        int bannerWidth = 400;
        int bannerHeight = MaxAdFormat.BANNER.getAdaptiveSize(bannerWidth, activity).getHeight();
        int heightPx = AppLovinSdkUtils.dpToPx( activity, bannerHeight );
        nativeContainer = new FrameLayout(activity);
        FrameLayout.LayoutParams layoutParams = new FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, heightPx);
        layoutParams.gravity = Gravity.BOTTOM;
        nativeContainer.setLayoutParams(layoutParams);

        // create native ad
        // loading the native banner
        String nativeId = "YOUR_MAX_NATIVE_AD_UNIT_ID";
        // A new loader is made on each call; hideNativeAd destroys it.
        nativeAdLoader = new MaxNativeAdLoader( nativeId, activity );
        nativeAdLoader.setNativeAdListener( new MaxNativeAdListener()
        {
            @Override
            public void onNativeAdLoaded(final MaxNativeAdView nativeAdView, final MaxAd ad)
            {
                // Cleanup any pre-existing native ad to prevent memory leaks.
                if ( nativeAd != null )
                    nativeAdLoader.destroy( nativeAd );
                // Keeps the ad so hideNativeAd can destroy it through the loader.
                nativeAd = ad;
                mNativeAdView = nativeAdView;
                // setup the frame
                adsManager.getAdFrameLayout().addView(nativeContainer);

                // now just add it
                nativeContainer.addView(mNativeAdView);
                AdsUtils.log("MaxBanner Native onNativeAdLoaded");
            }

            @Override
            public void onNativeAdLoadFailed(final String adUnitId, final MaxError error) {
                AdsUtils.log("MaxBanner Native onNativeAdLoadFailed");
            }

            @Override
            public void onNativeAdClicked(final MaxAd ad) {
            }
        } );

        // The empty view built above is passed in, and the loaded ad's content is rendered into
        // it.
        nativeAdLoader.loadAd(createNativeAdView(activity));
    }

    /**
     * Returns false when nothing is shown, after stopping a load still pending. Otherwise it clears
     * the views, destroys the ad and drops the loader. The container itself stays in the frame layout.
     */
    boolean hideNativeAd()
    {
        // An empty or missing container means no ad has been added yet.
        if (nativeContainer == null || nativeContainer.getChildCount() <= 0)
        {
            // A late native ad would otherwise be added over the reloaded banner.
            if (nativeAdLoader != null)
                nativeAdLoader.destroy();
            return false;
        }

        // Removing the child views before destroying the ad leaves the empty container in the
        // frame layout.
        nativeContainer.removeAllViews();
        mNativeAdView = null;
        if (nativeAd != null)
            nativeAdLoader.destroy(nativeAd);
        // Clearing the loader means the next activation builds a fresh one.
        nativeAdLoader = null;
        return true;
    }

}
