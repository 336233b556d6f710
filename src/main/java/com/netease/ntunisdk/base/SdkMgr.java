package com.netease.ntunisdk.base;

/**
 * Holds the SDK instance the game set up, whose props every plug-in shares.
 */
public class SdkMgr {
    private static SdkBase inst;

    public static void setInst(SdkBase sdk) {
        inst = sdk;
    }

    public static SdkBase getInst() {
        return inst;
    }
}
