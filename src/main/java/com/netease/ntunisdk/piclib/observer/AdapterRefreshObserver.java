/*
 * Ties an adapter's refreshing to its fragment's visibility: hiding turns refreshing off, and
 * showing turns it back on and replays each entry in the adapter's cache.
 */
package com.netease.ntunisdk.piclib.observer;

import com.netease.ntunisdk.piclib.adapter.SelNumBaseAdapter;
import com.netease.ntunisdk.piclib.dataholder.SelectedHolder;

/**
 * <pre>
 * 自动刷新观察者
 * </pre>
 */
public class AdapterRefreshObserver implements OnFragmentHiddenChangedObserver {

    private final SelNumBaseAdapter<?> adapter;

    public AdapterRefreshObserver(SelNumBaseAdapter<?> adapter) {
        this.adapter = adapter;
    }

    @Override
    public void onHiddenChanged(boolean hidden) {
        adapter.refreshable = !hidden;
        if (adapter.refreshable) {
            for (SelectedHolder.SelectedHolderEntityInfo info : adapter.cache) {
                adapter.notifyItem(info);
            }
            // Emptied only after the replay, so the next show does not notify the same entries
            // again.
            adapter.clearCache();
        }
    }
}
