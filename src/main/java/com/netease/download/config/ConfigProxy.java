package com.netease.download.config;

/**
 * The downloader's configuration; mNeedRefresh says whether it is fetched again before a task.
 */
public class ConfigProxy {
    private static ConfigProxy instances;

    public boolean mNeedRefresh;

    public static ConfigProxy getInstances() {
        if (instances == null) {
            instances = new ConfigProxy();
        }
        return instances;
    }

    public boolean isNeedRefresh() {
        return mNeedRefresh;
    }
}
