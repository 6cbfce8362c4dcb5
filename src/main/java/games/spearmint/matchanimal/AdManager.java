/*
 * Static entry point to a single ad agent: startMAX creates one MAXManager, and every static call
 * forwards to it, or does nothing and returns 0 or false until then. Each instance keeps an
 * ads-enabled flag that is persisted in the default shared preferences and can only be switched
 * off. Analytics events and ad removal run as tasks posted to a Handler, which belongs to the
 * thread that built the instance.
 */
package games.spearmint.matchanimal;

import android.content.SharedPreferences;
import android.os.Handler;
import android.preference.PreferenceManager;

public abstract class AdManager {

    /**
     * Holds the one agent; later startMAX calls keep the first instance and ignore their activity.
     */
    private static AdManager sAdManager = null;

    public static void startMAX(GameActivity activity) {
        if (sAdManager == null) {
            sAdManager = new MAXManager(activity);
        }
    }

    public static void showBanner() {
        if (sAdManager != null) {
            sAdManager.showAgentBanner();
        }
    }

    public static void hideBanner() {
        if (sAdManager != null) {
            sAdManager.hideAgentBanner();
        }
    }

    /**
     * Gives 0 when no agent has been started.
     */
    public static int getBannerAdHeight() {
        int ret = 0;
        if (sAdManager != null) {
            ret = sAdManager.getAgentBannerAdHeight();
        }
        return ret;
    }

    public static void showMREC() {
        if (sAdManager != null) {
            sAdManager.showAgentMREC();
        }
    }

    public static void hideMREC() {
        if (sAdManager != null) {
            sAdManager.hideAgentMREC();
        }
    }

    public static void showInterstitial() {
        if (sAdManager != null) {
            sAdManager.showAgentInterstitial();
        }
    }

    public static void showRewardedVideo(String placement) {
        if (sAdManager != null) {
            sAdManager.showAgentRewardedAd(placement);
        }
    }

    /**
     * Gives false when no agent exists; the meaning of ad_type is left to the subclass.
     */
    public static boolean isAdLoaded(int ad_type) {
        boolean ret = false;
        if (sAdManager != null) {
            ret = sAdManager.isAgentAdLoaded(ad_type);
        }
        return ret;
    }

    public static void setGDPRConsent(boolean consent) {
        if (sAdManager != null) {
            sAdManager.setConsent(consent);
        }
    }

    public static void setNoAds() {
        if (sAdManager != null) {
            sAdManager.removeAds();
        }
    }

    protected GameActivity mActivity = null;
    public Handler mHandler = new Handler();
    private boolean mAdEnabled = false;
    private SharedPreferences mPreferences = null;


    /**
     * mActivity must be set before this runs, since preferences are read through it; a missing
     * "ad_enabled" key counts as enabled.
     */
    protected void initBase() {
        mPreferences = PreferenceManager.getDefaultSharedPreferences(mActivity);
        mAdEnabled = mPreferences.getBoolean("ad_enabled", true);
    }

    public boolean isAdEnabled() {
        return mAdEnabled;
    }

    public void handleInterstitialOpened() {
        mHandler.post(() -> {
            // Builds a one-field JSON object, so a country of "DE" gives {"country":"DE"}.
            String params = "{\"country\":\"" + mActivity.getCountry() + "\"}";
            mActivity.trackEvent("interstitial_ad_view", params);
        });
    }

    public void handleRewardedAdStarted(String placement) {
        mHandler.post(() -> {
            String params = "{\"country\":\"" + mActivity.getCountry() + "\",\"placement\":\"" + placement + "\"}";
            mActivity.trackEvent("rewarded_ad_view", params);
        });
    }


    /**
     * The flag changes only when the posted task runs, so isAdEnabled can still return true just
     * after this call; apply also writes the preference in the background.
     */
    public void removeAds() {
        mHandler.post(() -> {
            mAdEnabled = false;
            SharedPreferences.Editor editor = mPreferences.edit();
            editor.putBoolean("ad_enabled", false);
            editor.apply();
        });
    }


    abstract public void showAgentBanner();
    abstract public void hideAgentBanner();
    abstract public int getAgentBannerAdHeight();
    abstract public void showAgentMREC();
    abstract public void hideAgentMREC();
    abstract public void showAgentInterstitial();
    abstract public void showAgentRewardedAd(String placement);
    abstract public boolean isAgentAdLoaded(int ad_type);
    abstract public void setConsent(boolean consent);
}
