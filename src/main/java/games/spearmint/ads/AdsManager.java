/*
 * Runs MAX mediation for one activity as a process-wide singleton. init builds the manager, whose
 * constructor creates a main-looper Handler and posts SDK setup to it; the SDK's init callback
 * then creates the four ad units and starts loading. Static entry points find the live manager
 * through getInstance, and those that post through run do nothing before the handler exists or
 * after destroy. Interstitial, rewarded and MREC loads pass one at a time through
 * executeQueuedAdLoading, guarded by queuedAdLoadingRunning, while the banner loads on its own.
 * Paid impressions feed a per-format eCPM history, and fullscreen ones also become ad events for
 * the AdsManagerCallback.
 */
package games.spearmint.ads;

import android.app.Activity;
import android.content.Context;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.view.ViewGroup;
import android.widget.FrameLayout;

import com.amazon.device.ads.AdRegistration;
import com.amazon.device.ads.DTBAdNetwork;
import com.amazon.device.ads.DTBAdNetworkInfo;
import com.applovin.mediation.MaxAdFormat;
import com.applovin.mediation.MaxAdRevenueListener;
import com.applovin.sdk.AppLovinSdk;
import com.applovin.sdk.AppLovinSdkUtils;

import java.lang.ref.WeakReference;
import java.util.Map;

/**
 * Owns the MAX ad units of one activity: starts the SDKs, loads the fullscreen units and the MREC one
 * at a time through a queue, and turns their callbacks into ad events for the AdsManagerCallback.
 */
public class AdsManager implements AdCallbacks {

    /**
     * The single live manager. Most callers read it through getInstance, which drops it once its
     * activity is gone; destroy reads it directly.
     */
    protected static AdsManager s_AdsManager = null;
    /**
     * A setAdsEnabled made while there is no manager; the next manager persists it when it is made.
     */
    private static Boolean s_AdsEnabledBeforeInit = null;

    /**
     * Keys read from the config map. An int key counts as on only when its value is a Number whose
     * intValue is 1.
     */
    public static final String PARAM_MAX_TESTING = "max_testing";
    public static final String PARAM_INTER_RELOAD_DELAY = "inter_reload_delay";
    public static final String PARAM_MUTED = "muted";
    public static final String PARAM_TOP_BANNER = "top_banner";
    public static final String PARAM_MAX_DISABLE_B2B = "max_disable_b2b";
    public static final String PARAM_APS_ID = "aps_id";

    /**
     * The ads-enabled flag is kept in the default shared preferences; the three view counters are
     * kept in the activity's private preferences.
     */
    private static final String PREF_ADS_ENABLED = "ad_enabled";
    private static final String PREF_FS_COUNT = "fs_ad_view_count";
    private static final String PREF_INTER_COUNT = "interstitial_ad_view_count";
    private static final String PREF_RV_COUNT = "rewarded_ad_view_count";
    // eCPM values kept per format
    private static final int ECPM_HISTORY_SIZE = 10;
    // The width in dp MaxBanner asks the adaptive banner for
    private static final int BANNER_WIDTH = 400;

    /**
     * Held weakly so the manager does not keep a destroyed activity alive.
     */
    private final WeakReference<Activity> activityRef;
    private final Map<String, Object> config;
    private final AdsManagerCallback adsManagerCallback;
    /**
     * Null until the constructor's UI-thread task runs, and null again after destroy. run posts
     * nothing while it is null.
     */
    private Handler handler = null;
    private FrameLayout adFrameLayout = null;
    /**
     * Stays empty until the SDK's initialization callback supplies the country.
     */
    private String countryCode = "";
    /**
     * The four units are created only in the SDK init callback, so every use checks them for null
     * first.
     */
    private MaxBanner maxBanner = null;
    private MaxMrec maxMrec = null;
    private MaxInter maxInter = null;
    private MaxRv maxRv = null;
    /**
     * True while one unit's load is in flight; the unit clears it when its load answers.
     */
    public boolean queuedAdLoadingRunning = false;

    /**
     * Runs for each paid impression. The stored eCPM is revenue times 1000, so a revenue of 0.02
     * is kept as 20.0. Any format other than MREC, interstitial or rewarded goes into the banner
     * history.
     */
    private final MaxAdRevenueListener maxAdRevenueListener = ad -> {
        Activity activity = getActivity();
        if (activity == null)
            return;
        MaxAdFormat format = ad.getFormat();
        boolean fullscreen = format == MaxAdFormat.INTERSTITIAL || format == MaxAdFormat.REWARDED;
        String historyKey = AdsUtils.ECPM_HISTORY_BANNER;
        if (format == MaxAdFormat.MREC)
            historyKey = AdsUtils.ECPM_HISTORY_MREC;
        else if (format == MaxAdFormat.INTERSTITIAL)
            historyKey = AdsUtils.ECPM_HISTORY_INTER;
        else if (format == MaxAdFormat.REWARDED)
            historyKey = AdsUtils.ECPM_HISTORY_RV;
        AdsUtils.addHistoricalCPM(getSharedPreferences(), historyKey, ad.getRevenue() * 1000, ECPM_HISTORY_SIZE);
        // Only interstitial and rewarded impressions go on to raise the fullscreen count and send
        // the two events; banner and MREC impressions stop here.
        if (!fullscreen)
            return;

        Bundle viewData = new Bundle();
        viewData.putString("network", ad.getNetworkName());
        viewData.putString("format", format.getLabel());
        viewData.putDouble("revenue", ad.getRevenue());
        // Interstitials and rewarded ads share this count, so a stored 19 makes this view report
        // 20.
        viewData.putInt("count", increaseCount(PREF_FS_COUNT));
        sendAdEvent("fs_ad_view_1x", viewData);

        // Carries the same data as the first event, minus the count.
        Bundle revenueData = new Bundle();
        revenueData.putString("network", ad.getNetworkName());
        revenueData.putString("format", format.getLabel());
        revenueData.putDouble("revenue", ad.getRevenue());
        sendAdEvent("fs_ad_view_2x", revenueData);
    };

    /**
     * A manager whose activity is gone is dropped, so this returns null until init runs again.
     */
    public static AdsManager getInstance() {
        // getActivity also clears the weak reference, so a manager that has been dropped stays
        // dropped.
        if (s_AdsManager != null && s_AdsManager.isActivityDestroyed())
            s_AdsManager = null;
        return s_AdsManager;
    }

    /**
     * Does nothing while a live manager exists, so a second call with a new config or callback is
     * ignored until the activity is gone or destroy runs.
     */
    public static void init(Activity activity, Map<String, Object> config, AdsManagerCallback adsManagerCallback) {
        if (getInstance() == null)
            s_AdsManager = new AdsManager(activity, config, adsManagerCallback);
    }

    public AdsManager(Activity activity, Map<String, Object> config, AdsManagerCallback adsManagerCallback) {
        this.activityRef = new WeakReference<>(activity);
        this.config = config;
        this.adsManagerCallback = adsManagerCallback;
        // A pending setAdsEnabled value is written to the same default preferences that
        // isAdsEnabled reads. It is then cleared, so it is applied to one manager only.
        if (s_AdsEnabledBeforeInit != null)
            PreferenceManager.getDefaultSharedPreferences(activity).edit().putBoolean(PREF_ADS_ENABLED, s_AdsEnabledBeforeInit).apply();
        s_AdsEnabledBeforeInit = null;
        // The handler is created on the UI thread before any work is posted to it
        activity.runOnUiThread(() -> {
            handler = new Handler(Looper.getMainLooper());
            // init is posted rather than called directly, so it runs on a later turn of the main
            // looper.
            run(this::init);
        });
    }

    private void run(Runnable runnable) {
        // Reads the field once, so the null check and the post use the same handler.
        Handler handler = this.handler;
        if (handler != null)
            handler.post(runnable);
    }

    public Activity getActivity() {
        Activity activity = activityRef.get();
        // A collected or destroyed activity clears the reference, so later calls stay null.
        if (activity != null && !activity.isDestroyed()) return activity;
        activityRef.clear();
        return null;
    }

    public boolean isActivityDestroyed() {
        return getActivity() == null;
    }

    private String getConfigString(String key) {
        Object value = config.get(key);
        // A missing key gives an empty string, so an unconfigured unit id is passed on as empty.
        return value == null ? "" : value.toString();
    }

    private int getConfigInt(String key) {
        Object value = config.get(key);
        // Anything that is not a Number, including a string such as "1", reads as 0. A Double is
        // truncated, so 1.9 gives 1.
        return value instanceof Number ? ((Number) value).intValue() : 0;
    }

    private void init() {
        // Returns if the activity died between the constructor and this posted task, which leaves
        // every unit null.
        Activity activity = getActivity();
        if (activity == null)
            return;

        // The ads get their own layer over the game's content
        adFrameLayout = new FrameLayout(activity);
        activity.addContentView(adFrameLayout, new FrameLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));

        AdRegistration.getInstance(getConfigString(PARAM_APS_ID), activity);
        AdRegistration.setAdNetworkInfo(new DTBAdNetworkInfo(DTBAdNetwork.MAX));

        AppLovinSdk sdk = AppLovinSdk.getInstance(activity);
        sdk.setMediationProvider("max");
        // Muting and verbose logging are switched on only when their config value is 1.
        sdk.getSettings().setMuted(getConfigInt(PARAM_MUTED) == 1);
        sdk.getSettings().setExtraParameter("disable_b2b_ad_unit_ids", getConfigString(PARAM_MAX_DISABLE_B2B));
        sdk.getSettings().setVerboseLogging(getConfigInt(PARAM_MAX_TESTING) == 1);
        AppLovinSdk.initializeSdk(activity, configuration -> {
            // The SDK may answer after the activity is gone. In that case no unit is created and
            // the queue never starts.
            if (isActivityDestroyed())
                return;
            countryCode = configuration.getCountryCode();
            // One top_banner setting places both the banner and the MREC.
            boolean bannerOnTop = getConfigInt(PARAM_TOP_BANNER) == 1;
            maxBanner = new MaxBanner(getConfigString("max_banner"), getConfigString("aps_banner"), bannerOnTop, this);
            maxMrec = new MaxMrec(getConfigString("max_mrec"), getConfigString("aps_mrec"), bannerOnTop, this);
            maxInter = new MaxInter(getConfigString("max_intr"), getConfigString("aps_intr"), this);
            // A missing inter_reload_delay reads as 0.
            maxInter.adReloadDelay = getConfigInt(PARAM_INTER_RELOAD_DELAY);
            maxRv = new MaxRv(getConfigString("max_rv"), getConfigString("aps_rv"), this);
            sendAdEvent("sdk_initialize_success", null);

            // All three are marked pending before the queue runs. executeQueuedAdLoading starts
            // the interstitial and returns, so the rewarded and MREC flags stay set for later
            // calls.
            maxInter.pendingAdLoading = true;
            maxRv.pendingAdLoading = true;
            maxMrec.pendingAdLoading = true;
            executeQueuedAdLoading();
            // The banner is not queued: it loads, and refreshes, by itself.
            maxBanner.loadAd();
        });
    }

    /**
     * Starts the load of the first pending unit, interstitial first, then rewarded, then MREC. Only
     * one load runs at a time; a unit that is already ready just leaves the queue.
     */
    public void executeQueuedAdLoading() {
        // While a load is in flight no flag is touched, so pending units wait for the next call.
        if (queuedAdLoadingRunning)
            return;

        // The flag is cleared before the ready check. A unit that is already ready therefore drops
        // out, and the scan moves on to the rewarded unit in the same call.
        if (maxInter != null && maxInter.pendingAdLoading) {
            maxInter.pendingAdLoading = false;
            if (!maxInter.isReady()) {
                queuedAdLoadingRunning = true;
                maxInter.loadAd();
                return;
            }
        }
        if (maxRv != null && maxRv.pendingAdLoading) {
            maxRv.pendingAdLoading = false;
            if (!maxRv.isReady()) {
                queuedAdLoadingRunning = true;
                maxRv.loadAd();
                return;
            }
        }
        // Last in the order, so no return is needed after starting its load.
        if (maxMrec != null && maxMrec.pendingAdLoading) {
            maxMrec.pendingAdLoading = false;
            if (!maxMrec.isReady()) {
                queuedAdLoadingRunning = true;
                maxMrec.loadAd();
            }
        }
    }

    public FrameLayout getAdFrameLayout() {
        return adFrameLayout;
    }

    /**
     * The activity's private preferences, where the units keep their load and impression times.
     */
    public SharedPreferences getPreferences() {
        // A separate store from getSharedPreferences. The fullscreen, interstitial and rewarded
        // view counts live here.
        return getActivity().getPreferences(Context.MODE_PRIVATE);
    }

    public SharedPreferences.Editor getPreferencesEditor() {
        return getPreferences().edit();
    }

    /**
     * The default shared preferences, where the eCPM history of every format is kept.
     */
    public SharedPreferences getSharedPreferences() {
        return PreferenceManager.getDefaultSharedPreferences(getActivity());
    }

    public MaxAdRevenueListener getMaxAdRevenueListener() {
        return maxAdRevenueListener;
    }

    private int increaseCount(String key) {
        // An absent key starts from 0, so the first call returns 1. The new value is written with
        // apply.
        int count = getPreferences().getInt(key, 0) + 1;
        getPreferencesEditor().putInt(key, count).apply();
        return count;
    }

    private static int getCount(String key) {
        AdsManager adsManager = getInstance();
        if (adsManager == null)
            return 0;
        // With no live manager this reports 0 rather than the stored value.
        return adsManager.getPreferences().getInt(key, 0);
    }

    /**
     * Counts the ad views, then hands the event to the callback on the main looper.
     */
    public void sendAdEvent(String event, Bundle data) {
        // Only these two event names raise their counters. The counting happens even when there is
        // no callback or handler.
        if (event.equals("interstitial_ad_view"))
            increaseCount(PREF_INTER_COUNT);
        else if (event.equals("rewarded_ad_view"))
            increaseCount(PREF_RV_COUNT);
        // Delivery goes through run, so an event sent before the handler exists or after destroy
        // is dropped.
        if (adsManagerCallback != null)
            run(() -> adsManagerCallback.onNewAdEvent(event, data));
    }

    private boolean isAdsEnabled() {
        return getSharedPreferences().getBoolean(PREF_ADS_ENABLED, true);
    }

    @Override
    public void onAdReady(AdMediation adMediation, AdFormat adFormat, String adUnitId) {
        AdsUtils.log("onAdReady " + adMediation + " " + adFormat + " " + adUnitId);
    }

    @Override
    public void onAdHidden(AdMediation adMediation, AdFormat adFormat, String adUnitId) {
        AdsUtils.log("onAdHidden " + adMediation + " " + adFormat + " " + adUnitId);
    }

    /**
     * Rewarded and clicked are the only unit callbacks turned into events; the other four only
     * log.
     */
    @Override
    public void onUserRewarded(AdMediation adMediation, AdFormat adFormat, String adUnitId) {
        sendAdEvent("rv_earned", null);
    }

    @Override
    public void onAdClicked(AdMediation adMediation, AdFormat adFormat, String adUnitId) {
        sendAdEvent("ad_clicked", null);
    }

    @Override
    public void onAdDisplayFailed(AdMediation adMediation, AdFormat adFormat, String adUnitId) {
        AdsUtils.log("onAdDisplayFailed " + adMediation + " " + adFormat + " " + adUnitId);
    }

    @Override
    public void onAdDisplaySuccess(AdMediation adMediation, AdFormat adFormat, String adUnitId) {
        AdsUtils.log("onAdDisplaySuccess " + adMediation + " " + adFormat + " " + adUnitId);
    }

    public static void showBanner() {
        AdsManager adsManager = getInstance();
        if (adsManager == null)
            return;
        adsManager.run(() -> {
            // With ads disabled the call returns before setting the flag, so the flag keeps its
            // last value.
            if (!adsManager.isAdsEnabled())
                return;
            // Set before the null check, so it is set even when the banner unit does not exist
            // yet.
            MaxBanner.s_BannerReadyToShowOnLoad = true;
            if (adsManager.maxBanner != null)
                adsManager.maxBanner.show();
        });
    }

    public static void hideBanner() {
        AdsManager adsManager = getInstance();
        if (adsManager == null)
            return;
        adsManager.run(() -> {
            // Unlike showBanner, this does not check isAdsEnabled, which is why
            // setAdsEnabled(false) can use it.
            MaxBanner.s_BannerReadyToShowOnLoad = false;
            if (adsManager.maxBanner != null)
                adsManager.maxBanner.hide();
        });
    }

    public static void showMrec() {
        AdsManager adsManager = getInstance();
        if (adsManager == null)
            return;
        adsManager.run(() -> {
            // An MREC that is not ready is simply not shown; no load is started here.
            if (adsManager.isAdsEnabled() && adsManager.maxMrec != null && adsManager.maxMrec.isReady())
                adsManager.maxMrec.show();
        });
    }

    /**
     * Hides the MREC and queues the load of the next one.
     */
    public static void hideMrec() {
        AdsManager adsManager = getInstance();
        if (adsManager == null)
            return;
        adsManager.run(() -> {
            if (adsManager.maxMrec == null)
                return;
            adsManager.maxMrec.hide();
            // If another load is running, executeQueuedAdLoading returns at once and the MREC
            // keeps its pending flag for a later call.
            adsManager.maxMrec.pendingAdLoading = true;
            adsManager.executeQueuedAdLoading();
        });
    }

    public static void showInter() {
        AdsManager adsManager = getInstance();
        if (adsManager == null)
            return;
        adsManager.run(() -> {
            Activity activity = adsManager.getActivity();
            // Passes no placement and false, where showRewardedAd passes true for an interstitial
            // standing in for a rewarded ad.
            if (activity != null && adsManager.isAdsEnabled() && adsManager.maxInter != null)
                adsManager.maxInter.show(null, false, activity);
        });
    }

    /**
     * Shows a rewarded ad, else a ready interstitial that rewards on close, else sends rv_not_ready to
     * the callback, which shows an alert when there is no network.
     */
    public static void showRewardedAd(String placement, String category) {
        AdsManager adsManager = getInstance();
        if (adsManager == null)
            return;
        adsManager.run(() -> {
            // Unlike banner, MREC and interstitial, rewarded ads are not gated by isAdsEnabled.
            Activity activity = adsManager.getActivity();
            if (activity == null)
                return;
            AdsUtils.log("showRewardedAd " + placement + " " + category);
            // A show that returns true ends the request. A false result passes it on to the next
            // option.
            if (adsManager.maxRv != null && adsManager.maxRv.show(placement, activity))
                return;
            if (adsManager.maxInter != null && adsManager.maxInter.show(placement, true, activity))
                return;
            Bundle data = new Bundle();
            data.putString("msg", "No video is available right now. Please check your internet connection and try again.");
            adsManager.sendAdEvent("rv_not_ready", data);
        });
    }

    /**
     * 1 asks for an interstitial, 2 for a rewarded video, which a ready interstitial can stand in for.
     */
    public static boolean isAdReady(int type) {
        AdsManager adsManager = getInstance();
        if (adsManager == null)
            return false;
        boolean interReady = adsManager.maxInter != null && adsManager.maxInter.isReady();
        if (type == 1)
            return interReady;
        if (type == 2)
            return interReady || (adsManager.maxRv != null && adsManager.maxRv.isReady());
        // Any type other than 1 or 2 reports false.
        return false;
    }

    /**
     * Persisted, by the next manager when there is none yet. With ads off the banner and MREC are
     * hidden and they and interstitials are not shown again; rewarded ads still are.
     */
    public static void setAdsEnabled(boolean enabled) {
        AdsManager adsManager = getInstance();
        if (adsManager == null) {
            // With no live manager only the value is kept, and a later call overwrites an earlier
            // one. Nothing is hidden yet.
            s_AdsEnabledBeforeInit = enabled;
            return;
        }
        adsManager.getSharedPreferences().edit().putBoolean(PREF_ADS_ENABLED, enabled).apply();
        // Enabling shows nothing by itself. The banner and MREC come back only on the next
        // showBanner or showMrec.
        if (!enabled) {
            hideBanner();
            adsManager.run(() -> {
                // Unlike hideMrec, this does not mark the MREC pending, so no new MREC load is
                // queued.
                if (adsManager.maxMrec != null)
                    adsManager.maxMrec.hide();
            });
        }
    }

    public static void setMuted(boolean muted) {
        AdsManager adsManager = getInstance();
        if (adsManager == null)
            return;
        // Applied directly rather than posted through run.
        AppLovinSdk.getInstance(adsManager.getActivity()).getSettings().setMuted(muted);
    }

    public static String countryCode() {
        AdsManager adsManager = getInstance();
        if (adsManager == null)
            return "";
        // Empty until the SDK's initialization callback has run.
        return adsManager.countryCode;
    }

    public static int getInterCount() {
        return getCount(PREF_INTER_COUNT);
    }

    public static int getRvCount() {
        return getCount(PREF_RV_COUNT);
    }

    public static int getBannerAdHeight(Activity activity) {
        if (activity == null)
            return 0;
        // Takes the adaptive height in dp for a 400 dp width and converts it to px. For example,
        // 63 dp at density 2 is 126 px.
        int height = MaxAdFormat.BANNER.getAdaptiveSize(BANNER_WIDTH, activity).getHeight();
        return AppLovinSdkUtils.dpToPx(activity, height);
    }

    public static int getMrecAdHeight(Activity activity) {
        if (activity == null)
            return 0;
        // The MREC height is fixed at 250 dp, which is 500 px at density 2.
        return AppLovinSdkUtils.dpToPx(activity, 250);
    }

    public static void resume() {
        AdsManager adsManager = getInstance();
        // Called directly rather than posted through run, unlike show and hide.
        if (adsManager != null && adsManager.maxBanner != null)
            adsManager.maxBanner.handleActivityResume();
    }

    public static void pause() {
        AdsManager adsManager = getInstance();
        if (adsManager != null && adsManager.maxBanner != null)
            adsManager.maxBanner.handleActivityPause();
    }

    public static void destroy() {
        // Reads the field instead of calling getInstance, so a manager whose activity is already
        // gone is still torn down.
        if (s_AdsManager != null)
            s_AdsManager._destroy();
    }

    private void _destroy() {
        if (maxBanner != null)
            maxBanner.destroy();
        if (maxMrec != null)
            maxMrec.destroy();
        if (maxInter != null)
            maxInter.destroy();
        if (maxRv != null)
            maxRv.destroy();
        if (handler != null) {
            // Drops every task still posted. Nulling the handler makes any later run call do
            // nothing.
            handler.removeCallbacksAndMessages(null);
            handler = null;
        }
        activityRef.clear();
        // Clearing the singleton lets the next init build a fresh manager.
        s_AdsManager = null;
    }
}
