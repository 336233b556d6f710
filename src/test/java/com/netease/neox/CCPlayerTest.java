/*
 * Robolectric tests for CCPlayer, which drives an IjkMediaPlayer for live streams and video on
 * demand. IjkMediaPlayer logs each call it receives under its own tag. The tests read those log
 * lines back in order to see what the player was told. Live play needs a login first, and a
 * bit-rate change restarts the stream only for a new rate from the list registered for that URL.
 * Settings made before any player exists are kept and applied to the next one. A shadow of the
 * native engine counts the video-ready reports.
 */
package com.netease.neox;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.media.MediaMetadataRetriever;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowMediaMetadataRetriever;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import tv.danmaku.ijk.media.player.IjkMediaPlayer;

@RunWith(RobolectricTestRunner.class)
public class CCPlayerTest {
    private CCPlayer player;

    /**
     * The engine's native side, counting the video-ready calls.
     */
    @Implements(CCPlayer.class)
    public static class Engine {
        /**
         * This count is static, so it is only meaningful in the test that installs this shadow.
         */
        static int videoReady;

        /**
         * This replaces the native method, so the test can count the calls without the engine
         * library.
         */
        @Implementation
        protected static void nativeOnVideoReady(long handle, int width, int height) {
            videoReady++;
        }
    }

    @Before
    public void setUp() {
        // Both URLs get 640x360 and 60000 ms metadata. getWidth and getDuration read these values
        // back.
        player = new CCPlayer(Robolectric.buildActivity(Activity.class).setup().get());
        for (String url : Arrays.asList("https://live.example/1", "https://vod.example/a.mp4")) {
            ShadowMediaMetadataRetriever.addMetadata(url, MediaMetadataRetriever.METADATA_KEY_VIDEO_WIDTH, "640");
            ShadowMediaMetadataRetriever.addMetadata(url, MediaMetadataRetriever.METADATA_KEY_VIDEO_HEIGHT, "360");
            ShadowMediaMetadataRetriever.addMetadata(url, MediaMetadataRetriever.METADATA_KEY_DURATION, "60000");
        }
    }

    /**
     * What the player stand-in was asked, in order.
     */
    private static List<String> asked() {
        List<String> calls = new ArrayList<>();
        // ShadowLog keeps each test's log lines, so the list holds only the calls made in the
        // current test.
        for (ShadowLog.LogItem item : ShadowLog.getLogsForTag("IjkMediaPlayer")) {
            calls.add(item.msg);
        }
        return calls;
    }

    private static long count(String prefix) {
        // This matches by prefix, so "pause" would also count "pauseVideoDisplay". The test that
        // counts "pause" never calls onPause.
        return asked().stream().filter(call -> call.startsWith(prefix)).count();
    }

    @Test
    public void liveNeedsLoginAndStartsWithTheSessionOnce() {
        // Before login, playLive starts nothing.
        player.playLive("https://live.example/1");
        assertEquals(0, count("StartPlay"));

        // An empty account is sent as a guest account in the StartPlay line. A null extra info is
        // sent as an empty value.
        player.login("cc", "", "pwd");
        player.setUserInfo(7, null);
        player.setExtraInfo(null);
        player.enableFreeFlow(true);
        player.playLive("https://live.example/1");
        // Playing the same live URL again does not start a second session.
        player.playLive("https://live.example/1");
        assertEquals(1, count("StartPlay"));
        assertTrue(asked().contains("StartPlay url=https://live.example/1 src=cc urs=guest@mail.example uid=7"
                + " deviceId=whatever vbr= extraInfo= freeFlow=true"));
    }

    @Test
    public void vodPlaysWithTheUserAgent() {
        player.playVOD("https://vod.example/a.mp4");
        assertTrue(asked().containsAll(Arrays.asList("setAvFormatOption user-agent=ccplayersdk", "StartPlay url=https://vod.example/a.mp4")));
    }

    @Test
    public void bitRateChangesRestartLiveOnlyForANewRateInTheList() {
        // Only rates in this registered list can trigger a restart.
        IjkMediaPlayer.registerVbrList("https://live.example/1", Arrays.asList("high", "ultra"));
        player.login("cc", "viewer@mail.example", "pwd");
        player.setVbr("high");
        player.playLive("https://live.example/1");
        assertTrue(asked().get(asked().size() - 1).contains("vbr=high"));

        // Repeating the current rate, or choosing "low", which is not in the list, leaves the
        // single session alone. "ultra" releases the old player and starts a new one.
        player.setVbr("high");
        player.setVbr("low");
        assertEquals(1, count("StartPlay"));
        player.setVbr("ultra");
        assertEquals(2, count("StartPlay"));
        assertEquals(1, count("release"));
        assertTrue(asked().get(asked().size() - 1).contains("vbr=ultra"));
    }

    @Test
    public void settingsAreKeptWithoutAPlayerAndAppliedToIt() {
        player.setLoopCount(3);
        player.setPlayRate(1.5f);
        player.setVolume(0.5f);
        // With no player, openCCLiveApp returns -1 and nothing reaches IjkMediaPlayer. The getters
        // still report the stored values.
        assertEquals(-1, player.openCCLiveApp(361433, 1));
        assertEquals(3, player.getLoopCount());
        assertEquals(1.5f, player.getPlayRate(), 0);
        assertTrue(asked().isEmpty());

        player.playVOD("https://vod.example/a.mp4");
        assertTrue(asked().containsAll(Arrays.asList("setLoopLocalFileNumber 3", "setSpeed 1.5")));
        // Once a player exists, onPause both hides the video and mutes it, and onResume reverses
        // both. setVolume sends the same level for the left and right channels.
        player.setVolume(0.5f);
        player.seekTo(1500);
        player.onPause();
        player.onResume();
        assertEquals(0, player.openCCLiveApp(361433, 1));
        assertEquals(1500, player.getCurrentPosition());
        assertTrue(asked().containsAll(Arrays.asList("setVolume 0.5,0.5", "pauseVideoDisplay", "setMuted 1",
                "resumeVideoDisplay", "setMuted 0", "OpenCCAppWithRoomId 361433,1")));
        // destroy releases the player and resets the reported position to 0.
        player.destroy();
        assertEquals(1, count("release"));
        assertEquals(0, player.getCurrentPosition());
    }

    @Test
    @Config(shadows = Engine.class)
    public void eachNewPlayerReportsItsVideoReady() {
        IjkMediaPlayer.registerVbrList("https://live.example/1", Arrays.asList("high", "ultra"));
        // The handle is set to a nonzero value before any player exists, so the video-ready
        // reports have a handle to use.
        player.setHandle(1);
        player.login("cc", "viewer@mail.example", "pwd");
        player.playLive("https://live.example/1");
        player.setVbr("ultra");
        player.stop();
        player.playVOD("https://vod.example/a.mp4");
        // There are three players: the first live one, the one restarted for "ultra", and the VOD
        // one after stop.
        assertEquals(3, Engine.videoReady);
    }

    @Test
    public void aTextureRequestIsTakenOnceAndStopReleasesThePlayer() {
        // needUpdateExternal is true only once per new player. Reading it takes the request, so a
        // second read returns false.
        assertFalse(player.needUpdateExternal());
        player.playVOD("https://vod.example/a.mp4");
        assertTrue(player.needUpdateExternal());
        assertFalse(player.needUpdateExternal());
        assertEquals(640, player.getWidth());
        assertEquals(60000, player.getDuration());
        player.stop();
        player.playVOD("https://vod.example/a.mp4");
        // Two updateExternal calls lead to a single texture update.
        player.updateExternal();
        player.updateExternal();
        assertEquals(1, count("updateTextureContent"));

        player.stop();
        assertTrue(asked().containsAll(Arrays.asList("stop", "release")));
        // After stop has released the player, pause reaches nothing, and getDuration returns 0.
        player.pause();
        assertEquals(0, count("pause"));
        assertEquals(0, player.getDuration());
    }
}
