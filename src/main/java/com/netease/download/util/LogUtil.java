/*
 * Gates the downloader's Android logging behind one static flag, mLogOpen, which each level method
 * and stepLog checks before writing. setLogOpen either forces the flag on or derives it from a
 * debug marker file on external storage, then copies the result into the shared task handle.
 */
package com.netease.download.util;

import android.os.Environment;
import android.util.Log;

import com.netease.download.downloader.TaskHandleOp;

import java.io.File;

public class LogUtil {

    private static final String TAG = "Downloader";

    /**
     * Starts true, so output is on until setLogOpen runs; direct writes to this public field skip
     * the task-handle sync.
     */
    public static boolean mLogOpen = true;

    /**
     * The TAG argument is ignored: every level method logs under the fixed "Downloader" tag.
     */
    public static void v(String TAG, String msg) {
        if (mLogOpen) {
            Log.v(LogUtil.TAG, msg);
        }
    }

    public static void d(String TAG, String msg) {
        if (mLogOpen) {
            Log.d(LogUtil.TAG, msg);
        }
    }

    public static void i(String TAG, String msg) {
        if (mLogOpen) {
            Log.i(LogUtil.TAG, msg);
        }
    }

    public static void w(String TAG, String msg) {
        if (mLogOpen) {
            Log.w(LogUtil.TAG, msg);
        }
    }

    public static void e(String TAG, String msg) {
        if (mLogOpen) {
            Log.e(LogUtil.TAG, msg);
        }
    }

    /**
     * 设置日志开关；为false时根据unisdk debug_log文件是否存在来决定
     */
    public static void setLogOpen(boolean logOpen) {
        Log.d(TAG, "LogUtils [setLogOpen] start");
        if (logOpen) {
            Log.d(TAG, "LogUtils [setLogOpen] 参数设置logopen为true，打印日志并记录在文件中");
            mLogOpen = true;
        } else {
            Log.d(TAG, "LogUtils [setLogOpen] 参数设置logopen为false，判断unisdk debug_log文件是否存在，以决定是否打印日志并记录在文件中");
            // Passing false does not force logging off; if the debug_log marker exists, logging
            // stays on.
            mLogOpen = unisdkDebugFileExists();
        }

        // Hands the final flag to the task handle so the download side follows the same switch.
        TaskHandleOp.getInstance().getTaskHandle().setLogOpen(mLogOpen);
        Log.d(TAG, "LogUtils [setLogOpen] mLogOpen=" + mLogOpen);
    }

    private static boolean unisdkDebugFileExists() {
        Log.d(TAG, "LogUtils [unisdkDebugFileExists] start");
        // Stays false when storage is not mounted or any exception is thrown, so these failures
        // leave logging off.
        boolean result = false;
        try {
            String state = Environment.getExternalStorageState();
            if (state.equals(Environment.MEDIA_MOUNTED)) {
                File directory = Environment.getExternalStorageDirectory();
                String debugFilePath = directory.getAbsolutePath() + File.separator + ".data"
                        + File.separator + "ntUniSDK" + File.separator + "base"
                        + File.separator + "debug_log";
                File debugFile = new File(debugFilePath);
                if (debugFile.exists()) {
                    result = true;
                }
            }

        } catch (Exception e) {
            Log.d("trace", "LogUtils [unisdkDebugFileExists] Exception =" + e.toString());
            e.printStackTrace();
        }
        Log.d(TAG, "LogUtils [unisdkDebugFileExists] result=" + result);
        return result;
    }

    /**
     * Brackets the text with separator lines at info level to mark a stage.
     */
    public static void stepLog(String text) {
        if (mLogOpen) {
            Log.i(LogUtil.TAG, "=============================================");
            Log.i(LogUtil.TAG, text);
            Log.i(LogUtil.TAG, "=============================================");
        }
    }
}
