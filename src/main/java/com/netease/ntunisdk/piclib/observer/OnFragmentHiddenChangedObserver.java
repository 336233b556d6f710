/*
 * A single callback taking a boolean hidden flag; implementers decide what it triggers.
 */
package com.netease.ntunisdk.piclib.observer;

public interface OnFragmentHiddenChangedObserver {
    void onHiddenChanged(boolean hidden);
}
