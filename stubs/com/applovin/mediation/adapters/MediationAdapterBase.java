// Stand-in for the AppLovin MAX mediation adapter base class: native loads do nothing unless
// overridden.
package com.applovin.mediation.adapters;

import android.app.Activity;

import com.applovin.mediation.adapter.MaxAdapter;
import com.applovin.mediation.adapter.listeners.MaxNativeAdAdapterListener;
import com.applovin.mediation.adapter.parameters.MaxAdapterResponseParameters;
import com.applovin.sdk.AppLovinSdk;

public abstract class MediationAdapterBase implements MaxAdapter {
    public MediationAdapterBase(AppLovinSdk sdk) {
    }

    public void loadNativeAd(MaxAdapterResponseParameters parameters, Activity activity,
                             MaxNativeAdAdapterListener listener) {
    }
}
