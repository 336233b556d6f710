/*
 * Plays one video on a SurfaceView through a single MediaPlayer. setDataSourceAndSurfaceView
 * resets the player, sets the source and registers the surface callback; when the surface is
 * created, the callback attaches the display and prepares asynchronously, and the prepared
 * listener starts playback. Completion and surface loss are reported to the listener, and surface
 * loss also stops, resets and unregisters. destroy releases the player and clears its fields, so
 * it must be the last call on an instance.
 */
package com.netease.ntunisdk.piclib.loader;

import android.content.Context;
import android.media.MediaPlayer;
import android.net.Uri;
import android.util.Log;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.view.View;

import java.io.IOException;

public class MediaPlayerLoader {
    private static final String TAG = "MediaPlayerLoader";

    private MediaPlayer mediaPlayer = new MediaPlayer();
    private Context context;
    private SurfaceView surfaceView;
    private SurfaceHolder.Callback shCallback;

    private Uri mediaUri;
    private OnMediaStateChangedListener listener;

    public MediaPlayerLoader(Context context) {
        this.context = context;
        init();
    }

    public void setDataSourceAndSurfaceView(Uri uri, SurfaceView surfaceView, OnMediaStateChangedListener listener) {
        mediaUri = uri;
        this.listener = listener;
        try {
            // MediaPlayer accepts setDataSource only in the Idle state, so the player is stopped
            // and reset first; otherwise a second video would throw IllegalStateException.
            reset();
            mediaPlayer.setDataSource(context, uri);
        } catch (IOException e) {
            e.printStackTrace();
            Log.e(TAG, "设置视频资源失败！");
            // Returning before the surface is attached means a failed source never reaches
            // prepareAsync.
            return;
        }
        this.surfaceView = surfaceView;
        this.surfaceView.getHolder().addCallback(shCallback);
        // A SurfaceView creates its surface once it is visible, which fires surfaceCreated and
        // starts preparation.
        this.surfaceView.setVisibility(View.VISIBLE);
    }

    public void reset() {
        stop();
        mediaPlayer.reset();
    }

    public boolean isPlaying() {
        return mediaPlayer.isPlaying();
    }

    public void stop() {
        if (mediaPlayer.isPlaying()) {
            mediaPlayer.stop();
        }
    }

    public void destroy() {
        stop();
        mediaPlayer.release();
        mediaPlayer = null;
        context = null;
        surfaceView = null;
    }

    public boolean isCurrentMedia(Uri uri) {
        // False while the video is not playing, even if the uri matches.
        return mediaPlayer.isPlaying() && mediaUri.equals(uri);
    }

    private void init() {
        mediaPlayer.setOnPreparedListener(mp ->
                //准备完成后开始播放
                mp.start());
        mediaPlayer.setOnCompletionListener(mp -> {
            if (listener != null) {
                listener.onMediaStop();
            }
        });
        shCallback = new SurfaceHolder.Callback() {
            @Override
            public void surfaceCreated(SurfaceHolder surfaceHolder) {
                // prepareAsync needs the Initialized state, which is reached only when
                // setDataSource succeeded.
                mediaPlayer.setDisplay(surfaceHolder);
                mediaPlayer.prepareAsync();
            }

            @Override
            public void surfaceChanged(SurfaceHolder surfaceHolder, int format, int width, int height) {

            }

            @Override
            public void surfaceDestroyed(SurfaceHolder surfaceHolder) {
                if (listener != null) {
                    listener.onSurfaceDestroyed();
                }
                // reset returns the player to Idle, so setDataSourceAndSurfaceView must run again
                // before the next playback; it registers this callback again, so a surface made
                // before that does not prepare the idle player.
                if (mediaPlayer.isPlaying()) {
                    mediaPlayer.stop();
                }
                mediaPlayer.reset();
                surfaceHolder.removeCallback(this);
            }
        };
    }


    public interface OnMediaStateChangedListener {
        void onSurfaceDestroyed();
        void onMediaStop();
    }
}
