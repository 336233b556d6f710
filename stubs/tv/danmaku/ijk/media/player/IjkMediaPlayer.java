package tv.danmaku.ijk.media.player;

import android.app.Activity;
import android.content.Context;
import android.media.MediaMetadataRetriever;
import android.media.MediaPlayer;
import android.util.Log;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Stand-in for the native live-video player, which is not rebuilt here: it decodes and draws
 * nothing. It writes every call with its arguments to the log under the tag "IjkMediaPlayer",
 * keeps the state that the calls set and the listeners it calls, and answers from what it is
 * given: a StartPlay opens the source when the device's media framework (MediaMetadataRetriever)
 * tells the url's width, height and duration, then asks for a texture update as a first frame
 * would; otherwise it reports onError and does not play. A live StartPlay also reports the url's
 * rate list, which the host registers with registerVbrList in place of the live server, with the
 * rate now playing (the one asked for if listed, else the first), and the free-flow state it was
 * asked for. seekTo reports onSeekComplete; start plays only while a source is open.
 */
public class IjkMediaPlayer implements IMediaPlayer {
    private static final String TAG = "IjkMediaPlayer";
    private static final Map<String, List<String>> VBR_LISTS = new HashMap<>();

    private boolean open;
    private boolean playing;
    private String currentVbr = "";
    private long position;
    private int width;
    private int height;
    private long duration;
    private onGetVbrListListener vbrListListener;
    private OnErrorListener errorListener;
    private OnRequestUpdateTexture updateTextureListener;
    private OnSeekCompleteListener seekCompleteListener;
    private onNotifyIsFreeStreamListener freeStreamListener;

    private static void asked(String call) {
        Log.i(TAG, call);
    }

    /**
     * What the live server tells of the url's rates, registered by the host in its place.
     */
    public static void registerVbrList(String url, List<String> vbrList) {
        VBR_LISTS.put(url, vbrList);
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
        vbrListListener = listener;
    }

    public void setOnErrorListener(OnErrorListener listener) {
        errorListener = listener;
    }

    public void setOnReUpdateTextureListener(OnRequestUpdateTexture listener) {
        updateTextureListener = listener;
    }

    public void setOnCompletionListener(OnCompletionListener listener) {
    }

    public void setOnTimedTextListener(OnTimedTextListener listener) {
    }

    public void setOnReportStatics(Context context, onReportStatics listener) {
    }

    public void setOnSeekCompleteListener(OnSeekCompleteListener listener) {
        seekCompleteListener = listener;
    }

    public void setNotifyIsFreeStreamListener(onNotifyIsFreeStreamListener listener) {
        freeStreamListener = listener;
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
        int r = open(url);
        List<String> vbrList = VBR_LISTS.get(url);
        if (open && vbrList != null) {
            currentVbr = vbrList.isEmpty() || vbrList.contains(vbr) ? vbr : vbrList.get(0);
            if (vbrListListener != null) {
                vbrListListener.setVbrList(vbrList, currentVbr);
            }
        }
        if (open && freeStreamListener != null) {
            freeStreamListener.notifyIsFreeStream(freeFlow ? 1 : 0);
        }
        return r;
    }

    /**
     * VOD play; 0 is success, -1 an empty url.
     */
    public int StartPlay(String url) {
        asked("StartPlay url=" + url);
        return open(url);
    }

    /**
     * Opens the source when the media framework tells its facts, and asks for the first texture.
     */
    private int open(String url) {
        if (url == null || url.isEmpty()) {
            return -1;
        }
        open = false;
        MediaMetadataRetriever retriever = new MediaMetadataRetriever();
        try {
            retriever.setDataSource(url, new HashMap<String, String>());
            width = Integer.parseInt(retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_VIDEO_WIDTH));
            height = Integer.parseInt(retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_VIDEO_HEIGHT));
            duration = Long.parseLong(retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_DURATION));
            open = true;
        } catch (RuntimeException e) {
            asked("cannot read " + url + ": " + e);
        } finally {
            try {
                retriever.release();
            } catch (Exception e) {
                asked("release of the retriever: " + e);
            }
        }
        playing = open;
        if (!open && errorListener != null) {
            errorListener.onError(this, MediaPlayer.MEDIA_ERROR_UNKNOWN, MediaPlayer.MEDIA_ERROR_IO);
        } else if (open && updateTextureListener != null) {
            updateTextureListener.onRequestUpdateTexture();
        }
        return 0;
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
        open = false;
        playing = false;
    }

    public void release() {
        asked("release");
        open = false;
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
        return duration;
    }

    public long getCurrentPosition() {
        return position;
    }

    public int getVideoWidth() {
        return width;
    }

    public int getVideoHeight() {
        return height;
    }

    public void pause() {
        asked("pause");
        playing = false;
    }

    public void start() {
        asked("start");
        playing = open;
    }

    public void seekTo(long msec) {
        asked("seekTo " + msec);
        position = msec;
        if (seekCompleteListener != null) {
            seekCompleteListener.onSeekComplete(this);
        }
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
