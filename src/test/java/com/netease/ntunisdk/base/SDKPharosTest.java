package com.netease.ntunisdk.base;

import static org.junit.Assert.assertEquals;

import android.app.Activity;

import com.netease.ntunisdk.SdkPicEdit;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.util.ArrayList;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class SDKPharosTest {

    @Test
    public void netLagResultsReachTheGamesListener() throws Exception {
        SdkBase sdk = new SdkPicEdit(Robolectric.buildActivity(Activity.class).setup().get());
        SdkMgr.setInst(sdk);
        List<JSONObject> answers = new ArrayList<>();
        sdk.setExtendFuncListener(json -> {
            try {
                answers.add(new JSONObject(json));
            } catch (Exception e) {
                throw new AssertionError(e);
            }
        });
        SDKPharos$2 callback = new SDKPharos$2(new SDKPharos());
        callback.onFinish(new JSONObject("{\"lag\":35}"));
        callback.onCancel(new JSONObject("{\"reason\":\"user\"}"));

        assertEquals("pharosnetlag", answers.get(0).getString("methodId"));
        assertEquals(35, answers.get(0).getJSONObject("result").getInt("lag"));
        assertEquals("pharosnetlagcancel", answers.get(1).getString("methodId"));
        assertEquals("user", answers.get(1).getJSONObject("result").getString("reason"));
    }
}
