/*
 * Wraps an IjkMediaPlayer for a native caller that holds an opaque handle: the caller sets login,
 * user and bitrate data, starts live or on-demand playback and drives texture updates, while
 * player callbacks are forwarded to static native methods along with that handle. The player is
 * created lazily by initPlayer on the first play or configure call, and stop, destroy or onDestroy
 * drop it, so any later play builds a fresh one. Callbacks and the texture methods share m_handle,
 * m_player and the update flag under this object's lock. A handle of 0 silences every native
 * notification, which is how setHandle(0) detaches the native side.
 */
package com.netease.neox;

import android.app.Activity;
import android.content.Context;
import android.telephony.TelephonyManager;
import android.util.Log;

import java.util.List;

import tv.danmaku.ijk.media.player.IMediaPlayer;
import tv.danmaku.ijk.media.player.IjkMediaPlayer;

/**
 * One instance serves as every listener the player needs; initPlayer registers them and stop
 * clears them.
 */
public class CCPlayer
        implements IMediaPlayer.onGetVbrListListener,
        IMediaPlayer.OnErrorListener,
        IMediaPlayer.OnRequestUpdateTexture,
        IMediaPlayer.OnCompletionListener,
        IMediaPlayer.OnTimedTextListener,
        IMediaPlayer.onReportStatics,
        IMediaPlayer.OnSeekCompleteListener,
        IMediaPlayer.onNotifyIsFreeStreamListener {
    private Activity m_context = null;
    private IjkMediaPlayer m_player = null;
    private String m_src = null;
    private String m_urs = null;
    private int m_game_uid = 0;
    private String m_device_id = null;
    private String m_extra_info = "";
    private int m_width = 0;
    private int m_height = 0;
    /**
     * Empty until a bitrate is chosen or read back from the player; passed to StartPlay for live
     * streams.
     */
    private String m_curVbr = "";
    /**
     * Stays null until the player reports its list through setVbrList; while null, setVbr accepts
     * any non-empty value.
     */
    private List<String> m_vbrList = null;
    private String m_url = null;
    /**
     * Set by onRequestUpdateTexture when a new frame is ready, and cleared when the frame is
     * pulled or the request is consumed.
     */
    private boolean m_update_texture = false;
    /**
     * Zero means no native target; each nativeOn call checks it under the lock first.
     */
    private long m_handle = 0;
    /**
     * Lets the video-ready notice fire once per player instance; initPlayer resets it.
     */
    private boolean m_is_video_ready = false;
    private boolean m_is_free_flow = false;
    /**
     * Kept here with m_play_rate so that initPlayer can re-apply both to each new player.
     */
    private int m_loop_count = 1;
    private float m_play_rate = 1.0f;

    public CCPlayer(Activity context) {
        m_context = context;
    }

    void destroy() {
        // Clearing the handle first means any callback during release finds 0 and stays out of
        // native code.
        setHandle(0);

        if (m_player != null) {
            m_player.release();
            m_player = null;
        }
    }

    public int getTextureName() {
        if (m_player != null) {
            return m_player.getTextureName();
        }

        return 0;
    }

    private void initPlayer() {
        if (m_player == null) {
            m_player = new IjkMediaPlayer();
            m_player.setDevMode(false);
            String preferH264Decoder = IjkMediaPlayer.getPreferH264Decoder();
            // Hardware decoding is on only when a preferred H.264 decoder name is non-null and
            // non-empty.
            m_player.setMediaCodecEnabled(preferH264Decoder == null?false:!preferH264Decoder.isEmpty());
            m_player.setOnGetVbrListListener(this);
            m_player.setOnErrorListener(this);
            m_player.setOnReUpdateTextureListener(this);
            m_player.setOnCompletionListener(this);
            m_player.setOnTimedTextListener(this);
            m_player.setOnReportStatics(m_context, this);
            m_player.setOnSeekCompleteListener(this);
            m_player.setNotifyIsFreeStreamListener(this);
            // Applies a loop count and a play rate set before the player existed; a new player
            // reports its video ready again.
            m_player.setLoopLocalFileNumber(m_loop_count);
            m_player.setSpeed(m_play_rate);
            m_is_video_ready = false;
        }
    }

    /**
     * Needs a source from login first; a call while the player is already playing only records the
     * url.
     */
    public void playLive(String url) {
        m_url = url;

        initPlayer();

        if (m_player.isPlaying()) {
            return;
        }

        // Without a source, no stream is started and the native side receives an error instead.
        if ((m_src != null) && (!m_src.isEmpty())) {
            String urs = m_urs;
            if ((urs == null) || (urs.isEmpty())) {
                // A missing account falls back to a fixed guest string.
                urs = "guest@mail.example";
            }

            String device_id = m_device_id;
            if ((device_id == null) || (device_id.isEmpty())) {
                // Fall back to the telephony device id when none was set
                try {
                    // getDeviceId can throw, for example without the phone-state permission, hence
                    // the catch.
                    device_id = ((TelephonyManager) m_context.getSystemService(Context.TELEPHONY_SERVICE)).getDeviceId();
                } catch (Exception e1) {
                    device_id = null;
                    Log.e("NeoXCCPlayer", "getDeviceId failed");
                }

                if (device_id == null) {
                    device_id = "whatever";
                }
            }

            // Any nonzero result from StartPlay is reported as a native error.
            int r = m_player.StartPlay(m_url, m_src, urs, m_game_uid, device_id, m_curVbr, m_extra_info, m_is_free_flow);
            if (r != 0) {
                synchronized (this) {
                    if (m_handle != 0) {
                        nativeOnError(m_handle);
                    }
                }
            }
        } else {
            synchronized(this) {
                if (m_handle != 0) {
                    nativeOnError(m_handle);
                }
            }
        }
    }

    public void enableFreeFlow(boolean enable) {
        m_is_free_flow = enable;
    }

    public boolean isFreeFlowEnabled() {
        return m_is_free_flow;
    }

    /**
     * Unlike playLive, this needs no login data and passes only the url.
     */
    public void playVOD(String url) {
        m_url = url;

        initPlayer();

        if (m_player.isPlaying()) {
            return;
        }

        // The user-agent option must be set before StartPlay for it to apply to this stream.
        m_player.setAvFormatOption("user-agent", "ccplayersdk");

        int r = m_player.StartPlay(url);
        if (r != 0) {
            synchronized (this) {
                if (m_handle != 0) {
                    nativeOnError(m_handle);
                }
            }
        }
    }

    /**
     * Settings apply only before playback; a playing player ignores the call. Subtitle display is
     * switched on together with them.
     */
    public void configPlayerSetting(String setting) {
        initPlayer();

        if (m_player.isPlaying()) {
            return;
        }

        m_player.configPlayerSetting(setting);
        m_player.displaySubtitle(true);
    }

    public void login(String src, String urs, String pwd) {
        m_src = src;
        m_urs = urs;
    }

    public void setUserInfo(int uid, String deviceId) {
        m_game_uid = uid;
        m_device_id = deviceId;
    }

    public void setExtraInfo(String info) {
        if (info == null) {
            m_extra_info = "";
        } else {
            m_extra_info = info;
        }
    }

    public void stop() {
        // The player is taken out under the lock, so the callbacks and the render thread see null
        // and never use it again. Listeners are detached before stop and release so that no
        // callback reaches this object while the player is torn down.
        IjkMediaPlayer player;
        synchronized (this) {
            player = m_player;
            m_player = null;
        }
        if (player != null) {
            player.setOnGetVbrListListener(null);
            player.setOnErrorListener(null);
            player.setOnReUpdateTextureListener(null);
            player.setOnCompletionListener(null);
            player.setOnTimedTextListener(null);
            player.setOnReportStatics(null, null);
            player.setOnSeekCompleteListener(null);
            player.setNotifyIsFreeStreamListener(null);
            player.stop();
            player.release();
        }
    }

    public void setVolume(float volume) {
        if (m_player != null) {
            m_player.setVolume(volume, volume);
        }
    }

    /**
     * Example: with list [high, low] and current high, setVbr("low") stops the stream and replays
     * m_url at low. setVbr("mid") or setVbr("high") changes nothing. With no list yet, any
     * non-empty value is stored and triggers a stop.
     */
    public void setVbr(String vbr) {
        if ((vbr == null) || (vbr.isEmpty())) {
            return;
        }

        boolean stop = false;
        boolean replay = false;
        if (m_vbrList == null) {
            m_curVbr = vbr;
            if (m_player != null) {
                replay = true;
            }
            stop = true;
        } else {
            if (!m_curVbr.equals(vbr)) {
                if (m_vbrList.contains(vbr)) {
                    m_curVbr = vbr;
                    if (m_player != null) {
                        replay = true;
                    }
                    stop = true;
                }
            }
        }

        // stop clears m_player, so playLive below builds a new player and starts it with the new
        // m_curVbr. Replay happens only if a player existed before.
        if (stop) {
            stop();
        }

        if (replay) {
            if ((m_url != null) && (!m_url.isEmpty())) {
                playLive(m_url);
            }
        }
    }

    public int getWidth() {
        return m_width;
    }

    public int getHeight() {
        return m_height;
    }

    /**
     * Checks the flag and uploads the frame in one locked step; needUpdateExternal and
     * doUpdateExternal split the same work in two.
     */
    public void updateExternal() {
        synchronized(this) {
            if (m_update_texture) {
                if (m_player != null) {
                    m_update_texture = false;
                    m_player.updateTextureContent();
                }
            }
        }
    }

    /**
     * Consumes the flag and only reports it, so the caller must follow with doUpdateExternal to
     * actually upload the frame.
     */
    public boolean needUpdateExternal() {
        synchronized(this) {
            if (m_update_texture && (m_player != null)) {
                m_update_texture = false;
                return true;
            }

            return false;
        }
    }

    /**
     * Uploads without checking the flag, so it also works after needUpdateExternal has already
     * cleared it.
     */
    public void doUpdateExternal() {
        synchronized(this) {
            if (m_player != null) {
                m_player.updateTextureContent();
                m_update_texture = false;
            }
        }
    }

    public void setHandle(long handle) {
        synchronized(this) {
            m_handle = handle;
        }
    }

    public long getDuration() {
        if (m_player != null) {
            return m_player.getDuration();
        }

        return 0;
    }

    public long getCurrentPosition() {
        if (m_player != null) {
            return m_player.getCurrentPosition();
        }

        return 0;
    }

    public void pause() {
        if (m_player != null) {
            try {
                m_player.pause();
            } catch (IllegalStateException e) {
                e.printStackTrace();
                synchronized(this) {
                    if (m_handle != 0) {
                        nativeOnError(m_handle);
                    }
                }
            }
        }
    }

    public void resume() {
        if (m_player != null) {
            try {
                m_player.start();
            } catch (IllegalStateException e) {
                e.printStackTrace();
                synchronized (this) {
                    if (m_handle != 0) {
                        nativeOnError(m_handle);
                    }
                }
            }
        }
    }

    public void seekTo(long msec) {
        if (m_player != null) {
            try {
                m_player.seekTo(msec);
            } catch (IllegalStateException e) {
                e.printStackTrace();
                synchronized(this) {
                    if (m_handle != 0) {
                        nativeOnError(m_handle);
                    }
                }
            }
        }
    }

    /**
     * Returns the player's result, or -1 when there is no player or the call throws
     * IllegalStateException.
     */
    public int openCCLiveApp(int roomId, int appType) {
        if (m_player != null) {
            try {
                return m_player.OpenCCAppWithRoomId(m_context, roomId, appType);
            } catch (IllegalStateException e) {
                e.printStackTrace();
                synchronized(this) {
                    if (m_handle != 0) {
                        nativeOnError(m_handle);
                    }
                    return -1;
                }
            }
        }

        return -1;
    }

    /**
     * Stored even without a player, so the next initPlayer applies it.
     */
    public void setLoopCount(int loopCount) {
        m_loop_count = loopCount;
        if (m_player != null) {
            m_player.setLoopLocalFileNumber(m_loop_count);
        }
    }

    public int getLoopCount() {
        return m_loop_count;
    }

    public void setPlayRate(float rate) {
        m_play_rate = rate;
        if (m_player != null) {
            m_player.setSpeed(m_play_rate);
        }
    }

    public float getPlayRate() {
        return m_play_rate;
    }

    /**
     * Together with onPause, this only hides or shows the display and mutes or unmutes, using
     * setMuted(1) on pause and setMuted(0) on resume; playback state itself is left as is.
     */
    public void onResume() {
        if (m_player != null) {
            m_player.resumeVideoDisplay();
            m_player.setMuted(0);
        }
    }

    public void onPause() {
        if (m_player != null) {
            m_player.pauseVideoDisplay();
            m_player.setMuted(1);
        }
    }

    public void onDestroy() {
        setHandle(0);

        if (m_player != null) {
            m_player.release();
            m_player = null;
        }
    }

    /**
     * Player callback: the list is stored for setVbr, and the native side receives it as an array.
     */
    @Override
    public void setVbrList(List<String> vbrList, String currentVbr) {
        m_vbrList = vbrList;
        if (m_player != null) {
            // The current bitrate is read back from the player, not taken from the currentVbr
            // argument.
            m_curVbr = m_player.getCurrentPlayVbr();
            synchronized (this) {
                if (m_handle != 0) {
                    String[] vbr_list = new String[vbrList.size()];
                    nativeOnGetVbrList(m_handle, m_curVbr, vbrList.toArray(vbr_list));
                }
            }
        }
    }

    @Override
    public boolean onError(IMediaPlayer iMediaPlayer, int what, int extra) {
        Log.e("NeoXCCPlayer", "Error: " + what + "," + extra);
        synchronized (this) {
            if (m_handle != 0) {
                nativeOnError(m_handle);
            }
            return true;
        }
    }

    @Override
    public void onRequestUpdateTexture() {
        synchronized (this) {
            if (m_player != null) {
                m_width = m_player.getVideoWidth();
                m_height = m_player.getVideoHeight();
            }

            m_update_texture = true;

            if (!m_is_video_ready && (m_player != null) && (m_handle != 0)) {
                m_is_video_ready = true;
                nativeOnVideoReady(m_handle, m_width, m_height);
            }
        }
    }

    @Override
    public void onCompletion(IMediaPlayer iMediaPlayer) {
        synchronized (this) {
            if ((m_player != null) && (m_handle != 0)) {
                // Marking ready here keeps a later frame request from sending a video-ready notice
                // for this player; onTimedText does the same.
                m_is_video_ready = true;
                nativeOnVideoComplete(m_handle);
            }
        }
    }

    @Override
    public void onTimedText(IMediaPlayer iMediaPlayer, String text) {
        synchronized (this) {
            if ((m_player != null) && (m_handle != 0)) {
                m_is_video_ready = true;
                nativeOnTimedText(m_handle, text);
            }
        }
    }

    @Override
    public void reportHttpStatics(String statics) {
        synchronized (this) {
            if (m_handle != 0) {
                nativeOnReportStat(m_handle, statics);
            }
        }
    }

    @Override
    public void onSeekComplete(IMediaPlayer iMediaPlayer) {
        synchronized (this) {
            if ((m_player != null) && (m_handle != 0)) {
                nativeOnSeekComplete(m_handle);
            }
        }
    }

    @Override
    public void notifyIsFreeStream(int iFreeStream) {
        synchronized (this) {
            if ((m_player != null) && (m_handle != 0)) {
                boolean bOldFreeFlow = m_is_free_flow;
                m_is_free_flow = (iFreeStream != 0);
                if (bOldFreeFlow) {
                    nativeOnFreeFlow(m_handle, m_is_free_flow);
                }
            }
        }
    }

    /**
     * Static entry points into native code; the handle argument tells the native side which of its
     * objects the event belongs to.
     */
    public native static void nativeOnError(long handle);
    public native static void nativeOnVideoReady(long handle, int width, int height);
    public native static void nativeOnVideoComplete(long handle);
    public native static void nativeOnTimedText(long handle, String s);
    public native static void nativeOnGetVbrList(long handle, String curVbr, String vbrList[]);
    public native static void nativeOnReportStat(long handle, String stat);
    public native static void nativeOnSeekComplete(long handle);
    public native static void nativeOnFreeFlow(long handle, boolean bFreeFlow);
}
