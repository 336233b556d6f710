/*
 * Receives the integer result code once a plug-in's init finishes.
 */
package com.netease.ntunisdk.base;

public interface OnFinishInitListener {
    void finishInit(int code);
}
