// Stand-in for Play Core's ReviewManager: answers with real gms Tasks, failing when no store is available.
package com.google.android.play.core.review;

import android.app.Activity;
import android.util.Log;

import com.google.android.gms.tasks.Task;
import com.google.android.gms.tasks.Tasks;

public final class ReviewManager {
    private static final String TAG = "PlayStore";

    ReviewManager() {
    }

    public Task<ReviewInfo> requestReviewFlow() {
        Log.i(TAG, "requestReviewFlow");
        if (!ReviewManagerFactory.storeAvailable) {
            return Tasks.forException(new Exception("Play Store not available"));
        }
        return Tasks.forResult(new ReviewInfo());
    }

    public Task<Void> launchReviewFlow(Activity activity, ReviewInfo reviewInfo) {
        Log.i(TAG, "launchReviewFlow");
        return Tasks.forResult(null);
    }
}
