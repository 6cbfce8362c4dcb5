/*
 * Drives the ad stack end to end through JniManager on the test base's activity, and checks the
 * calls it makes by reading tagged log messages through logs and count. Static switches on
 * AppLovinSdk shape how loads and shows behave and are set before starting. runFor lets the given
 * number of seconds of main-looper time pass, so a test can assert the state just before and just
 * after a timed reload or close. Preferences are read or seeded directly to check eCPM history and
 * view counts.
 */
package games.spearmint.matchanimal;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.SharedPreferences;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.view.Gravity;
import android.view.View;
import android.widget.FrameLayout;

import com.applovin.mediation.ads.MaxAdView;
import com.applovin.sdk.AppLovinSdk;

import games.spearmint.ads.AdsManager;
import games.spearmint.ads.AdsUtils;

import java.time.Duration;
import java.util.List;
import java.util.stream.Collectors;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowNetworkInfo;
import org.robolectric.shadows.ShadowSystemClock;

/** The ads, started from JniManager on a started PlatformActivity. Density 2, so px differ from dp. */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "xhdpi")
public class AdsTest extends GameTestBase {
    /**
     * Ad unit ids as they appear in the MAX log messages. REWARD is the JniManager log message
     * counted once per payout.
     */
    private static final String INTER = "MAX_INTERSTITIAL_AD_UNIT_ID";
    private static final String REWARDED = "MAX_REWARDED_AD_UNIT_ID";
    private static final String MREC = "MAX_MREC_AD_UNIT_ID";
    private static final String REWARD = "handleWatchVideoCompleted";

    /** The banner is the frame's first view; the MREC is added when first shown. */
    private static MaxAdView adView(int index) {
        return (MaxAdView) AdsManager.getInstance().getAdFrameLayout().getChildAt(index);
    }

    private SharedPreferences ecpmPreferences() {
        return PreferenceManager.getDefaultSharedPreferences(activity);
    }

    /**
     * Writes the same fs_ad_view_count key that AdsManager raises on each fullscreen impression.
     * commit makes it visible before the next show, so seeding 19 makes the next view number 20.
     */
    private void seedFullscreenCount(int count) {
        activity.getPreferences(Context.MODE_PRIVATE).edit().putInt("fs_ad_view_count", count).commit();
    }

    private static List<String> adjustEvents() {
        // Keeps only trackEvent lines, so revenue reports under the same tag stay out of the
        // milestone lists.
        return logs("Adjust").stream().filter(m -> m.startsWith("trackEvent")).collect(Collectors.toList());
    }

    @Test
    public void loadAdsStartsMaxThenFirebaseAndFlushesQueuedEvents() {
        start();
        JniManager.trackEvent("level_start", "{\"level\":3}");
        // Before loadAds nothing has started Firebase, so level_start must still be queued.
        assertTrue(logs("FirebaseApp").isEmpty());
        JniManager.loadAds(1, false, true);
        runFor(1);
        assertEquals(List.of("getInstance APS_APP_ID", "setAdNetworkInfo MAX"), logs("APS").subList(0, 2));
        // The MAX settings arrive in the order AdsManager.init applies them.
        assertEquals(List.of("setMediationProvider max", "setMuted true",
                "setExtraParameter disable_b2b_ad_unit_ids=" + INTER + ", " + REWARDED,
                "setVerboseLogging false", "initializeSdk"), logs("MAX").subList(0, 5));
        assertEquals(List.of("initializeApp"), logs("FirebaseApp"));
        assertTrue(logs("MAX").containsAll(List.of("loadAd " + INTER, "loadAd " + REWARDED, "loadAd " + MREC,
                "loadAd MAX_BANNER_AD_UNIT_ID")));
        // The event queued before Firebase started is flushed 2 s after the SDK's success.
        assertFalse(logs("FirebaseAnalytics").contains("logEvent level_start {level=3}"));
        runFor(2);
        assertTrue(logs("FirebaseAnalytics").contains("logEvent level_start {level=3}"));
        FrameLayout.LayoutParams params = (FrameLayout.LayoutParams) adView(0).getLayoutParams();
        // The frame's first view, the banner, is aligned to the top.
        assertEquals(Gravity.TOP, params.gravity & Gravity.VERTICAL_GRAVITY_MASK);
    }

    @Test
    public void adUnitsLoadOneAtATime() {
        start();
        JniManager.loadAds(1, true, false);
        SharedPreferences unitPreferences = activity.getPreferences(Context.MODE_PRIVATE);
        // Runs main-looper tasks one at a time so each intermediate state is checked. The cap of
        // 100 stops the loop if the queue stalls.
        for (int task = 0; task < 100 && !logs("MAX").contains("loadAd " + MREC); task++) {
            shadowOf(Looper.getMainLooper()).runOneTask();
            List<String> max = logs("MAX");
            // The rewarded unit starts once the interstitial's load answered, the MREC once the rewarded one's did.
            assertTrue(!max.contains("create " + REWARDED + " REWARDED") || JniManager.isAdAvailable(1));
            assertTrue(!max.contains("create " + MREC + " MREC") || unitPreferences.contains("rv_load_time_" + REWARDED));
        }
        // Exactly one MREC load shows the queue did not start it twice.
        assertEquals(1, count("MAX", "loadAd " + MREC));
    }

    @Test
    public void noFillRetriesAfterDoublingDelays() {
        AppLovinSdk.fill = false;
        start();
        JniManager.loadAds(1, true, false);
        // Each unit fails at once; checked 1 s before and after each retry is due.
        runFor(1);
        assertEquals(1, count("MAX", "loadAd " + REWARDED));
        runFor(2);
        assertEquals(2, count("MAX", "loadAd " + REWARDED));
        assertEquals(1, count("MAX", "loadAd " + INTER));
        runFor(2);
        assertEquals(2, count("MAX", "loadAd " + INTER));
        // Fill comes back at 5 s. Elapsed time then reaches 11 s and 13 s, and the interstitial's
        // third load falls between the two and succeeds.
        AppLovinSdk.fill = true;
        runFor(6);
        assertEquals(2, count("MAX", "loadAd " + INTER));
        runFor(2);
        assertEquals(3, count("MAX", "loadAd " + INTER));
        assertTrue(JniManager.isAdAvailable(1));
    }

    @Test
    public void bannerShowsAndHidesWithAutoRefresh() {
        startWithAds();
        // The banner view exists after loading but stays hidden until the game asks for it.
        assertEquals(View.GONE, adView(0).getVisibility());
        JniManager.showBannerAd();
        runFor(1);
        assertEquals(View.VISIBLE, adView(0).getVisibility());
        assertEquals(1, count("MAX", "startAutoRefresh MAX_BANNER_AD_UNIT_ID"));
        JniManager.hideBannerAd();
        runFor(1);
        assertEquals(View.GONE, adView(0).getVisibility());
        assertEquals(2, count("MAX", "stopAutoRefresh MAX_BANNER_AD_UNIT_ID"));
        // 400 dp wide: 63 dp high
        assertEquals(126, JniManager.getBannerAdHeight());
    }

    @Test
    public void mrecShowsThenHidesAndLoadsTheNext() {
        startWithAds();
        JniManager.showNativeAd();
        runFor(1);
        assertEquals(View.VISIBLE, adView(1).getVisibility());
        assertEquals(1, count("MAX", "loadAd " + MREC));
        JniManager.hideNativeAd();
        runFor(1);
        assertEquals(View.GONE, adView(1).getVisibility());
        // This second load is the one hideMrec queued.
        assertEquals(2, count("MAX", "loadAd " + MREC));
        // The next MREC asks for 1.5 x the highest MREC eCPM on record (10.0 from the first one).
        assertTrue(logs("MAX").contains("setExtraParameter " + MREC + " mCv4b=15.0"));
        // 250 dp at density 2.
        assertEquals(500, JniManager.getMrecAdHeight());
    }

    @Test
    public void mrecShownWhileTheQueueLoadsItsNextStillFreesTheQueue() {
        startWithAds();
        JniManager.showInterstitialAd();
        // The interstitial reloads 40 s after it was shown; the game hides and shows the ready
        // MREC just after that load starts, so the MREC's next load comes while it is on screen.
        runFor(39);
        ShadowSystemClock.advanceBy(Duration.ofSeconds(1));
        JniManager.hideNativeAd();
        JniManager.showNativeAd();
        runFor(1);
        assertEquals(View.VISIBLE, adView(1).getVisibility());
        assertEquals(2, count("MAX", "loadAd " + MREC));
        JniManager.hideNativeAd();
        runFor(1);
        // A third load after this hide shows that queuedAdLoadingRunning was released by the load
        // made while the MREC was on screen. Otherwise executeQueuedAdLoading would return early
        // and the count would stay at 2.
        assertEquals(3, count("MAX", "loadAd " + MREC));
        JniManager.showNativeAd();
        runFor(1);
        assertEquals(View.VISIBLE, adView(1).getVisibility());
    }

    @Test
    public void interstitialShowsCountsAndReloadsAfterTheConfiguredDelay() {
        startWithAds();
        assertTrue(JniManager.isAdAvailable(1));
        JniManager.showInterstitialAd();
        runFor(1);
        assertTrue(logs("MAX").contains("showAd " + INTER));
        assertTrue(logs("FirebaseAnalytics").contains("logEvent interstitial_ad_view {}"));
        assertEquals(1, AdsManager.getInterCount());
        // The shown interstitial is no longer ready, but type 2 still reports true because the
        // rewarded unit is ready.
        assertFalse(JniManager.isAdAvailable(1));
        assertTrue(JniManager.isAdAvailable(2));
        // Closed at 30 s, reloaded inter_reload_delay (10 s) later.
        runFor(38);
        // At 39 s only the first load is logged; by 41 s the reload has run.
        assertEquals(1, count("MAX", "loadAd " + INTER));
        runFor(2);
        assertEquals(2, count("MAX", "loadAd " + INTER));
        assertTrue(JniManager.isAdAvailable(1));
    }

    @Test
    public void rewardedVideoShowsAtThePlacementAndPaysOnce() {
        startWithAds();
        JniManager.showRewardedVideo("level_end", "coins");
        runFor(1);
        assertTrue(logs("MAX").contains("showAd " + REWARDED + " level_end"));
        assertEquals(1, count("JniManager", REWARD));
        // Closed after 30 s: the 20 s fallback applies too, but the reward is not paid again.
        runFor(30);
        assertEquals(1, count("JniManager", REWARD));
    }

    @Test
    public void interstitialStandsInForRewardedAndNotReadyAlertsOnlyOffline() {
        startWithAds();
        AppLovinSdk.userEarnsReward = false;
        // The first rewarded ad runs 25 s and grants no reward. The interstitial shown next runs
        // 30 s.
        AppLovinSdk.adDurationMillis = 25000;
        JniManager.showRewardedVideo("first", "coins");
        runFor(1);
        AppLovinSdk.adDurationMillis = 30000;
        JniManager.showRewardedVideo("second", "coins");
        runFor(1);
        // With the rewarded unit busy, the interstitial stands in and carries the placement.
        assertTrue(logs("MAX").contains("showAd " + INTER + " second"));
        assertFalse(JniManager.isAdAvailable(2));
        JniManager.showRewardedVideo("third", "coins");
        runFor(1);
        // While online, rv_not_ready raises no alert.
        assertNull(ShadowAlertDialog.getLatestAlertDialog());
        ConnectivityManager connectivity = (ConnectivityManager) activity.getSystemService(Context.CONNECTIVITY_SERVICE);
        shadowOf(connectivity).setActiveNetworkInfo(ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.DISCONNECTED,
                ConnectivityManager.TYPE_WIFI, 0, true, NetworkInfo.State.DISCONNECTED));
        JniManager.showRewardedVideo("third", "coins");
        runFor(1);
        assertEquals("No video is available right now. Please check your internet connection and try again.",
                shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString());
        assertEquals(0, count("JniManager", REWARD));
        // The rewarded ad closes at 25 s (no onUserRewarded: the fallback pays), the interstitial at 31 s.
        runFor(22);
        // Elapsed time is 26 s here, just past the rewarded close. Five seconds later it is 31 s,
        // when the interstitial closes.
        assertEquals(1, count("JniManager", REWARD));
        runFor(5);
        assertEquals(2, count("JniManager", REWARD));
    }

    @Test
    public void paidImpressionsKeepEcpmHistoryAndReportFullscreenRevenue() {
        AppLovinSdk.revenue = 0.02;
        AppLovinSdk.networkName = "Unity";
        startWithAds();
        // A revenue of 0.02 is stored as an eCPM of 20.0.
        assertEquals("20.0", ecpmPreferences().getString(AdsUtils.ECPM_HISTORY_BANNER, ""));
        assertEquals("20.0", ecpmPreferences().getString(AdsUtils.ECPM_HISTORY_MREC, ""));
        JniManager.showInterstitialAd();
        JniManager.showRewardedVideo("level_end", "coins");
        runFor(1);
        assertEquals("20.0", ecpmPreferences().getString(AdsUtils.ECPM_HISTORY_INTER, ""));
        assertEquals("20.0", ecpmPreferences().getString(AdsUtils.ECPM_HISTORY_RV, ""));
        assertTrue(logs("FirebaseAnalytics").containsAll(List.of(
                "logEvent ad_impression {ad_format=INTER, ad_platform=appLovin, ad_source=Unity, ad_unit_name=INTER, currency=USD, value=0.02}",
                "logEvent fullscreen_ad_view {currency=USD, value=0.02}",
                "logEvent fs_ad_view_2x {currency=USD, value=0.02}")));
        assertTrue(logs("Adjust").contains("trackAdRevenue applovin_max_sdk revenue=0.02 USD network=Unity unit=INTER"));
        // The rewarded unit reloads 1 s after closing, with a ceiling of 1.5 x its highest eCPM.
        runFor(31);
        // 20.0 times 1.5 gives 30.0.
        assertTrue(logs("MAX").contains("setExtraParameter " + REWARDED + " mCv4b=30.0"));
    }

    @Test
    public void ecpmHistoryKeepsTheLastTenAndTheCeilingFollowsTheHighest() {
        AppLovinSdk.revenue = 0.02;
        start();
        // Ten values, oldest first, with 50.0 the highest, so the first load asks for 75.0.
        ecpmPreferences().edit().putString(AdsUtils.ECPM_HISTORY_INTER, "50.0,2.0,3.0,4.0,5.0,6.0,7.0,8.0,9.0,10.0").commit();
        JniManager.loadAds(1, true, false);
        runFor(5);
        assertTrue(logs("MAX").contains("setExtraParameter " + INTER + " mCv4b=75.0"));
        JniManager.showInterstitialAd();
        runFor(41);
        // Appending 20.0 pushes out 50.0, the oldest value. The highest left is 20.0, so the next
        // ceiling is 30.0.
        assertEquals("2.0,3.0,4.0,5.0,6.0,7.0,8.0,9.0,10.0,20.0", ecpmPreferences().getString(AdsUtils.ECPM_HISTORY_INTER, ""));
        assertTrue(logs("MAX").contains("setExtraParameter " + INTER + " mCv4b=30.0"));
    }

    @Test
    public void fullscreenViewMilestonesAt20And35And50Only() {
        startWithAds();
        // The seeded counts make the next views number 20, 35, 49 and 50. Only 49 sends no
        // milestone.
        seedFullscreenCount(19);
        JniManager.showInterstitialAd();
        runFor(1);
        assertEquals(List.of("trackEvent aseu5p"), adjustEvents());
        seedFullscreenCount(34);
        JniManager.showRewardedVideo("level_end", "coins");
        runFor(1);
        assertEquals(List.of("trackEvent aseu5p", "trackEvent elwer9"), adjustEvents());
        // Gives the interstitial time to reload before it is shown again.
        runFor(40);
        seedFullscreenCount(48);
        JniManager.showInterstitialAd();
        runFor(1);
        assertEquals(List.of("trackEvent aseu5p", "trackEvent elwer9"), adjustEvents());
        JniManager.showRewardedVideo("level_end", "coins");
        runFor(1);
        assertEquals(List.of("trackEvent aseu5p", "trackEvent elwer9", "trackEvent 9a6hzs"), adjustEvents());
    }

    @Test
    public void clicksOnAdsReachTheGame() {
        startWithAds();
        JniManager.showNativeAd();
        runFor(1);
        // Seconds since the epoch, taken before the clicks. Each reported time must fall between
        // this value and the time of the check.
        long before = System.currentTimeMillis() / 1000;
        adView(0).click();
        adView(1).click();
        runFor(1);
        List<String> clicks = logs("JniManager").stream().filter(m -> m.startsWith("handleOutsideAppClick "))
                .collect(Collectors.toList());
        // One click comes from the banner and one from the MREC.
        assertEquals(2, clicks.size());
        for (String click : clicks) {
            long seconds = Long.parseLong(click.substring("handleOutsideAppClick ".length()));
            assertTrue(seconds >= before && seconds <= System.currentTimeMillis() / 1000);
        }
    }

    @Test
    public void muteAdsAndCountry() {
        startWithAds();
        JniManager.muteAds(true);
        // The mute is logged at once, without running the looper.
        assertEquals("setMuted true", logs("MAX").get(logs("MAX").size() - 1));
        assertEquals("US", JniManager.getCountryMAX());
    }
}
