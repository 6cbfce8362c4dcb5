package games.spearmint.ads;

import android.os.Bundle;

/**
 * Receives the ad events AdsManager sends, on the main looper.
 */
public interface AdsManagerCallback {
    void onNewAdEvent(String event, Bundle data);
}
