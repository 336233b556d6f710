package com.netease.neox;

import android.app.Activity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLog;

/**
 * The engine's part, under Robolectric: it drives CCPlayer through a live session on the player
 * stand-in, then prints what the stand-in was asked and what CCPlayer reports back. The native
 * callbacks stay the engine's, so the handle is left at 0.
 * Run: mvn -q test -Dtest=CCPlayerEngineExample
 */
@RunWith(RobolectricTestRunner.class)
public class CCPlayerEngineExample {

    @Test
    public void run() {
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        CCPlayer player = new CCPlayer(activity);
        player.login("cc_live", "viewer@mail.example", "secret");
        player.setUserInfo(10086, "device-42");
        player.setExtraInfo("{\"from\":\"lobby\"}");
        player.playLive("https://live.example/room/361433");
        player.setVbr("high");
        player.pause();
        player.resume();
        player.seekTo(1500);
        player.setPlayRate(1.25f);
        player.setLoopCount(3);
        player.onPause();
        player.onResume();
        System.out.println("CCPlayer reports: size " + player.getWidth() + "x" + player.getHeight()
                + ", duration " + player.getDuration() + ", position " + player.getCurrentPosition()
                + ", rate " + player.getPlayRate() + ", loop count " + player.getLoopCount()
                + ", free flow " + player.isFreeFlowEnabled());
        player.stop();
        for (ShadowLog.LogItem item : ShadowLog.getLogsForTag("IjkMediaPlayer")) {
            System.out.println("player asked: " + item.msg);
        }
    }
}
