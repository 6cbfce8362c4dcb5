/*
 * Static bridge between the native game code and the Android side. The upward calls forward to the
 * current GameActivity or to AdsManager. Some of them return quietly when no activity exists, but
 * others dereference getActivity() directly, so callers must invoke those only while an activity
 * is alive. The native declarations are callbacks into the game. PlatformActivity posts
 * handleOutsideAppClick, handleWatchVideoCompleted and handleRemoteConfig to the GL thread through
 * AxmolEngine.runOnGLThread.
 */
package games.spearmint.matchanimal;

import android.view.HapticFeedbackConstants;

import games.spearmint.ads.AdsManager;

public class JniManager {
    static public void reqNotifPermission() {
        GameActivity activity = GameActivity.getActivity();
        if (activity == null) {
            return;
        }
        activity.requestNotificationPermission();
    }

    /**
     * Intentionally empty: the key and value are accepted but not used.
     */
    static public void updateUserProperty(String key, String value) {
    }

    static public void performHapticFeedback(int style) {
        // Style 1 is a virtual key press; every other style is a keyboard tap.
        int haptic = HapticFeedbackConstants.VIRTUAL_KEY;
        if (style != 1) {
            haptic = HapticFeedbackConstants.KEYBOARD_TAP;
        }

        GameActivity activity = GameActivity.getActivity();
        if (activity == null) {
            return;
        }
        // The haptic is skipped when the GL view is not yet available.
        if (activity.getGLSurfaceView() != null) {
            activity.getGLSurfaceView().performHapticFeedback(haptic);
        }
    }

    /**
     * Passes the session count, sound flag and banner position to initAds. PlatformActivity stores
     * them and initializes the ad SDKs only on the first call.
     */
    static public void loadAds(int session, boolean enableSound, boolean isTopBanner) {
        GameActivity.getActivity().initAds(session, enableSound, isTopBanner);
    }

    static public void muteAds(boolean isMuted) {
        AdsManager.setMuted(isMuted);
    }

    /**
     * Does nothing if no activity is available. The arguments are passed on in the order
     * GameActivity.scheduleNotif takes them, title before text.
     */
    static public void scheduleNotif(int type, String text, String title, int seconds) {
        GameActivity activity = PlatformActivity.getActivity();
        if (activity != null) {
            activity.scheduleNotif(type, title, text, seconds);
        }
    }

    /**
     * No-op on this platform.
     */
    static public void handleGameExit() {}

    /**
     * Both ad heights are computed by AdsManager from the current activity.
     */
    static public int getMrecAdHeight() {
        return AdsManager.getMrecAdHeight(GameActivity.getActivity());
    }

    static public int getBannerAdHeight() {
        return AdsManager.getBannerAdHeight(GameActivity.getActivity());
    }

    static public void showNativeAd() {
        AdsManager.showMrec();
    }

    static public void hideNativeAd() {
        AdsManager.hideMrec();
    }

    /**
     * type is passed to AdsManager.isAdReady unchanged.
     */
    static public boolean isAdAvailable(int type) {
        return AdsManager.isAdReady(type);
    }

    static public boolean isLowRamDevice() {
        return GameActivity.getActivity().isLowRamDevice();
    }

    static public void showBannerAd() {
        AdsManager.showBanner();
    }

    static public void hideBannerAd() {
        AdsManager.hideBanner();
    }

    static public void showInterstitialAd() {
        AdsManager.showInter();
    }

    static public void showRewardedVideo(String placement, String category) {
        // The rewarded ad is shown only while an activity exists. Otherwise the request is dropped
        // with no callback.
        if (PlatformActivity.getActivity() != null) {
            AdsManager.showRewardedAd(placement, category);
        }
    }

    static public void rateApp() {
        GameActivity.getActivity().rateApp();
    }

    static public void newRateApp() {
        GameActivity.getActivity().newRateApp();
    }

    static public void moreApps() {
        GameActivity.getActivity().moreApps();
    }

    static public String getLocalPrice() {
        return GameActivity.getActivity().getLocalizedPrice();
    }

    static public void startPurchase(String productId) {
        GameActivity.getActivity().startPurchase(productId);
    }

    static public void acknowledgePurchase(String productId, String purchaseId, boolean consumable) {
        GameActivity.getActivity().acknowledgePurchase(productId, purchaseId, consumable);
    }

    static public void restorePurchase() {
        GameActivity.getActivity().restorePurchases();
    }

    static public void trackEvent(String name, String data) {
        GameActivity activity = GameActivity.getActivity();
        if (activity != null) {
            activity.trackEvent(name, data);
        }
    }

    static public void addData(String key, String value) {
        FirebaseManager.addData(key, value);
    }

    static public String getCountryMAX() {
        return AdsManager.countryCode();
    }

    /**
     * Native callback with the purchase data and whether the purchase succeeded.
     */
    static public native void handlePurchase(String data, boolean success);

    /**
     * PlatformActivity calls this on the GL thread when an rv_earned ad event arrives.
     */
    static public native void handleWatchVideoCompleted();

    /**
     * Receives the remote-config string that PlatformActivity takes from the remote_config game
     * event.
     */
    static public native void handleRemoteConfig(String data);

    /**
     * Implemented in native code. MAXManager calls it on the GL thread through the activity's
     * runOnGLThread.
     */
    static public native void handleAdShowing();

    /**
     * currentTime is in seconds. Callers pass System.currentTimeMillis() / 1000 just before the
     * user leaves the app through a store link or an ad click.
     */
    static public native void handleOutsideAppClick(long currentTime);
}
