/*
 * Keeps one process-wide Adjust SDK session: init builds a single instance whose constructor
 * configures the SDK in production mode, reports attribution changes as Firebase events and
 * registers activity callbacks that forward resume and pause to Adjust. The static track and
 * push-token methods do nothing when no instance exists; otherwise they post the SDK call to a
 * main-thread handler. destroy removes posted work, unregisters the callbacks and clears the
 * instance, after which init may build a new one.
 */
package games.spearmint.matchanimal;

import android.app.Activity;
import android.app.Application;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.text.TextUtils;

import com.adjust.sdk.Adjust;
import com.adjust.sdk.AdjustAdRevenue;
import com.adjust.sdk.AdjustConfig;
import com.adjust.sdk.AdjustEvent;

public class AdjustManager {
    /**
     * Holds the instance created by init; null before init and after destroy, which turns each
     * static tracking call into a no-op.
     */
    protected static AdjustManager s_AdjustManager = null;

    /**
     * Only onActivityResumed and onActivityPaused do work, forwarding to Adjust.onResume and
     * Adjust.onPause; the other callbacks are empty.
     */
    private final static class AdjustLifecycleCallbacks implements Application.ActivityLifecycleCallbacks {
        @Override
        public void onActivityCreated(Activity activity, Bundle bundle) {
        }

        @Override
        public void onActivityStarted(Activity activity) {
        }

        @Override
        public void onActivityResumed(Activity activity) {
            Adjust.onResume();
        }

        @Override
        public void onActivityPaused(Activity activity) {
            Adjust.onPause();
        }

        @Override
        public void onActivityStopped(Activity activity) {
        }

        @Override
        public void onActivitySaveInstanceState(Activity activity, Bundle bundle) {
        }

        @Override
        public void onActivityDestroyed(Activity activity) {
        }
    }

    public static AdjustManager getInstance() {
        return s_AdjustManager;
    }

    public static void init(Application application) {
        // While an instance exists, further calls are ignored, including their application
        // argument.
        if (s_AdjustManager == null) {
            s_AdjustManager = new AdjustManager(application);
        }
    }

    private Handler handler = new Handler(Looper.getMainLooper());
    private Application application;
    private final AdjustLifecycleCallbacks lifecycleCallbacks = new AdjustLifecycleCallbacks();

    public AdjustManager(Application application) {
        initSdk(application);
    }

    /**
     * After _destroy sets handler to null, posted work is silently dropped.
     */
    private void run(Runnable runnable) {
        if (handler != null)
            handler.post(runnable);
    }

    public static void destroy() {
        if (s_AdjustManager != null)
            s_AdjustManager._destroy();
    }

    /**
     * After this, getInstance returns null and static calls are ignored. The lifecycle callbacks are
     * unregistered, so a later init registers them once again.
     */
    private void _destroy() {
        if (handler != null) {
            handler.removeCallbacksAndMessages(null);
            handler = null;
        }
        application.unregisterActivityLifecycleCallbacks(lifecycleCallbacks);
        s_AdjustManager = null;
    }

    private void initSdk(Application application) {
        AdjustConfig adjustConfig = new AdjustConfig(application, Constants.ADJUST_APP_TOKEN, AdjustConfig.ENVIRONMENT_PRODUCTION);
        adjustConfig.setOnAttributionChangedListener(adjustAttribution -> {
            Bundle bundle = new Bundle();
            // Null or empty attribution fields are stored as "", so the bundle carries all five
            // keys every time.
            bundle.putString("network", TextUtils.isEmpty(adjustAttribution.network) ? "" : adjustAttribution.network);
            bundle.putString("campaign", TextUtils.isEmpty(adjustAttribution.campaign) ? "" : adjustAttribution.campaign);
            bundle.putString("trackerName", TextUtils.isEmpty(adjustAttribution.trackerName) ? "" : adjustAttribution.trackerName);
            bundle.putString("adgroup", TextUtils.isEmpty(adjustAttribution.adgroup) ? "" : adjustAttribution.adgroup);
            bundle.putString("creative", TextUtils.isEmpty(adjustAttribution.creative) ? "" : adjustAttribution.creative);
            // The same bundle is sent a second time as iap_attribution when the campaign contains
            // "IAP". The match is case-sensitive, so a lowercase "iap" alone does not count.
            FirebaseManager.trackEvent("adjust_attribution", bundle);

            //  Check if the user is from a campaign related to an IAP event
            if (!TextUtils.isEmpty(adjustAttribution.campaign) && adjustAttribution.campaign.contains("IAP"))
                FirebaseManager.trackEvent("iap_attribution", bundle);
        });
        Adjust.initSdk(adjustConfig);
        // Kept so that _destroy can unregister the lifecycle callbacks from the same application.
        this.application = application;
        application.registerActivityLifecycleCallbacks(lifecycleCallbacks);
    }

    /**
     * Sends the Adjust event whose token is given; BaseGameActivity.trackAdjustEvent supplies
     * tokens mapped from event names.
     */
    public static void trackEvent(final String event) {
        if (s_AdjustManager != null)
            s_AdjustManager.run(() -> s_AdjustManager._trackEvent(event));
    }

    private void _trackEvent(String token) {
        AdjustEvent adjustEvent = new AdjustEvent(token);
        Adjust.trackEvent(adjustEvent);
    }

    /**
     * Like trackEvent but attaches revenue in the given currency to the event.
     */
    public static void trackRevenueEvent(final String event, final double revenue, final String currency) {
        if (s_AdjustManager != null)
            s_AdjustManager.run(() -> s_AdjustManager._trackRevenueEvent(event, revenue, currency));
    }

    private void _trackRevenueEvent(String token, double revenue, String currency) {
        AdjustEvent adjustEvent = new AdjustEvent(token);
        adjustEvent.setRevenue(revenue, currency);
        Adjust.trackEvent(adjustEvent);
    }

    /**
     * Passes an already-built ad revenue object straight to Adjust on the main thread.
     */
    public static void trackAdRevenue(final AdjustAdRevenue adjustAdRevenue) {
        if (s_AdjustManager != null)
            s_AdjustManager.run(() -> s_AdjustManager._trackAdRevenue(adjustAdRevenue));
    }

    private void _trackAdRevenue(AdjustAdRevenue adjustAdRevenue) {
        Adjust.trackAdRevenue(adjustAdRevenue);
    }

    /**
     * The activity is captured by the posted task and handed to Adjust together with the token.
     */
    public static void setPushToken(final String token, final Activity activity) {
        if (s_AdjustManager != null)
            s_AdjustManager.run(() -> s_AdjustManager._setPushToken(token, activity));
    }

    private void _setPushToken(String token, Activity activity) {
        Adjust.setPushToken(token, activity);
    }
}
