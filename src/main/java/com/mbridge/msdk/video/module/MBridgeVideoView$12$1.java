/*
 * Handles a click on the video view by recording on the parent's click-source target whether a
 * text view was clicked, then passing "video_play_click" to the video view through access$69200.
 */
package com.mbridge.msdk.video.module;

import android.view.View;
import android.widget.TextView;

import com.mbridge.msdk.widget.ClickHandler;

final class MBridgeVideoView$12$1 extends ClickHandler {
    final MBridgeVideoView$12 parent;

    MBridgeVideoView$12$1(MBridgeVideoView$12 o) {
        super();
        parent = o;
    }

    @Override
    protected final void handleClick(View view) {
        // Click source: 1 when a text view was clicked, 2 for any other view
        if (view instanceof TextView) {
            parent.videoView.clickSourceTarget.setTriggerClickSource(1);
        } else {
            parent.videoView.clickSourceTarget.setTriggerClickSource(2);
        }

        // Called after either branch sets the source, so the source is already recorded when the
        // event is passed on.
        MBridgeVideoView.access$69200(parent.videoView, "video_play_click");
    }
}
