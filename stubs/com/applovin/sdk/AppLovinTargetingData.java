// Stand-in for the AppLovin SDK targeting data: logs the keywords it is given.
package com.applovin.sdk;

import android.util.Log;

import java.util.List;

public class AppLovinTargetingData {
    private static final String TAG = "MAX";

    AppLovinTargetingData() {
    }

    public void setKeywords(List<String> keywords) {
        Log.i(TAG, "setKeywords " + keywords);
    }
}
