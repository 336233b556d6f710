package com.netease.ntunisdk.base;

/**
 * The game's receiver of the JSON answers that plug-ins send through extendFuncCall.
 */
public interface OnExtendFuncListener {
    void onExtendFuncCall(String json);
}
