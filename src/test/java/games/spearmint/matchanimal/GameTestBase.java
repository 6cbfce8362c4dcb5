package games.spearmint.matchanimal;

import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import com.amazon.device.ads.DTBAdRequest;
import com.android.billingclient.api.BillingClient;
import com.applovin.sdk.AppLovinSdk;
import com.google.android.play.core.appupdate.AppUpdateManagerFactory;
import com.google.android.play.core.review.ReviewManagerFactory;
import com.google.firebase.remoteconfig.FirebaseRemoteConfig;

import games.spearmint.ads.AdsManager;
import games.spearmint.ads.MaxBanner;

import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

import org.junit.After;
import org.junit.Before;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowLog;

/**
 * Starts PlatformActivity as Android does and tears it down after each test, so the static managers
 * start anew; the stand-ins' settings go back to their defaults first.
 */
public abstract class GameTestBase {
    protected ActivityController<PlatformActivity> controller;
    protected PlatformActivity activity;

    @Before
    public void resetStandIns() {
        AppLovinSdk.fill = true;
        AppLovinSdk.revenue = 0.01;
        AppLovinSdk.networkName = "AppLovin";
        AppLovinSdk.adDurationMillis = 30000;
        AppLovinSdk.userEarnsReward = true;
        DTBAdRequest.bidAvailable = false;
        BillingClient.reset();
        FirebaseRemoteConfig.serverValues.clear();
        ReviewManagerFactory.storeAvailable = true;
        AppUpdateManagerFactory.availableVersionCode = 0;
        MaxBanner.s_BannerReadyToShowOnLoad = false;
        // A choice made with no manager waits for the next one: back to the default.
        AdsManager.setAdsEnabled(true);
    }

    protected void start() {
        controller = Robolectric.buildActivity(PlatformActivity.class).setup();
        activity = controller.get();
        runFor(1);
    }

    /** Starts the activity and the ads as the game does, and lets the first loads answer. */
    protected void startWithAds() {
        start();
        JniManager.loadAds(1, true, false);
        runFor(5);
    }

    @After
    public void tearDown() {
        if (controller != null && !activity.isDestroyed()) {
            controller.pause().stop().destroy();
        }
    }

    protected static void runFor(long seconds) {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(seconds));
    }

    /** The messages logged under a tag, oldest first. */
    protected static List<String> logs(String tag) {
        List<String> messages = new ArrayList<>();
        for (ShadowLog.LogItem item : ShadowLog.getLogsForTag(tag)) {
            messages.add(item.msg);
        }
        return messages;
    }

    protected static long count(String tag, String message) {
        return logs(tag).stream().filter(message::equals).count();
    }
}
