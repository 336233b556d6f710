package com.netease.pharos;

import org.json.JSONObject;

/**
 * Stand-in for the callback interface of the outside network library that measures net lag:
 * it reports a finished or a cancelled measurement.
 */
public interface OnNetLagCallback {
    void onFinish(JSONObject jsonResult);

    void onCancel(JSONObject jsonResult);
}
