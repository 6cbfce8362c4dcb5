// Stand-in for the MBridge SDK's click-source holder of MBridgeVideoView: keeps the trigger click source.
package com.mbridge.msdk.video.module;

import android.util.Log;

public final class ClickSourceTarget {
    private static final String TAG = "MBridge";

    private int triggerClickSource;

    public void setTriggerClickSource(int source) {
        triggerClickSource = source;
        Log.i(TAG, "setTriggerClickSource " + source);
    }

    public int getTriggerClickSource() {
        return triggerClickSource;
    }
}
