// Stand-in for the AppLovin MAX native adapter listener.
package com.applovin.mediation.adapter.listeners;

import com.applovin.mediation.adapter.MaxAdapterError;

public interface MaxNativeAdAdapterListener {
    void onNativeAdLoadFailed(MaxAdapterError error);
}
