/*
 * Builds one JSON report string for the current download task from shared singletons. It reads the
 * task handle from TaskHandleOp, device and app data from DownloadInitInfo, CPU and network probes
 * from ReportUtil, and the total file count from DownloadListenerProxy. getInfo always writes
 * device, session and summary fields and calls setDlParamInfo to add the dl_params_ fields. When
 * the call is not a task callback, it also adds DNS, HTTPDNS, completion, file-count, size, cost,
 * speed, removed-IP and error-code sections. Every value is read at call time, so the report shows
 * the task handle as it stands at that moment.
 */
package com.netease.download.reporter;

import android.text.TextUtils;

import com.netease.download.config.ConfigProxy;
import com.netease.download.downloader.DownloadInitInfo;
import com.netease.download.downloader.TaskHandleOp;
import com.netease.download.listener.DownloadListenerProxy;
import com.netease.download.util.LogUtil;
import com.netease.download.util.Util;

import java.text.DecimalFormat;
import java.text.DecimalFormatSymbols;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Locale;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * 组装上报数据类
 */
public class ReportInfo {
    private static final String TAG = "ReportInfo_new";

    /**
     * Private so that instances come only from getInstance.
     */
    private ReportInfo() {

    }

    /**
     * Set lazily by getInstance. The class keeps no other state, so each getInfo call builds a
     * fresh JSONObject.
     */
    private static ReportInfo instance;

    /**
     * Creates the instance on the first call and returns that same object on every later call.
     */
    public static ReportInfo getInstance() {
        if (instance == null) {
            instance = new ReportInfo();
        }
        return instance;
    }

    /**
     * Adds dl_params_ prefixed fields to info. A task callback copies the task's original
     * parameter JSON as it is. Any other call writes a fixed set of settings read from the task
     * handle, ConfigProxy and LogUtil.
     */
    private void setDlParamInfo(JSONObject info, boolean isTaskCallBack) {
        LogUtil.i(TAG, "ReportInfo [setDlParamInfo] start");
        // A null target has nothing to fill, so the method returns before touching the task
        // handle.
        if (info == null) {
            return;
        }
        try {
            if (isTaskCallBack) {
                // Each key of the original parameters is copied with its value unchanged under
                // dl_params_<key>. For example, a key threadnum becomes dl_params_threadnum. A
                // null parameter object adds nothing.
                JSONObject oriPrarmsJson = TaskHandleOp.getInstance().getTaskHandle().getOriPrarmsJson();
                if (oriPrarmsJson != null) {
                    //把所有可用参数中的字段和对应的值放入json中的dl_params_字段中上报
                    Iterator<String> allItems = oriPrarmsJson.keys();
                    while (allItems.hasNext()) {
                        String key = allItems.next();
                        Object ret = oriPrarmsJson.opt(key);
                        info.put("dl_params_" + key, ret);
                    }
                }
            } else {
                // Several flags are turned into strings with + "", so wifionly, isrenew and
                // mergemode appear as "true" or "false" strings, while fields such as
                // priority_task, checkfs and autofree stay JSON booleans.
                info.put("dl_params_type", TaskHandleOp.getInstance().getTaskHandle().getType());
                info.put("dl_params_wifionly", TaskHandleOp.getInstance().getTaskHandle().isWifiOnly() + "");
                info.put("dl_params_logopen", LogUtil.mLogOpen);
                info.put("dl_params_oversea", TaskHandleOp.getInstance().getTaskHandle().getOverSea());
                info.put("dl_params_needrefresh", ConfigProxy.getInstances().isNeedRefresh());
                info.put("dl_params_notusecdn", TaskHandleOp.getInstance().getTaskHandle().getNotUseCdn());
                info.put("dl_params_threadnum", TaskHandleOp.getInstance().getTaskHandle().getThreadnum());
                info.put("dl_params_priority", TaskHandleOp.getInstance().getTaskHandle().getPriority());
                info.put("dl_params_priority_task", TaskHandleOp.getInstance().getTaskHandle().isPriorityTask());
                info.put("dl_params_testlog", TaskHandleOp.getInstance().getTaskHandle().getLogTest());
                info.put("dl_params_isrenew", TaskHandleOp.getInstance().getTaskHandle().isRenew() + "");
                info.put("dl_params_chf", TaskHandleOp.getInstance().getTaskHandle().getEncryptionAlgorithm());
                info.put("dl_params_checkfs", TaskHandleOp.getInstance().getTaskHandle().isCheckfs());
                info.put("dl_params_buffercount", TaskHandleOp.getInstance().getTaskHandle().getBufferCount());
                info.put("dl_params_netlimit", TaskHandleOp.getInstance().getTaskHandle().getNetAllSpeedLimit());
                info.put("dl_params_rammode", TaskHandleOp.getInstance().getTaskHandle().getRamlimit());
                info.put("dl_params_ramlimit", TaskHandleOp.getInstance().getTaskHandle().getRamlimit());
                info.put("dl_params_mergemax", TaskHandleOp.getInstance().getTaskHandle().getMergeMax());
                info.put("dl_params_mergespace", TaskHandleOp.getInstance().getTaskHandle().getMergeSpace());
                info.put("dl_params_autofree", TaskHandleOp.getInstance().getTaskHandle().isAutoFree());
                info.put("dl_params_mergemode", TaskHandleOp.getInstance().getTaskHandle().isMergeMode() + "");
                info.put("dl_params_configurl",TaskHandleOp.getInstance().getTaskHandle().getConfigurl());
                info.put("dl_params_downloadid", TaskHandleOp.getInstance().getTaskHandle().getDownloadId());
                info.put("dl_params_callback_interval",TaskHandleOp.getInstance().getTaskHandle().getCallBackInterval());
            }

        } catch (Exception ex) {
            // Failures are logged and swallowed. Keys already put stay in info, and getInfo
            // carries on with its own fields.
            ex.printStackTrace();
            LogUtil.i(TAG, "ReportInfo [setDlParamInfo] Exception=" + ex.toString());
        }
    }

    /**
     * Returns the report as a JSON string. isTaskCallBack selects the parameter form in
     * setDlParamInfo and skips every detailed statistics section. An exception part way through
     * still returns whatever fields were added before it.
     */
    public String getInfo(boolean isTaskCallBack) {
        JSONObject data = new JSONObject();

        try {
            // Session, device, network and app identity fields come first and are written for both
            // kinds of report.
            data.put("sessionid", TaskHandleOp.getInstance().getTaskHandle().getSessionid());

            data.put("transid", DownloadInitInfo.getInstances().getmTransid());
            data.put("udid", DownloadInitInfo.getInstances().getmUdid());
            data.put("orbit_id", TaskHandleOp.getInstance().getTaskHandle().getNtesOrbitId());
            data.put("os_name", DownloadInitInfo.getInstances().getmOsName());
            data.put("os_ver", DownloadInitInfo.getInstances().getmOsVer());
            data.put("mobile_type", DownloadInitInfo.getInstances().getmMobileType());
            data.put("cpu_model", ReportUtil.getInstances().getCpuModel());
            data.put("cpu_clockspeed", ReportUtil.getInstances().getCpuClockspeed());
            data.put("timezone", DownloadInitInfo.getInstances().getmTimeZone());
            data.put("areazone", DownloadInitInfo.getInstances().getmAreaZone());
            data.put("network", ReportUtil.getInstances().getNetworkType());
            data.put("network_isp", DownloadInitInfo.getInstances().getmImsi());
            data.put("network_signal", ReportUtil.getInstances().getNetworkSignal());
            data.put("network_lost", TaskHandleOp.getInstance().getTaskHandle().getNetworkLost());
            data.put("network_switch", TaskHandleOp.getInstance().getTaskHandle().getNetworkSwitch());

            data.put("app_channel", DownloadInitInfo.getInstances().getmAppChannel());
            // The reported version is a fixed string constant, not read from any other object.
            data.put("udt_ver", "2.9.6");
            data.put("project", DownloadInitInfo.getInstances().getProjectId());

            // Called before the summary fields. Its own catch block means a failure there cannot
            // stop the fields below it from being written.
            setDlParamInfo(data, isTaskCallBack);
            // The same total file count is the denominator of complete_rate and the total of
            // dl_task_files.
            data.put("dl_files", DownloadListenerProxy.getmTotalFileCount());
            data.put("dl_sizes", TaskHandleOp.getInstance().getTaskHandle().getTaskAllSizes());
            data.put("dl_type", TaskHandleOp.getInstance().getTaskHandle().getChannel1());
            data.put("status", TaskHandleOp.getInstance().getTaskHandle().getStatus());
            data.put("testlog", TaskHandleOp.getInstance().getTaskHandle().getLogTest());

            // Every field from here to the end of this block appears only in non-callback reports.
            if (!isTaskCallBack) {
                data.put("dl_real_type", TaskHandleOp.getInstance().getTaskHandle().getDlRealType());
                //key中带有cdn的序号
                HashMap<String, JSONArray> dnsIpMap = TaskHandleOp.getInstance().getTaskHandle().getChannelDnsIpMap();
                JSONObject localdnsIpInfo = new JSONObject();
                // A null or empty map still yields an empty localdns_ips object, because the put
                // below is outside this check.
                if (dnsIpMap != null && !dnsIpMap.isEmpty()) {
                    for (Map.Entry<String, JSONArray> dnsIpMapSet : dnsIpMap.entrySet()) {
                        // Keys whose parsed channel is empty are skipped. Of the rest, only the
                        // gph, gdl and update channels are kept.
                        String channel = Util.parseChannel(dnsIpMapSet.getKey());
                        if (!TextUtils.isEmpty(channel)) {
                            if (!"gph".equals(channel) && !"gdl".equals(channel) && !"update".equals(channel)) {
                                continue;
                            }
                            JSONObject channelJsonObj = null;
                            if (!TextUtils.isEmpty(channel)) {
                                // An existing channel object is reused so that several CDN entries
                                // of one channel merge under it. Example: gdl entries with CDN
                                // indexes 0 and 1 give {"gdl":{"0":[...],"1":[...]}}.
                                if (localdnsIpInfo.has(channel)) {
                                    channelJsonObj = localdnsIpInfo.getJSONObject(channel);
                                } else {
                                    channelJsonObj = new JSONObject();
                                }
                            }

                            // When getCdnIndex yields "-1", the entry is named by the first part
                            // of its domain from Util.getDomainFirstPart instead.
                            String cdnIndex = Util.getCdnIndex(dnsIpMapSet.getKey());
                            if (!"-1".equals(cdnIndex)) {
                                channelJsonObj.put(cdnIndex, dnsIpMapSet.getValue());
                            } else {
                                channelJsonObj.put(Util.getDomainFirstPart(dnsIpMapSet.getKey()), dnsIpMapSet.getValue());
                            }
                            // Putting the same channel object again leaves one entry per channel.
                            localdnsIpInfo.put(channel, channelJsonObj);
                        }
                    }
                }
                data.put("localdns_ips", localdnsIpInfo);

                //key中带有cdn的序号
                HashMap<String, Long> localdnsTimeInfoMap = TaskHandleOp.getInstance().getTaskHandle().getChannelDnsCostTimeMap();
                JSONObject localdnsTimeInfo = new JSONObject();
                // Sums DNS times only for kept channel entries. The total is added to the HTTPDNS
                // time for dl_task_cost.dns.
                long totalDnsTime = 0;
                if (localdnsTimeInfoMap != null && !localdnsTimeInfoMap.isEmpty()) {
                    for (Map.Entry<String, Long> timeSet : localdnsTimeInfoMap.entrySet()) {
                        String channel = Util.parseChannel(timeSet.getKey());
                        if (!TextUtils.isEmpty(channel)) {
                            if (!"gph".equals(channel) && !"gdl".equals(channel) && !"update".equals(channel)) {
                                continue;
                            }
                            JSONObject channelJsonObj = null;
                            if (localdnsTimeInfo.has(channel)) {
                                channelJsonObj = localdnsTimeInfo.getJSONObject(channel);
                            } else {
                                channelJsonObj = new JSONObject();
                            }
                            String cdnIndex = Util.getCdnIndex(timeSet.getKey());
                            if (!"-1".equals(cdnIndex)) {
                                channelJsonObj.put(cdnIndex, timeSet.getValue());
                            } else {
                                channelJsonObj.put(Util.getDomainFirstPart(timeSet.getKey()), timeSet.getValue());
                            }
                            // Example: a kept gdl entry of 30 and a kept gph entry of 45 give
                            // totalDnsTime 75. An entry of another channel adds nothing.
                            totalDnsTime += timeSet.getValue();
                            localdnsTimeInfo.put(channel, channelJsonObj);
                        }
                    }
                }
                data.put("localdns_time", localdnsTimeInfo);

                //httpdns
                data.put("httpdns", TaskHandleOp.getInstance().getTaskHandle().isIsHttpdns());
                HashMap<String, JSONArray> httpdnsMap = TaskHandleOp.getInstance().getTaskHandle().getChannelHttpdnsIpMap();
                if (httpdnsMap != null && !httpdnsMap.isEmpty()) {
                    JSONObject httpdnsIpInfo = new JSONObject();
                    // Unlike the local DNS sections, this loop applies no channel filter, so every
                    // channel in the HTTPDNS map is reported. Keys whose parsed channel is empty
                    // are dropped, as there.
                    for (Map.Entry<String, JSONArray> dnsIpMapSet : httpdnsMap.entrySet()) {
                        String channel = Util.parseChannel(dnsIpMapSet.getKey());
                        if (TextUtils.isEmpty(channel)) {
                            continue;
                        }
                        JSONObject channelJsonObj = null;
                        if (!TextUtils.isEmpty(channel)) {
                            if (httpdnsIpInfo.has(channel)) {
                                channelJsonObj = httpdnsIpInfo.getJSONObject(channel);
                            } else {
                                channelJsonObj = new JSONObject();
                            }
                        }
                        String cdnIndex = Util.getCdnIndex(dnsIpMapSet.getKey());
                        if (!"-1".equals(cdnIndex)) {
                            channelJsonObj.put(cdnIndex, dnsIpMapSet.getValue());
                        } else {
                            channelJsonObj.put(Util.getDomainFirstPart(dnsIpMapSet.getKey()), dnsIpMapSet.getValue());
                        }
                        httpdnsIpInfo.put(channel, channelJsonObj);
                    }
                    data.put("httpdns_ips", httpdnsIpInfo);
                }

                // Locale.ENGLISH fixes the decimal separator as '.', so Double.parseDouble can
                // read the formatted text back. A locale that writes a comma would make parsing
                // throw and end the report early.
                DecimalFormat decimalFormat = new DecimalFormat("0.00", new DecimalFormatSymbols(Locale.ENGLISH));
                // Guards the division: with zero total files the rate is written as 0.0.
                if (DownloadListenerProxy.getmTotalFileCount() == 0) {
                    data.put("complete_rate", 0.0);
                } else {
                    // Percent of files that succeeded, rounded to two places. Example: 7 successes
                    // out of 9 files gives 77.777… formatted as "77.78", stored as the number
                    // 77.78.
                    data.put("complete_rate", Double.parseDouble(decimalFormat.format(((float)
                            TaskHandleOp.getInstance().getTaskHandle().getTaskFileSuccessCount() / (float) DownloadListenerProxy.getmTotalFileCount()) * 100)));
                }

                // The merge rate keeps four decimals. Example: 0.123456 becomes 0.1235.
                decimalFormat = new DecimalFormat("0.0000", new DecimalFormatSymbols(Locale.ENGLISH));
                data.put("dl_merge_rate", Double.parseDouble(decimalFormat.format(
                        TaskHandleOp.getInstance().getTaskHandle().getMergeRate())));

                JSONObject taskFilesJsonObject = new JSONObject();
                // Both branches report the same keys. Merge mode takes transfer, finish and
                // verify_error from the merge-file counters instead of the per-file counters.
                if (!TaskHandleOp.getInstance().getTaskHandle().isMergeMode()) {
                    taskFilesJsonObject.put("total", DownloadListenerProxy.getmTotalFileCount());
                    taskFilesJsonObject.put("validate", TaskHandleOp.getInstance().getTaskHandle().getTaskFileHasSuccessCount());
                    taskFilesJsonObject.put("request", TaskHandleOp.getInstance().getTaskHandle().getTaskFileEnterDownloadProcessCoreCount());
                    taskFilesJsonObject.put("transfer", TaskHandleOp.getInstance().getTaskHandle().getTaskFileEnterDownloadProcessCoreSuccessCount());
                    taskFilesJsonObject.put("request_error", TaskHandleOp.getInstance().getTaskHandle().getTaskFileEnterDownloadProcessCoreFailCount());
                    // finish adds files verified in this run to files that already counted as
                    // successful. Example: 5 verified plus 3 already successful gives 8.
                    taskFilesJsonObject.put("finish", TaskHandleOp.getInstance().getTaskHandle().getTaskFileEnterDownloadProcessCoreVerifySuccessCount()
                            + TaskHandleOp.getInstance().getTaskHandle().getTaskFileHasSuccessCount());
                    taskFilesJsonObject.put("verify_error", TaskHandleOp.getInstance().getTaskHandle().getTaskFileEnterDownloadProcessCoreVerifyFailCount());
                } else {
                    taskFilesJsonObject.put("total", DownloadListenerProxy.getmTotalFileCount());
                    taskFilesJsonObject.put("validate", TaskHandleOp.getInstance().getTaskHandle().getTaskFileHasSuccessCount());
                    taskFilesJsonObject.put("request", TaskHandleOp.getInstance().getTaskHandle().getTaskFileEnterDownloadProcessCoreCount());
                    taskFilesJsonObject.put("transfer", TaskHandleOp.getInstance().getTaskHandle().getTaskFileEnterDownloadProcessCoreMergeFileCount());
                    taskFilesJsonObject.put("request_error", TaskHandleOp.getInstance().getTaskHandle().getTaskFileEnterDownloadProcessCoreFailCount());
                    taskFilesJsonObject.put("finish", TaskHandleOp.getInstance().getTaskHandle().getTaskFileEnterDownloadProcessCoreMergeFileVerifySuccessCount()
                            + TaskHandleOp.getInstance().getTaskHandle().getTaskFileHasSuccessCount());
                    taskFilesJsonObject.put("verify_error", TaskHandleOp.getInstance().getTaskHandle().getTaskFileEnterDownloadProcessCoreMergeFileVerifyFailCount());
                }
                data.put("dl_task_files", taskFilesJsonObject);

                JSONObject taskSizesJsonObject = new JSONObject();
                // total here comes from getTaskMergeAllSizes, while the top-level dl_sizes uses
                // getTaskAllSizes.
                taskSizesJsonObject.put("total", TaskHandleOp.getInstance().getTaskHandle().getTaskMergeAllSizes());
                taskSizesJsonObject.put("transfer", TaskHandleOp.getInstance().getTaskHandle().getTaskCurTimeDownloadSizes());
                if (!TaskHandleOp.getInstance().getTaskHandle().isMergeMode()) {
                    taskSizesJsonObject.put("finish", TaskHandleOp.getInstance().getTaskHandle().getTaskDownloadFileVerifySizes());
                } else {
                    taskSizesJsonObject.put("finish", TaskHandleOp.getInstance().getTaskHandle().getTaskDownloadMergeFileVerifySizes());
                }
                data.put("dl_task_sizes", taskSizesJsonObject);

                JSONObject taskCostJsonObject = new JSONObject();
                // Each cost is an end timestamp minus its start timestamp. If a stage never set
                // its end, the difference follows whatever value those fields hold.
                taskCostJsonObject.put("total", TaskHandleOp.getInstance().getTaskHandle().getTimeToEndTask()
                        - TaskHandleOp.getInstance().getTaskHandle().getTimeToStartTask());
                // Held aside, not written directly, so it can be added to the local DNS total
                // under the dns key.
                long httpdnsTime = TaskHandleOp.getInstance().getTaskHandle().getTimeToFinishHTTPDNS()
                        - TaskHandleOp.getInstance().getTaskHandle().getTimeToStartHTTPDNS();
                taskCostJsonObject.put("params", TaskHandleOp.getInstance().getTaskHandle().getTimeToFinishParseParams()
                        - TaskHandleOp.getInstance().getTaskHandle().getTimeToStartParseParams());
                HashMap<String, Long> downloadTimeInfoMap = TaskHandleOp.getInstance().getTaskHandle().getChannelDownloadCostTimeMap();
                JSONObject downloadTimeInfo = new JSONObject();
                if (downloadTimeInfoMap != null && !downloadTimeInfoMap.isEmpty()) {
                    // Unlike the DNS sections, download times are not grouped by channel. Entries
                    // of gph, gdl and update share one flat object keyed by CDN index or domain
                    // part, so a later entry with the same key replaces an earlier one.
                    for (Map.Entry<String, Long> timeSet : downloadTimeInfoMap.entrySet()) {
                        String channel = Util.parseChannel(timeSet.getKey());
                        if (!TextUtils.isEmpty(channel)) {
                            if (!"gph".equals(channel) && !"gdl".equals(channel) && !"update".equals(channel)) {
                                continue;
                            }
                            String cdnIndex = Util.getCdnIndex(timeSet.getKey());
                            if (!"-1".equals(cdnIndex)) {
                                downloadTimeInfo.put(cdnIndex, timeSet.getValue());
                            } else {
                                downloadTimeInfo.put(Util.getDomainFirstPart(timeSet.getKey()), timeSet.getValue());
                            }
                        }
                    }
                }
                // Example: HTTPDNS from 1000 to 1120 gives 120. With totalDnsTime 75, dns is 195.
                taskCostJsonObject.put("dns", httpdnsTime + totalDnsTime);
                taskCostJsonObject.put("download", downloadTimeInfo);
                data.put("dl_task_cost", taskCostJsonObject);

                HashMap<String, JSONArray> channelSpeedMap = TaskHandleOp.getInstance().getTaskHandle().getChannelSpeedMap();
                // dl_task_speed is added only when the speed map has entries. Its keys are not
                // filtered by channel.
                if (channelSpeedMap != null && !channelSpeedMap.isEmpty()) {
                    JSONObject speedJsonObject = new JSONObject();

                    // Task size divided by 1024, over elapsed time divided by 1000. Example:
                    // 10,485,760 over 5000 gives 10240 / 5 = 2048. Zero elapsed time makes the
                    // double division infinite.
                    double avgAllSpeed = (TaskHandleOp.getInstance().getTaskHandle().getTaskAllSizes() * 1.0
                            / 1024.0) / (1.0 *
                            (TaskHandleOp.getInstance().getTaskHandle().getTimeToEndTask() -
                                    TaskHandleOp.getInstance().getTaskHandle().mTimeToStartTask) / 1000.0);
                    // The cast to long drops the fraction, so 2048.9 is reported as 2048.
                    speedJsonObject.put("total", (long) avgAllSpeed);

                    // Min, max and average are computed per speed-map key from its samples. The
                    // sentinels -1 and 1<<30 (1,073,741,824) are replaced by the first sample.
                    // Example: samples [200, 500, 350] give max 500, min 200 and avg 1050/3 = 350.
                    // The average uses long division, so [1, 2] gives 1. A key with no samples is
                    // left out.
                    for (Map.Entry<String, JSONArray> channelSpeedSet : channelSpeedMap.entrySet()) {
                        JSONArray speedArray = channelSpeedSet.getValue();
                        long maxSpeed = -1;
                        long miniSpeed = 1 << 30;
                        long totalSpeed = 0;

                        // Entries with a null key or an empty sample array are skipped, which also
                        // keeps the average below from dividing by zero.
                        if (channelSpeedSet.getKey() != null && speedArray.length() > 0) {
                            for (int speed = 0; speed < speedArray.length(); ++speed) {
                                long tempSpeed = speedArray.getLong(speed);
                                if (tempSpeed > maxSpeed) {
                                    maxSpeed = tempSpeed;
                                }
                                if (tempSpeed < miniSpeed) {
                                    miniSpeed = tempSpeed;
                                }
                                totalSpeed += tempSpeed;
                            }
                        } else {
                            continue;
                        }

                        // The max, min and avg objects are shared across all speed-map keys. Each
                        // key adds one entry to each, keyed by CDN index or, failing that, by
                        // domain part.
                        JSONObject maxJsonObject = null;
                        if (speedJsonObject.has("max")) {
                            maxJsonObject = speedJsonObject.getJSONObject("max");
                        } else {
                            maxJsonObject = new JSONObject();
                        }
                        JSONObject miniJsonObject = null;
                        if (speedJsonObject.has("min")) {
                            miniJsonObject = speedJsonObject.getJSONObject("min");
                        } else {
                            miniJsonObject = new JSONObject();
                        }
                        JSONObject averageJsonObject = null;
                        if (speedJsonObject.has("avg")) {
                            averageJsonObject = speedJsonObject.getJSONObject("avg");
                        } else {
                            averageJsonObject = new JSONObject();
                        }

                        String cdnIndex = Util.getCdnIndex(channelSpeedSet.getKey());
                        if (!"-1".equals(cdnIndex)) {
                            if (maxJsonObject != null) {
                                maxJsonObject.put(cdnIndex, maxSpeed);
                            }
                            if (miniJsonObject != null) {
                                miniJsonObject.put(cdnIndex, miniSpeed);
                            }
                            if (averageJsonObject != null) {
                                // The average is total divided by sample count using long
                                // division.
                                averageJsonObject.put(cdnIndex, totalSpeed / speedArray.length());
                            }
                        } else {
                            if (maxJsonObject != null) {
                                maxJsonObject.put(Util.getDomainFirstPart(channelSpeedSet.getKey()), maxSpeed);
                            }
                            if (miniJsonObject != null) {
                                miniJsonObject.put(Util.getDomainFirstPart(channelSpeedSet.getKey()), miniSpeed);
                            }
                            if (averageJsonObject != null) {
                                averageJsonObject.put(Util.getDomainFirstPart(channelSpeedSet.getKey()), totalSpeed / speedArray.length());
                            }
                        }
                        // Putting the same objects back after every key keeps exactly one max, one
                        // min and one avg object under dl_task_speed.
                        speedJsonObject.put("max", maxJsonObject);
                        speedJsonObject.put("min", miniJsonObject);
                        speedJsonObject.put("avg", averageJsonObject);
                    }
                    data.put("dl_task_speed", speedJsonObject);
                }
                // The removed-IP flag is always written, while removed_ips is added only when the
                // map has entries.
                data.put("removed_ip", TaskHandleOp.getInstance().getTaskHandle().isRemoveIp());
                HashMap<String, JSONArray> removedIpsMap = TaskHandleOp.getInstance().getTaskHandle().getRemoveIpsMap();
                if (removedIpsMap != null && !removedIpsMap.isEmpty()) {
                    // Declared outside the loop, but reassigned for every kept entry, so each
                    // channel gets its own object as in the DNS sections.
                    JSONObject channelJsonObj = null;
                    JSONObject removedIpInfo = new JSONObject();
                    for (Map.Entry<String, JSONArray> removedIpSet : removedIpsMap.entrySet()) {
                        String channel = Util.parseChannel(removedIpSet.getKey());
                        if (!TextUtils.isEmpty(channel)) {
                            if (!"gph".equals(channel) && !"gdl".equals(channel) && !"update".equals(channel)) {
                                continue;
                            }
                            if (!TextUtils.isEmpty(channel)) {
                                if (removedIpInfo.has(channel)) {
                                    channelJsonObj = removedIpInfo.getJSONObject(channel);
                                } else {
                                    channelJsonObj = new JSONObject();
                                }
                            }
                            // Same naming rule as above: the CDN index when there is one,
                            // otherwise the domain part.
                            String cdnIndex = Util.getCdnIndex(removedIpSet.getKey());
                            if (!"-1".equals(cdnIndex)) {
                                channelJsonObj.put(cdnIndex, removedIpSet.getValue());
                            } else {
                                channelJsonObj.put(Util.getDomainFirstPart(removedIpSet.getKey()), removedIpSet.getValue());
                            }
                            removedIpInfo.put(channel, channelJsonObj);
                        }
                    }
                    data.put("removed_ips", removedIpInfo);
                }

                // Integer failure codes become string keys with their counts, for example {"3":2}.
                // The section is left out when the map is null or empty.
                HashMap<Integer, Long> retcodeNumMap = TaskHandleOp.getInstance().getTaskHandle().getTaskFailCodeMap();
                if (retcodeNumMap != null && !retcodeNumMap.isEmpty()) {
                    JSONObject errcodeNumJsonObject = new JSONObject();
                    for (Map.Entry<Integer, Long> retcodeNumSet : retcodeNumMap.entrySet()) {
                        errcodeNumJsonObject.put(retcodeNumSet.getKey() + "", retcodeNumSet.getValue());
                    }
                    // The cancel count goes under "12" only when it is nonzero and the failure map
                    // is non-empty. It replaces any count the map already had for code 12.
                    if (TaskHandleOp.getInstance().getTaskHandle().getTaskFailCancelCodeCount() != 0) {
                        // 添加主动cancel任务的自定义的错误码，12是自定义错误码
                        errcodeNumJsonObject.put("12", TaskHandleOp.getInstance().getTaskHandle().getTaskFailCancelCodeCount());
                    }
                    data.put("retcode_num", errcodeNumJsonObject);
                }

                HashMap<Integer, Long> httpcodeNumMap = TaskHandleOp.getInstance().getTaskHandle().getHttpFailMap();
                if (httpcodeNumMap != null && !httpcodeNumMap.isEmpty()) {
                    JSONObject httpcodeNumJsonObject = new JSONObject();
                    // total is written before the per-code counts. The per-code keys come from
                    // integers, so they never replace it.
                    httpcodeNumJsonObject.put("total", TaskHandleOp.getInstance().getTaskHandle().getHttpFailCount());
                    for (Map.Entry<Integer, Long> httpcodeNumSet : httpcodeNumMap.entrySet()) {
                        httpcodeNumJsonObject.put(httpcodeNumSet.getKey() + "", httpcodeNumSet.getValue());
                    }
                    data.put("httpcode_num", httpcodeNumJsonObject);
                }

                HashMap<Integer, JSONArray> retcodeFileInfoMap = TaskHandleOp.getInstance().getTaskHandle().getTaskFailFileInfoMap();
                if (retcodeFileInfoMap != null && retcodeFileInfoMap.size() > 0) {
                    for (Map.Entry<Integer, JSONArray> retcodeFileInfoSet : retcodeFileInfoMap.entrySet()) {
                        // Each failure code becomes its own top-level key, for example
                        // errcode_3_files, holding that code's file array.
                        data.put("errcode_" + retcodeFileInfoSet.getKey() + "_files", retcodeFileInfoSet.getValue());
                    }
                }
                HashMap<Integer, JSONArray> httpcodefileInfoMap = TaskHandleOp.getInstance().getTaskHandle().getHttpFailFileNameMap();
                if (httpcodefileInfoMap != null && httpcodefileInfoMap.size() > 0) {
                    for (Map.Entry<Integer, JSONArray> httpcodefileInfoSet : httpcodefileInfoMap.entrySet()) {
                        // HTTP codes follow the same pattern, for example httpcode_404_files.
                        data.put("httpcode_" + httpcodefileInfoSet.getKey() + "_files", httpcodefileInfoSet.getValue());
                    }
                }

                // Version fields use key names from KeyConst and are written last. An exception
                // earlier in this block leaves them out.
                data.put(KeyConst.KEY_UNISDK_VER, DownloadInitInfo.getInstances().getmUnisdkVersion());
                data.put(KeyConst.KEY_UNI_CHANNEL_VER, DownloadInitInfo.getInstances().getmUnisdkChannelVersion());
            }

        } catch (Exception ex) {
            // Any exception ends filling at that point. The fields already written are still
            // returned below.
            LogUtil.w(TAG, "ReportInfo [getInfo] Exception=" + ex.toString());
            ex.printStackTrace();
        }
        // Returns the compact JSON text of everything gathered, or "{}" if even the first put
        // failed.
        return data.toString();
    }
}
