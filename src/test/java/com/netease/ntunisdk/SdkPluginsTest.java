/*
 * Robolectric tests for the SdkPicEdit plug-in as the game sees it. A JSON call to extendFunc
 * either starts PicLibActivity for a result or works on the game's Activity directly. The test
 * builds the started activity, drives its views, and then hands its result back through
 * sdkOnActivityResult. Permission results go through the activity or through
 * sdkOnRequestPermissionsResult. Each JSON answer the plug-in passes to its listener is collected
 * in order. The checks cover the result codes, the order of the data items, the album save, the
 * permission tips and the shared prop that Sdkis_ohos sets.
 */
package com.netease.ntunisdk;

import static android.Manifest.permission.CAMERA;
import static android.Manifest.permission.READ_EXTERNAL_STORAGE;
import static android.Manifest.permission.WRITE_EXTERNAL_STORAGE;
import static com.netease.ntunisdk.Device.view;
import static com.netease.ntunisdk.Device.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.provider.MediaStore;

import androidx.recyclerview.widget.RecyclerView;

import com.netease.ntunisdk.base.SdkMgr;
import com.netease.ntunisdk.piclib.PicLibActivity;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAlertDialog;

import java.io.File;
import java.io.FileOutputStream;
import java.util.ArrayList;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class SdkPluginsTest {
    private Activity game;
    private SdkPicEdit sdk;
    private final List<JSONObject> answers = new ArrayList<>();
    private int requestCode;

    @Before
    public void setUp() {
        game = Robolectric.buildActivity(Activity.class).setup().get();
        sdk = new SdkPicEdit(game);
        // Plug-ins read and write props on this shared instance, as the last test shows.
        SdkMgr.setInst(sdk);
        // Each answer is parsed as it arrives, so an answer that is not valid JSON fails the test
        // at once.
        sdk.setExtendFuncListener(json -> {
            try {
                answers.add(new JSONObject(json));
            } catch (Exception e) {
                throw new AssertionError(e);
            }
        });
    }

    private PicLibActivity open(String json) {
        sdk.extendFunc(json);
        // The request code is kept so the activity's result can later be routed back to the
        // plug-in under the same code.
        ShadowActivity.IntentForResult request = shadowOf(game).getNextStartedActivityForResult();
        requestCode = request.requestCode;
        return Robolectric.buildActivity(PicLibActivity.class, request.intent).setup().get();
    }

    private JSONObject answerOf(PicLibActivity picLib) {
        // The activity finishes on its own, sometimes after background work, so the test waits for
        // that before reading its result.
        waitFor(picLib::isFinishing);
        sdk.sdkOnActivityResult(requestCode, shadowOf(picLib).getResultCode(), shadowOf(picLib).getResultIntent());
        return answers.get(answers.size() - 1);
    }

    @Test
    public void openAlbumAnswersTheSentItemsInSelectionOrder() throws Exception {
        Device.prepare(READ_EXTERNAL_STORAGE, WRITE_EXTERNAL_STORAGE);
        // Both files are in one folder with dates 100 and 200. The grid shows the newest first, so
        // position 1 holds a.png and position 0 holds b.png.
        Uri older = Device.addImage("DCIM/Camera", "a.png", 64, 48, 100);
        Uri newer = Device.addImage("DCIM/Camera", "b.png", 64, 48, 200);
        PicLibActivity album = open("{\"methodId\":\"openAlbum\",\"type\":\"image\",\"maxNum\":2}");
        RecyclerView grid = view(album, "rv_us_pic_lib_local_media");
        waitFor(() -> grid.findViewHolderForAdapterPosition(1) != null);
        // Selecting position 1 first makes the older picture the first item sent.
        for (int position : new int[]{1, 0}) {
            view(grid.findViewHolderForAdapterPosition(position).itemView, "fl_us_pic_lib_media_selected_click").performClick();
        }
        view(album, "bt_us_pic_lib_show_send").performClick();

        JSONObject answer = answerOf(album);
        assertEquals(1, answer.getInt("result"));
        assertEquals(2, answer.getInt("allNum"));
        assertEquals(2, answer.getInt("imageNum"));
        JSONArray data = answer.getJSONArray("data");
        // The data follows the selection order. index counts from 1, so the second pick has index
        // 2. complete is true only on the last item.
        assertEquals(older.toString(), data.getJSONObject(0).getString("uri"));
        assertFalse(data.getJSONObject(0).getBoolean("complete"));
        assertEquals(newer.toString(), data.getJSONObject(1).getString("uri"));
        assertEquals(2, data.getJSONObject(1).getInt("index"));
        assertTrue(data.getJSONObject(1).getBoolean("complete"));
        assertEquals("image", data.getJSONObject(1).getString("type"));
        assertTrue(data.getJSONObject(1).getString("path").endsWith("DCIM/Camera/b.png"));
    }

    @Test
    public void leavingTheAlbumAnswersResultZero() throws Exception {
        Device.prepare(READ_EXTERNAL_STORAGE, WRITE_EXTERNAL_STORAGE);
        PicLibActivity album = open("{\"methodId\":\"openAlbum\"}");
        // Going back without sending answers result 0 with no items.
        album.onBackPressed();
        JSONObject answer = answerOf(album);
        assertEquals(0, answer.getInt("result"));
        assertEquals(0, answer.getInt("allNum"));
    }

    @Test
    public void refusedStoragePermissionAnswersResultTwo() throws Exception {
        // With no permissions granted, the album asks for storage under REQUEST_STORAGE. Both
        // refusals give result 2 with no data.
        Device.prepare();
        PicLibActivity album = open("{\"methodId\":\"openAlbum\"}");
        ShadowActivity.PermissionsRequest request = shadowOf(album).getLastRequestedPermission();
        assertEquals(PicLibActivity.REQUEST_STORAGE, request.requestCode);
        album.onRequestPermissionsResult(request.requestCode, request.requestedPermissions,
                new int[]{PackageManager.PERMISSION_DENIED, PackageManager.PERMISSION_DENIED});
        JSONObject answer = answerOf(album);
        assertEquals(2, answer.getInt("result"));
        assertFalse(answer.has("data"));
    }

    @Test
    public void openCameraAnswersTheCapturedItem() throws Exception {
        Device.prepare(CAMERA, READ_EXTERNAL_STORAGE, WRITE_EXTERNAL_STORAGE);
        PicLibActivity camera = open("{\"methodId\":\"openCamera\",\"type\":\"image\"}");
        // The camera flow starts the system capture intent at once, with an EXTRA_OUTPUT URI for
        // the file.
        ShadowActivity.IntentForResult capture = shadowOf(camera).getNextStartedActivityForResult();
        assertEquals(MediaStore.ACTION_IMAGE_CAPTURE, capture.intent.getAction());
        Uri output = capture.intent.getParcelableExtra(MediaStore.EXTRA_OUTPUT);
        // The test writes a picture to the output URI, standing in for the camera app, before it
        // reports RESULT_OK.
        Device.writePicture(Device.app().getContentResolver().openOutputStream(output), 80, 60, 0xFF43A047);
        shadowOf(camera).receiveResult(capture.intent, Activity.RESULT_OK, null);
        waitFor(() -> view(camera, "bt_us_pic_lib_preview_send") != null);
        view(camera, "bt_us_pic_lib_preview_send").performClick();

        JSONObject answer = answerOf(camera);
        assertEquals(1, answer.getInt("result"));
        assertEquals(output.toString(), answer.getJSONArray("data").getJSONObject(0).getString("uri"));
        // The answer repeats the methodId of the call.
        assertEquals("openCamera", answer.getString("methodId"));
    }

    private File picture() throws Exception {
        File file = new File(Device.app().getCacheDir(), "shot.png");
        Device.writePicture(new FileOutputStream(file), 40, 30, 0xFFFDD835);
        return file;
    }

    private JSONObject lastData() throws Exception {
        Object data = answers.get(answers.size() - 1).get("data");
        // An answer's data can be an array of items or a single object, so this returns the first
        // item either way.
        return data instanceof JSONArray ? ((JSONArray) data).getJSONObject(0) : (JSONObject) data;
    }

    @Test
    public void saveAlbumCopiesTheFileIntoTheAlbum() throws Exception {
        Device.prepare(WRITE_EXTERNAL_STORAGE);
        File file = picture();
        sdk.extendFunc("{\"methodId\":\"saveAlbum\",\"type\":\"image\",\"path\":\"" + file + "\"}");
        // saveAlbum asks the game's Activity for permission even though write access is already
        // granted. The test reports it granted to the plug-in.
        String[] asked = shadowOf(game).getLastRequestedPermission().requestedPermissions;
        sdk.sdkOnRequestPermissionsResult(PicLibActivity.REQUEST_STORAGE, asked, new int[]{PackageManager.PERMISSION_GRANTED});
        // The copy finishes off the main thread, so the test waits for the answer.
        waitFor(() -> answers.size() == 1);

        assertEquals(1, answers.get(0).getInt("result"));
        JSONObject data = lastData();
        assertEquals(0, data.getInt("code"));
        File saved = new File(data.getString("path"));
        // The copy goes into Pictures/NtUniImage under its own name, with the same byte length.
        // Its URI is under the images collection.
        assertTrue(saved.getPath().endsWith("Pictures/NtUniImage/shot.png"));
        assertEquals(file.length(), saved.length());
        assertTrue(data.getString("uri").startsWith(MediaStore.Images.Media.EXTERNAL_CONTENT_URI + "/"));
    }

    @Test
    public void saveAlbumRefusesAMissingFileOrAWrongType() throws Exception {
        Device.prepare(WRITE_EXTERNAL_STORAGE);
        // A missing file gives code 5 even though the type is also wrong, so the file is checked
        // before the type.
        sdk.extendFunc("{\"methodId\":\"saveAlbum\",\"type\":\"gif\",\"path\":\"/no/such.png\"}");
        assertEquals(5, lastData().getInt("code"));
        assertEquals(2, answers.get(0).getInt("result"));
        sdk.extendFunc("{\"methodId\":\"saveAlbum\",\"type\":\"gif\",\"path\":\"" + picture() + "\"}");
        // An existing file with an unsupported type gives code 99. Neither refusal asks for a
        // permission.
        assertEquals(99, lastData().getInt("code"));
        assertEquals(2, answers.get(1).getInt("result"));
        assertNull(shadowOf(game).getLastRequestedPermission());
    }

    @Test
    public void saveAlbumWithTheWritePermissionRefusedAnswersCodeEight() throws Exception {
        Device.prepare();
        sdk.extendFunc("{\"methodId\":\"saveAlbum\",\"type\":\"video\",\"path\":\"" + picture() + "\"}");
        // A refused write permission answers at once with code 8 and result 2.
        sdk.sdkOnRequestPermissionsResult(PicLibActivity.REQUEST_STORAGE, new String[]{WRITE_EXTERNAL_STORAGE},
                new int[]{PackageManager.PERMISSION_DENIED});
        assertEquals(8, lastData().getInt("code"));
        assertEquals(2, answers.get(0).getInt("result"));
    }

    @Test
    public void permissionTipsShowBeforeTheRequestAndAfterARefusal() throws Exception {
        Device.prepare();
        // With this prop set, a tip dialog comes before the permission request.
        sdk.setPropInt("ENABLE_UNISDK_PERMISSION_TIPS", 1);
        sdk.extendFunc("{\"methodId\":\"saveAlbum\",\"type\":\"image\",\"path\":\"" + picture() + "\"}");
        AlertDialog tip = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals("保存到相册需要存储权限", shadowOf(tip).getMessage().toString());
        assertNull(shadowOf(game).getLastRequestedPermission());
        // Back does not close the tip. The request is sent only from the positive button.
        tip.onBackPressed();
        assertTrue(tip.isShowing());
        tip.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        waitFor(() -> shadowOf(game).getLastRequestedPermission() != null);
        assertEquals(PicLibActivity.REQUEST_STORAGE, shadowOf(game).getLastRequestedPermission().requestCode);

        sdk.sdkOnRequestPermissionsResult(PicLibActivity.REQUEST_STORAGE, new String[]{WRITE_EXTERNAL_STORAGE},
                new int[]{PackageManager.PERMISSION_DENIED});
        AlertDialog refused = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals("相册写入权限已被拒绝，请在系统设置中开启", shadowOf(refused).getMessage().toString());
        // After a refusal, a second dialog holds back the code 8 answer until its positive button
        // is pressed.
        refused.onBackPressed();
        assertTrue(refused.isShowing());
        assertTrue(answers.isEmpty());
        refused.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        waitFor(() -> !answers.isEmpty());
        assertEquals(8, lastData().getInt("code"));
    }

    @Test
    public void isOhosInitSetsTheSharedPropAndFinishes() {
        int[] finished = {-1};
        // init reports 0 to its listener before returning. It sets IS_OHOS on the instance
        // registered with SdkMgr, not only on itself.
        new Sdkis_ohos(game).init(code -> finished[0] = code);
        assertEquals(0, finished[0]);
        assertEquals("0", SdkMgr.getInst().getPropStr("IS_OHOS", null));
    }
}
