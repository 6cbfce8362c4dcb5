// Stand-in for the Facebook Audience Network SDK's AdSettings: keeps the data processing options it is given.
package com.facebook.ads;

import android.util.Log;

import java.util.Arrays;

public final class AdSettings {
    private static final String TAG = "Facebook";

    private static String[] dataProcessingOptions = new String[0];

    private AdSettings() {
    }

    public static void setDataProcessingOptions(String[] options) {
        dataProcessingOptions = options == null ? new String[0] : options.clone();
        Log.i(TAG, "setDataProcessingOptions " + Arrays.toString(dataProcessingOptions));
    }
}
