package com.netease.ntunisdk.base;

import com.netease.pharos.NetLag;

/**
 * Owner of the net lag callback SDKPharos$2, which reports the network library's results to the
 * game: it hands the callback to the library once, when it is created.
 */
public class SDKPharos {
    public SDKPharos() {
        NetLag.setCallback(new SDKPharos$2(this));
    }
}
