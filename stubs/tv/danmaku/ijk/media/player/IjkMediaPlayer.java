package tv.danmaku.ijk.media.player;

import android.app.Activity;
import android.content.Context;
import android.util.Log;

/**
 * Stand-in for the native live-video player, which is not rebuilt here: it opens, decodes and
 * draws nothing and never calls its listeners. It keeps the state that the calls set (playing
 * after a successful StartPlay until pause, stop or release, the current bit rate, the position of
 * the last seek) and writes every call with its arguments to the log under the tag
 * "IjkMediaPlayer".
 */
public class IjkMediaPlayer implements IMediaPlayer {
    private static final String TAG = "IjkMediaPlayer";

    private boolean playing;
    private String currentVbr = "";
    private long position;

    private static void asked(String call) {
        Log.i(TAG, call);
    }

    /**
     * The stand-in decodes nothing, so it prefers no hardware decoder.
     */
    public static String getPreferH264Decoder() {
        return null;
    }

    public void setDevMode(boolean devMode) {
        asked("setDevMode " + devMode);
    }

    public void setMediaCodecEnabled(boolean enabled) {
        asked("setMediaCodecEnabled " + enabled);
    }

    public void setOnGetVbrListListener(onGetVbrListListener listener) {
    }

    public void setOnErrorListener(OnErrorListener listener) {
    }

    public void setOnReUpdateTextureListener(OnRequestUpdateTexture listener) {
    }

    public void setOnCompletionListener(OnCompletionListener listener) {
    }

    public void setOnTimedTextListener(OnTimedTextListener listener) {
    }

    public void setOnReportStatics(Context context, onReportStatics listener) {
    }

    public void setOnSeekCompleteListener(OnSeekCompleteListener listener) {
    }

    public void setNotifyIsFreeStreamListener(onNotifyIsFreeStreamListener listener) {
    }

    public void setLoopLocalFileNumber(int number) {
        asked("setLoopLocalFileNumber " + number);
    }

    public boolean isPlaying() {
        return playing;
    }

    /**
     * Live play; 0 is success, -1 an empty url.
     */
    public int StartPlay(String url, String src, String urs, int uid, String deviceId, String vbr, String extraInfo, boolean freeFlow) {
        asked("StartPlay url=" + url + " src=" + src + " urs=" + urs + " uid=" + uid + " deviceId=" + deviceId
                + " vbr=" + vbr + " extraInfo=" + extraInfo + " freeFlow=" + freeFlow);
        currentVbr = vbr;
        return open(url);
    }

    /**
     * VOD play; 0 is success, -1 an empty url.
     */
    public int StartPlay(String url) {
        asked("StartPlay url=" + url);
        return open(url);
    }

    private int open(String url) {
        playing = url != null && !url.isEmpty();
        return playing ? 0 : -1;
    }

    public void setAvFormatOption(String name, String value) {
        asked("setAvFormatOption " + name + "=" + value);
    }

    public void configPlayerSetting(String setting) {
        asked("configPlayerSetting " + setting);
    }

    public void displaySubtitle(boolean display) {
        asked("displaySubtitle " + display);
    }

    public void stop() {
        asked("stop");
        playing = false;
    }

    public void release() {
        asked("release");
        playing = false;
    }

    public void setVolume(float left, float right) {
        asked("setVolume " + left + "," + right);
    }

    /**
     * No GL texture is made, so the name is 0.
     */
    public int getTextureName() {
        return 0;
    }

    public void updateTextureContent() {
        asked("updateTextureContent");
    }

    public long getDuration() {
        return 0;
    }

    public long getCurrentPosition() {
        return position;
    }

    public int getVideoWidth() {
        return 0;
    }

    public int getVideoHeight() {
        return 0;
    }

    public void pause() {
        asked("pause");
        playing = false;
    }

    public void start() {
        asked("start");
        playing = true;
    }

    public void seekTo(long msec) {
        asked("seekTo " + msec);
        position = msec;
    }

    public int OpenCCAppWithRoomId(Activity activity, int roomId, int appType) {
        asked("OpenCCAppWithRoomId " + roomId + "," + appType);
        return 0;
    }

    public void setSpeed(float speed) {
        asked("setSpeed " + speed);
    }

    public void setMuted(int muted) {
        asked("setMuted " + muted);
    }

    public void pauseVideoDisplay() {
        asked("pauseVideoDisplay");
    }

    public void resumeVideoDisplay() {
        asked("resumeVideoDisplay");
    }

    public String getCurrentPlayVbr() {
        return currentVbr;
    }
}
