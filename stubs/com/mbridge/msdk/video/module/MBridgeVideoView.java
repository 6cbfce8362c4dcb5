// Stand-in for the MBridge SDK's MBridgeVideoView: logs each event it is handed with the current click source.
// A plain class with no anonymous inner classes, so no compiled MBridgeVideoView$N name can clash.
package com.mbridge.msdk.video.module;

import android.util.Log;

public class MBridgeVideoView {
    private static final String TAG = "MBridge";

    public final ClickSourceTarget clickSourceTarget = new ClickSourceTarget();

    static void access$69200(MBridgeVideoView view, String event) {
        view.onEvent(event);
    }

    private void onEvent(String event) {
        Log.i(TAG, event + " source=" + clickSourceTarget.getTriggerClickSource());
    }
}
