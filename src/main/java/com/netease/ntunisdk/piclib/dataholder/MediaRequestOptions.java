/*
 * Holds the options of a media request: wanted type, GIF and camera support, original-image
 * output, method type and a pick limit that defaults to Constant.DEFAULT_MAX_COUNT, with the
 * camera on by default.
 */
package com.netease.ntunisdk.piclib.dataholder;

import com.netease.ntunisdk.piclib.Constant;

public class MediaRequestOptions {

    public Constant.MediaType type;

    public boolean supportGif;

    public boolean supportCamera;

    public boolean defaultCamera = true;

    public boolean outputOriImage;

    public String methodType;

    public int maxNum = Constant.DEFAULT_MAX_COUNT;

}
