// Stand-in for the AppLovin MAX ad request listener.
package com.applovin.mediation;

public interface MaxAdRequestListener {
    void onAdRequestStarted(String adUnitId);
}
