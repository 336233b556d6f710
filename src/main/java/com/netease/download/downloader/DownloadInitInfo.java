/*
 * Holds, in one process-wide instance created on first use, the app context and the device,
 * channel and SDK version strings the downloader was set up with. Callers write the public fields
 * directly, and each getter returns its field unchanged, null if never set. ReportUtil takes
 * mContext from here for its system-service lookups, so it has to be set before them.
 */
package com.netease.download.downloader;

import android.content.Context;

/**
 * What the downloader was set up with: the app, the device and the SDK versions.
 */
public class DownloadInitInfo {
    /**
     * Created on the first getInstances call and then kept for the whole process.
     */
    private static DownloadInitInfo instances;

    /**
     * Must be set before ReportUtil's network calls, which call getSystemService on it.
     */
    public Context mContext;
    public String mTransid;
    public String mUdid;
    public String mOsName;
    public String mOsVer;
    public String mMobileType;
    public String mTimeZone;
    public String mAreaZone;
    public String mImsi;
    public String mAppChannel;
    public String mProjectId;
    public String mUnisdkVersion;
    public String mUnisdkChannelVersion;

    public static DownloadInitInfo getInstances() {
        if (instances == null) {
            instances = new DownloadInitInfo();
        }
        return instances;
    }

    public String getmTransid() {
        return mTransid;
    }

    public String getmUdid() {
        return mUdid;
    }

    public String getmOsName() {
        return mOsName;
    }

    public String getmOsVer() {
        return mOsVer;
    }

    public String getmMobileType() {
        return mMobileType;
    }

    public String getmTimeZone() {
        return mTimeZone;
    }

    public String getmAreaZone() {
        return mAreaZone;
    }

    public String getmImsi() {
        return mImsi;
    }

    public String getmAppChannel() {
        return mAppChannel;
    }

    public String getProjectId() {
        return mProjectId;
    }

    public String getmUnisdkVersion() {
        return mUnisdkVersion;
    }

    public String getmUnisdkChannelVersion() {
        return mUnisdkChannelVersion;
    }
}
