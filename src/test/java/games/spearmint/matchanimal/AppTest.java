/*
 * Robolectric tests that start PlatformActivity through GameTestBase's start or startWithAds,
 * drive it through JniManager's static calls, delivered intents and lifecycle steps, then check
 * what it produced: views, notification channels, alarms, preferences, started activities and,
 * mostly, the messages logged under each tag, read back with logs and count. The main looper only
 * advances when runFor or an explicit idle call moves it, so delayed callbacks land only after
 * those calls. Logs gather over the whole test, including across restartWithAds, so counts cover
 * every start in a test. The messaging test alone needs no activity.
 */
package games.spearmint.matchanimal;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.ActivityManager;
import android.app.AlarmManager;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.drawable.BitmapDrawable;
import android.os.Bundle;
import android.os.Looper;
import android.os.SystemClock;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.adjust.sdk.Adjust;
import com.adjust.sdk.AdjustAttribution;
import com.google.android.play.core.appupdate.AppUpdateManagerFactory;
import com.google.android.play.core.review.ReviewManagerFactory;
import com.google.firebase.messaging.FirebaseMessaging;
import com.google.firebase.messaging.RemoteMessage;
import com.google.firebase.remoteconfig.FirebaseRemoteConfig;

import java.io.InputStream;
import java.time.Duration;
import java.util.List;

import org.axmol.lib.AxmolGLSurfaceView;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowAlarmManager;

@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class AppTest extends GameTestBase {

    @Test
    public void startBringsUpEngineChannelBillingAndAdjust() throws Exception {
        // start builds the activity through create, start and resume, then runs the clock for one
        // second.
        start();
        ViewGroup content = activity.findViewById(android.R.id.content);
        // The content view's first child is a container whose own first child must be the engine's
        // GL surface, so inserting another view ahead of it fails this check.
        assertTrue(((ViewGroup) content.getChildAt(0)).getChildAt(0) instanceof AxmolGLSurfaceView);
        NotificationManager notifications = activity.getSystemService(NotificationManager.class);
        assertNotNull(notifications.getNotificationChannel("general_notif"));
        // Equality, not containment: billing must log exactly a connection and then one product
        // query naming the four product ids in this order, with no other billing entry.
        assertEquals(List.of("startConnection", "queryProductDetailsAsync coins_small coins_large remove_ads vip_pass"), logs("Billing"));
        // Containment only, because Adjust logs more entries during start.
        assertTrue(logs("Adjust").contains("initSdk YOUR_ADJUST_APP_TOKEN production"));
        // The resources the code names resolve.
        try (InputStream products = activity.getResources().openRawResource(R.raw.products)) {
            // read returns -1 only for an empty stream, so any byte shows the raw products
            // resource exists and has content.
            assertTrue(products.read() >= 0);
        }
        View banner = LayoutInflater.from(activity).inflate(R.layout.max_native_banner, null);
        // The five view ids the native banner layout must carry.
        for (int id : new int[]{R.id.media_view_container, R.id.title_text_view, R.id.body_text_view,
                R.id.options_view, R.id.cta_button}) {
            assertNotNull(banner.findViewById(id));
        }
    }

    @Test
    public void firebaseStartSendsRemoteConfigPushTokenAndUpdate() {
        // Server values are set before the activity starts, so the remote config fetch made during
        // start sees them.
        FirebaseRemoteConfig.serverValues.put("iap_premium", 1);
        FirebaseRemoteConfig.serverValues.put("gplay_app_update_ver", 200011);
        // The store offers the same version the remote config asks for, so the update flow is
        // started.
        AppUpdateManagerFactory.availableVersionCode = 200011;
        startWithAds();
        // Only iap_premium is set on the server here; the other two keys reach the native side
        // with values not set in this test.
        assertTrue(logs("JniManager").contains(
                "handleRemoteConfig {\"iap_premium\":1,\"restore_progress\":\"{}\",\"lvl_complete_collect_v6\":\"\"}"));
        // The messaging token read directly must equal the one handed to Adjust.
        String token = FirebaseMessaging.getInstance().getToken().getResult();
        assertTrue(logs("Adjust").contains("setPushToken " + token));
        assertEquals(List.of("getAppUpdateInfo", "startUpdateFlow 200011 1"), logs("PlayStore"));
        assertEquals(1, count("FirebaseAnalytics", "logEvent gplay_app_update_shown {}"));
    }

    // The update is shown once per remote version, again for a newer one.
    @Test
    public void appUpdateShownOncePerVersion() {
        FirebaseRemoteConfig.serverValues.put("gplay_app_update_ver", 200011);
        AppUpdateManagerFactory.availableVersionCode = 200011;
        startWithAds();
        // A second full start with the same version shows no update, so both counts stay at one.
        restartWithAds();
        assertEquals(1, count("PlayStore", "startUpdateFlow 200011 1"));
        assertEquals(1, count("FirebaseAnalytics", "logEvent gplay_app_update_shown {}"));

        // Raising both the configured and the offered version to 200012 starts the flow once more,
        // which brings the analytics total to two.
        FirebaseRemoteConfig.serverValues.put("gplay_app_update_ver", 200012);
        AppUpdateManagerFactory.availableVersionCode = 200012;
        restartWithAds();
        assertEquals(1, count("PlayStore", "startUpdateFlow 200012 1"));
        assertEquals(2, count("FirebaseAnalytics", "logEvent gplay_app_update_shown {}"));
    }

    // With the IAP campaign rule
    @Test
    public void attributionReachesFirebase() {
        startWithAds();
        // Both attributions arrive before the clock runs, and each must still be reported on its
        // own.
        Adjust.deliverAttribution(attribution("Spring IAP"));
        Adjust.deliverAttribution(attribution("Spring"));
        runFor(1);
        // The attribution's fields in map form; the ones never set appear empty.
        String iap = "{adgroup=, campaign=Spring IAP, creative=, network=Google, trackerName=}";
        assertEquals(1, count("FirebaseAnalytics", "logEvent adjust_attribution " + iap));
        assertEquals(1, count("FirebaseAnalytics", "logEvent iap_attribution " + iap));
        assertEquals(1, count("FirebaseAnalytics",
                "logEvent adjust_attribution {adgroup=, campaign=Spring, creative=, network=Google, trackerName=}"));
        // Only the campaign "Spring IAP" adds an iap_attribution event; "Spring" alone does not,
        // so exactly one message names it.
        assertEquals(1, logs("FirebaseAnalytics").stream().filter(m -> m.contains("iap_attribution")).count());
    }

    @Test
    public void notificationScheduledPostedAndPermissionAsked() {
        start();
        // The arguments are type, text, title and delay in seconds: 3600 s becomes a trigger
        // 3,600,000 ms past elapsedRealtime.
        JniManager.scheduleNotif(1, "Your lives are full", "Come back", 3600);
        ShadowAlarmManager.ScheduledAlarm alarm =
                shadowOf(activity.getSystemService(AlarmManager.class)).getNextScheduledAlarm();
        // The clock has not moved since scheduling, so elapsedRealtime still equals the moment the
        // alarm was set.
        assertEquals(SystemClock.elapsedRealtime() + 3600000, alarm.getTriggerAtMs());
        // The file named after the package plus "_preferences" is the default shared preferences
        // file, where the text, title and type are kept for the receiver.
        SharedPreferences preferences = activity.getSharedPreferences(
                "games.spearmint.matchanimal_preferences", Context.MODE_PRIVATE);
        assertEquals("Come back", preferences.getString("push_title", null));
        assertEquals("Your lives are full", preferences.getString("push_txt", null));
        assertEquals(1, preferences.getInt("push_type", 0));

        // receiveAlarm invokes the receiver directly instead of waiting for the alarm to fire.
        Notification notification = receiveAlarm();
        assertEquals("Come back", notification.extras.getString(Notification.EXTRA_TITLE));
        assertEquals("Your lives are full", notification.extras.getString(Notification.EXTRA_TEXT));
        // The large icon's centre pixel tells which icon was chosen: type 1 gives this green.
        assertEquals(Color.rgb(46, 160, 67), largeIconColour(notification));

        JniManager.reqNotifPermission();
        // The permission request is only made once the clock runs.
        runFor(1);
        assertEquals(Manifest.permission.POST_NOTIFICATIONS, shadowOf(activity).getLastRequestedPermission().requestedPermissions[0]);
    }

    // Any type other than 1 shows the fortune wheel icon.
    @Test
    public void notificationIconOtherTypeIsFortuneWheel() {
        start();
        JniManager.scheduleNotif(2, "Spin now", "Free spin", 60);
        // Type 2, like any type but 1, yields the orange centre pixel.
        assertEquals(Color.rgb(230, 120, 20), largeIconColour(receiveAlarm()));
    }

    // The permission answer is tracked; an empty answer counts as denied.
    @Test
    public void notificationPermissionAnswerTracked() {
        startWithAds();
        String[] permissions = {Manifest.permission.POST_NOTIFICATIONS};
        // Request code 1 with a grant logs the granted event once the clock runs.
        activity.onRequestPermissionsResult(1, permissions, new int[]{PackageManager.PERMISSION_GRANTED});
        runFor(1);
        assertEquals(1, count("FirebaseAnalytics", "logEvent notification_permission_granted {}"));
        activity.onRequestPermissionsResult(1, permissions, new int[]{PackageManager.PERMISSION_DENIED});
        // A denial and an empty result array each log a denied event, giving two.
        activity.onRequestPermissionsResult(1, permissions, new int[0]);
        runFor(1);
        assertEquals(2, count("FirebaseAnalytics", "logEvent notification_permission_denied {}"));
    }

    @Test
    public void storePagesReviewAndSupport() {
        startWithAds();
        JniManager.rateApp();
        // idle runs what is due now without advancing time: the outside-app click is logged but
        // the store page is not opened yet.
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(logs("JniManager").stream().anyMatch(m -> m.startsWith("handleOutsideAppClick ")));
        assertNull(shadowOf(activity).getNextStartedActivity());
        // Within a further 100 ms the delayed market intent is started with the package's details
        // URI.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
        assertEquals("market://details?id=games.spearmint.matchanimal",
                shadowOf(activity).getNextStartedActivity().getDataString());
        JniManager.moreApps();
        runFor(1);
        assertEquals("https://play.google.com/store/apps/developer?id=Example+Studio",
                shadowOf(activity).getNextStartedActivity().getDataString());

        // With the review flow available the first request logs success; after storeAvailable is
        // switched off the second logs failure, each once.
        JniManager.newRateApp();
        runFor(1);
        ReviewManagerFactory.storeAvailable = false;
        JniManager.newRateApp();
        runFor(1);
        assertEquals(1, count("FirebaseAnalytics", "logEvent gplay_rate_successful {}"));
        assertEquals(1, count("FirebaseAnalytics", "logEvent gplay_rate_fail {}"));

        // support starts a chooser wrapping a send intent whose subject carries the app name and
        // version.
        activity.support();
        runFor(1);
        Intent chooser = shadowOf(activity).getNextStartedActivity();
        Intent mail = chooser.getParcelableExtra(Intent.EXTRA_INTENT, Intent.class);
        assertEquals(Intent.ACTION_SEND, mail.getAction());
        assertEquals("Zoo Puzzle Android(V2.0.10)", mail.getStringExtra(Intent.EXTRA_SUBJECT));
    }

    @Test
    public void hapticFeedbackAndLowRam() {
        start();
        // Game type 1 reaches the view as feedback constant 1, type 2 as constant 3.
        JniManager.performHapticFeedback(1);
        assertEquals(1, shadowOf(activity.getGLSurfaceView()).lastHapticFeedbackPerformed());
        JniManager.performHapticFeedback(2);
        assertEquals(3, shadowOf(activity.getGLSurfaceView()).lastHapticFeedbackPerformed());

        ActivityManager.MemoryInfo memory = new ActivityManager.MemoryInfo();
        // 2L << 30 is 2 GiB and counts as low RAM; 3 GiB below does not, so the threshold lies
        // between.
        memory.totalMem = 2L << 30;
        shadowOf(activity.getSystemService(ActivityManager.class)).setMemoryInfo(memory);
        assertTrue(JniManager.isLowRamDevice());
        memory.totalMem = 3L << 30;
        // The changed MemoryInfo is handed to the shadow again before the next query.
        shadowOf(activity.getSystemService(ActivityManager.class)).setMemoryInfo(memory);
        assertFalse(JniManager.isLowRamDevice());
    }

    @Test
    public void lifecyclePausesResumesAndTearsDown() {
        startWithAds();
        JniManager.showBannerAd();
        runFor(1);
        // Log sizes taken now let the checks below look only at entries written by pause and
        // resume.
        int max = logs("MAX").size();
        int adjust = logs("Adjust").size();
        controller.pause().resume();
        runFor(1);
        // Adjust must log exactly onPause then onResume, and the banner's auto refresh is stopped
        // then started again, in that order.
        assertEquals(List.of("onPause", "onResume"), logs("Adjust").subList(adjust, logs("Adjust").size()));
        assertEquals(List.of("stopAutoRefresh MAX_BANNER_AD_UNIT_ID", "startAutoRefresh MAX_BANNER_AD_UNIT_ID"),
                logs("MAX").subList(max, logs("MAX").size()));
        assertNotNull(FirebaseManager.getInstance());
        // A full teardown destroys all three ad units and clears the static managers.
        controller.pause().stop().destroy();
        assertTrue(logs("MAX").containsAll(List.of("destroy MAX_BANNER_AD_UNIT_ID", "destroy MAX_MREC_AD_UNIT_ID",
                "destroy MAX_INTERSTITIAL_AD_UNIT_ID")));
        // The static field is read directly rather than through getInstance.
        assertNull(FirebaseManager.s_FirebaseManager);
        assertNull(AdjustManager.getInstance());
    }

    @Test
    public void messagingServiceDeclaredAndHandlesMessage() {
        Context context = RuntimeEnvironment.getApplication();
        // The messaging event resolved within the app's own package must name FirMessagingService
        // first.
        Intent event = new Intent("com.google.firebase.MESSAGING_EVENT").setPackage(context.getPackageName());
        List<ResolveInfo> services = context.getPackageManager().queryIntentServices(event, 0);
        assertEquals(FirMessagingService.class.getName(), services.get(0).serviceInfo.name);
        Bundle data = new Bundle();
        data.putString("title", "Daily reward");
        // The service is built and created as Android would, then given a message whose single
        // data entry is logged in map form.
        Robolectric.buildService(FirMessagingService.class).create().get().onMessageReceived(new RemoteMessage(data));
        assertEquals(List.of("onMessageReceived {title=Daily reward}"), logs("FirebaseMessaging"));
    }

    /**
     * Tears the activity down fully and starts it with ads again, so the static managers begin
     * anew while logs and settings carry over.
     */
    private void restartWithAds() {
        controller.pause().stop().destroy();
        startWithAds();
    }

    /**
     * Sets only network and campaign; the other fields stay unset and show as empty in analytics.
     */
    private static AdjustAttribution attribution(String campaign) {
        AdjustAttribution attribution = new AdjustAttribution();
        attribution.network = "Google";
        attribution.campaign = campaign;
        return attribution;
    }

    /** Delivers the alarm's broadcast and answers the notification posted. */
    private Notification receiveAlarm() {
        // The receiver runs with an explicit intent; exactly one notification must then be posted,
        // and it is returned.
        new GeneralNotifManager().onReceive(activity, new Intent(activity, GeneralNotifManager.class));
        List<Notification> posted = shadowOf(activity.getSystemService(NotificationManager.class)).getAllNotifications();
        assertEquals(1, posted.size());
        return posted.get(0);
    }

    /**
     * Reads the large icon as a bitmap and returns its centre pixel, enough to tell the two
     * single-colour icons apart.
     */
    private int largeIconColour(Notification notification) {
        Bitmap icon = ((BitmapDrawable) notification.getLargeIcon().loadDrawable(activity)).getBitmap();
        return icon.getPixel(icon.getWidth() / 2, icon.getHeight() / 2);
    }
}
