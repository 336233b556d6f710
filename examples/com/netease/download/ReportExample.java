/*
 * Fills the shared download singletons with one finished task's figures, then prints the
 * ReportInfo report built with getInfo(false) and with getInfo(true). The init info, the single
 * task handle and the total file count are process-wide, so all are set before the first getInfo
 * call.
 */
package com.netease.download;

import com.netease.download.downloader.DownloadInitInfo;
import com.netease.download.downloader.TaskHandle;
import com.netease.download.downloader.TaskHandleOp;
import com.netease.download.listener.DownloadListenerProxy;
import com.netease.download.reporter.ReportInfo;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/**
 * Fills a download task as the downloader would, then prints both reports.
 * Run: mvn -q test -Dtest=ReportExample
 */
@RunWith(RobolectricTestRunner.class)
public class ReportExample {

    @Test
    public void run() throws Exception {
        DownloadInitInfo init = DownloadInitInfo.getInstances();
        // ReportUtil's network lookups take their context from here, and getSystemService on a
        // null context would throw.
        init.mContext = RuntimeEnvironment.getApplication();
        init.mProjectId = "g00";
        init.mOsName = "android";
        TaskHandle task = TaskHandleOp.getInstance().getTaskHandle();
        task.mSessionid = "session-1";
        task.mOriPrarmsJson = new JSONObject("{\"type\":\"patch\",\"threadnum\":4}");
        task.mTimeToStartTask = 1000;
        task.mTimeToEndTask = 9000;
        task.mTaskAllSizes = 10485760;
        task.mTaskFileSuccessCount = 7;
        DownloadListenerProxy.mTotalFileCount = 9;
        // Key in Util's form: parseChannel gives "gph", getDomainFirstPart gives "dl", getCdnIndex
        // gives "0".
        task.mChannelDnsIpMap.put("gph|dl.example.com|0", new JSONArray("[\"192.0.2.10\"]"));
        task.mChannelSpeedMap.put("gph|dl.example.com|0", new JSONArray("[200,500,350]"));
        System.out.println("getInfo(false): " + ReportInfo.getInstance().getInfo(false));
        System.out.println("getInfo(true): " + ReportInfo.getInstance().getInfo(true));
    }
}
