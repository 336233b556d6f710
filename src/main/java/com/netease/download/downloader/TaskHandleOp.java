/*
 * Keeps one TaskHandle, created with the holder on the first getInstance call; every caller then
 * gets that same task to fill or read.
 */
package com.netease.download.downloader;

/**
 * Holds the handle of the current download task.
 */
public class TaskHandleOp {
    private static TaskHandleOp instance;

    private final TaskHandle mTaskHandle = new TaskHandle();

    public static TaskHandleOp getInstance() {
        if (instance == null) {
            instance = new TaskHandleOp();
        }
        return instance;
    }

    public TaskHandle getTaskHandle() {
        return mTaskHandle;
    }
}
