package com.netease.ntunisdk.base;

import android.content.Context;
import android.content.Intent;

import java.util.HashMap;
import java.util.Map;

/**
 * Base of every SDK plug-in. The game creates a plug-in with its Activity, calls init and
 * extendFunc, forwards its activity results to it, and receives the JSON answers that
 * extendFuncCall hands on through the listener it registered.
 */
public abstract class SdkBase {

    protected Context myCtx;

    /**
     * Features are kept as int props, 1 for on and 0 for off, beside the other props.
     */
    private final Map<String, Integer> propInts = new HashMap<>();
    private final Map<String, String> propStrs = new HashMap<>();
    private OnExtendFuncListener extendFuncListener;

    public SdkBase(Context aCtx) {
        myCtx = aCtx;
    }

    public void setFeature(String name, boolean value) {
        setPropInt(name, value ? 1 : 0);
    }

    public void setPropInt(String name, int value) {
        propInts.put(name, value);
    }

    public int getPropInt(String name, int defaultValue) {
        Integer value = propInts.get(name);
        return value == null ? defaultValue : value;
    }

    public void setPropStr(String name, String value) {
        propStrs.put(name, value);
    }

    public String getPropStr(String name, String defaultValue) {
        String value = propStrs.get(name);
        return value == null ? defaultValue : value;
    }

    public void setExtendFuncListener(OnExtendFuncListener listener) {
        extendFuncListener = listener;
    }

    public void extendFunc(String jsoninfo) {
    }

    public void extendFuncCall(String json) {
        if (extendFuncListener != null) {
            extendFuncListener.onExtendFuncCall(json);
        }
    }

    public void sdkOnActivityResult(int requestCode, int resultCode, Intent data) {
    }

    public void sdkOnRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
    }

    protected abstract String getUniSDKVersion();

    public abstract String getSDKVersion();

    public abstract String getChannel();

    public abstract void init(OnFinishInitListener listener);

    public abstract void login();

    public abstract void logout();

    public abstract void checkOrder(OrderInfo order);

    public abstract void openManager();

    public abstract void upLoadUserInfo();

    public abstract String getLoginUid();

    public abstract String getLoginSession();
}
