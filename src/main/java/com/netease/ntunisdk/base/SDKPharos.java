/*
 * Wraps each outcome of a net lag measurement in a JSON object, a methodId plus the library's raw
 * result, and passes its text to the extendFuncCall of the SDK instance held by SdkMgr, which
 * hands it on to the game's listener.
 */
package com.netease.ntunisdk.base;

import com.netease.pharos.NetLag;
import com.netease.pharos.OnNetLagCallback;

import org.json.JSONObject;

/**
 * Hands the network library, once, when it is created, the net lag callback that reports its
 * results to the game.
 */
public class SDKPharos {
    public SDKPharos() {
        // Each construction replaces the one callback NetLag keeps, so only the latest SDKPharos
        // reports.
        NetLag.setCallback(new OnNetLagCallback() {
            public void onFinish(JSONObject jsonResult) {
                // Any failure, such as SdkMgr holding no instance yet, is logged and the result
                // dropped.
                try {
                    JSONObject obj = new JSONObject();
                    obj.put("methodId", "pharosnetlag");
                    obj.put("result", jsonResult);
                    ((SdkBase) SdkMgr.getInst()).extendFuncCall(obj.toString());
                } catch (Exception e) {
                    UniSdkUtils.w("SDKPharos", "SDKPharos [OnNetLagCallback] Exception = " + e.toString());
                }
            }

            public void onCancel(JSONObject jsonResult) {
                try {
                    JSONObject obj = new JSONObject();
                    // Cancelled runs get their own methodId, so the game can tell partial results
                    // from finished ones.
                    obj.put("methodId", "pharosnetlagcancel");
                    obj.put("result", jsonResult);
                    ((SdkBase) SdkMgr.getInst()).extendFuncCall(obj.toString());
                } catch (Exception e) {
                    UniSdkUtils.w("SDKPharos", "SDKPharos[OnNetLagCallback] Exception = " + e.toString());
                }
            }
        });
    }
}
