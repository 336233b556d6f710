/*
 * Holds one download task's state in public fields that callers write directly; nothing here
 * computes or updates a value. Each getter returns its field as is, and the map getters return the
 * live map rather than a copy, so a put through a getter changes the task. The per-channel maps
 * use Util's channel|domain|cdn key, whose parts Util's parse methods split back out. The task
 * shared by a process is the one TaskHandleOp holds.
 */
package com.netease.download.downloader;

import org.json.JSONArray;
import org.json.JSONObject;

import java.util.HashMap;

/**
 * The state of one download task, in the fields that the downloader fills as the task runs. Maps
 * keyed by channel use the key form of Util: channel, domain and, where there is one, cdn index.
 */
public class TaskHandle {
    /**
     * The task's JSON parameters, kept whole; nothing here copies values from it, so mType and
     * mThreadnum stay unset even when the JSON holds type and threadnum, as in the report example.
     */
    public JSONObject mOriPrarmsJson;
    public String mType;
    public boolean mWifiOnly;
    public int mOverSea;
    public int mNotUseCdn;
    public int mThreadnum;
    public int mPriority;
    public boolean mPriorityTask;
    public int mLogTest;
    public boolean mRenew;
    public String mEncryptionAlgorithm;
    public boolean mCheckfs;
    public int mBufferCount;
    public long mNetAllSpeedLimit;
    public long mRamlimit;
    public int mMergeMax;
    public long mMergeSpace;
    public boolean mAutoFree;
    public boolean mMergeMode;
    public String mConfigurl;
    public String mDownloadId;
    public long mCallBackInterval;
    public String mSessionid;
    public String mNtesOrbitId;
    public int mNetworkLost;
    public int mNetworkSwitch;
    public String mChannel1;
    public int mStatus;
    public String mDlRealType;
    public boolean mIsHttpdns;
    public boolean mRemoveIp;
    public double mMergeRate;
    /**
     * The counters start at 0 and change only when callers assign them.
     */
    public int mTaskFileSuccessCount;
    public int mTaskFileHasSuccessCount;
    public int mTaskFileEnterDownloadProcessCoreCount;
    public int mTaskFileEnterDownloadProcessCoreSuccessCount;
    public int mTaskFileEnterDownloadProcessCoreFailCount;
    public int mTaskFileEnterDownloadProcessCoreVerifySuccessCount;
    public int mTaskFileEnterDownloadProcessCoreVerifyFailCount;
    public int mTaskFileEnterDownloadProcessCoreMergeFileCount;
    public int mTaskFileEnterDownloadProcessCoreMergeFileVerifySuccessCount;
    public int mTaskFileEnterDownloadProcessCoreMergeFileVerifyFailCount;
    /**
     * Sizes are long, so totals beyond Integer.MAX_VALUE (2147483647) fit; the report example uses
     * 10485760, which is 10 × 1024 × 1024.
     */
    public long mTaskAllSizes;
    public long mTaskMergeAllSizes;
    public long mTaskCurTimeDownloadSizes;
    public long mTaskDownloadFileVerifySizes;
    public long mTaskDownloadMergeFileVerifySizes;
    /**
     * Time fields stay 0 until set; the report example sets start 1000 and end 9000, 8000 apart.
     */
    public long mTimeToStartTask;
    public long mTimeToEndTask;
    public long mTimeToStartParseParams;
    public long mTimeToFinishParseParams;
    public long mTimeToStartHTTPDNS;
    public long mTimeToFinishHTTPDNS;
    /**
     * Each map is created with the task, so these getters never return null; an empty map means no
     * entries were recorded.
     */
    public HashMap<String, JSONArray> mChannelDnsIpMap = new HashMap<>();
    public HashMap<String, Long> mChannelDnsCostTimeMap = new HashMap<>();
    public HashMap<String, JSONArray> mChannelHttpdnsIpMap = new HashMap<>();
    public HashMap<String, Long> mChannelDownloadCostTimeMap = new HashMap<>();
    /**
     * Per-channel value arrays under the same key form; the report example stores [200,500,350]
     * under "gph|dl.example.com|0".
     */
    public HashMap<String, JSONArray> mChannelSpeedMap = new HashMap<>();
    public HashMap<String, JSONArray> mRemoveIpsMap = new HashMap<>();
    /**
     * These maps are keyed by an int code instead of a channel key.
     */
    public HashMap<Integer, Long> mTaskFailCodeMap = new HashMap<>();
    /**
     * Kept as separate fields beside the maps; nothing here derives them from map contents.
     */
    public long mTaskFailCancelCodeCount;
    public HashMap<Integer, Long> mHttpFailMap = new HashMap<>();
    public long mHttpFailCount;
    public HashMap<Integer, JSONArray> mTaskFailFileInfoMap = new HashMap<>();
    public HashMap<Integer, JSONArray> mHttpFailFileNameMap = new HashMap<>();
    /**
     * Written only through setLogOpen; there is no getter.
     */
    public boolean mLogOpen;

    public JSONObject getOriPrarmsJson() {
        return mOriPrarmsJson;
    }

    public String getType() {
        return mType;
    }

    public boolean isWifiOnly() {
        return mWifiOnly;
    }

    public int getOverSea() {
        return mOverSea;
    }

    public int getNotUseCdn() {
        return mNotUseCdn;
    }

    public int getThreadnum() {
        return mThreadnum;
    }

    public int getPriority() {
        return mPriority;
    }

    public boolean isPriorityTask() {
        return mPriorityTask;
    }

    public int getLogTest() {
        return mLogTest;
    }

    public boolean isRenew() {
        return mRenew;
    }

    public String getEncryptionAlgorithm() {
        return mEncryptionAlgorithm;
    }

    public boolean isCheckfs() {
        return mCheckfs;
    }

    public int getBufferCount() {
        return mBufferCount;
    }

    public long getNetAllSpeedLimit() {
        return mNetAllSpeedLimit;
    }

    public long getRamlimit() {
        return mRamlimit;
    }

    public int getMergeMax() {
        return mMergeMax;
    }

    public long getMergeSpace() {
        return mMergeSpace;
    }

    public boolean isAutoFree() {
        return mAutoFree;
    }

    public boolean isMergeMode() {
        return mMergeMode;
    }

    public String getConfigurl() {
        return mConfigurl;
    }

    public String getDownloadId() {
        return mDownloadId;
    }

    public long getCallBackInterval() {
        return mCallBackInterval;
    }

    public String getSessionid() {
        return mSessionid;
    }

    public String getNtesOrbitId() {
        return mNtesOrbitId;
    }

    public int getNetworkLost() {
        return mNetworkLost;
    }

    public int getNetworkSwitch() {
        return mNetworkSwitch;
    }

    public String getChannel1() {
        return mChannel1;
    }

    public int getStatus() {
        return mStatus;
    }

    public String getDlRealType() {
        return mDlRealType;
    }

    public boolean isIsHttpdns() {
        return mIsHttpdns;
    }

    public boolean isRemoveIp() {
        return mRemoveIp;
    }

    public double getMergeRate() {
        return mMergeRate;
    }

    public int getTaskFileSuccessCount() {
        return mTaskFileSuccessCount;
    }

    public int getTaskFileHasSuccessCount() {
        return mTaskFileHasSuccessCount;
    }

    public int getTaskFileEnterDownloadProcessCoreCount() {
        return mTaskFileEnterDownloadProcessCoreCount;
    }

    public int getTaskFileEnterDownloadProcessCoreSuccessCount() {
        return mTaskFileEnterDownloadProcessCoreSuccessCount;
    }

    public int getTaskFileEnterDownloadProcessCoreFailCount() {
        return mTaskFileEnterDownloadProcessCoreFailCount;
    }

    public int getTaskFileEnterDownloadProcessCoreVerifySuccessCount() {
        return mTaskFileEnterDownloadProcessCoreVerifySuccessCount;
    }

    public int getTaskFileEnterDownloadProcessCoreVerifyFailCount() {
        return mTaskFileEnterDownloadProcessCoreVerifyFailCount;
    }

    public int getTaskFileEnterDownloadProcessCoreMergeFileCount() {
        return mTaskFileEnterDownloadProcessCoreMergeFileCount;
    }

    public int getTaskFileEnterDownloadProcessCoreMergeFileVerifySuccessCount() {
        return mTaskFileEnterDownloadProcessCoreMergeFileVerifySuccessCount;
    }

    public int getTaskFileEnterDownloadProcessCoreMergeFileVerifyFailCount() {
        return mTaskFileEnterDownloadProcessCoreMergeFileVerifyFailCount;
    }

    public long getTaskAllSizes() {
        return mTaskAllSizes;
    }

    public long getTaskMergeAllSizes() {
        return mTaskMergeAllSizes;
    }

    public long getTaskCurTimeDownloadSizes() {
        return mTaskCurTimeDownloadSizes;
    }

    public long getTaskDownloadFileVerifySizes() {
        return mTaskDownloadFileVerifySizes;
    }

    public long getTaskDownloadMergeFileVerifySizes() {
        return mTaskDownloadMergeFileVerifySizes;
    }

    public long getTimeToStartTask() {
        return mTimeToStartTask;
    }

    public long getTimeToEndTask() {
        return mTimeToEndTask;
    }

    public long getTimeToStartParseParams() {
        return mTimeToStartParseParams;
    }

    public long getTimeToFinishParseParams() {
        return mTimeToFinishParseParams;
    }

    public long getTimeToStartHTTPDNS() {
        return mTimeToStartHTTPDNS;
    }

    public long getTimeToFinishHTTPDNS() {
        return mTimeToFinishHTTPDNS;
    }

    /**
     * Returns the map itself, so changes made through it show in the task.
     */
    public HashMap<String, JSONArray> getChannelDnsIpMap() {
        return mChannelDnsIpMap;
    }

    public HashMap<String, Long> getChannelDnsCostTimeMap() {
        return mChannelDnsCostTimeMap;
    }

    public HashMap<String, JSONArray> getChannelHttpdnsIpMap() {
        return mChannelHttpdnsIpMap;
    }

    public HashMap<String, Long> getChannelDownloadCostTimeMap() {
        return mChannelDownloadCostTimeMap;
    }

    public HashMap<String, JSONArray> getChannelSpeedMap() {
        return mChannelSpeedMap;
    }

    public HashMap<String, JSONArray> getRemoveIpsMap() {
        return mRemoveIpsMap;
    }

    public HashMap<Integer, Long> getTaskFailCodeMap() {
        return mTaskFailCodeMap;
    }

    public long getTaskFailCancelCodeCount() {
        return mTaskFailCancelCodeCount;
    }

    public HashMap<Integer, Long> getHttpFailMap() {
        return mHttpFailMap;
    }

    public long getHttpFailCount() {
        return mHttpFailCount;
    }

    public HashMap<Integer, JSONArray> getTaskFailFileInfoMap() {
        return mTaskFailFileInfoMap;
    }

    public HashMap<Integer, JSONArray> getHttpFailFileNameMap() {
        return mHttpFailFileNameMap;
    }

    public void setLogOpen(boolean logOpen) {
        mLogOpen = logOpen;
    }
}
