// Stand-in for the AppLovin MAX adapter response parameters.
package com.applovin.mediation.adapter.parameters;

import android.os.Bundle;

public interface MaxAdapterResponseParameters {
    String getThirdPartyAdPlacementId();

    Bundle getCustomParameters();
}
