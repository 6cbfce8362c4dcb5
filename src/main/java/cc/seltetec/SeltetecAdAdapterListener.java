/*
 * Callback contract for ad lifecycle events, each reporting an ad type, a request id and a Bundle
 * of extra data; SeltetecAdsManager implements it.
 */
package cc.seltetec;

import android.os.Bundle;

public interface SeltetecAdAdapterListener {

    public void onAdImpression(int adtype, int requestId, Bundle data);

    public void onAdDisplayFailed(int adtype, int requestId, Bundle data);

    public void onAdDismissed(int adtype, int requestId, Bundle data);

    public void onAdLoaded(int adtype, int requestId, Bundle data);

    public void onAdLoadFailed(int adtype, int requestId, Bundle data);

}
