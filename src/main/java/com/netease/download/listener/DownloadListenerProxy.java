package com.netease.download.listener;

/**
 * Counts what the downloader reports to its listener.
 */
public class DownloadListenerProxy {
    public static int mTotalFileCount;

    public static int getmTotalFileCount() {
        return mTotalFileCount;
    }
}
