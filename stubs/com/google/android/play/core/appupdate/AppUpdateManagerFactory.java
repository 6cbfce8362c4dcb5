// Stand-in for Play Core's AppUpdateManagerFactory: makes an AppUpdateManager; availableVersionCode is the store's version.
package com.google.android.play.core.appupdate;

import android.content.Context;

public final class AppUpdateManagerFactory {
    // Version code the store offers; an update is available when it is above the installed versionCode. 0 = none.
    public static int availableVersionCode = 0;

    private AppUpdateManagerFactory() {
    }

    public static AppUpdateManager create(Context context) {
        return new AppUpdateManager(context);
    }
}
