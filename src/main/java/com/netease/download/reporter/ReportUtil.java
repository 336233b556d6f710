package com.netease.download.reporter;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.wifi.WifiManager;
import android.os.Build;
import android.telephony.SignalStrength;
import android.telephony.TelephonyManager;

import com.netease.download.downloader.DownloadInitInfo;
import com.netease.download.util.LogUtil;

import java.io.BufferedReader;
import java.io.FileReader;
import java.io.IOException;

/**
 * Reads the device facts of the report from the system.
 */
public class ReportUtil {
    private static final String TAG = "ReportUtil";
    private static ReportUtil instances;

    public static ReportUtil getInstances() {
        if (instances == null) {
            instances = new ReportUtil();
        }
        return instances;
    }

    /**
     * The processor as /proc/cpuinfo names it ("Hardware" on phones, "model name" on other
     * machines), or "" where it names none.
     */
    public String getCpuModel() {
        try (BufferedReader reader = new BufferedReader(new FileReader("/proc/cpuinfo"))) {
            String line;
            while ((line = reader.readLine()) != null) {
                if (line.startsWith("Hardware") || line.startsWith("model name")) {
                    return line.substring(line.indexOf(':') + 1).trim();
                }
            }
        } catch (IOException e) {
            LogUtil.w(TAG, "ReportUtil [getCpuModel] Exception=" + e);
        }
        return "";
    }

    /**
     * The first core's highest clock speed in kHz, or "" where the system does not tell it.
     */
    public String getCpuClockspeed() {
        try (BufferedReader reader = new BufferedReader(new FileReader("/sys/devices/system/cpu/cpu0/cpufreq/cpuinfo_max_freq"))) {
            String line = reader.readLine();
            return line == null ? "" : line.trim();
        } catch (IOException e) {
            LogUtil.w(TAG, "ReportUtil [getCpuClockspeed] Exception=" + e);
        }
        return "";
    }

    /**
     * The active network's type: "WIFI", "MOBILE", "OTHER", or "NONE" without one.
     */
    public String getNetworkType() {
        Context context = DownloadInitInfo.getInstances().mContext;
        NetworkInfo info = ((ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE)).getActiveNetworkInfo();
        if (info == null) {
            return "NONE";
        }
        return info.getType() == ConnectivityManager.TYPE_WIFI ? "WIFI" : info.getType() == ConnectivityManager.TYPE_MOBILE ? "MOBILE" : "OTHER";
    }

    /**
     * The signal level of the active network, 0 (none or unknown) to 4 (full).
     */
    public int getNetworkSignal() {
        Context context = DownloadInitInfo.getInstances().mContext;
        if ("WIFI".equals(getNetworkType())) {
            WifiManager wifi = (WifiManager) context.getApplicationContext().getSystemService(Context.WIFI_SERVICE);
            return WifiManager.calculateSignalLevel(wifi.getConnectionInfo().getRssi(), 5);
        }
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.P) {
            return 0;
        }
        SignalStrength strength = ((TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE)).getSignalStrength();
        return strength == null ? 0 : strength.getLevel();
    }
}
