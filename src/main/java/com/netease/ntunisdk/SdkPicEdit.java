/*
 * Adds picture and video features to the SDK through JSON commands passed to extendFunc.
 * "saveAlbum" checks the file and type and stores the request in savedPath, savedMediaType and
 * savedJsonInput. It then asks for storage write permission, and the write itself happens only in
 * sdkOnRequestPermissionsResult, so saveAlbum must run before that result arrives. "openAlbum" and
 * "openCamera" keep the request in jsonCache and start PicLibActivity, and sdkOnActivityResult
 * fills that cached JSON with the picked media. Each reply is the caller's own JSON with result (1
 * success, 2 failure, 0 cancel), counts and platform added, sent through extendFuncCall; myCtx is
 * cast to Activity throughout.
 */
package com.netease.ntunisdk;

import android.Manifest;
import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.util.Log;
import android.widget.Toast;

import androidx.core.app.ActivityCompat;

import com.netease.ntunisdk.base.OnFinishInitListener;
import com.netease.ntunisdk.base.OrderInfo;
import com.netease.ntunisdk.base.SdkBase;
import com.netease.ntunisdk.base.SdkMgr;
import com.netease.ntunisdk.base.view.Alerter;
import com.netease.ntunisdk.piclib.Constant;
import com.netease.ntunisdk.piclib.Constant.MediaType;
import com.netease.ntunisdk.piclib.PicLibActivity;
import com.netease.ntunisdk.piclib.dataholder.MediaInfoEntity;
import com.netease.ntunisdk.piclib.utils.OtherUtils;
import com.netease.ntunisdk.piclib.utils.ResUtil;

import java.io.File;
import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class SdkPicEdit extends SdkBase {

    private final static String TAG = "SdkPicEdit";

    private final static String UNI_VERSION = "1.1.2";
    private final static String VERSION = "1.1.2";
    private final static String CHANNEL = "pic_edit";

    /**
     * Request JSON of the last openAlbum/openCamera call. Results are written into this same
     * object and sent back, so a later call replaces it.
     */
    private JSONObject jsonCache;
    /**
     * Request JSON of the pending saveAlbum call, kept with savedPath and savedMediaType until the
     * permission result arrives; a second saveAlbum before then overwrites all three.
     */
    private JSONObject savedJsonInput;
    private String savedPath;
    private MediaType savedMediaType;

    /**
     * Masking with 0xffff keeps the code within 0..65535 and non-negative, even when Math.abs of
     * Integer.MIN_VALUE stays negative.
     */
    private final static int REQ_CODE = Math.abs(TAG.hashCode()) & 0xffff;

    /**
     * Marks this channel as having no payment, as a second channel, and as offering the pic_edit
     * feature.
     */
    public SdkPicEdit(Context aCtx) {
        super(aCtx);
        this.setFeature("INNER_MODE_NO_PAY",true);
        this.setFeature("INNER_MODE_SECOND_CHANNEL",true);
        this.setFeature("pic_edit",true);
    }

    @Override
    protected String getUniSDKVersion() {
        return UNI_VERSION;
    }

    @Override
    public String getSDKVersion() {
        return VERSION;
    }

    @Override
    public String getChannel() {
        return CHANNEL;
    }

    @Override
    public void init(OnFinishInitListener listener) {
        // Reports success with code 0 at once, since there is nothing to set up; a null listener
        // is skipped.
        if (listener != null)
            listener.finishInit(0);
    }

    /**
     * The account, order and manager hooks do nothing, because this channel provides only media
     * functions.
     */
    @Override
    public void login() {

    }

    @Override
    public void logout() {

    }

    @Override
    public void checkOrder(OrderInfo order) {

    }

    @Override
    public void openManager() {

    }

    @Override
    public void upLoadUserInfo() {

    }

    @Override
    public String getLoginUid() {
        // No login exists, so the uid and session are always null.
        return null;
    }

    @Override
    public String getLoginSession() {
        return null;
    }


    @Override
    public void extendFunc(String jsoninfo) {
        Log.d(TAG, "extendFunc json content: " + jsoninfo);
        // Unknown methodIds and malformed JSON send no callback, so the caller gets no reply in
        // those cases.
        try {
            JSONObject jsonInput = new JSONObject(jsoninfo);
            String methodId = jsonInput.optString("methodId");
            switch (methodId) {
                case "saveAlbum":
                    this.saveMedia2Album(jsonInput);
                    break;
                case "openAlbum":
                case "openCamera":
                    this.toPicLibActivity(jsonInput);
                    break;
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    @Override
    public void sdkOnRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        super.sdkOnRequestPermissionsResult(requestCode, permissions, grantResults);
        // Only the storage request code is handled here; any other code goes only to the base
        // class.
        if(requestCode == PicLibActivity.REQUEST_STORAGE) {
            boolean isGranted = OtherUtils.isPermissionsGranted(grantResults);
            if (!isGranted) {
                // A denied permission for which no rationale should be shown is treated as denied
                // permanently; one such permission is enough.
                boolean permissionNeverAsk=false;
                for(String permission: permissions) {
                    if (!ActivityCompat.shouldShowRequestPermissionRationale((Activity) myCtx, permission)) {
                        permissionNeverAsk=true;
                        break;
                    }
                }
                int needPermissionTips = SdkMgr.getInst().getPropInt("ENABLE_UNISDK_PERMISSION_TIPS", 0);
                String permissionTip = ResUtil.getString(myCtx, "picedit_reject_permission_of_storage_write_tip");
                // A text set in the SDK properties takes priority over the bundled resource
                // string.
                String toastMsg = SdkMgr.getInst().getPropStr("UNISDK_PIC_EDIT_REJECT_W_PERMISSION_TIPS", permissionTip);
                // With tips enabled, the failure reply waits until the user closes the dialog, and
                // return keeps it from being sent twice.
                if (needPermissionTips == 1 && permissionNeverAsk) { // 开启了 ENABLE_UNISDK_PERMISSION_TIPS && 权限被永久拒绝
                    String positiveBtn = ResUtil.getString(myCtx, "picedit_got_it");
                    new Alerter(myCtx).showDialog(null, toastMsg, positiveBtn, (dialog, which) -> {
                        noWritePermission2Save(2);
                    }, null, null, null);
                    return;
                } else if (needPermissionTips == 0 && permissionNeverAsk) { // 未开启 ENABLE_UNISDK_PERMISSION_TIPS && 权限被永久拒绝
                    ((Activity) myCtx).runOnUiThread(()-> Toast.makeText(myCtx, toastMsg, Toast.LENGTH_LONG).show());
                }
                // Without the dialog, failure result 2 is sent at once, after a toast if the
                // denial is permanent.
                noWritePermission2Save(2);
                return;
            }
            // 有存储权限写入相册
            new Thread(()->{
                JSONObject j = new JSONObject();
                try {
                    MediaInfoEntity mediaInfo = OtherUtils.insertMedia2Album(myCtx, savedPath, savedMediaType);
                    // 返回给上层结果
                    int code = 6;
                    String path = null;
                    Uri savedUri = null;
                    if(mediaInfo != null) {
                        code = 0;
                        path = mediaInfo.absolutePath;
                        savedUri = mediaInfo.uri;
                    }
                    j.put("code", code);
                    j.put("complete", true);
                    j.put("index", 1);
                    j.put("path", path);
                    j.put("uri", savedUri);
                    if (code == 0) {
                        j.put("success", true);
                    } else {
                        j.put("success", false);
                        j.put("error", OtherUtils.parseErrorByCode(code));
                    }
                    JSONArray array = new JSONArray();
                    array.put(j);
                    savedJsonInput.put("data", array);
                    // For example, a saved video that inserts gives result 1, imageNum 0, videoNum
                    // 1.
                    savedJsonInput.put("result", code == 0 ? 1 : 2);
                    savedJsonInput.put("platform", "android");
                    savedJsonInput.put("allNum", 1);
                    savedJsonInput.put("imageNum", (this.savedMediaType == MediaType.SINGLE_FRAME_IMAGE ? 1 : 0));
                    savedJsonInput.put("videoNum", (this.savedMediaType == MediaType.VIDEO ? 1 : 0));
                } catch (Exception ex) {
                    ex.printStackTrace();
                    try {
                        savedJsonInput.put("result", 2);
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }
                }
                ((Activity)myCtx).runOnUiThread(() -> callback(savedJsonInput.toString()));
            }).start();
        }
    }

    /**
     * Sends a failure reply with code 8 and zero image and video counts; the caller passes the
     * top-level result, 2 at every current call.
     */
    private void noWritePermission2Save(int result) {
        try {
            JSONObject j = new JSONObject();
            j.put("code", 8);
            j.put("complete", true);
            j.put("index", 1);
            j.put("error", "无写入权限");
            j.put("success", false);
            savedJsonInput.put("data", j);
            savedJsonInput.put("result", result);
            savedJsonInput.put("platform", "android");
            savedJsonInput.put("allNum", 1);
            savedJsonInput.put("imageNum", 0);
            savedJsonInput.put("videoNum", 0);
        } catch (Exception e) {
            // If building the reply fails, result is still forced to 2 and the callback is still
            // sent.
            try {
                savedJsonInput.put("result", 2);
            } catch (JSONException e1) {
                e1.printStackTrace();
            }
        }
        callback(savedJsonInput.toString());
    }

    // 保存媒体至相册
    private void saveMedia2Album(JSONObject args) {
        Log.d(TAG, "saveMedia2Album");
        String path = args.optString("path");
        String type = args.optString("type");
        MediaType mediaType = null;
        // Only "image" and "video" map to a type; any other value leaves mediaType null.
        if(type.equals("image")) {
            mediaType = MediaType.SINGLE_FRAME_IMAGE;
        } else if (type.equals("video")) {
            mediaType = MediaType.VIDEO;
        }
        File file = new File(path);
        boolean checked = false;
        int code = 0;
        JSONObject j = new JSONObject();
        try {
            if(file.exists() && mediaType != null) {
                checked = true;
            } else {
                // A missing file takes precedence over a bad type, so a missing path with type
                // "gif" reports 5, not 99.
                if(!file.exists()) { // 文件都不存在
                    code = 5;
                } else if (mediaType == null) { // MediaType不正确
                    code = 99;
                }
            }
            if(checked) {
                // Saved before asking, because the permission result arrives later in a separate
                // callback that needs these values.
                this.savedMediaType = mediaType;
                this.savedJsonInput = args;
                this.savedPath = path;
                // 请求写入权限并写入
                int needPermissionTips = SdkMgr.getInst().getPropInt("ENABLE_UNISDK_PERMISSION_TIPS", 0);
                // The explaining dialog shows only when permission is missing and tips are on.
                // Otherwise permission is requested straight away, even if already granted, so the
                // write still goes through the permission result.
                if (!OtherUtils.checkPermission(myCtx, Manifest.permission.WRITE_EXTERNAL_STORAGE) && needPermissionTips==1) {
                    String permissionTip = ResUtil.getString(myCtx, "picedit_need_permission_of_storage_write");
                    String toastMsg = SdkMgr.getInst().getPropStr("UNISDK_PIC_EDIT_W_PERMISSION_TIPS", permissionTip);
                    String positiveBtn = ResUtil.getString(myCtx, "picedit_got_it");
                    String negativeBtn = ResUtil.getString(myCtx, "picedit_cancel");
                    new Alerter(myCtx).showDialog(null, toastMsg, positiveBtn, (dialog, which) -> {
                        ActivityCompat.requestPermissions((Activity)myCtx, new String[] { Manifest.permission.WRITE_EXTERNAL_STORAGE }, PicLibActivity.REQUEST_STORAGE);
                    }, negativeBtn, (dialog, which) -> {
                        // Cancelling the dialog sends the no-permission failure reply.
                        noWritePermission2Save(2);
                    }, null);
                    return;
                }
                ActivityCompat.requestPermissions((Activity)myCtx, new String[] { Manifest.permission.WRITE_EXTERNAL_STORAGE }, PicLibActivity.REQUEST_STORAGE);
            } else {
                j.put("code", code);
                j.put("complete", true);
                j.put("index", 1);
                // Only the missing-file case gets a parsed error text; the bad-type case gets a
                // fixed message.
                j.put("error", code == 5 ? OtherUtils.parseErrorByCode(code) : "检查输入");
                j.put("success", false);
                args.put("data", j);
                args.put("result", 2);
                args.put("platform", "android");
                args.put("allNum", 1);
                // Counts follow the parsed type even on failure, so a missing "image" file reports
                // imageNum 1.
                args.put("imageNum", (mediaType == MediaType.SINGLE_FRAME_IMAGE ? 1 : 0));
                args.put("videoNum", (mediaType == MediaType.VIDEO ? 1 : 0));
                callback(args.toString());
            }
        } catch (Exception e) {
            try {
                args.put("result", 2);
            } catch (JSONException e1) {
                e1.printStackTrace();
            }
            callback(args.toString());
        }
    }

    /**
     * Turns the request into Intent extras for PicLibActivity and starts it for a result under
     * REQ_CODE.
     */
    private void toPicLibActivity(JSONObject args) {
        Log.d(TAG, "toPicLibActivity");
        this.jsonCache = args;
        String methodId = args.optString("methodId");
        String type = args.optString("type");
        // Any type other than "video" or "image" sends a null media_type.
        String mediaType = null;
        if(type.equals("video") || type.equals("image")) {
            mediaType = type;
        }
        Boolean isSupportCamera = args.optBoolean("supportCamera");
        Boolean isSupportGIF = args.optBoolean("supportGif");
        // outputOriImage defaults to true when absent; the other boolean flags default to false.
        Boolean isOutputOriImage = args.optBoolean("outputOriImage", true);
        int maxCount = args.optInt("maxNum");
        // A missing, zero, negative or too large maxNum becomes DEFAULT_MAX_COUNT.
        if (maxCount <= 0 || maxCount > Constant.DEFAULT_MAX_COUNT) {
            maxCount = Constant.DEFAULT_MAX_COUNT;
        }
        Intent intent = new Intent(myCtx, PicLibActivity.class);
        intent.putExtra("method_id", methodId);
        intent.putExtra("media_type", mediaType);
        intent.putExtra("support_camera", isSupportCamera);
        intent.putExtra("support_gif", isSupportGIF);
        intent.putExtra("outputOriImage", isOutputOriImage);
        intent.putExtra("max_count", maxCount);
        intent.putExtra("selectTogether", args.optBoolean("selectTogether"));
        intent.putExtra("singleSelected", args.optBoolean("singleSelected"));
        ((Activity) myCtx).startActivityForResult(intent, REQ_CODE);
    }

    @Override
    public void sdkOnActivityResult(int requestCode, int resultCode, Intent data) {
        Log.d(TAG, "sdkOnActivityResult " + requestCode + " " + resultCode);
        try {
            // Reacts only to its own request code with PicLibActivity's result code, and only
            // after toPicLibActivity has set jsonCache.
            if (REQ_CODE == requestCode && PicLibActivity.RES_CODE == resultCode && jsonCache != null) {
                int errCode = data.getIntExtra("code", 0);
                // A negative code from the picker means failure: result 2 with all counts at zero
                // and no data.
                if (errCode < 0) {
                    jsonCache.put("result", 2);
                    jsonCache.put("allNum", 0);
                    jsonCache.put("imageNum", 0);
                    jsonCache.put("videoNum", 0);
                    jsonCache.put("platform", "android");
                    callback(jsonCache.toString());
                    return;
                }

                ArrayList<MediaInfoEntity> mediaList = data.getParcelableArrayListExtra("result");
                if(mediaList != null) {
                    int allNum = mediaList.size();
                    int videoNum = 0;
                    JSONArray array = new JSONArray();
                    for(MediaInfoEntity media : mediaList) {
                        JSONObject j = new JSONObject();
                        // An item is marked complete when its selectedIndex equals the list size;
                        // with 3 items, the one with index 3.
                        boolean complete = (media.selectedIndex == mediaList.size());
                        j.put("complete", complete);
                        j.put("index", media.selectedIndex);
                        // A null uri marks the item as failed with code 4 and gives it no type.
                        if(media.uri == null) { // 写入系统相册失败
                            j.put("code", 4);
                            j.put("error", OtherUtils.parseErrorByCode(4));
                            j.put("success", false);
                        } else { // 写入系统相册成功
                            j.put("code", 0);
                            j.put("success", true);
                            j.put("uri", media.uri);
                            j.put("path", media.absolutePath);
                            // Only successful videos are counted, so imageNum = allNum - videoNum
                            // also counts failed items; with 3 items, one good video and one
                            // failed, imageNum is 2.
                            if(media.mediaTypeString.equals("video")) {
                                videoNum++;
                                j.put("type", "video");
                            } else {
                                j.put("type", "image");
                            }
                        }
                        array.put(j);
                    }
                    // Result is 1 even when some items failed; each item's own success field tells
                    // them apart.
                    jsonCache.put("result", 1);
                    jsonCache.put("data", array);
                    jsonCache.put("allNum", allNum);
                    jsonCache.put("imageNum", allNum-videoNum);
                    jsonCache.put("videoNum", videoNum);
                } else {
                    // No list in the result Intent is reported as failure with zero counts.
                    jsonCache.put("result", 2);
                    jsonCache.put("allNum", 0);
                    jsonCache.put("imageNum", 0);
                    jsonCache.put("videoNum", 0);
                }
                jsonCache.put("platform", "android");
                callback(jsonCache.toString());
            } else if (REQ_CODE == requestCode && resultCode == Activity.RESULT_CANCELED && jsonCache != null) {
                // Result 0 marks a cancel, unlike 2 for failure.
                jsonCache.put("result", 0);
                jsonCache.put("platform", "android");
                jsonCache.put("allNum", 0);
                jsonCache.put("imageNum", 0);
                jsonCache.put("videoNum", 0);
                callback(jsonCache.toString());
            }
        } catch (JSONException e) {
            e.printStackTrace();
            Log.d(TAG, "pic edit call back e: " + e.getMessage());
            // A JSON error still sends a reply, with result 2.
            try {
                jsonCache.put("result", 2);
                callback(jsonCache.toString());
            } catch (JSONException e2) {
                e2.printStackTrace();
                Log.e(TAG, "pic edit call back e2: " + e2.getMessage());
            }
        }
    }

    private void callback(String s) {
        // Logs every reply and forwards it through the base class's extendFuncCall.
        Log.d(TAG, "extendFuncCall s: " + s);
        extendFuncCall(s);
    }
}
