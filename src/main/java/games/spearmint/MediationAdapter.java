/*
 * Acts as an AppLovin MAX mediation adapter that fills no ad: every load method reports NO_FILL to
 * its listener, and the show methods do nothing. Before failing, MREC ad-view loads and native
 * loads whose placement id contains "mrec" read a positive "floor_price" custom parameter. Each
 * keeps the lowest such floor seen so far in its own static field. Initialization completes at
 * once with success, and both version getters return the same constant.
 */
package games.spearmint;

import android.app.Activity;
import android.os.Bundle;
import android.text.TextUtils;

import com.applovin.mediation.MaxAdFormat;
import com.applovin.mediation.adapter.MaxAdViewAdapter;
import com.applovin.mediation.adapter.MaxAdapter;
import com.applovin.mediation.adapter.MaxAdapterError;
import com.applovin.mediation.adapter.MaxInterstitialAdapter;
import com.applovin.mediation.adapter.MaxRewardedAdapter;
import com.applovin.mediation.adapter.listeners.MaxAdViewAdapterListener;
import com.applovin.mediation.adapter.listeners.MaxInterstitialAdapterListener;
import com.applovin.mediation.adapter.listeners.MaxNativeAdAdapterListener;
import com.applovin.mediation.adapter.listeners.MaxRewardedAdapterListener;
import com.applovin.mediation.adapter.parameters.MaxAdapterInitializationParameters;
import com.applovin.mediation.adapter.parameters.MaxAdapterResponseParameters;
import com.applovin.mediation.adapters.MediationAdapterBase;
import com.applovin.sdk.AppLovinSdk;

public class MediationAdapter
        extends MediationAdapterBase
        implements MaxAdViewAdapter, MaxInterstitialAdapter, MaxRewardedAdapter
{
    /**
     * Returned both as the SDK version and as the adapter version.
     */
    private final static String ADAPTER_VERSION = "0.0.4";
    /**
     * Lowest positive MREC ad-view floor recorded in this process; 0.0 means nothing has been
     * recorded yet. Being static, it is shared by every instance of the adapter.
     */
    private static double s_MrecPrice = 0.0;
    /**
     * Same rule as s_MrecPrice, fed only by loadNativeAd, so native and ad-view floors never mix.
     */
    private static double s_NativeMrecPrice = 0.0;

    public MediationAdapter(AppLovinSdk sdk)
    {
        super(sdk);
    }

    @Override
    public void initialize(MaxAdapterInitializationParameters maxAdapterInitializationParameters, Activity activity, OnCompletionListener onCompletionListener) {
        // Nothing is set up here, so success is reported synchronously with no message.
        onCompletionListener.onCompletion(MaxAdapter.InitializationStatus.INITIALIZED_SUCCESS, null);
    }

    @Override
    public String getSdkVersion() {
        return ADAPTER_VERSION;
    }

    @Override
    public String getAdapterVersion() {
        return ADAPTER_VERSION;
    }

    @Override
    public void onDestroy() {

    }

    @Override
    public void loadAdViewAd(MaxAdapterResponseParameters maxAdapterResponseParameters, MaxAdFormat maxAdFormat, Activity activity, MaxAdViewAdapterListener maxAdViewAdapterListener) {
        // Only the MREC format is inspected; banners and other ad-view formats go straight to the
        // no-fill reply.
        if ( MaxAdFormat.MREC == maxAdFormat ) {
            String placementId = maxAdapterResponseParameters.getThirdPartyAdPlacementId();
            // if placmentid contains mrec
            if (!TextUtils.isEmpty(placementId) && placementId.contains("mrec")) {
                Bundle bundle = maxAdapterResponseParameters.getCustomParameters();
                if (null != bundle && bundle.containsKey("floor_price")) {
                    // If the key holds a value of another type, getDouble returns the 0.0 default,
                    // which the next check rejects.
                    double priceFloor = bundle.getDouble("floor_price", 0.0);
                    // Keeps the minimum, and the first positive value seeds it because 0.0 means
                    // unset. For example, floors 2.0, then 1.5, then 3.0 leave s_MrecPrice at 1.5.
                    if (priceFloor > 0.0) {
                        // set price floor
                        if (s_MrecPrice <= 0.0)
                            s_MrecPrice = priceFloor;
                        else if (priceFloor < s_MrecPrice)
                            s_MrecPrice = priceFloor;
                    }
                }
            }
        }
        // Reached on every path, whether or not a floor was recorded, so this adapter never fills
        // an ad view.
        maxAdViewAdapterListener.onAdViewAdLoadFailed(MaxAdapterError.NO_FILL);
    }

    @Override
    public void loadNativeAd(MaxAdapterResponseParameters parameters,
                             Activity activity, MaxNativeAdAdapterListener listener) {
        // Unlike the ad-view path there is no format check: any native request whose placement id
        // contains "mrec" is considered.
        String placementId = parameters.getThirdPartyAdPlacementId();
        if (!TextUtils.isEmpty(placementId) && placementId.contains("mrec")) {
            Bundle bundle = parameters.getCustomParameters();
            if (null != bundle && bundle.containsKey("floor_price")) {
                double priceFloor = bundle.getDouble("floor_price", 0.0);
                if (priceFloor > 0.0) {
                    // set price floor
                    if (s_NativeMrecPrice <= 0.0)
                        s_NativeMrecPrice = priceFloor;
                    else if (priceFloor < s_NativeMrecPrice)
                        s_NativeMrecPrice = priceFloor;
                }
            }
        }
        // As with ad views, the request always fails after any floor bookkeeping.
        listener.onNativeAdLoadFailed(MaxAdapterError.NO_FILL);
    }

    @Override
    public void loadInterstitialAd(MaxAdapterResponseParameters maxAdapterResponseParameters, Activity activity, MaxInterstitialAdapterListener maxInterstitialAdapterListener) {
        // Interstitial requests fail at once without reading any parameters.
        maxInterstitialAdapterListener.onInterstitialAdLoadFailed(MaxAdapterError.NO_FILL);
    }

    @Override
    public void showInterstitialAd(MaxAdapterResponseParameters maxAdapterResponseParameters, Activity activity, MaxInterstitialAdapterListener maxInterstitialAdapterListener) {

    }

    @Override
    public void loadRewardedAd(MaxAdapterResponseParameters maxAdapterResponseParameters, Activity activity, MaxRewardedAdapterListener maxRewardedAdapterListener) {
        // Rewarded requests fail at once without reading any parameters.
        maxRewardedAdapterListener.onRewardedAdLoadFailed(MaxAdapterError.NO_FILL);
    }

    @Override
    public void showRewardedAd(MaxAdapterResponseParameters maxAdapterResponseParameters, Activity activity, MaxRewardedAdapterListener maxRewardedAdapterListener) {

    }
}
