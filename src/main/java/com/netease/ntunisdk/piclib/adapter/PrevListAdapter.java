/*
 * Shows the selected media as a strip of thumbnails over the list shared through
 * SelNumBaseAdapter, with one row highlighted by previewListSelected. One updateItem overload
 * moves that highlight to a given entity. The other applies changes from SelectedHolder: it
 * removes a row, or appends one, highlights it and then fires OnAddedListener. Taps on a thumbnail
 * move the highlight first and then pass the entity and its position to the item touch listener.
 */
package com.netease.ntunisdk.piclib.adapter;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

import androidx.annotation.NonNull;
import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.RecyclerView;

import com.netease.ntunisdk.piclib.dataholder.MediaInfoEntity;
import com.netease.ntunisdk.piclib.dataholder.SelectedHolder;
import com.netease.ntunisdk.piclib.loader.ImageLoader;
import com.netease.ntunisdk.piclib.utils.ResUtil;

import java.util.LinkedList;
import java.util.List;

public class PrevListAdapter extends SelNumBaseAdapter<PrevListAdapter.ListViewHolder> {
    private final String theLayout = "item_us_preview_list_show";
    private Fragment fragment;
    private OnAddedListener onAddedListener;

    public PrevListAdapter(Fragment fragment, List<MediaInfoEntity> data, SelectedHolder selectedHolder) {
        super(data, selectedHolder);
        this.fragment = fragment;
    }

    /**
     * Moves the highlight by object identity: it clears every other row that has it, sets it on
     * entity, and rebinds only the rows it touched. If entity is not in the list, this only clears
     * the old highlight.
     */
    public void updateItem(MediaInfoEntity entity) {
        if (getItemCount() == 0) {
            return;
        }
        List<Integer> modifyPositions = new LinkedList<>();
        MediaInfoEntity item;
        for (int i = 0; i < getItemCount(); i++) {
            item = data.get(i);
            if (item != entity && item.previewListSelected) {
                item.previewListSelected = false;
                modifyPositions.add(i);
            } else if (item == entity) {
                entity.previewListSelected = true;
                modifyPositions.add(i);
            }
        }
        for (Integer position : modifyPositions) {
            notifyItemChanged(position);
        }
    }

    @NonNull
    @Override
    public ListViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        View view = LayoutInflater.from(parent.getContext()).inflate(ResUtil.getLayoutId(parent.getContext(), theLayout), parent, false);
        final ListViewHolder listViewHolder = new ListViewHolder(view);
        // The highlight moves first, then the listener receives the clicked entity and its
        // position. A row already being removed has no position and ignores the tap.
        listViewHolder.ivShow.setOnClickListener(v -> {
            int position = listViewHolder.getAdapterPosition();
            if (position == RecyclerView.NO_POSITION) return;
            updateItem(data.get(position));
            if (onItemTouchListener != null) {
                onItemTouchListener.onItemClick(data.get(position), position);
            }
        });
        return listViewHolder;
    }

    @Override
    public void onBindViewHolder(@NonNull ListViewHolder holder, int position) {
        // The base bind reports rows whose selectedIndex is above 0 to selectedHolder before the
        // highlight and thumbnail are applied.
        super.onBindViewHolder(holder, position);
        MediaInfoEntity entity = data.get(position);
        if (entity.previewListSelected) {
            holder.vBg.setVisibility(View.VISIBLE);
        } else {
            holder.vBg.setVisibility(View.INVISIBLE);
        }
        ImageLoader.getLoader().loadBitmap(holder.ivShow, entity, ImageLoader.SizeType.MICRO, false);
    }

    @Override
    public String getCurrentDataTag() {
        // notifyItem in the base class compares this tag with info.dataTag and drops any update
        // made for another list.
        return "com.netease.ntunisdk.piclib.adapter.PrevListAdapter.pre_list_tag";
    }

    public static class ListViewHolder extends RecyclerView.ViewHolder {
        ImageView ivShow;
        View vBg;

        public ListViewHolder(@NonNull View itemView) {
            super(itemView);
            ivShow = itemView.findViewById(ResUtil.getIdId(itemView.getContext(), "iv_us_pic_lib_preview_list_show"));
            vBg = itemView.findViewById(ResUtil.getIdId(itemView.getContext(), "v_us_pic_lib_preview_list_bg"));
        }
    }

    public interface OnAddedListener {
        void onAdded();
    }

    public void setOnAddedListener(OnAddedListener onAddedListener) {
        this.onAddedListener = onAddedListener;
    }

    @Override
    public void updateItem(SelectedHolder.SelectedHolderEntityInfo info) {
        // A negative position means notifyItem found no matching entity through indexOf, so a
        // remove for an entity not in the strip does nothing.
        if (info.state == SelectedHolder.SelectedEntityState.REMOVE && info.adapterPosition >= 0) {
            data.remove(info.adapterPosition);
            notifyItemRemoved(info.adapterPosition);
        } else if (info.state == SelectedHolder.SelectedEntityState.ADD) {
            // Appends to the end and notifies the last index: with 3 rows, the new one lands at
            // index 3. It then takes the highlight. UPDATE and other states change nothing here.
            data.add(info.entity);
            notifyItemInserted(getItemCount() - 1);
            updateItem(info.entity);
            if (onAddedListener != null){
                onAddedListener.onAdded();
            }
        }
    }
}
