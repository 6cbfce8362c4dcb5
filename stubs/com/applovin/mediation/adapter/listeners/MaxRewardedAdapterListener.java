// Stand-in for the AppLovin MAX rewarded adapter listener.
package com.applovin.mediation.adapter.listeners;

import com.applovin.mediation.adapter.MaxAdapterError;

public interface MaxRewardedAdapterListener {
    void onRewardedAdLoadFailed(MaxAdapterError error);
}
