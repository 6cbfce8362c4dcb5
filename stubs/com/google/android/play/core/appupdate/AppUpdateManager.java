// Stand-in for Play Core's AppUpdateManager: compares the store's version code with the installed one.
package com.google.android.play.core.appupdate;

import android.app.Activity;
import android.content.Context;
import android.util.Log;

import com.google.android.gms.tasks.Task;
import com.google.android.gms.tasks.TaskCompletionSource;
import com.google.android.gms.tasks.Tasks;
import com.google.android.play.core.install.model.UpdateAvailability;

public final class AppUpdateManager {
    private static final String TAG = "PlayStore";

    private final Context context;

    AppUpdateManager(Context context) {
        this.context = context;
    }

    public Task<AppUpdateInfo> getAppUpdateInfo() {
        Log.i(TAG, "getAppUpdateInfo");
        int available = AppUpdateManagerFactory.availableVersionCode;
        int availability = available > installedVersionCode()
                ? UpdateAvailability.UPDATE_AVAILABLE
                : UpdateAvailability.UPDATE_NOT_AVAILABLE;
        return Tasks.forResult(new AppUpdateInfo(availability, available));
    }

    // The flow waits for the user, whom the stand-in does not have, so the task stays pending.
    public Task<Integer> startUpdateFlow(AppUpdateInfo appUpdateInfo, Activity activity, AppUpdateOptions options) {
        Log.i(TAG, "startUpdateFlow " + appUpdateInfo.availableVersionCode() + " " + options.appUpdateType);
        return new TaskCompletionSource<Integer>().getTask();
    }

    private long installedVersionCode() {
        try {
            return context.getPackageManager().getPackageInfo(context.getPackageName(), 0).getLongVersionCode();
        } catch (Exception e) {
            return 0;
        }
    }
}
