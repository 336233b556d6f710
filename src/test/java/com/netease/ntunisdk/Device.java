/*
 * Helpers that set up the Robolectric device for the picture-library tests. They register the
 * media store provider, free space and granted permissions, and they insert images and videos into
 * album folders. Media is written through the content resolver, and each video's metadata and
 * playback info are registered with Robolectric. The helpers also advance the main looper, either
 * for a fixed time or until a condition holds, and find views by resource name.
 */
package com.netease.ntunisdk;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.ContentValues;
import android.graphics.Bitmap;
import android.media.MediaMetadataRetriever;
import android.net.Uri;
import android.os.Environment;
import android.os.Looper;
import android.provider.MediaStore;
import android.view.View;

import com.android.providers.media.MediaProvider;
import com.netease.ntunisdk.piclib.utils.ResUtil;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowMediaMetadataRetriever;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowStatFs;
import org.robolectric.shadows.util.DataSource;

import java.io.OutputStream;
import java.time.Duration;
import java.util.function.BooleanSupplier;

/**
 * The device the tests run on: the media store stand-in, free space, permissions, media in the
 * album, and the wait for background work.
 */
public final class Device {
    public static Application app() {
        return RuntimeEnvironment.getApplication();
    }

    public static void prepare(String... grantedPermissions) {
        // Inserts and file writes to MediaStore URIs then go to the real MediaProvider.
        Robolectric.setupContentProvider(MediaProvider.class, MediaStore.AUTHORITY);
        // The data directory reports 100000 total, free and available blocks, so the code sees
        // enough free space.
        ShadowStatFs.registerStats(Environment.getDataDirectory(), 100000, 100000, 100000);
        // Calling this with no arguments grants nothing, which makes the code request permissions.
        shadowOf(app()).grantPermissions(grantedPermissions);
    }

    public static void writePicture(OutputStream out, int width, int height, int color) throws Exception {
        Bitmap bitmap = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
        bitmap.eraseColor(color);
        bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        // The stream is closed here, so callers can pass a freshly opened one.
        out.close();
    }

    private static Uri insert(Uri collection, String folder, String name, String mimeType, long dateModified) {
        ContentValues values = new ContentValues();
        values.put(MediaStore.MediaColumns.DISPLAY_NAME, name);
        values.put(MediaStore.MediaColumns.MIME_TYPE, mimeType);
        // RELATIVE_PATH names the album folder, and DATE_MODIFIED sets the order in the album. A
        // larger value is newer and shown first.
        values.put(MediaStore.MediaColumns.RELATIVE_PATH, folder);
        values.put(MediaStore.MediaColumns.DATE_MODIFIED, dateModified);
        return app().getContentResolver().insert(collection, values);
    }

    public static Uri addImage(String folder, String name, int width, int height, long dateModified) throws Exception {
        Uri uri = insert(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, folder, name, "image/png", dateModified);
        writePicture(app().getContentResolver().openOutputStream(uri), width, height, 0xFF1E88E5);
        return uri;
    }

    public static Uri addVideo(String folder, String name, long dateModified) throws Exception {
        Uri uri = insert(MediaStore.Video.Media.EXTERNAL_CONTENT_URI, folder, name, "video/mp4", dateModified);
        writeVideo(uri);
        return uri;
    }

    /**
     * Writes a two-second 320x240 video whose metadata and playback the device's media framework
     * knows.
     */
    public static void writeVideo(Uri uri) throws Exception {
        try (OutputStream out = app().getContentResolver().openOutputStream(uri)) {
            // 1 KB of zero bytes gives the file content. Playability comes only from the metadata
            // registered below.
            out.write(new byte[1024]);
        }
        // The metadata is keyed by a DataSource built from the URI, so a retriever or player
        // opened on that URI finds it.
        DataSource source = DataSource.toDataSource(app(), uri);
        ShadowMediaMetadataRetriever.addMetadata(source, MediaMetadataRetriever.METADATA_KEY_DURATION, "2000");
        ShadowMediaMetadataRetriever.addMetadata(source, MediaMetadataRetriever.METADATA_KEY_VIDEO_WIDTH, "320");
        ShadowMediaMetadataRetriever.addMetadata(source, MediaMetadataRetriever.METADATA_KEY_VIDEO_HEIGHT, "240");
        ShadowMediaMetadataRetriever.addMetadata(source, MediaMetadataRetriever.METADATA_KEY_VIDEO_ROTATION, "0");
        // 2000 ms long, with no preparation delay.
        ShadowMediaPlayer.addMediaInfo(source, new ShadowMediaPlayer.MediaInfo(2000, 0));
    }

    /**
     * Runs what the main thread has due in the next 100 ms, layout and animation frames included.
     */
    public static void idle() {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
    }

    public static void waitFor(BooleanSupplier done) {
        // The loop runs at most 3000 rounds. Each round advances the main looper by 10 ms and
        // sleeps 5 ms of real time, so background threads can post their results.
        for (int i = 0; i < 3000 && !done.getAsBoolean(); i++) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(10));
            try {
                Thread.sleep(5);
            } catch (InterruptedException e) {
                throw new AssertionError(e);
            }
        }
        // The condition is checked once more after the last round, so a late success is not
        // reported as a timeout.
        if (!done.getAsBoolean()) {
            throw new AssertionError("timed out");
        }
    }

    public static <T extends View> T view(Activity activity, String idName) {
        // Resource ids are looked up by name through ResUtil rather than through R fields.
        return activity.findViewById(ResUtil.getIdId(activity, idName));
    }

    public static <T extends View> T view(View root, String idName) {
        return root.findViewById(ResUtil.getIdId(root.getContext(), idName));
    }
}
