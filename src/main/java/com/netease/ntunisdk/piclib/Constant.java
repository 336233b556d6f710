/*
 * Shared constants for the media picker: grid column count, a ViewModel factory, the default
 * selection limit, supported file extensions, bundle keys, method names, output folder names,
 * permission-tip keys and the media type enum. Every field declared in an interface is implicitly
 * public static final, so these values are fixed at class load.
 */
package com.netease.ntunisdk.piclib;

import androidx.lifecycle.ViewModelProvider;

import java.util.Arrays;
import java.util.List;

public interface Constant {
    int count = 4;
    /**
     * One shared NewInstanceFactory that builds each ViewModel through its no-argument
     * constructor.
     */
    ViewModelProvider.Factory VMPFactory = new ViewModelProvider.NewInstanceFactory();
    int DEFAULT_MAX_COUNT = 9;
    /**
     * Arrays.asList gives fixed-size lists, so add or remove on these extension lists throws
     * UnsupportedOperationException.
     */
    List<String> SUPPORT_IMAGE = Arrays.asList("jpg", "jpeg", "jpe", "gif", "png", "webp", "bmp");
    List<String> SUPPORT_VIDEO = Arrays.asList("3gp", "mp4", "webm", "mkv");

    String RECENT_PROJECT = "最近项目";
    String METHOD_ID = "method_id";
    String MAX_COUNT = "max_count";
    String SUPPORT_CAMERA = "support_camera";
    String SUPPORT_GIF = "support_gif";
    String OUTPUT_ORI_IMAGE = "outputOriImage";
    String MEDIA_TYPE = "media_type";
    String RESULT = "result";
    String SELECT_TOGETHER = "selectTogether";
    String SINGLE_SELECTED = "singleSelected";
    String TYPE_IMAGE = "image";
    String TYPE_VIDEO = "video";
    String METHOD_OPEN_ALBUM = "openAlbum";
    String METHOD_SAVE_ALBUM = "saveAlbum";
    String METHOD_OPEN_CAMERA = "openCamera";

    String OUTPUT_IMAGE_DIR = "NtUniImage";
    String OUTPUT_VIDEO_DIR = "NtUniVideo";

    /**
     * Keys for permission-tip texts, used as lookup names; the C, W, RW and RWC suffixes tell them
     * apart.
     */
    String UNISDK_PIC_EDIT_C_PERMISSION_TIPS = "UNISDK_PIC_EDIT_C_PERMISSION_TIPS";
    String UNISDK_PIC_EDIT_W_PERMISSION_TIPS = "UNISDK_PIC_EDIT_W_PERMISSION_TIPS";
    String UNISDK_PIC_EDIT_RW_PERMISSION_TIPS = "UNISDK_PIC_EDIT_RW_PERMISSION_TIPS";
    String UNISDK_PIC_EDIT_RWC_PERMISSION_TIPS = "UNISDK_PIC_EDIT_RWC_PERMISSION_TIPS";

    String UNISDK_PIC_EDIT_REJECT_C_PERMISSION_TIPS = "UNISDK_PIC_EDIT_REJECT_C_PERMISSION_TIPS";
    String UNISDK_PIC_EDIT_REJECT_W_PERMISSION_TIPS = "UNISDK_PIC_EDIT_REJECT_W_PERMISSION_TIPS";
    String UNISDK_PIC_EDIT_REJECT_RW_PERMISSION_TIPS = "UNISDK_PIC_EDIT_REJECT_RW_PERMISSION_TIPS";
    String UNISDK_PIC_EDIT_REJECT_RWC_PERMISSION_TIPS = "UNISDK_PIC_EDIT_REJECT_RWC_PERMISSION_TIPS";

    /**
     * Three kinds of media; PrevPagerAdapter compares against VIDEO to decide whether a page gets
     * the play cover.
     */
    enum MediaType {
        SINGLE_FRAME_IMAGE,
        GIF,
        VIDEO
    }
}
