// Stand-in for the AppLovin MAX ad view adapter listener.
package com.applovin.mediation.adapter.listeners;

import com.applovin.mediation.adapter.MaxAdapterError;

public interface MaxAdViewAdapterListener {
    void onAdViewAdLoadFailed(MaxAdapterError error);
}
