/*
 * Hosts a media picker that shows an album, takes photos or videos with the system camera, and
 * hands the chosen items back to the caller. onCreate reads the launch extras into the
 * ViewModelPicLib it shares with the fragments. The fragments then drive the screen through that
 * ViewModel: they post class names to newFragment, which this activity maps to adding a fragment,
 * going back or starting the camera, and they set sendSelected, which starts processMedia. Storage
 * and camera permissions are checked before each flow, and onRequestPermissionsResult either
 * resumes that step or finishes with code -1. Captured or externally picked media become
 * MediaInfoEntity objects in TaskExecutor tasks and flow back through the ViewModel; results leave
 * through setResult(RES_CODE) with a "code" extra and, on success, a "result" list.
 */
package com.netease.ntunisdk.piclib;

import android.Manifest;
import android.app.Activity;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.graphics.BitmapFactory;
import android.media.MediaMetadataRetriever;
import android.net.Uri;
import android.os.Bundle;
import android.provider.MediaStore;
import android.text.TextUtils;
import android.util.Log;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.ProgressBar;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;
import androidx.core.app.ActivityCompat;
import androidx.core.content.FileProvider;
import androidx.fragment.app.FragmentManager;
import androidx.lifecycle.ViewModelProvider;

import com.netease.ntunisdk.base.SdkMgr;
import com.netease.ntunisdk.base.view.Alerter;
import com.netease.ntunisdk.piclib.dataholder.MediaInfoEntity;
import com.netease.ntunisdk.piclib.dataholder.SelectedHolder;
import com.netease.ntunisdk.piclib.dataholder.ViewModelPicLib;
import com.netease.ntunisdk.piclib.fragment.ShowMediaFragment;
import com.netease.ntunisdk.piclib.loader.ImageLoader;
import com.netease.ntunisdk.piclib.loader.ScaleImageLoadTask;
import com.netease.ntunisdk.piclib.thread.Task;
import com.netease.ntunisdk.piclib.thread.TaskExecutor;
import com.netease.ntunisdk.piclib.utils.BitmapCache;
import com.netease.ntunisdk.piclib.utils.FragmentControl;
import com.netease.ntunisdk.piclib.utils.OtherUtils;
import com.netease.ntunisdk.piclib.utils.ResUtil;
import com.netease.ntunisdk.piclib.view.ChooseDialog;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

public class PicLibActivity extends AppCompatActivity {
    private static final String TAG = "PicLibActivity";

    /**
     * Result code used by every setResult call here; the caller tells outcomes apart by the "code"
     * extra (1 sent, -1 permission refused, -2 permission tip cancelled). Masking the hash with
     * 0xffff keeps the value in 0..65535 whatever the sign of hashCode.
     */
    public static final int RES_CODE = Math.abs(("PicLibActivity" + "res").hashCode()) & 0xffff;
    /**
     * These request codes also act as the type selector in handlePermission, showPermissionAlerter
     * and onRequestPermissionsResult: REQUEST_STORAGE asks for storage read/write,
     * REQUEST_CAMERA_STORAGE adds camera, and REQUEST_CAMERA asks for camera only; the 16-bit mask
     * keeps them in the range androidx accepts.
     */
    public static final int REQUEST_STORAGE = Math.abs(("PicLibActivity" + "storage").hashCode()) & 0xffff;
    public static final int REQUEST_CAMERA = Math.abs(("PicLibActivity" + "camera").hashCode()) & 0xffff;
    public static final int REQUEST_CAMERA_STORAGE = Math.abs(("PicLibActivity" + "camera_storage").hashCode()) & 0xffff;
    
    /**
     * Same object as this, kept so lambdas and anonymous Task classes can reach the activity where
     * this would mean the inner object.
     */
    private Activity mContext;
    /**
     * Layout name resolved at runtime through ResUtil instead of a generated resource constant.
     */
    private final String theLayout = "activity_us_pic_lib";

    // 图片 view
    private FrameLayout picLibContainer;
    /**
     * Cover view and progress bar shown while background work runs; each Task's onDone hides them
     * again.
     */
    private View vSendingCover;
    private ProgressBar pbSending;
    /**
     * Container id handed to FragmentControl, so every fragment opened through newFragment is
     * placed inside this frame.
     */
    private int picLibContainerId;

    // fragment 管理类
    private FragmentControl fragmentControl;
    private FragmentManager fragmentManager;

    /**
     * State shared with the fragments, obtained from a ViewModelProvider scoped to this activity.
     */
    private ViewModelPicLib viewModelPicLib;

    /**
     * Set by takeMedia just before the camera app starts and read back in onActivityResult,
     * because the capture result is written to this uri rather than returned in the Intent.
     */
    private Uri uriFromCamera;
    /**
     * Created on first need in toCamera and reused for later camera requests.
     */
    private ChooseDialog chooseDialog;

    /**
     * Dialog shown after a refusal; permTipAlerter is the explanation shown before a request. Each
     * is dismissed before being replaced and again in onDestroy, so at most one of each is on
     * screen.
     */
    private Alerter permAlerter;
    private Alerter permTipAlerter;
    /**
     * Request code for the camera capture intent, matched in onActivityResult.
     */
    private final int REQ_CODE = Math.abs(("PicLibActivity").hashCode()) & 0xffff;

    // status bar 相关
    private int statusBarColor;
    private int systemUiVisibility;
    private boolean lastIsLightFlag = false;

    /**
     * While false, a back press at the root screen is ignored; the canBack observer sets it, and
     * processMedia clears it until processing finishes.
     */
    private boolean backFlag = true;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Log.d(TAG, "onCreate");
        setContentView(ResUtil.getLayoutId(this, theLayout));
        mContext = this;

        // 图片从这里放进去
        picLibContainerId = ResUtil.getIdId(this, "fl_pic_lib_container");
        picLibContainer = findViewById(picLibContainerId);
        vSendingCover = findViewById(ResUtil.getIdId(this, "v_pic_lib_sending_cover"));
        pbSending = findViewById(ResUtil.getIdId(this, "pb_pic_lib_sending_progress"));

        // ViewModel
        viewModelPicLib = new ViewModelProvider(this, Constant.VMPFactory).get(ViewModelPicLib.class);

        // Must run before the lines below, which read isOriImage, maxNum and methodType from the
        // options it fills.
        initRequestOptions();
        viewModelPicLib.isOriImage.setValue(viewModelPicLib.mediaRequestOptions.outputOriImage);

        // Screen size and density are stored once for the fragments to size their content.
        viewModelPicLib.screenWidthPixels = getResources().getDisplayMetrics().widthPixels;
        viewModelPicLib.screenHeightPixels = getResources().getDisplayMetrics().heightPixels;
        viewModelPicLib.density = getResources().getDisplayMetrics().density;

        // Selection capacity comes from maxNum, which is why the holder is created only after
        // initRequestOptions.
        viewModelPicLib.selectedHolder = new SelectedHolder(viewModelPicLib.mediaRequestOptions.maxNum);

        // fragment 支持
        fragmentManager = getSupportFragmentManager();
        fragmentControl = new FragmentControl(getSupportFragmentManager(), picLibContainerId);

        // Only the text after the last dot is matched, so
        // "com.netease.ntunisdk.piclib.fragment.PreviewMediaFragment" becomes
        // "PreviewMediaFragment" and index 3; "FinishCurrentFragment" names no fragment and means
        // go back.
        viewModelPicLib.newFragment.observe(this, pathName -> {
            Log.d(TAG, "observe " + pathName);
            String nameStr = pathName.substring(pathName.lastIndexOf('.') + 1);
            int index = -1;
            switch (nameStr) {
                case "TakeMediaFragment":
                    index = 1;
                    break;
                case "PreviewMediaFragment":
                    index = 3;
                    break;
                case "ShowMediaFragment":
                    index = 2;
                    break;
                case "EditMediaFragment":
                    index = 4;
                    break;
                case "FinishCurrentFragment":
                    index = 0;
                    break;
                default:
                    break;

            }

            // Index 0 is a back press, which either pops the top fragment or leaves the picker.
            if (index == 0) {
                onBackPressed();
                return;
            } else if (index == 1) {
                // take media
                boolean needFinish = handlePermission(REQUEST_CAMERA, false);

                if (needFinish) {
                    toCamera();
                }
                return;
            }
            // The toast text follows the index; unrecognised names keep the generic text but still
            // go to addFragment.
            String toastStr = "未知错误";
            switch (index) {
                case 4:
                    toastStr = "编辑页错误";
                    break;
                case 3:
                    toastStr = "预览页错误";
                    break;
                case 2:
                    toastStr = "展示页错误";
                    break;
                default:
                    break;
            }
            // addFragment reports failure by returning false, which shows the toast for that page.
            boolean add = fragmentControl.addFragment(pathName);
            if (!add) {
                Toast.makeText(getApplicationContext(), toastStr, Toast.LENGTH_SHORT).show();
            }
        });

        // true starts processing and returning the selection; false behaves like a back press.
        viewModelPicLib.sendSelected.observe(this, needSend -> {
            if (needSend) {
                processMedia();
            } else {
                onBackPressed();
            }
        });

        viewModelPicLib.canBack.observe(this, flag -> {
            backFlag = flag;
        });

        // 每次创建pic lib 时，都会检查多媒体读写权限
        if (viewModelPicLib.mediaRequestOptions.methodType.equals("openAlbum")) {
            // needFinish true makes a cancelled tip dialog close the picker with code -2. A true
            // result opens ShowMediaFragment now; otherwise the grant branch of
            // onRequestPermissionsResult opens it.
            boolean needFinish = handlePermission(REQUEST_STORAGE, true);
            if (needFinish) {
                viewModelPicLib.newFragment.setValue("com.netease.ntunisdk.piclib.fragment.ShowMediaFragment");
            }
        } else {
            boolean needFinish = handlePermission(REQUEST_CAMERA_STORAGE, true);
            if (needFinish) {
                toCamera();
            }
        }
    }

    /**
     * Returns true only when the permission check passes at once; otherwise it starts a request,
     * directly or after the tip dialog when ENABLE_UNISDK_PERMISSION_TIPS is 1, and returns false,
     * leaving the rest of the flow to onRequestPermissionsResult under the same type code.
     */
    private boolean handlePermission(int type, boolean needFinish) {
        Log.i(TAG, "handlePermission");
        String[] reqPermission;
        boolean enableTips = SdkMgr.getInst().getPropInt("ENABLE_UNISDK_PERMISSION_TIPS", 0) == 1;
        if (type == REQUEST_STORAGE) {
            reqPermission = new String[]{
                    Manifest.permission.READ_EXTERNAL_STORAGE,
                    Manifest.permission.WRITE_EXTERNAL_STORAGE,
            };
        } else if (type == REQUEST_CAMERA_STORAGE){
            reqPermission = new String[]{
                    Manifest.permission.CAMERA,
                    Manifest.permission.READ_EXTERNAL_STORAGE,
                    Manifest.permission.WRITE_EXTERNAL_STORAGE,
            };
        } else {
            reqPermission = new String[]{
                    Manifest.permission.CAMERA
            };
        }

        if (OtherUtils.checkPermission(this, reqPermission)) {
            Log.i(TAG, "checkPermission result: true");
            return true;
        } else {
            if (enableTips) {
                showPermissionAlerter(type, reqPermission, needFinish);
            } else {
                ActivityCompat.requestPermissions(this, reqPermission, type);
            }
        }

        Log.i(TAG, "checkPermission result: false");
        return false;
    }

    /**
     * Tip text comes from an SDK property when set, else from the string resource. Confirming
     * issues the permission request under the same type code; cancelling finishes with code -2
     * only when needFinish is true, and otherwise leaves the current screen in place.
     */
    private void showPermissionAlerter(int type, String[] reqPermission, boolean needFinish) {
        String defaultTipsStr;
        String okBtn = ResUtil.getString(this, "picedit_got_it");
        String cancelBtn = ResUtil.getString(this, "picedit_cancel");
        String tipsStr;
        if (type == REQUEST_STORAGE) {
            defaultTipsStr = ResUtil.getString(this, "picedit_need_permission_of_storage");
            tipsStr = SdkMgr.getInst().getPropStr("UNISDK_PIC_EDIT_RW_PERMISSION_TIPS", defaultTipsStr);
        } else if (type == REQUEST_CAMERA_STORAGE){
            defaultTipsStr = ResUtil.getString(this, "picedit_need_permission_of_storage_camera");
            tipsStr = SdkMgr.getInst().getPropStr("UNISDK_PIC_EDIT_RWC_PERMISSION_TIPS", defaultTipsStr);
        } else {
            defaultTipsStr = ResUtil.getString(this, "picedit_need_permission_of_camera");
            tipsStr = SdkMgr.getInst().getPropStr("UNISDK_PIC_EDIT_C_PERMISSION_TIPS", defaultTipsStr);
        }

        // Dismiss the earlier tip so repeated requests do not stack dialogs.
        if (permTipAlerter != null) {
            permTipAlerter.dismiss();
        }
        permTipAlerter = new Alerter(this);
        permTipAlerter.showDialog(null, tipsStr, okBtn, (dialog, which) -> {
            ActivityCompat.requestPermissions(mContext, reqPermission, type);
        }, cancelBtn, (dialog, which) -> { // cancel btn
            if (needFinish) {
                Intent intent = new Intent();
                intent.putExtra("code", -2);
                setResult(RES_CODE, intent);
                finish();
            }
        }, null);
    }

    /**
     * Cancels queued tasks, releases the bitmap cache, clears fragments and dismisses both dialogs
     * before handing over to the superclass.
     */
    @Override
    protected void onDestroy() {
        Log.d(TAG, "onDestroy");
        // 释放
        TaskExecutor.cancel();
        BitmapCache.getBitmapCache(this).release();
        fragmentControl.clear();

        if (permTipAlerter != null) {
            permTipAlerter.dismiss();
        }

        if (permAlerter != null) {
            permAlerter.dismiss();
        }

        super.onDestroy();
    }

    /**
     * Picks the capture action and a file name built from the current time in milliseconds
     * (IMG_<millis>.jpeg or VID_<millis>.mp4), then asks OtherUtils for an output uri for that
     * name.
     */
    public void takeMedia(Constant.MediaType type) {
        Intent intent = new Intent();
        String fileName;
        if (type == Constant.MediaType.VIDEO) {
            intent.setAction(MediaStore.ACTION_VIDEO_CAPTURE);
            fileName = "VID_" + System.currentTimeMillis() + ".mp4";
        } else {
            intent.setAction(MediaStore.ACTION_IMAGE_CAPTURE);
            fileName = "IMG_" + System.currentTimeMillis() + ".jpeg";
        }

        uriFromCamera = OtherUtils.createMediaUri(this, fileName, type, false, null);
        Log.d(TAG, "uriFromCamera: " + uriFromCamera);
        // With no usable uri the camera is not started, a toast is shown and uriFromCamera stays
        // null, so onActivityResult skips processing.
        if (uriFromCamera == null || TextUtils.isEmpty(uriFromCamera.toString())) {
            Toast.makeText(getApplicationContext(), ResUtil.getString(this, "picedit_failed2open_camera"), Toast.LENGTH_SHORT).show();
            return;
        }

        // The camera app needs write permission on the uri to store the capture there.
        intent.addFlags(Intent.FLAG_GRANT_WRITE_URI_PERMISSION);
        intent.putExtra(MediaStore.EXTRA_OUTPUT, uriFromCamera);
        startActivityForResult(intent, REQ_CODE);
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        Log.d(TAG, "onActivityResult");
        super.onActivityResult(requestCode, resultCode, data);

        // Three cases are handled: a finished capture, a cancelled capture, and a file chosen
        // through another app (ShowMediaFragment.TO_OTHER); other results are ignored.
        if (requestCode == REQ_CODE && Activity.RESULT_OK == resultCode) {
            // 保证拍照有uriFromCamera
            if (uriFromCamera != null && !TextUtils.isEmpty(uriFromCamera.toString())) {
                pbSending.setVisibility(View.VISIBLE);
                vSendingCover.setVisibility(View.VISIBLE);

                // Building the entity from the uri runs in a background task; the overlay stays up
                // until onDone.
                TaskExecutor.execute(TaskExecutor.ExecType.STANDARD, new Task<MediaInfoEntity>() {
                    @Override
                    public MediaInfoEntity doInBackground() throws Throwable {
                        return OtherUtils.createEntityFromUri(mContext, uriFromCamera);
                    }

                    @Override
                    protected void onDone() {
                        super.onDone();
                        pbSending.setVisibility(View.GONE);
                        vSendingCover.setVisibility(View.GONE);
                    }

                    @Override
                    public void onFailure(Throwable t) {
                        Toast.makeText(mContext, ResUtil.getString(mContext, "picedit_add_failed"), Toast.LENGTH_SHORT).show();
                    }

                    @Override
                    public void onCancel() {
                    }

                    @Override
                    public void onSuccess(MediaInfoEntity entity) {
                        // A null entity means the capture could not be read, reported with the
                        // same add-failed toast as a thrown error.
                        if (entity != null) {
                            // 通知相册更新
                            sendBroadcast(new Intent(Intent.ACTION_MEDIA_SCANNER_SCAN_FILE,
                                    Uri.fromFile(new File(entity.absolutePath))));
                            // 数据通知
                            if (viewModelPicLib.mediaRequestOptions.methodType.equals("openAlbum")) {
                                // 直接放进显示数据中，ShowMediaFragment 观察即可
                                viewModelPicLib.notifyShowingDataUpdate.setValue(entity);
                            } else {
                                // select -- 放进去
                                viewModelPicLib.selectedHolder.addEntity(entity, null, 0, null, SelectedHolder.SelectedEntityState.UPDATE);
                                // The preview list is rebuilt from the whole selection and starts
                                // at its first item, so the preview shows exactly what is
                                // selected.
                                viewModelPicLib.previewMediaData.list.clear();
                                viewModelPicLib.previewMediaData.list.addAll(viewModelPicLib.selectedHolder.selectedList);
                                viewModelPicLib.previewMediaData.position = 0;
                                viewModelPicLib.newFragment.setValue("com.netease.ntunisdk.piclib.fragment.PreviewMediaFragment");
                            }
                        } else {
                            Toast.makeText(mContext, ResUtil.getString(mContext, "picedit_add_failed"), Toast.LENGTH_SHORT).show();
                            Log.e(TAG, "entity from camera is null.");
                        }
                    }
                });
            }
        } else if (requestCode == REQ_CODE && resultCode == Activity.RESULT_CANCELED) {
             if (viewModelPicLib.mediaRequestOptions.methodType.equals("openCamera")) {
                 finish();
             }
        } else if (requestCode == ShowMediaFragment.TO_OTHER && resultCode == Activity.RESULT_OK) {
            // No data means no file came back, which is reported as a failed add.
            if (data != null) {
                pbSending.setVisibility(View.VISIBLE);
                vSendingCover.setVisibility(View.VISIBLE);

                TaskExecutor.execute(TaskExecutor.ExecType.STANDARD, new Task<MediaInfoEntity>() {
                    @Override
                    public MediaInfoEntity doInBackground() throws Throwable {
                        Uri fileFromInput = data.getData();
                        Log.d(TAG, "other way content provider uri: " + fileFromInput);

                        // The picked content uri is resolved to a file path by OtherUtils and
                        // exposed again through this package's OtherWayFileProvider authority, so
                        // later readers use a uri this app owns.
                        String absolutePath = OtherUtils.getPathFromInputStreamUri(mContext, fileFromInput);
                        // psFix[1] is the suffix after the split on "."; for example "clip.mp4"
                        // yields "mp4", which SUPPORT_VIDEO decides as video, while "gif" and
                        // SUPPORT_IMAGE suffixes become images and any other suffix returns null.
                        String[] psFix = OtherUtils.getPreSufFix(absolutePath, ".");
                        File mediaFile = new File(absolutePath);
                        Uri uri = FileProvider.getUriForFile(mContext, mContext.getPackageName() + ".piclib.OtherWayFileProvider", mediaFile);
                        MediaInfoEntity entity = new MediaInfoEntity();

                        entity.suffix = psFix[1];
                        if (Constant.SUPPORT_VIDEO.contains(psFix[1])) {
                            entity.mediaType = Constant.MediaType.VIDEO;
                            entity.mediaTypeString = "video";
                            MediaMetadataRetriever mmr = new MediaMetadataRetriever();
                            mmr.setDataSource(mContext, uri);
                            // 获取时长等信息
                            String width = mmr.extractMetadata(MediaMetadataRetriever.METADATA_KEY_VIDEO_WIDTH);
                            String height = mmr.extractMetadata(MediaMetadataRetriever.METADATA_KEY_VIDEO_HEIGHT);
                            String degree = mmr.extractMetadata(MediaMetadataRetriever.METADATA_KEY_VIDEO_ROTATION);
                            String duration = mmr.extractMetadata(MediaMetadataRetriever.METADATA_KEY_DURATION);
                            mmr.release();

                            // Metadata strings are parsed as integers; a zero width, height or
                            // duration marks the video as unusable and yields null, which
                            // onSuccess reports as a failed add.
                            entity.width = Integer.parseInt(width);
                            entity.height = Integer.parseInt(height);
                            entity.orientation = Integer.parseInt(degree);
                            entity.duration = Integer.parseInt(duration);
                            if (entity.width == 0 || entity.height == 0 || entity.duration == 0) {
                                return null;
                            }
                        } else if ("gif".equals(psFix[1])) {
                            entity.mediaType = Constant.MediaType.GIF;
                            entity.mediaTypeString = "image";
                        } else if (Constant.SUPPORT_IMAGE.contains(psFix[1])) {
                            entity.mediaType = Constant.MediaType.SINGLE_FRAME_IMAGE;
                            entity.mediaTypeString = "image";
                        } else {
                            return null;
                        }

                        // For images, inJustDecodeBounds fills outWidth and outHeight without
                        // decoding pixels, so dimensions are read cheaply; orientation comes from
                        // the file separately.
                        if (entity.mediaType != Constant.MediaType.VIDEO) {
                            BitmapFactory.Options option = new BitmapFactory.Options();
                            option.inJustDecodeBounds = true;
                            BitmapFactory.decodeFile(absolutePath, option);
                            entity.name = mediaFile.getName();
                            entity.width = option.outWidth;
                            entity.height = option.outHeight;
                            entity.orientation = OtherUtils.getOrientation(absolutePath);
                        }
                        entity.uri = uri;
                        entity.absolutePath = absolutePath;

                        return entity;
                    }

                    @Override
                    protected void onDone() {
                        super.onDone();
                        pbSending.setVisibility(View.GONE);
                        vSendingCover.setVisibility(View.GONE);
                    }

                    @Override
                    public void onSuccess(MediaInfoEntity entity) {
                        if (entity != null) {
                            // GIFs are refused when supportGif is false, as is any suffix outside
                            // both supported sets; both cases show the gif-not-supported toast
                            // instead of updating the album.
                            if (((!viewModelPicLib.mediaRequestOptions.supportGif) && entity.mediaType == Constant.MediaType.GIF)||
                                !Constant.SUPPORT_IMAGE.contains(entity.suffix) && !Constant.SUPPORT_VIDEO.contains(entity.suffix)) {
                                Toast.makeText(mContext, ResUtil.getString(mContext, "picedit_gif_not_supported"), Toast.LENGTH_SHORT).show();
                            } else {
                                viewModelPicLib.notifyShowingDataUpdate.setValue(entity);
                            }
                        } else {
                            Toast.makeText(mContext, ResUtil.getString(mContext, "picedit_add_failed"), Toast.LENGTH_SHORT).show();
                        }
                    }

                    @Override
                    public void onFailure(Throwable t) {
                        Toast.makeText(mContext, ResUtil.getString(mContext, "picedit_add_failed"), Toast.LENGTH_SHORT).show();
                    }

                    @Override
                    public void onCancel() {
                    }
                });
            } else {
                Toast.makeText(this, ResUtil.getString(mContext, "picedit_add_failed"), Toast.LENGTH_SHORT).show();
            }
        }
    }

    /**
     * media_type "image" or "video" fixes the media type; any other value keeps the ViewModel's
     * default. max_count applies only when it is above 0 and below Constant.DEFAULT_MAX_COUNT, so
     * 0 or a larger value keeps the default maxNum. selectTogether and singleSelected are read
     * later and override both: type becomes null (both kinds) and maxNum becomes 1.
     */
    public void initRequestOptions() {
        String myType = getIntent().getStringExtra("media_type");

        if ("image".equals(myType)) {
            viewModelPicLib.mediaRequestOptions.type = Constant.MediaType.SINGLE_FRAME_IMAGE;
        } else if ("video".equals(myType)) {
            viewModelPicLib.mediaRequestOptions.type = Constant.MediaType.VIDEO;
        }

        int maxCount = getIntent().getIntExtra("max_count", 0);
        if (maxCount > 0 && maxCount < Constant.DEFAULT_MAX_COUNT) {
            viewModelPicLib.mediaRequestOptions.maxNum = maxCount;
        }

        if (getIntent().getBooleanExtra("selectTogether", false)) {
            viewModelPicLib.mediaRequestOptions.type = null;
        }
        if (getIntent().getBooleanExtra("singleSelected", false)) {
            viewModelPicLib.mediaRequestOptions.maxNum = 1;
        }

        viewModelPicLib.mediaRequestOptions.methodType = getIntent().getStringExtra("method_id");

        // Camera support needs the support_camera extra, a camera feature, and an installed
        // activity for image capture and for video capture; losing any one turns it off.
        boolean isSupportCamera = true;
        if (getIntent().getBooleanExtra("support_camera", false)) {

            // 判断有无摄像头
            if (getPackageManager().hasSystemFeature(PackageManager.FEATURE_CAMERA_ANY)) {
                Intent intent = new Intent();
                intent.setAction(MediaStore.ACTION_IMAGE_CAPTURE);
                List<ResolveInfo> resolveInfoList = getPackageManager().queryIntentActivities(intent, PackageManager.MATCH_DEFAULT_ONLY);
                if (resolveInfoList == null || resolveInfoList.size() == 0) {
                    // 有camera 但是不能拍照 ==> 无
                    isSupportCamera = false;
                } else {
                    intent.setAction(MediaStore.ACTION_VIDEO_CAPTURE);
                    resolveInfoList = getPackageManager().queryIntentActivities(intent, PackageManager.MATCH_DEFAULT_ONLY);
                    // 视频无就无，有就有
                    isSupportCamera = resolveInfoList != null && resolveInfoList.size() != 0;
                }
            } else {
                Log.d(TAG, "has no camera");
                isSupportCamera = false;
            }
        } else {
            isSupportCamera = false;
        }
        viewModelPicLib.mediaRequestOptions.supportCamera = isSupportCamera;

        // GIF support defaults to off and original-size output defaults to on when the extras are
        // absent.
        viewModelPicLib.mediaRequestOptions.supportGif = getIntent().getBooleanExtra("support_gif", false);
        viewModelPicLib.mediaRequestOptions.outputOriImage = getIntent().getBooleanExtra("outputOriImage", true);

    }

    /**
     * With no fixed media type the user chooses image or video in the dialog; otherwise capture
     * starts directly with the configured type.
     */
    private void toCamera() {
        // 若是没写针对的多媒体，就都可以
        if (viewModelPicLib.mediaRequestOptions.type == null) {
            if (chooseDialog == null) {
                chooseDialog = new ChooseDialog(this, true, type -> {
                    if (type == ChooseDialog.ChooseClickListener.ClickType.IMAGE) {
                        takeMedia(Constant.MediaType.SINGLE_FRAME_IMAGE);
                    } else if (type == ChooseDialog.ChooseClickListener.ClickType.VIDEO) {
                        takeMedia(Constant.MediaType.VIDEO);
                    }
                });
            }
            chooseDialog.show();
        } else {
            takeMedia(viewModelPicLib.mediaRequestOptions.type);
        }
    }

    /**
     * On a grant the step that asked is resumed. On a refusal, needCheckAgain marks a permission
     * still denied with no rationale to show, which is how "don't ask again" appears, so the
     * system dialog will not return.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        if (!OtherUtils.isPermissionsGranted(grantResults)) {
            boolean needCheckAgain = false;
            for (String permission: permissions) {
                // 勾选了不再提示，back回来shouldShowRequestPermissionRationale也是false; a granted
                // permission gives false too and is passed over.
                if (ActivityCompat.checkSelfPermission(this, permission) != PackageManager.PERMISSION_GRANTED
                        && !ActivityCompat.shouldShowRequestPermissionRationale(this, permission)) {
                    needCheckAgain = true;
                    break;
                }
            }

            // The same property as handlePermission: 1 shows the refusal dialog, 0 uses a toast.
            // The text is picked per request code, with an SDK property overriding the resource
            // default.
            int propInt = SdkMgr.getInst().getPropInt("ENABLE_UNISDK_PERMISSION_TIPS", 0);
            boolean enableTips = propInt == 1;
            String pick = ResUtil.getString(this, "picedit_got_it");

            String tipsStr;
            String tipOfRejectStr;
            if (requestCode == REQUEST_CAMERA_STORAGE) {
                tipOfRejectStr = ResUtil.getString(this, "picedit_reject_permission_of_storage_camera_tip");
                tipsStr = SdkMgr.getInst().getPropStr("UNISDK_PIC_EDIT_REJECT_RWC_PERMISSION_TIPS", tipOfRejectStr);
            } else if (requestCode == REQUEST_CAMERA) {
                tipOfRejectStr = ResUtil.getString(this, "picedit_reject_permission_of_camera_tip");
                tipsStr = SdkMgr.getInst().getPropStr("UNISDK_PIC_EDIT_REJECT_C_PERMISSION_TIPS", tipOfRejectStr);
            } else {
                tipOfRejectStr = ResUtil.getString(this, "picedit_reject_permission_of_storage_tip");
                tipsStr = SdkMgr.getInst().getPropStr("UNISDK_PIC_EDIT_REJECT_RW_PERMISSION_TIPS", tipOfRejectStr);
            }

            // Confirming the dialog closes the picker with code -1 only for requests that include
            // storage; a camera-only refusal keeps the user on the album.
            if (enableTips && needCheckAgain) {
                if (permAlerter != null) {
                    permAlerter.dismiss();
                }
                permAlerter = new Alerter(this);
                // tips 提示是读写权限的都离开
                permAlerter.showDialog(null, tipsStr, pick, (dialog, which) -> {
                    if (requestCode == REQUEST_CAMERA_STORAGE || requestCode == REQUEST_STORAGE) {
                        Intent intent = new Intent();
                        intent.putExtra("code", -1);
                        setResult(RES_CODE, intent);
                        finish();
                    }
                }, null, null, null);
            } else {
                // 针对的菜单退出
                if (requestCode == REQUEST_CAMERA_STORAGE || requestCode == REQUEST_STORAGE) {
                    if (propInt == 0 && needCheckAgain) {
                        Toast.makeText(mContext.getApplicationContext(), tipsStr, Toast.LENGTH_LONG).show();
                    }
                    Intent intent = new Intent();
                    intent.putExtra("code", -1);
                    setResult(RES_CODE, intent);
                    finish();
                } else if (propInt == 0 && needCheckAgain){
                    // 创建时请求 ： 针对的直接toast提示即可
                    Toast.makeText(mContext.getApplicationContext(), tipsStr, Toast.LENGTH_LONG).show();
                }
            }
        } else {
            Log.d(TAG, "onRequestPermissionsResult");
            // Both camera request codes lead back into toCamera; the storage grant opens the
            // album, as onCreate does when the permission is already held.
            if (requestCode == REQUEST_CAMERA || requestCode == REQUEST_CAMERA_STORAGE){
                toCamera();
            } else if (requestCode == REQUEST_STORAGE) {
                viewModelPicLib.newFragment.setValue("com.netease.ntunisdk.piclib.fragment.ShowMediaFragment");
            }
        }
    }

    /**
     * Order matters: pop a stacked fragment first, then close an open bucket list, and only then
     * leave, unless backFlag blocks leaving during processing.
     */
    @Override
    public void onBackPressed() {
        if (fragmentControl.getSize() > 1) {
            fragmentControl.removeFragment();
        } else {
            if (viewModelPicLib.showBucket.getValue() != null && viewModelPicLib.showBucket.getValue()) {
                // 消失bucket 相册
                viewModelPicLib.showBucket.setValue(false);
            } else {
                if (!backFlag) {
                    return;
                }
                super.onBackPressed();
            }
        }
    }

    /**
     * Fills one slot per selected entity at selectedIndex - 1, so results keep selection order,
     * e.g. indices 1, 2, 3 fill slots 0, 1, 2. Back is blocked and the overlay shown until every
     * slot is ready.
     */
    private void processMedia() {
        pbSending.setVisibility(View.VISIBLE);

        backFlag = false;
        vSendingCover.setVisibility(View.VISIBLE);

        // An unset isOriImage counts as true, meaning no scaling.
        boolean oriFlag = viewModelPicLib.isOriImage.getValue() == null ? true : viewModelPicLib.isOriImage.getValue();
        MediaInfoEntity[] processedArray = new MediaInfoEntity[viewModelPicLib.selectedHolder.selectedList.size()];

        boolean[] processStateArray = new boolean[viewModelPicLib.selectedHolder.selectedList.size()];
        Arrays.fill(processStateArray, false);

        // processSize holds the full-screen width at [0] and height at [1] used as the scaling
        // limit.
        int[] processSize = OtherUtils.getShowSize(this, ImageLoader.SizeType.FULL_SCREEN);

        for (MediaInfoEntity entity : viewModelPicLib.selectedHolder.selectedList) {
            int idx = entity.selectedIndex - 1;
            // 图片过大或者没处理过，先处理成屏幕大小再说
            if ((!oriFlag) && (entity.mediaType == Constant.MediaType.SINGLE_FRAME_IMAGE) &&
                (entity.width > processSize[0] || entity.height > processSize[1] || entity.width == 0 || entity.height == 0)) {

                ScaleImageLoadTask task = new ScaleImageLoadTask(this, entity, entityLoaded -> {
                    // Each finished scale task fills its slot and checks completion, so whichever
                    // task finishes last sends the whole array.
                    processedArray[idx] = entityLoaded;
                    processStateArray[idx] = true;
                    if (processCompleted(processStateArray)) {
                        sendMedia(processedArray);
                    }
                });
                TaskExecutor.execute(TaskExecutor.ExecType.STANDARD, task);
            } else {
                // 其他情况下都获得宽高
                Log.d(TAG, "no process width: " + entity.width + " height: " + entity.height);
                processedArray[idx] = entity;
                processStateArray[idx] = true;
            }
        }
        // Covers selections with no scaling tasks; when tasks are still pending this returns false
        // and sending is left to their callbacks.
        if (processCompleted(processStateArray)) {
            sendMedia(processedArray);
        }
    }

    /**
     * Returns true only when every slot is marked, and then re-enables back; an empty array counts
     * as complete at once.
     */
    private boolean processCompleted(boolean[] processStateArray) {
        for (boolean state : processStateArray) {
            // 有一个没处理好，就还在转着
            if (!state) {
                return false;
            }
        }
        // 可以退了
        backFlag = true;
        pbSending.setVisibility(View.VISIBLE);
        return true;
    }

    /**
     * Copies the slots in order into a parcelable list under "result", sets code 1, and closes the
     * picker.
     */
    private void sendMedia(MediaInfoEntity[] processedArray) {
        Intent intent = new Intent();
        ArrayList<MediaInfoEntity> temp = new ArrayList<>(processedArray.length);
        Collections.addAll(temp, processedArray);
        intent.putParcelableArrayListExtra("result", temp);
        intent.putExtra("code", 1);
        setResult(RES_CODE, intent);
        finish();
    }

    public void setStatusColor(boolean isLight) {
    }

}
