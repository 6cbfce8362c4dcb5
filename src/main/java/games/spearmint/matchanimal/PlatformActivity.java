/*
 * Game activity that connects the ads SDK, Firebase and Adjust analytics, store links, the in-app
 * review and the notification permission to the native game. Ad setup is deferred until the game
 * calls initAds with the session count, sound and banner settings, and an atomic flag lets only
 * the first call start it. Ad and game events arrive through the two callback interfaces and are
 * turned into analytics events or forwarded to native code on the GL thread. Firebase is
 * initialized only after the ads SDK reports a successful start.
 */
package games.spearmint.matchanimal;

import android.Manifest;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;

import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;

import com.adjust.sdk.AdjustAdRevenue;
import com.google.android.gms.tasks.Task;
import com.google.android.play.core.review.ReviewInfo;
import com.google.android.play.core.review.ReviewManager;
import com.google.android.play.core.review.ReviewManagerFactory;

import games.spearmint.ads.AdsManager;
import games.spearmint.ads.AdsManagerCallback;
import games.spearmint.ads.AdsUtils;

import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.atomic.AtomicBoolean;

import org.axmol.lib.AxmolEngine;

public class PlatformActivity extends BillingActivity implements AdsManagerCallback, GameEventsCallback {
    /**
     * Stays at -1 until initAds supplies the real session count.
     */
    private int sessionCount = -1;
    private boolean sound = true;
    private boolean topBanner = true;

    /**
     * getAndSet lets only the first caller through, even when initAds runs more than once.
     */
    private final AtomicBoolean isSdksInitializeCalled = new AtomicBoolean(false);

    /**
     * Same file name that GeneralNotifManager reads the push title, text and type from.
     */
    SharedPreferences preferences = null;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        AdjustManager.init(getApplication());
        preferences = getSharedPreferences(getApplicationContext().getPackageName() + "_preferences", Context.MODE_PRIVATE);
    }

    @Override
    public void initAds(int session, boolean sound, boolean topBanner) {
        this.sessionCount = session;
        this.sound = sound;
        this.topBanner = topBanner;
        // The three fields are set before initSdks runs, so it reads the game's values.
        run(this::initSdks);
    }

    private void initSdks() {
        // The flag is set even when the activity is already destroyed, so a later call won't
        // initialize the SDKs either.
        if (!isSdksInitializeCalled.getAndSet(true) && !isDestroyed()) {
            Map<String, Object> configs = new HashMap<>();
            configs.put("max_testing", 0);
            configs.put("aps_id", "APS_APP_ID");
            configs.put("aps_banner", "APS_BANNER_SLOT_ID");
            configs.put("max_banner", "MAX_BANNER_AD_UNIT_ID");
            configs.put("aps_mrec", "APS_MREC_SLOT_ID");
            configs.put("max_mrec", "MAX_MREC_AD_UNIT_ID");
            configs.put("aps_intr", "APS_INTERSTITIAL_SLOT_ID");
            configs.put("max_intr", "MAX_INTERSTITIAL_AD_UNIT_ID");
            configs.put("aps_rv", "APS_REWARDED_SLOT_ID");
            configs.put("max_rv", "MAX_REWARDED_AD_UNIT_ID");
            configs.put("max_disable_b2b", "MAX_INTERSTITIAL_AD_UNIT_ID, MAX_REWARDED_AD_UNIT_ID");
            configs.put("inter_reload_delay", 10);
            configs.put("session", sessionCount);
            // muted is the inverse of sound as 1 or 0, so sound=false gives muted=1.
            configs.put("muted", !sound ? 1 : 0);
            configs.put("top_banner", topBanner ? 1 : 0);

            AdsManager.init(this, configs, this);
        }
    }

    @Override
    protected void onResume() {
        AdsManager.resume();
        super.onResume();
    }

    @Override
    protected void onPause() {
        AdsManager.pause();
        super.onPause();
    }

    @Override
    protected void onDestroy() {
        // Each SDK is torn down before the activity itself is destroyed.
        AdsManager.destroy();
        FirebaseManager.destroy();
        AdjustManager.destroy();
        super.onDestroy();
    }

    @Override
    public void rateApp() {
        // The game is first told, on the GL thread, that the user is leaving. The store listing
        // for this package opens after a runDelayed delay of 100.
        AxmolEngine.runOnGLThread(() -> {
            JniManager.handleOutsideAppClick(System.currentTimeMillis() / 1000);
            runDelayed(() -> startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("market://details?id=" + getPackageName()))),100);
        });
    }

    @Override
    public void moreApps() {
        AxmolEngine.runOnGLThread(() -> {
            JniManager.handleOutsideAppClick(System.currentTimeMillis() / 1000);
            // Same pattern as rateApp, but it opens the developer page on the Play Store web site.
            runDelayed(() -> startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("https://play.google.com/store/apps/developer?id=Example+Studio"))),100);
        });
    }

    @Override
    public void onNewAdEvent(String event, Bundle data) {
        // Ad events that arrive after destruction are dropped.
        if (isDestroyed()) {
            return;
        }

        switch (event) {
            case "ad_clicked":
                AxmolEngine.runOnGLThread(() -> JniManager.handleOutsideAppClick(System.currentTimeMillis() / 1000));
                break;
            // Sends a Firebase ad_impression with revenue in USD and the format used as the unit
            // name, and also sends a fullscreen_ad_view event.
            case "fs_ad_view_1x": {
                Bundle impression = new Bundle();
                impression.putString("ad_platform", "appLovin");
                impression.putString("ad_source", data.getString("network"));
                impression.putString("ad_format", data.getString("format"));
                impression.putString("ad_unit_name", data.getString("format"));
                impression.putDouble("value", data.getDouble("revenue"));
                impression.putString("currency", "USD");
                FirebaseManager.trackEvent("ad_impression", impression);

                Bundle fullscreenView = new Bundle();
                fullscreenView.putDouble("value", data.getDouble("revenue"));
                fullscreenView.putString("currency", "USD");
                FirebaseManager.trackEvent("fullscreen_ad_view", fullscreenView);

                // Only the exact counts 20, 35 and 50 send an Adjust milestone. For example, a
                // count of 21 sends nothing.
                int fs_ad_view_count = data.getInt("count");
                if (fs_ad_view_count == 20) {
                    trackAdjustEvent("fs_ad_view_20", "");
                } else if (fs_ad_view_count == 35) {
                    trackAdjustEvent("fs_ad_view_35", "");
                } else if (fs_ad_view_count == 50) {
                    trackAdjustEvent("fs_ad_view_50", "");
                }
                break;
            }
            // Reports the same revenue to Adjust as ad revenue and to Firebase as fs_ad_view_2x.
            case "fs_ad_view_2x": {
                AdjustAdRevenue adRevenue = new AdjustAdRevenue("applovin_max_sdk");
                adRevenue.setRevenue(data.getDouble("revenue"), "USD");
                adRevenue.setAdRevenueNetwork(data.getString("network"));
                adRevenue.setAdRevenueUnit(data.getString("format"));
                AdjustManager.trackAdRevenue(adRevenue);

                Bundle params = new Bundle();
                params.putDouble("value", data.getDouble("revenue"));
                params.putString("currency", "USD");
                FirebaseManager.trackEvent("fs_ad_view_2x", params);
                break;
            }
            // Firebase starts only after the ads SDK is up. trackPendingEvents runs after a
            // runDelayed delay of 2000, so it follows that init.
            case "sdk_initialize_success":
                FirebaseManager.init(this, this);
                runDelayed(this::trackPendingEvents, 2000);
                AdsUtils.log("sdk_initialize_success:");
                break;
            case "interstitial_ad_view":
                FirebaseManager.trackEvent(event, null);
                break;
            case "rewarded_ad_view":
                FirebaseManager.trackEvent(event, null);
                break;
            case "rv_earned":
                // The reward is granted in native code, which must run on the GL thread.
                AxmolEngine.runOnGLThread(JniManager::handleWatchVideoCompleted);
                break;
            case "rv_not_ready":
                // The alert with the SDK's message appears only when no network is available.
                // Otherwise the event is ignored.
                if (!AdsUtils.isNetworkAvailable(this)) {
                    alert(data.getString("msg"));
                }
                break;
            default:
                break;
        }
    }

    @Override
    public void newRateApp() {
        run(() -> {
            ReviewManager manager = ReviewManagerFactory.create(this);
            Task<ReviewInfo> request = manager.requestReviewFlow();
            // The completion listener hops to the UI thread before the review flow is launched.
            request.addOnCompleteListener(task -> runOnUiThread(() -> {
                if (task.isSuccessful()) {
                    ReviewInfo reviewInfo = task.getResult();
                    Task<Void> flow = manager.launchReviewFlow(PlatformActivity.this, reviewInfo);
                    // Completion of the flow is logged as gplay_rate_successful whatever the user
                    // did. Only a failed review-info request logs gplay_rate_fail.
                    flow.addOnCompleteListener(task1 -> FirebaseManager.trackEvent("gplay_rate_successful", null));
                } else {
                    FirebaseManager.trackEvent("gplay_rate_fail", null);
                }
            }));
        });
    }

    @Override
    public void requestNotificationPermission() {
        run(() -> {
            // POST_NOTIFICATIONS is a runtime permission only from API 33. Below that nothing is
            // requested.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
                if (ContextCompat.checkSelfPermission(this, Manifest.permission.POST_NOTIFICATIONS) == PackageManager.PERMISSION_DENIED) {
                    // Request code 1 is matched in onRequestPermissionsResult.
                    ActivityCompat.requestPermissions(this, new String[]{Manifest.permission.POST_NOTIFICATIONS}, 1);
                }
            }
        });
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        if (requestCode == 1) {
            // An empty result array, such as from an interrupted request, is logged as a denial.
            if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                trackEvent("notification_permission_granted", null);
            } else {
                trackEvent("notification_permission_denied", null);
            }
        }
    }

    /**
     * The Bundle form of game events is ignored, and only the String form is handled.
     */
    @Override
    public void onNewGameEvent(String event, Bundle data) {

    }

    @Override
    public void onNewGameEvent(String event, String data) {
        if (isDestroyed()) {
            return;
        }

        switch (event) {
            case "app_update_shown":
                trackEvent("gplay_app_update_shown", "");
                break;
            case "remote_config":
                // The config data is handed to native code on the GL thread.
                AxmolEngine.runOnGLThread(() -> JniManager.handleRemoteConfig(data));
                break;
            case "push_token_available":
                // The push token string is passed to Adjust.
                AdjustManager.setPushToken(data, this);
                break;
            default:
                break;
        }
    }
}
