/*
 * Keeps one process-wide ad manager that holds an Activity weakly, stores a config map and
 * receives the ad callbacks. init creates the instance once, and the constructor switches to the
 * UI thread to build a main-looper Handler before posting its own init through it. getInstance
 * drops the instance once its Activity is destroyed, so a later init call can build a fresh one.
 */
package cc.seltetec;

import android.app.Activity;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;

import java.lang.ref.WeakReference;
import java.util.Map;

public class SeltetecAdsManager implements SeltetecAdAdapterListener {

    /**
     * Reset to null by getInstance when its Activity is gone, which lets init create a new
     * manager.
     */
    protected static SeltetecAdsManager s_AdsManager = null;

    public static final String  PARAM_MAX_TESTING = "max_testing";
    public static final String  PARAM_INTER_RELOAD_DELAY = "inter_reload_delay";


    /**
     * Held weakly so the manager does not keep a destroyed Activity in memory.
     */
    private final WeakReference<Activity> activityRef;
    private final Map<String, Object> config;
    /**
     * Stays null until the UI-thread runnable in the constructor runs; run and runDelayed drop any
     * work posted before then.
     */
    private Handler handler = null;

    public static SeltetecAdsManager getInstance() {
        if (s_AdsManager != null && s_AdsManager.isActivityDestroyed())
            s_AdsManager = null;
        return s_AdsManager;
    }

    /**
     * While a live instance exists, later calls are ignored, including ones that pass a different
     * activity or config.
     */
    public static void init(Activity activity, Map<String, Object> config) {
        if (s_AdsManager == null)
            s_AdsManager = new SeltetecAdsManager(activity, config);
    }

    public SeltetecAdsManager(Activity activity, Map<String, Object> config) {
        this.activityRef = new WeakReference<>(activity);
        this.config = config;
        // The handler is created on the UI thread before any work is posted to it
        activity.runOnUiThread(() -> {
            handler = new Handler(Looper.getMainLooper());
            run(this::init);
        });
    }

    private void run(final Runnable runnable) {
        // Reading the field once means the null check and the post use the same Handler.
        Handler handler = this.handler;
        if (handler != null)
            handler.post(runnable);
    }
    private void runDelayed(Runnable runnable, long delayInMs) {
        Handler handler = this.handler;
        if (handler != null)
            handler.postDelayed(runnable, delayInMs);
    }

    private void init() {
        getActivity();
    }

    /**
     * Clearing the reference once the Activity is destroyed makes every later call return null.
     */
    public Activity getActivity() {
        Activity activity = activityRef.get();
        if (activity != null && !activity.isDestroyed()) return activity;
        activityRef.clear();
        return null;
    }
    public boolean isActivityDestroyed() {
        return getActivity() == null;
    }

    private void _loadInter(float delay, int retry) {

    }

    public static void loadInter(float delay, int retry) {

    }

    @Override
    public void onAdImpression(int adtype, int requestId, Bundle data) {

    }
    @Override
    public void onAdDisplayFailed(int adtype, int requestId, Bundle data) {

    }
    @Override
    public void onAdDismissed(int adtype, int requestId, Bundle data) {

    }
    @Override
    public void onAdLoaded(int adtype, int requestId, Bundle data) {

    }
    @Override
    public void onAdLoadFailed(int adtype, int requestId, Bundle data) {

    }
}
