/*
 * Base class for adapters over a MediaInfoEntity list that works together with SelectedHolder.
 * Changes come in through notifyAdapter, which applies them at once while refreshable is true and
 * queues them in cache otherwise. notifyItem drops changes tagged for another adapter, repairs a
 * stale position by identity lookup, passes the change to the subclass's updateItem, and then
 * turns ADD into UPDATE. onBindViewHolder reports rows that have a selection number back to
 * selectedHolder.
 */
package com.netease.ntunisdk.piclib.adapter;

import android.util.Log;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.RecyclerView;

import com.netease.ntunisdk.piclib.dataholder.MediaInfoEntity;
import com.netease.ntunisdk.piclib.dataholder.SelectedHolder;

import java.util.LinkedList;
import java.util.List;

public abstract class SelNumBaseAdapter<T extends RecyclerView.ViewHolder> extends RecyclerView.Adapter<T> {
    private static final String TAG = "SelNumBaseAdapter";
    protected List<MediaInfoEntity> data;

    /**
     * Holds updates that arrive while refreshable is false; notifyAdapter only appends to it, and
     * clearCache empties it.
     */
    public final List<SelectedHolder.SelectedHolderEntityInfo> cache = new LinkedList<>();
    public boolean refreshable = true;

    public interface OnItemTouchListener {
        void onItemSelected(MediaInfoEntity mediaInfoEntity, ShowLocalRecAdapter adapter, int position);

        void onItemClick(MediaInfoEntity mediaInfoEntity, int position);
    }

    public OnItemTouchListener onItemTouchListener;
    public SelectedHolder selectedHolder;

    public SelNumBaseAdapter(List<MediaInfoEntity> data, SelectedHolder selectedHolder) {
        this.data = data;
        this.selectedHolder = selectedHolder;
    }

    public void setOnItemTouchListener(OnItemTouchListener onItemTouchListener) {
        this.onItemTouchListener = onItemTouchListener;
    }

    public List<MediaInfoEntity> getData() {
        return data;
    }

    public abstract void updateItem(SelectedHolder.SelectedHolderEntityInfo info);

    public abstract String getCurrentDataTag();

    public void notifyAdapter(SelectedHolder.SelectedHolderEntityInfo info) {
        Log.d(TAG, "notifyAdapter");
        if (refreshable) {
            notifyItem(info);
        } else {
            cache.add(info);
        }
    }

    public void clearCache() {
        cache.clear();
    }

    @Override
    public int getItemCount() {
        return data.size();
    }

    public void notifyItem(SelectedHolder.SelectedHolderEntityInfo info) {
        Log.d(TAG, "notifyItem");
        //请求更新的tag与本类的不同，则不做处理
        String tag = getCurrentDataTag();
        // info.dataTag must not be null, since equals is called on it.
        if (!info.dataTag.equals(tag)) {
            return;
        }
        // The stored position is trusted only if it is in range and points at the same object. For
        // example, position 5 with 3 rows is replaced by indexOf, which gives -1 when the entity
        // is absent.
        if (info.adapterPosition < 0 || info.adapterPosition >= data.size()
                || data.get(info.adapterPosition) != info.entity) {
            info.adapterPosition = data.indexOf(info.entity);
        }

        updateItem(info);
        // Turning ADD into UPDATE means that passing the same info object again does not append
        // the entity a second time in PrevListAdapter.
        if (info.state == SelectedHolder.SelectedEntityState.ADD) {
            info.state = SelectedHolder.SelectedEntityState.UPDATE;
        }
    }

    @Override
    public void onBindViewHolder(@NonNull T holder, int position) {
        MediaInfoEntity localInfo = data.get(position);
        // Only a selectedIndex above 0 counts as selected. Such a row sends this adapter, its
        // entity, its position and its tag to selectedHolder.
        if (localInfo.selectedIndex > 0) {
            selectedHolder.updateSelectedIndex(this, data.get(position), position, getCurrentDataTag());
        }
    }
}
