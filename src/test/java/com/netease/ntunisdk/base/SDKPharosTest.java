/*
 * Checks that net-lag probe results reach the listener set on the current SDK instance. An
 * SdkPicEdit built on a Robolectric activity is installed through SdkMgr.setInst, and every JSON
 * string its extend-func listener receives is parsed into a queue. Probes then run against a local
 * listening socket. The first answer must be the finished result for that port, and a second probe
 * cancelled at once must produce a cancel answer naming the host.
 */
package com.netease.ntunisdk.base;

import static org.junit.Assert.assertEquals;

import android.app.Activity;

import com.netease.ntunisdk.SdkPicEdit;
import com.netease.pharos.NetLag;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.net.InetAddress;
import java.net.ServerSocket;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

@RunWith(RobolectricTestRunner.class)
public class SDKPharosTest {

    @Test
    public void netLagResultsReachTheGamesListener() throws Exception {
        SdkBase sdk = new SdkPicEdit(Robolectric.buildActivity(Activity.class).setup().get());
        SdkMgr.setInst(sdk);
        BlockingQueue<JSONObject> answers = new LinkedBlockingQueue<>();
        // Collects each callback in order, so the two polls below read the finished answer and
        // then the cancel answer.
        sdk.setExtendFuncListener(json -> {
            try {
                answers.add(new JSONObject(json));
            } catch (Exception e) {
                throw new AssertionError(e);
            }
        });
        // Built only for its side effects; the instance itself is not kept.
        new SDKPharos();
        // Port 0 lets the system choose a free port, and binding to loopback gives the probes a
        // reachable host without touching the network.
        try (ServerSocket server = new ServerSocket(0, 50, InetAddress.getLoopbackAddress())) {
            String host = server.getInetAddress().getHostAddress();
            NetLag.start(host, server.getLocalPort());
            // poll returns null after 20 seconds without an answer, so a missing callback fails
            // later at getString rather than hanging the test.
            JSONObject finished = answers.poll(20, TimeUnit.SECONDS);
            NetLag.start(host, server.getLocalPort());
            NetLag.cancel();
            JSONObject cancelled = answers.poll(20, TimeUnit.SECONDS);

            assertEquals("pharosnetlag", finished.getString("methodId"));
            assertEquals(server.getLocalPort(), finished.getJSONObject("result").getInt("port"));
            // The finished result is expected to carry five lag samples.
            assertEquals(5, finished.getJSONObject("result").getJSONArray("lags").length());
            assertEquals("pharosnetlagcancel", cancelled.getString("methodId"));
            assertEquals(host, cancelled.getJSONObject("result").getString("host"));
        }
    }
}
