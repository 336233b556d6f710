package com.netease.ntunisdk.piclib.thread;

import android.os.Handler;
import android.os.Looper;

import java.util.concurrent.Executor;

/**
 * Runs each command on the main thread, after what is already queued there.
 */
public class UiThreadExecutor implements Executor {
    private static final UiThreadExecutor UI_THREAD_EXECUTOR = new UiThreadExecutor();

    public static UiThreadExecutor getUiThreadExecutor() {
        return UI_THREAD_EXECUTOR;
    }

    @Override
    public void execute(Runnable command) {
        new Handler(Looper.getMainLooper()).post(command);
    }
}
