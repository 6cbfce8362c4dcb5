/*
 * Robolectric tests for library-level ad, analytics and utility classes, each driven as its caller
 * drives it: the custom mediation adapter through the adapter callbacks, the eCPM history helpers
 * through shared preferences, MaxBanner's native mode, the older AdManager started by
 * startOlderManager, SeltetecAdsManager's single instance, and the overlay layout helper. Results
 * are mostly read from the messages logged under each tag. resetOlderManager clears AdManager's
 * static instance by reflection before and after every test, so each startMAX builds a fresh
 * manager.
 */
package games.spearmint.matchanimal;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.content.SharedPreferences;
import android.net.ConnectivityManager;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.telephony.TelephonyManager;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;

import cc.seltetec.SeltetecAdsManager;
import com.applovin.mediation.MaxAdFormat;
import com.applovin.mediation.adapter.MaxAdapter;
import com.applovin.mediation.adapter.MaxAdapterError;
import com.applovin.mediation.adapter.parameters.MaxAdapterResponseParameters;
import com.applovin.mediation.nativeAds.MaxNativeAdView;
import com.applovin.sdk.AppLovinSdk;
import com.ogury.ed.internal.AdOverlayHolder;
import com.ogury.ed.internal.LayoutConfig;
import games.spearmint.MediationAdapter;
import games.spearmint.ads.AdsManager;
import games.spearmint.ads.AdsUtils;
import games.spearmint.ads.MaxBanner;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.stream.Collectors;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;

/** Library parts, each driven by its caller's own calls. */
@RunWith(RobolectricTestRunner.class)
public class LibraryTest extends GameTestBase {

    // Never reset by the code: startMAX works once per sandbox otherwise.
    @Before
    @After
    public void resetOlderManager() throws Exception {
        // The private static instance field is set to null through reflection.
        Field manager = AdManager.class.getDeclaredField("sAdManager");
        manager.setAccessible(true);
        manager.set(null, null);
    }

    /**
     * Builds the response parameters an adapter receives: the placement id and a custom bundle
     * holding floor_price; only these two getters are overridden.
     */
    private static MaxAdapterResponseParameters request(String placement, double floor) {
        Bundle bundle = new Bundle();
        bundle.putDouble("floor_price", floor);
        return new MaxAdapterResponseParameters() {
            public String getThirdPartyAdPlacementId() { return placement; }
            public Bundle getCustomParameters() { return bundle; }
        };
    }

    @Test
    public void mediationAdapterNeverFillsAndKeepsLowestMrecFloor() throws Exception {
        // The stored MREC floor starts at 0.0, so its final value depends only on the requests in
        // this test.
        Field mrecPrice = MediationAdapter.class.getDeclaredField("s_MrecPrice");
        mrecPrice.setAccessible(true);
        mrecPrice.set(null, 0.0);
        // Made as MAX makes a custom network adapter, then initialised and asked for each format.
        MediationAdapter adapter = new MediationAdapter(AppLovinSdk.getInstance(RuntimeEnvironment.getApplication()));
        List<Object> answers = new ArrayList<>();
        adapter.initialize(null, null, (status, message) -> answers.add(status));
        // Traced: 0.0 is replaced by the first floor 2.0, then by the lower 1.5; 3.0 is higher and
        // 0 is ignored, leaving 1.5.
        for (double floor : new double[] {2.0, 1.5, 3.0, 0}) {
            adapter.loadAdViewAd(request("mrec_home", floor), MaxAdFormat.MREC, null, answers::add);
        }
        // Neither a placement without "mrec" nor another format counts.
        adapter.loadAdViewAd(request("home", 1.0), MaxAdFormat.MREC, null, answers::add);
        // Each of these requests offers 1.0, below 1.5, so an unchanged 1.5 shows none of them
        // counted.
        adapter.loadAdViewAd(request("mrec_home", 1.0), MaxAdFormat.BANNER, null, answers::add);
        adapter.loadNativeAd(request("mrec_home", 1.0), null, answers::add);
        adapter.loadInterstitialAd(request("mrec_home", 1.0), null, answers::add);
        adapter.loadRewardedAd(request("mrec_home", 1.0), null, answers::add);
        assertEquals(1.5, (double) mrecPrice.get(null), 0);
        assertEquals(MaxAdapter.InitializationStatus.INITIALIZED_SUCCESS, answers.get(0));
        // The first answer is the initialisation status; the nine loads (four MREC floors plus
        // five others) each get NO_FILL.
        assertEquals(Collections.nCopies(9, MaxAdapterError.NO_FILL), answers.subList(1, answers.size()));
    }

    @Test
    public void ecpmHistoryKeepsNewestValuesAndNetworkIsChecked() {
        // A plain activity is used because the helpers need only a context and preferences.
        Activity plain = Robolectric.buildActivity(Activity.class).setup().get();
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(plain);
        // 1.0 is trimmed away, 0.005 is never recorded.
        for (double ecpm : new double[] {1.0, 6.0, 2.0, 3.0, 0.005}) {
            // With room for three values, 1.0 is pushed out when 3.0 arrives after 6.0 and 2.0;
            // both helper classes must behave the same.
            AdsUtils.addHistoricalCPM(prefs, "ads", ecpm, 3);
            Utils.addHistoricalCPM(plain, "utils", ecpm, 3);
        }
        // History is kept as comma-joined text, oldest first.
        assertEquals("6.0,2.0,3.0", prefs.getString("ads", ""));
        assertEquals("6.0,2.0,3.0", prefs.getString("utils", ""));
        // Average of 6.0, 2.0 and 3.0 is 11/3; the highest is 6.0.
        assertEquals(11 / 3.0, AdsUtils.getHistoricalAverageCPM(prefs, "ads"), 1e-9);
        assertEquals(11 / 3.0, Utils.getHistoricalAverageCPM(plain, "utils"), 1e-9);
        assertEquals(6.0, AdsUtils.getHistoricalHighestCPM(prefs, "ads"), 0);
        assertEquals(6.0, Utils.getHistoricalHighestCPM(plain, "utils"), 0);
        // No history: 0.
        assertEquals(0.0, AdsUtils.getHistoricalAverageCPM(prefs, "none")
                + Utils.getHistoricalHighestCPM(plain, "none"), 0);

        assertTrue(AdsUtils.isNetworkAvailable(plain) && Utils.isNetworkAvailable(plain));
        // With no active network info, both helpers report no network.
        shadowOf((ConnectivityManager) plain.getSystemService(Context.CONNECTIVITY_SERVICE)).setActiveNetworkInfo(null);
        assertFalse(AdsUtils.isNetworkAvailable(plain) || Utils.isNetworkAvailable(plain));
    }

    @Test
    public void bannerNativeModeShowsNativeAdAtBottomFor30Seconds() {
        startWithAds();
        // Banner made for the unit named "unit".
        MaxBanner banner = new MaxBanner("unit", "", false, null);
        banner.loadAd();
        runFor(1);
        // Switching to native mode destroys the loaded banner unit and creates and loads the
        // native unit.
        banner.activateNativeMode();
        runFor(1);
        assertTrue(logs("MAX").containsAll(Arrays.asList("destroy unit",
                "create YOUR_MAX_NATIVE_AD_UNIT_ID NATIVE", "loadAd YOUR_MAX_NATIVE_AD_UNIT_ID")));
        FrameLayout frame = AdsManager.getInstance().getAdFrameLayout();
        // The native ad's container is the last child added to the ad frame, holds the native ad
        // view first, and is pinned to the bottom.
        ViewGroup container = (ViewGroup) frame.getChildAt(frame.getChildCount() - 1);
        assertTrue(container.getChildAt(0) instanceof MaxNativeAdView);
        assertEquals(Gravity.BOTTOM, ((FrameLayout.LayoutParams) container.getLayoutParams()).gravity);
        // Native mode ends 30 s after it began, not earlier.
        runFor(28);
        // 29 s after activation the banner has been created only once, by the earlier loadAd.
        assertEquals(1, count("MAX", "create unit BANNER"));
        runFor(1);
        // At 30 s the native container is emptied and the banner unit is created a second time.
        assertEquals(0, container.getChildCount());
        assertEquals(2, count("MAX", "create unit BANNER"));
    }

    @Test
    public void bannerNativeModeBeforeAnyBannerAndAgainWithin30SecondsLeavesNoNativeAd() {
        startWithAds();
        MaxBanner banner = new MaxBanner("unit", "", false, null);
        // Native mode is entered with no banner loaded, then again 10 s later; the clock then runs
        // to 40 s.
        banner.activateNativeMode();
        runFor(10);
        banner.activateNativeMode();
        runFor(30);
        // One banner creation in total, not one per activation, and no frame child may still hold
        // a native ad view.
        assertEquals(1, count("MAX", "create unit BANNER"));
        FrameLayout frame = AdsManager.getInstance().getAdFrameLayout();
        for (int i = 0; i < frame.getChildCount(); i++) {
            View child = frame.getChildAt(i);
            assertFalse(child instanceof ViewGroup && ((ViewGroup) child).getChildAt(0) instanceof MaxNativeAdView);
        }
    }

    private void startOlderManager() {
        start();
        // The network country is set before the manager starts, and analytics later report it
        // upper-cased as US.
        shadowOf((TelephonyManager) activity.getSystemService(Context.TELEPHONY_SERVICE)).setNetworkCountryIso("us");
        // Started in the caller's order: the analytics manager first, then MAX.
        FirebaseManager.init(activity, activity);
        AdManager.startMAX(activity);
        runFor(5);
    }

    private static List<String> firebaseEvents(String prefix) {
        // Keeps analytics messages whose event name begins with the prefix, oldest first.
        return logs("FirebaseAnalytics").stream().filter(m -> m.startsWith("logEvent " + prefix))
                .collect(Collectors.toList());
    }

    @Test
    public void olderManagerShowsAdsAndPaysEachRewardOnce() {
        startOlderManager();
        AdManager.setGDPRConsent(true);
        AdManager.showBanner();
        runFor(1);
        AdManager.hideBanner();
        AdManager.showInterstitial();
        runFor(1);
        assertTrue(logs("MAX").containsAll(Arrays.asList("setHasUserConsent true", "loadAd YOUR_MAX_BANNER_AD_UNIT_ID",
                "stopAutoRefresh YOUR_MAX_BANNER_AD_UNIT_ID", "showAd YOUR_MAX_INTERSTITIAL_AD_UNIT_ID")));
        // Showing the interstitial tells the native side once that an ad is showing.
        assertEquals(1, count("JniManager", "handleAdShowing"));
        assertEquals(Arrays.asList("logEvent interstitial_ad_view {country=US}"), firebaseEvents("interstitial"));
        // Fullscreen ads last 30 s by default, so this lets the interstitial close before the
        // rewarded ad opens.
        runFor(30);
        AdManager.showRewardedVideo("shop");
        // 31 s outlasts the 30 s ad, so it closes and the reward is reported once.
        runFor(31);
        assertEquals(1, count("JniManager", "handleWatchVideoCompleted"));
        // Not rewarded by the SDK: the ad stayed open 30 s, over the 25 s fallback.
        AppLovinSdk.userEarnsReward = false;
        // With no reward from the SDK, the 30 s spent open still pays, bringing completions to
        // two.
        AdManager.showRewardedVideo("shop");
        runFor(31);
        assertEquals(2, count("JniManager", "handleWatchVideoCompleted"));

        AdManager.setNoAds();
        AdManager.showBanner();
        runFor(1);
        // After setNoAds, showing the banner must not start its auto refresh.
        assertEquals(0, count("MAX", "startAutoRefresh YOUR_MAX_BANNER_AD_UNIT_ID"));
    }

    @Test
    public void mrecRevenueIsHeldUntilShownAndLtvMilestonesFireOnce() {
        // Set before start, so the MREC loaded during start carries 0.03.
        AppLovinSdk.revenue = 0.03;
        startOlderManager();
        String mrecRevenue = "trackAdRevenue applovin_max_sdk revenue=0.03 USD network=AppLovin"
                + " unit=YOUR_MAX_MREC_AD_UNIT_ID";
        assertTrue(logs("MAX").contains("loadAd YOUR_MAX_MREC_AD_UNIT_ID"));
        assertEquals(0, count("Adjust", mrecRevenue));
        // The MREC's revenue is reported only once it is shown, and showing it twice reports it
        // once.
        AdManager.showMREC();
        AdManager.showMREC();
        runFor(1);
        assertEquals(1, count("Adjust", mrecRevenue));
        // LTV 0.03 then 0.13: one event per impression, the lowest milestone crossed.
        AppLovinSdk.revenue = 0.1;
        AdManager.showBanner();
        runFor(1);
        // Compared in order: the 2c event must come before the 5c one, and no other ad_value event
        // may appear.
        assertEquals(Arrays.asList("logEvent ad_value_2c {}", "logEvent ad_value_5c {}"), firebaseEvents("ad_value"));
    }

    @Test
    public void seltetecManagerIsSingleAndDroppedWithItsActivity() {
        ActivityController<Activity> owner = Robolectric.buildActivity(Activity.class).setup();
        SeltetecAdsManager.init(owner.get(), new HashMap<>());
        SeltetecAdsManager first = SeltetecAdsManager.getInstance();
        // A second init while the first manager lives keeps the same instance.
        SeltetecAdsManager.init(owner.get(), new HashMap<>());
        assertNotNull(first);
        assertSame(first, SeltetecAdsManager.getInstance());
        // Destroying the owning activity drops the instance.
        owner.pause().stop().destroy();
        assertNull(SeltetecAdsManager.getInstance());
    }

    @Test
    @Config(qualifiers = "xhdpi")
    public void overlayLayoutAppliesDpMarginsAndSize() {
        FrameLayout.LayoutParams params = new FrameLayout.LayoutParams(1, 1);
        params.topMargin = 7;
        assertSame(params, AdOverlayHolder.applyLayoutParams(params, new LayoutConfig(10, -1, 300, 0)));
        assertEquals(Arrays.asList(20, 7, 600, ViewGroup.LayoutParams.MATCH_PARENT),
                Arrays.asList(params.leftMargin, params.topMargin, params.width, params.height));
        // With no params given, a new object is made: left -1 stays 0, top 5 becomes 10, width -2
        // becomes MATCH_PARENT and height 50 becomes 100.
        FrameLayout.LayoutParams made = AdOverlayHolder.applyLayoutParams(null, new LayoutConfig(-1, 5, -2, 50));
        assertEquals(Arrays.asList(0, 10, ViewGroup.LayoutParams.MATCH_PARENT, 100),
                Arrays.asList(made.leftMargin, made.topMargin, made.width, made.height));
    }
}
