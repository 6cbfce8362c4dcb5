package games.spearmint.matchanimal;

import android.util.Log;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

/**
 * Plays the native game's side of JniManager: each native call returns and is logged with its
 * arguments under the tag JniManager.
 */
@Implements(JniManager.class)
public class ShadowJniManager {
    private static final String TAG = "JniManager";

    @Implementation
    protected static void handlePurchase(String data, boolean success) {
        Log.i(TAG, "handlePurchase " + data + " " + success);
    }

    @Implementation
    protected static void handleWatchVideoCompleted() {
        Log.i(TAG, "handleWatchVideoCompleted");
    }

    @Implementation
    protected static void handleAdShowing() {
        Log.i(TAG, "handleAdShowing");
    }

    @Implementation
    protected static void handleRemoteConfig(String data) {
        Log.i(TAG, "handleRemoteConfig " + data);
    }

    @Implementation
    protected static void handleOutsideAppClick(long currentTime) {
        Log.i(TAG, "handleOutsideAppClick " + currentTime);
    }
}
