/*
 * Two constant key strings shared within the reporter package.
 */
package com.netease.download.reporter;

public class KeyConst {
    public static final String KEY_UNISDK_VER = "unisdk_ver";
    public static final String KEY_UNI_CHANNEL_VER = "unisdk_channel_ver";
}
