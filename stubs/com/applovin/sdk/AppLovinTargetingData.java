// Stand-in for the AppLovin SDK targeting data: keeps the keywords it is given.
package com.applovin.sdk;

import android.util.Log;

import java.util.ArrayList;
import java.util.List;

public class AppLovinTargetingData {
    private static final String TAG = "MAX";

    private List<String> keywords = new ArrayList<>();

    AppLovinTargetingData() {
    }

    public void setKeywords(List<String> keywords) {
        Log.i(TAG, "setKeywords " + keywords);
        this.keywords = keywords == null ? new ArrayList<>() : new ArrayList<>(keywords);
    }
}
