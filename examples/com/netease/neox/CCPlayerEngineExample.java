/*
 * Drives CCPlayer through a live session under Robolectric, where the Engine shadow replaces
 * CCPlayer's native callbacks with printouts. Before playing, it registers the stream's width,
 * height and duration with ShadowMediaMetadataRetriever and its rate list with IjkMediaPlayer,
 * both keyed by the same URL that playLive later receives. The calls then follow a session's
 * order: handle, login and user details, play, rate switches, playback controls and lifecycle, a
 * printout of what CCPlayer reports, and stop. asked() reads back every IjkMediaPlayer-tagged log
 * message so far, one per line.
 */
package com.netease.neox;

import android.app.Activity;
import android.media.MediaMetadataRetriever;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowMediaMetadataRetriever;

import java.util.Arrays;

import tv.danmaku.ijk.media.player.IjkMediaPlayer;

/**
 * The engine's part, under Robolectric: it drives CCPlayer through a live session on the player
 * stand-in, with its native callbacks printing what reaches the engine, then prints what the
 * stand-in was asked and what CCPlayer reports back. In place of the device and the live server it
 * registers the stream's size, duration and rate list.
 * Run: mvn -q test -Dtest=CCPlayerEngineExample
 */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = CCPlayerEngineExample.Engine.class)
public class CCPlayerEngineExample {

    /**
     * The engine's native side of CCPlayer's callbacks.
     */
    @Implements(CCPlayer.class)
    public static class Engine {
        @Implementation
        protected static void nativeOnError(long handle) {
            System.out.println("engine: error");
        }

        @Implementation
        protected static void nativeOnVideoReady(long handle, int width, int height) {
            System.out.println("engine: video ready " + width + "x" + height);
        }

        @Implementation
        protected static void nativeOnGetVbrList(long handle, String curVbr, String[] vbrList) {
            System.out.println("engine: rate list " + Arrays.toString(vbrList) + ", playing " + curVbr);
        }

        @Implementation
        protected static void nativeOnSeekComplete(long handle) {
            System.out.println("engine: seek complete");
        }

        @Implementation
        protected static void nativeOnFreeFlow(long handle, boolean bFreeFlow) {
            System.out.println("engine: free flow " + bFreeFlow);
        }
    }

    @Test
    public void run() {
        String url = "https://live.example/room/361433";
        ShadowMediaMetadataRetriever.addMetadata(url, MediaMetadataRetriever.METADATA_KEY_VIDEO_WIDTH, "1280");
        ShadowMediaMetadataRetriever.addMetadata(url, MediaMetadataRetriever.METADATA_KEY_VIDEO_HEIGHT, "720");
        ShadowMediaMetadataRetriever.addMetadata(url, MediaMetadataRetriever.METADATA_KEY_DURATION, "3600000");
        IjkMediaPlayer.registerVbrList(url, Arrays.asList("standard", "high", "ultra"));

        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        CCPlayer player = new CCPlayer(activity);
        player.setHandle(1);
        player.login("cc_live", "viewer@mail.example", "secret");
        player.setUserInfo(10086, "device-42");
        player.setExtraInfo("{\"from\":\"lobby\"}");
        player.enableFreeFlow(true);
        player.playLive(url);
        // The first result is kept in a local so the two printed values come from two consecutive
        // calls, first then second.
        boolean first = player.needUpdateExternal();
        System.out.println("needUpdateExternal: " + first + ", then " + player.needUpdateExternal());
        // "4k" is not among the three registered rates, while "ultra" at the next switch is.
        player.setVbr("4k");
        // asked() returns the whole log so far, not just new entries, so once any "release"
        // appears the later check also prints true.
        System.out.println("setVbr 4k (not listed) restarted the player: " + asked().contains("release"));
        player.setVbr("ultra");
        System.out.println("setVbr ultra (listed) restarted the player: " + asked().contains("release"));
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
        // Stops before the log is dumped, so the listing also includes whatever stop asked of the
        // player.
        player.stop();
        for (String call : asked().split("\n")) {
            System.out.println("player asked: " + call);
        }
    }

    /**
     * Joins the log messages in order with a trailing newline each; with no entries it returns "",
     * which split turns into one empty line in the caller's listing.
     */
    private static String asked() {
        StringBuilder calls = new StringBuilder();
        for (ShadowLog.LogItem item : ShadowLog.getLogsForTag("IjkMediaPlayer")) {
            calls.append(item.msg).append('\n');
        }
        return calls.toString();
    }
}
