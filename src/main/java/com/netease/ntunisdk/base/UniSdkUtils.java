/*
 * Writes a warning-level message to the Android log under the given tag.
 */
package com.netease.ntunisdk.base;

import android.util.Log;

public class UniSdkUtils {
    public static void w(String tag, String msg) {
        Log.w(tag, msg);
    }
}
