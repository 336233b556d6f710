package com.netease.ntunisdk.base;

/**
 * An order passed to checkOrder; the plug-ins here take no payments and read nothing from it.
 */
public class OrderInfo {
}
