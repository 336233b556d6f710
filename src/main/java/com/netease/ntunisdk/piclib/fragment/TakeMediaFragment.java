package com.netease.ntunisdk.piclib.fragment;

/**
 * Names the camera flow: PicLibActivity turns a request for this page into the camera intent, so
 * it is never shown itself.
 */
public class TakeMediaFragment extends PicLibBaseFragment {
}
