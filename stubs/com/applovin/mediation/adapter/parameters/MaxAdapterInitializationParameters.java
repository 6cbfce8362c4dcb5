// Stand-in for the AppLovin MAX adapter initialization parameters (nothing is read from them here).
package com.applovin.mediation.adapter.parameters;

public interface MaxAdapterInitializationParameters {
}
