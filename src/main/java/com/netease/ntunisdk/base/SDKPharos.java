package com.netease.ntunisdk.base;

/**
 * Owner of the net lag callback SDKPharos$2, which reports the network library's results to the
 * game.
 */
public class SDKPharos {
}
