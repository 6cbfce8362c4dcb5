// Stand-in for Play Core's ReviewManagerFactory: makes a ReviewManager; storeAvailable says whether a store is there.
package com.google.android.play.core.review;

import android.content.Context;

public final class ReviewManagerFactory {
    // Whether the Play Store can show a review flow; when false requestReviewFlow fails.
    public static boolean storeAvailable = true;

    private ReviewManagerFactory() {
    }

    public static ReviewManager create(Context context) {
        return new ReviewManager();
    }
}
