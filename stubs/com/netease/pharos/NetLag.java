package com.netease.pharos;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.io.IOException;
import java.net.InetSocketAddress;
import java.net.Socket;

/**
 * Stand-in for the outside net lag library, not the library itself: it keeps the SDK's callback
 * and measures the lag to a host and port as the time of a TCP connect, a few times, on its own
 * thread. It reports {"host","port","lags":[ms of each connect],"lost":failed connects,
 * "lag":average ms or -1} through onFinish, or what it has so far through onCancel when the
 * measurement is cancelled.
 */
public class NetLag {
    private static final int TIMES = 5;
    private static final int INTERVAL_MS = 200;
    private static final int TIMEOUT_MS = 2000;
    private static OnNetLagCallback callback;
    private static Thread running;

    public static void setCallback(OnNetLagCallback netLagCallback) {
        callback = netLagCallback;
    }

    public static synchronized void start(final String host, final int port) {
        running = new Thread(() -> measure(host, port), "NetLag");
        running.start();
    }

    public static synchronized void cancel() {
        if (running != null) {
            running.interrupt();
            running = null;
        }
    }

    private static void measure(String host, int port) {
        try {
            JSONArray lags = new JSONArray();
            double sum = 0;
            int lost = 0;
            boolean cancelled = false;
            for (int i = 0; i < TIMES && !cancelled; i++) {
                long begin = System.nanoTime();
                try (Socket socket = new Socket()) {
                    socket.connect(new InetSocketAddress(host, port), TIMEOUT_MS);
                    double lag = (System.nanoTime() - begin) / 1000 / 1000.0;
                    lags.put(lag);
                    sum += lag;
                } catch (IOException e) {
                    lost++;
                }
                try {
                    Thread.sleep(i < TIMES - 1 ? INTERVAL_MS : 0);
                } catch (InterruptedException e) {
                    cancelled = true;
                }
            }
            JSONObject result = new JSONObject().put("host", host).put("port", port).put("lags", lags)
                    .put("lost", lost).put("lag", lags.length() == 0 ? -1 : sum / lags.length());
            if (callback != null && cancelled) {
                callback.onCancel(result);
            } else if (callback != null) {
                callback.onFinish(result);
            }
        } catch (JSONException e) {
            throw new IllegalStateException(e);
        }
    }
}
