// Stand-in for an Amazon APS bid request: no bid by default (onFailure), a bid (onSuccess) when
// bidAvailable is set; answered later on the main looper.
package com.amazon.device.ads;

import android.os.Handler;
import android.os.Looper;
import android.util.Log;

import java.util.Arrays;

public class DTBAdRequest {
    private static final String TAG = "APS";

    // Whether the bid server has a bid for a request.
    public static boolean bidAvailable = false;

    private DTBAdSize[] sizes = new DTBAdSize[0];

    public void setSizes(DTBAdSize... sizes) {
        StringBuilder sb = new StringBuilder("setSizes");
        for (DTBAdSize s : sizes) {
            sb.append(' ').append(s);
        }
        Log.i(TAG, sb.toString());
        this.sizes = Arrays.copyOf(sizes, sizes.length);
    }

    public void loadAd(DTBAdCallback callback) {
        final DTBAdSize size = sizes.length > 0 ? sizes[0] : null;
        Log.i(TAG, "loadAd " + (size == null ? "null" : size.getSlotUUID()));
        final boolean bid = bidAvailable && size != null;
        new Handler(Looper.getMainLooper()).post(() -> {
            if (bid) {
                callback.onSuccess(new DTBAdResponse(size));
            } else {
                callback.onFailure(new AdError(AdError.ErrorCode.NO_FILL, "No bid"));
            }
        });
    }
}
