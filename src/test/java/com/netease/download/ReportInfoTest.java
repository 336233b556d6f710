/*
 * Robolectric tests for the download report that ReportInfo builds from the shared
 * DownloadInitInfo and TaskHandle. Each test fills counters and maps on the task handle, asks for
 * the report as a JSON string and checks the derived sections. getInfo(false) gives the full task
 * report with rates, costs, speeds and failure tables. getInfo(true) gives the callback report
 * built from the original request parameters. Other tests cover merge mode, which switches which
 * counters feed the file and size sections, and LogUtil's switch, which a debug file on external
 * storage can force on.
 */
package com.netease.download;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.os.Environment;

import com.netease.download.downloader.DownloadInitInfo;
import com.netease.download.downloader.TaskHandle;
import com.netease.download.downloader.TaskHandleOp;
import com.netease.download.listener.DownloadListenerProxy;
import com.netease.download.reporter.KeyConst;
import com.netease.download.reporter.ReportInfo;
import com.netease.download.util.LogUtil;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowEnvironment;

import java.io.File;

/**
 * Robolectric supplies working Android classes here, such as org.json and Environment.
 */
@RunWith(RobolectricTestRunner.class)
public class ReportInfoTest {
    /**
     * The handle comes from the TaskHandleOp singleton, so the values the tests write are the ones
     * ReportInfo reads.
     */
    private final TaskHandle task = TaskHandleOp.getInstance().getTaskHandle();

    @Before
    public void setUp() {
        // The project id and UniSDK version set here are what the report echoes as project and
        // KEY_UNISDK_VER.
        DownloadInitInfo init = DownloadInitInfo.getInstances();
        init.mContext = RuntimeEnvironment.getApplication();
        init.mProjectId = "g00";
        init.mUnisdkVersion = "3.1";
        // 9 total files with 7 successes give the 77.78 complete_rate in the first test, since 7 /
        // 9 = 0.7778, which is 77.78 percent.
        DownloadListenerProxy.mTotalFileCount = 9;
        task.mTaskFileSuccessCount = 7;
        task.mMergeMode = false;
    }

    /**
     * Builds the full task report rather than the callback report, which getInfo(true) produces.
     */
    private JSONObject report() throws Exception {
        return new JSONObject(ReportInfo.getInstance().getInfo(false));
    }

    @Test
    public void theTaskReportHoldsEverySection() throws Exception {
        // Each channel map key has the form channel|host|index. The report nests it by channel and
        // then by index, so "gph|dl.example.com|0" lands at gph → "0". A key with no index is
        // filed under the host's first label, here "cdn". The key with no channel at all is not
        // counted in localdns_ips, which has only one channel.
        task.mSessionid = "s1";
        task.mThreadnum = 4;
        task.mWifiOnly = true;
        task.mMergeRate = 0.123456;
        task.mTimeToStartTask = 1000;
        task.mTimeToEndTask = 9000;
        task.mTimeToStartHTTPDNS = 1000;
        task.mTimeToFinishHTTPDNS = 1040;
        task.mTaskAllSizes = 10485760;
        task.mTaskFileEnterDownloadProcessCoreVerifySuccessCount = 5;
        task.mTaskFileHasSuccessCount = 3;
        task.mChannelDnsIpMap.put("gph|dl.example.com|0", new JSONArray("[\"192.0.2.1\"]"));
        task.mChannelDnsIpMap.put("gph|cdn.example.com", new JSONArray("[\"192.0.2.2\"]"));
        task.mChannelDnsIpMap.put("other|dl.example.com|1", new JSONArray("[\"192.0.2.3\"]"));
        task.mChannelDnsIpMap.put("nochannel.example.com", new JSONArray("[\"192.0.2.4\"]"));
        task.mChannelDnsCostTimeMap.put("gdl|dl.example.com|2", 30L);
        task.mChannelDnsCostTimeMap.put("other|dl.example.com|1", 500L);
        task.mChannelHttpdnsIpMap.put("other|dl.example.com|1", new JSONArray("[\"192.0.2.5\"]"));
        task.mChannelSpeedMap.put("update|dl.example.com|0", new JSONArray("[200,500,350]"));
        task.mRemoveIpsMap.put("gph|dl.example.com|0", new JSONArray("[\"192.0.2.1\"]"));
        task.mTaskFailCodeMap.put(3, 2L);
        task.mTaskFailCancelCodeCount = 4;
        task.mHttpFailMap.put(404, 2L);
        task.mHttpFailCount = 2;
        task.mTaskFailFileInfoMap.put(3, new JSONArray("[\"a.pak\"]"));
        task.mHttpFailFileNameMap.put(404, new JSONArray("[\"b.pak\"]"));

        JSONObject report = report();
        assertEquals("s1", report.getString("sessionid"));
        assertEquals("g00", report.getString("project"));
        assertEquals("2.9.6", report.getString("udt_ver"));
        assertTrue(report.has("network"));
        assertEquals(4, report.getInt("dl_params_threadnum"));
        assertEquals("true", report.getString("dl_params_wifionly"));
        JSONObject localIps = report.getJSONObject("localdns_ips");
        assertEquals(1, localIps.length());
        assertEquals("192.0.2.1", localIps.getJSONObject("gph").getJSONArray("0").getString(0));
        assertEquals("192.0.2.2", localIps.getJSONObject("gph").getJSONArray("cdn").getString(0));
        // The "other" channel also has an HTTPDNS entry. The test expects it in httpdns_ips but
        // not in localdns_time.
        assertEquals(30, report.getJSONObject("localdns_time").getJSONObject("gdl").getLong("2"));
        assertFalse(report.getJSONObject("localdns_time").has("other"));
        assertTrue(report.getJSONObject("httpdns_ips").has("other"));
        // The first delta of 0 makes both values exact. 0.123456 must come back rounded to four
        // places as 0.1235.
        assertEquals(77.78, report.getDouble("complete_rate"), 0);
        assertEquals(0.1235, report.getDouble("dl_merge_rate"), 0);
        // Here finish is the 5 files that verified in the core plus the 3 files already present,
        // which gives 8.
        assertEquals(8, report.getJSONObject("dl_task_files").getInt("finish"));
        JSONObject cost = report.getJSONObject("dl_task_cost");
        // total is end minus start, 9000 - 1000 = 8000 ms. dns is 70, which matches the 40 ms
        // HTTPDNS span (1040 - 1000) plus the 30 ms gdl lookup. The 500 ms "other" entry is not
        // counted.
        assertEquals(8000, cost.getLong("total"));
        assertEquals(70, cost.getLong("dns"));
        JSONObject speed = report.getJSONObject("dl_task_speed");
        // 10485760 bytes is 10240 KB. Over the 8 s task that is 1280 KB per second. The
        // per-channel max, min and avg come from the samples [200,500,350], whose average is 1050
        // / 3 = 350.
        assertEquals(1280, speed.getLong("total"));
        assertEquals(500, speed.getJSONObject("max").getLong("0"));
        assertEquals(200, speed.getJSONObject("min").getLong("0"));
        assertEquals(350, speed.getJSONObject("avg").getLong("0"));
        assertTrue(report.getJSONObject("removed_ips").getJSONObject("gph").has("0"));
        assertEquals(2, report.getJSONObject("retcode_num").getLong("3"));
        // The 4 cancelled tasks are reported under return code 12, beside the 2 failures under
        // code 3.
        assertEquals(4, report.getJSONObject("retcode_num").getLong("12"));
        assertEquals(2, report.getJSONObject("httpcode_num").getLong("total"));
        assertEquals("a.pak", report.getJSONArray("errcode_3_files").getString(0));
        assertEquals("b.pak", report.getJSONArray("httpcode_404_files").getString(0));
        assertEquals("3.1", report.getString(KeyConst.KEY_UNISDK_VER));
    }

    @Test
    public void theCallbackReportCopiesTheOriginalParameters() throws Exception {
        // getInfo(true) copies each original parameter under a dl_params_ prefix. It adds the
        // project but leaves out the task file counters.
        task.mOriPrarmsJson = new JSONObject("{\"type\":\"patch\",\"threadnum\":6}");
        JSONObject report = new JSONObject(ReportInfo.getInstance().getInfo(true));
        assertEquals("patch", report.getString("dl_params_type"));
        assertEquals(6, report.getInt("dl_params_threadnum"));
        assertEquals("g00", report.getString("project"));
        assertFalse(report.has("dl_task_files"));
    }

    /**
     * With no files, complete_rate is 0 rather than a division by zero. The report still goes on
     * to its later sections, such as dl_task_sizes.
     */
    @Test
    public void noFilesGiveAZeroCompleteRateAndTheReportGoesOn() throws Exception {
        DownloadListenerProxy.mTotalFileCount = 0;
        JSONObject report = report();
        assertEquals(0.0, report.getDouble("complete_rate"), 0);
        assertTrue(report.has("dl_task_sizes"));
    }

    @Test
    public void anHttpdnsKeyWithoutChannelAndASpeedKeyWithoutSamplesAreLeftOut() throws Exception {
        task.mChannelHttpdnsIpMap.put("nochannel.example.com", new JSONArray("[\"192.0.2.6\"]"));
        task.mChannelHttpdnsIpMap.put("gph|dl.example.com|0", new JSONArray("[\"192.0.2.7\"]"));
        // A speed key with an empty sample list gets no avg entry. The samples [1,2] average to 1,
        // because the average is stored as a long.
        task.mChannelSpeedMap.put("gdl|dl.example.com|1", new JSONArray());
        task.mChannelSpeedMap.put("gdl|dl.example.com|2", new JSONArray("[1,2]"));
        task.mTaskFailCodeMap.put(3, 2L);
        JSONObject report = report();
        assertTrue(report.getJSONObject("httpdns_ips").getJSONObject("gph").has("0"));
        JSONObject average = report.getJSONObject("dl_task_speed").getJSONObject("avg");
        assertEquals(1, average.getLong("2"));
        assertFalse(average.has("1"));
        assertEquals(2, report.getJSONObject("retcode_num").getLong("3"));
    }

    @Test
    public void mergeModeSwitchesTheFileAndSizeCounters() throws Exception {
        // In merge mode, transfer comes from the merge file count. finish is 1 verified merge file
        // plus 3 already present, which gives 4. The finished size is the verified merge size.
        task.mMergeMode = true;
        task.mTaskFileEnterDownloadProcessCoreMergeFileCount = 2;
        task.mTaskFileEnterDownloadProcessCoreMergeFileVerifySuccessCount = 1;
        task.mTaskFileHasSuccessCount = 3;
        task.mTaskDownloadMergeFileVerifySizes = 4096;
        JSONObject report = report();
        assertEquals(2, report.getJSONObject("dl_task_files").getInt("transfer"));
        assertEquals(4, report.getJSONObject("dl_task_files").getInt("finish"));
        assertEquals(4096, report.getJSONObject("dl_task_sizes").getLong("finish"));
    }

    @Test
    public void logSwitchFollowsTheArgumentOrTheDebugFile() throws Exception {
        // External storage has to read as mounted for LogUtil to look for the debug file.
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        // Without the debug file the argument decides, and LogUtil copies its state into the task
        // handle.
        LogUtil.setLogOpen(false);
        assertFalse(LogUtil.mLogOpen);
        assertFalse(task.mLogOpen);
        LogUtil.setLogOpen(true);
        assertTrue(LogUtil.mLogOpen);
        assertTrue(task.mLogOpen);

        // Once this marker file exists under external storage, setLogOpen(false) still leaves
        // logging on.
        File debugLog = new File(Environment.getExternalStorageDirectory(), ".data/ntUniSDK/base/debug_log");
        assertTrue(debugLog.getParentFile().mkdirs() && debugLog.createNewFile());
        LogUtil.setLogOpen(false);
        assertTrue(LogUtil.mLogOpen);
        assertTrue(task.mLogOpen);
    }
}
