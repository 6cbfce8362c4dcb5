/*
 * Checks that the click handler built on an MBridgeVideoView sets click source 1 for a TextView
 * and 2 for any other view, each time logging the source before video_play_click.
 */
package com.mbridge.msdk.video.module;

import static org.junit.Assert.assertEquals;

import android.view.View;
import android.widget.TextView;

import com.mbridge.msdk.widget.ClickHandler;

import java.util.Arrays;
import java.util.List;
import java.util.stream.Collectors;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLog;

/** A click on the video view sets the click source, then reports video_play_click. */
@RunWith(RobolectricTestRunner.class)
public class VideoClickTest {

    @Test
    public void clickSourceIsOneForTextViewTwoOtherwise() {
        ClickHandler click = new MBridgeVideoView$12$1(new MBridgeVideoView$12(new MBridgeVideoView()));
        click.onClick(new TextView(RuntimeEnvironment.getApplication()));
        click.onClick(new View(RuntimeEnvironment.getApplication()));
        // Compares only messages under the MBridge tag, in the order they were logged.
        List<String> logs = ShadowLog.getLogsForTag("MBridge").stream().map(item -> item.msg)
                .collect(Collectors.toList());
        assertEquals(Arrays.asList("setTriggerClickSource 1", "video_play_click source=1",
                "setTriggerClickSource 2", "video_play_click source=2"), logs);
    }
}
