/*
 * Acts as a game hosting two plug-ins, SdkPicEdit and Sdkis_ohos, under Robolectric, and prints
 * each JSON answer that reaches the pic-edit plug-in's extend-func listener. It first puts three
 * PNG pictures into the media store, grants storage permissions and registers disk space, then
 * creates GameActivity, which relays activity and permission results to every plug-in in its list.
 * Three flows follow in order: openAlbum driven by clicks in PicLibActivity, saveAlbum answered by
 * granting a permission, and net lag measured by NetLag against a local socket and then cancelled.
 * Between them waitFor advances the main looper until the answer count reaches 2, 3 and then 4,
 * counting each flow on top of the earlier ones.
 */
package com.netease.ntunisdk;

import static android.Manifest.permission.READ_EXTERNAL_STORAGE;
import static android.Manifest.permission.WRITE_EXTERNAL_STORAGE;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.ContentValues;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Environment;
import android.os.Looper;
import android.provider.MediaStore;

import androidx.recyclerview.widget.RecyclerView;

import com.android.providers.media.MediaProvider;
import com.netease.ntunisdk.base.SDKPharos;
import com.netease.ntunisdk.base.SdkBase;
import com.netease.ntunisdk.base.SdkMgr;
import com.netease.ntunisdk.piclib.PicLibActivity;
import com.netease.ntunisdk.piclib.utils.ResUtil;
import com.netease.pharos.NetLag;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowStatFs;

import java.io.File;
import java.io.FileOutputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.function.BooleanSupplier;

/**
 * The game's part, under Robolectric: it creates the plug-ins with its Activity, inits them, calls
 * extendFunc, hands its activity and permission results on to them, measures net lag through
 * SDKPharos and prints the JSON answers.
 * Run: mvn -q test -Dtest=PluginHostExample
 */
@RunWith(RobolectricTestRunner.class)
public class PluginHostExample {

    /**
     * The game's Activity, which hands its results on to the plug-ins.
     */
    public static class GameActivity extends Activity {
        /**
         * Relay order follows insertion order; a plug-in not added here gets no results.
         */
        final List<SdkBase> plugins = new ArrayList<>();

        @Override
        protected void onActivityResult(int requestCode, int resultCode, Intent data) {
            super.onActivityResult(requestCode, resultCode, data);
            for (SdkBase plugin : plugins) {
                plugin.sdkOnActivityResult(requestCode, resultCode, data);
            }
        }

        @Override
        public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
            super.onRequestPermissionsResult(requestCode, permissions, grantResults);
            for (SdkBase plugin : plugins) {
                plugin.sdkOnRequestPermissionsResult(requestCode, permissions, grantResults);
            }
        }
    }

    /**
     * Up to 1000 rounds, each advancing the main looper 10 ms and sleeping 5 ms, so it gives up
     * after about 5 s of real time and returns without error either way.
     */
    private static void waitFor(BooleanSupplier done) throws InterruptedException {
        for (int i = 0; i < 1000 && !done.getAsBoolean(); i++) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(10));
            Thread.sleep(5);
        }
    }

    /**
     * Writes a 64x48 picture of one colour as PNG and closes the stream, so callers hand over
     * ownership of it.
     */
    private static void writePicture(OutputStream out, int color) throws Exception {
        Bitmap bitmap = Bitmap.createBitmap(64, 48, Bitmap.Config.ARGB_8888);
        bitmap.eraseColor(color);
        bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        out.close();
    }

    @Test
    public void run() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        // Registers MediaProvider under the MediaStore authority so the inserts and
        // openOutputStream below resolve.
        Robolectric.setupContentProvider(MediaProvider.class, MediaStore.AUTHORITY);
        shadowOf(app).grantPermissions(READ_EXTERNAL_STORAGE, WRITE_EXTERNAL_STORAGE);
        // Registers 100000 blocks as the data directory's total, free and available counts, so
        // space checks find room.
        ShadowStatFs.registerStats(Environment.getDataDirectory(), 100000, 100000, 100000);
        int[] colors = {0xFFE53935, 0xFF43A047, 0xFF1E88E5};
        for (int i = 0; i < colors.length; i++) {
            ContentValues values = new ContentValues();
            values.put(MediaStore.MediaColumns.DISPLAY_NAME, "IMG_" + i + ".png");
            values.put(MediaStore.MediaColumns.MIME_TYPE, "image/png");
            values.put(MediaStore.MediaColumns.RELATIVE_PATH, "DCIM/Camera");
            // Modification times rise by 60 with the index: IMG_0 at 1700000000, IMG_2 at
            // 1700000120.
            values.put(MediaStore.MediaColumns.DATE_MODIFIED, 1700000000 + i * 60);
            Uri uri = app.getContentResolver().insert(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, values);
            writePicture(app.getContentResolver().openOutputStream(uri), colors[i]);
        }

        GameActivity game = Robolectric.buildActivity(GameActivity.class).setup().get();
        SdkPicEdit picEdit = new SdkPicEdit(game);
        Sdkis_ohos isOhos = new Sdkis_ohos(game);
        // SDKPharos sends net lag results through SdkMgr.getInst() cast to SdkBase, so picEdit
        // must be set here for those answers to reach the same listener; is_ohos's init message
        // also reads IS_OHOS through it.
        SdkMgr.setInst(picEdit);
        game.plugins.add(picEdit);
        game.plugins.add(isOhos);
        List<String> answers = new CopyOnWriteArrayList<>();
        // A CopyOnWriteArrayList lets answers be added from whatever thread calls the listener
        // while waitFor keeps reading size().
        picEdit.setExtendFuncListener(json -> {
            answers.add(json);
            System.out.println("answer: " + json);
        });
        picEdit.init(code -> System.out.println("pic_edit init: " + code));
        isOhos.init(code -> System.out.println("is_ohos init: " + code + ", IS_OHOS=" + SdkMgr.getInst().getPropStr("IS_OHOS", "")));

        // openAlbum: the user ticks the two newest pictures and sends them.
        picEdit.extendFunc("{\"methodId\":\"openAlbum\",\"type\":\"image\",\"maxNum\":2}");
        // The intent openAlbum started is reused to build PicLibActivity and later to match the
        // result back to this request.
        ShadowActivity.IntentForResult request = shadowOf(game).getNextStartedActivityForResult();
        PicLibActivity album = Robolectric.buildActivity(PicLibActivity.class, request.intent).setup().get();
        RecyclerView grid = album.findViewById(ResUtil.getIdId(album, "rv_us_pic_lib_local_media"));
        // Both of the first two cells must exist before the loop below clicks them; the loop
        // selects as many as maxNum allows.
        waitFor(() -> grid.findViewHolderForAdapterPosition(1) != null);
        for (int position = 0; position < 2; position++) {
            grid.findViewHolderForAdapterPosition(position).itemView
                    .findViewById(ResUtil.getIdId(album, "fl_us_pic_lib_media_selected_click")).performClick();
        }
        album.findViewById(ResUtil.getIdId(album, "bt_us_pic_lib_show_send")).performClick();
        waitFor(album::isFinishing);
        // Delivers the album's result code and intent to GameActivity.onActivityResult, which
        // relays them to the plug-ins.
        shadowOf(game).receiveResult(request.intent, shadowOf(album).getResultCode(), shadowOf(album).getResultIntent());

        // saveAlbum: the file is copied into the album once the system grants the permission.
        File picture = new File(app.getCacheDir(), "screenshot.png");
        writePicture(new FileOutputStream(picture), 0xFFFDD835);
        picEdit.extendFunc("{\"methodId\":\"saveAlbum\",\"type\":\"image\",\"path\":\"" + picture + "\"}");
        // The grant goes through GameActivity, not straight to a plug-in, so both plug-ins receive
        // it.
        ShadowActivity.PermissionsRequest permission = shadowOf(game).getLastRequestedPermission();
        game.onRequestPermissionsResult(permission.requestCode, permission.requestedPermissions,
                new int[]{PackageManager.PERMISSION_GRANTED});
        waitFor(() -> answers.size() == 2);

        // Net lag: SDKPharos hands its callback to the net lag library, which measures against a
        // server on this machine; a second measurement is cancelled.
        new SDKPharos();
        // Port 0 takes any free port on the loopback address; the socket closes when the block
        // ends.
        try (ServerSocket server = new ServerSocket(0, 50, InetAddress.getLoopbackAddress())) {
            NetLag.start(server.getInetAddress().getHostAddress(), server.getLocalPort());
            waitFor(() -> answers.size() == 3);
            // A second measurement is started and cancelled at once; the wait expects a fourth
            // answer from it.
            NetLag.start(server.getInetAddress().getHostAddress(), server.getLocalPort());
            NetLag.cancel();
            waitFor(() -> answers.size() == 4);
        }
    }
}
