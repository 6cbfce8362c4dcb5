// Stand-in for the MBridge SDK's MBridgeVideoView$12: the enclosing listener that holds the video view.
package com.mbridge.msdk.video.module;

final class MBridgeVideoView$12 {
    MBridgeVideoView videoView;

    MBridgeVideoView$12(MBridgeVideoView videoView) {
        this.videoView = videoView;
    }
}
