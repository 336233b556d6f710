/*
 * Shows local media as a grid of thumbnails in a RecyclerView, optionally led by a camera tile,
 * with badges for selection number, GIF or video length. resetData swaps in one bucket's media and
 * remembers its tag, which getCurrentDataTag hands to the base adapter. Taps on a tile or on its
 * selection frame go to onItemTouchListener with the entity and its current position. updateItem
 * turns SelectedHolder state changes into a redraw of one row or an insert placed after the camera
 * tile.
 */
package com.netease.ntunisdk.piclib.adapter;

import android.net.Uri;
import android.text.format.DateUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.RecyclerView;

import com.netease.ntunisdk.piclib.dataholder.MediaBucketEntity;
import com.netease.ntunisdk.piclib.dataholder.MediaInfoEntity;
import com.netease.ntunisdk.piclib.dataholder.SelectedHolder;
import com.netease.ntunisdk.piclib.loader.ImageLoader;
import com.netease.ntunisdk.piclib.utils.ResUtil;

import java.util.ArrayList;
import java.util.List;

public class ShowLocalRecAdapter extends SelNumBaseAdapter<ShowLocalRecAdapter.BaseViewHolder> {

    /**
     * Layout resource name, turned into an id through ResUtil each time a holder is inflated.
     */
    private static final String theLayout = "item_us_show";
    private Fragment fragment;

    private boolean hasCamera;
    /**
     * Quarter of the screen width by integer division, e.g. 1080 px gives 270 px and 1081 px also
     * gives 270 px; only the tile height is forced to it.
     */
    protected int showHeight;

    private int maxSize;

    private int placeHolderId;

    public ShowLocalRecAdapter(Fragment fragment, int screenWidthPixels, boolean hasCamera, int maxSize, SelectedHolder selectedHolder) {
        super(new ArrayList<>(), selectedHolder);
        this.fragment = fragment;
        this.hasCamera = hasCamera;
        this.showHeight = (screenWidthPixels / 4);
        this.maxSize = maxSize;
        placeHolderId = ResUtil.getDrawableId(fragment.getContext(), "png_us_picedit_stub");
    }

    /**
     * Tag of the bucket last passed to resetData; null until the first successful reset.
     */
    private String currentDataTag;

    /**
     * Appends without any notify call, so the caller must refresh the list view itself.
     */
    public synchronized void addAllData(List<MediaInfoEntity> list) {
        data.addAll(list);
    }

    /**
     * A null bucket or null media list returns early and leaves the current rows and tag
     * untouched.
     */
    public void resetData(MediaBucketEntity mediaBucketEntity) {
        if (mediaBucketEntity == null || mediaBucketEntity.mediaList == null) {
            return;
        }
        data.clear();
        if (hasCamera) {
            // The camera tile is a synthetic entity marked by a non-zero resId, which
            // onBindViewHolder uses to hide the selection controls; the time suffix gives it a
            // fresh Uri on each reset.
            MediaInfoEntity mediaInfoEntity = new MediaInfoEntity();
            mediaInfoEntity.resId = ResUtil.getDrawableId(fragment.getContext(), "png_us_picedit_camera");
            mediaInfoEntity.uri = Uri.parse("camera_" + System.currentTimeMillis());
            data.add(0, mediaInfoEntity);
        }
        data.addAll(mediaBucketEntity.mediaList);
        currentDataTag = mediaBucketEntity.tag;

        // Full refresh, since the row count and contents can change completely.
        notifyDataSetChanged();
    }

    @Override
    public BaseViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View iv = LayoutInflater.from(parent.getContext()).inflate(ResUtil.getLayoutId(parent.getContext(), theLayout), parent, false);
        ViewGroup.LayoutParams layoutParams = iv.getLayoutParams();
        layoutParams.height = showHeight;
        iv.setLayoutParams(layoutParams);
        BaseViewHolder mediaViewHolder = new BaseViewHolder(iv);
        iv.setOnClickListener((View v) -> {
            // Position is read at click time rather than captured here, because holders are
            // recycled and rows shift after inserts.
            int position = mediaViewHolder.getAdapterPosition();
            if (onItemTouchListener != null) {
                onItemTouchListener.onItemClick(data.get(position), position);
            }
        });
        mediaViewHolder.flSelectedClick.setOnClickListener((View v) -> {
            int position = mediaViewHolder.getAdapterPosition();
            if (onItemTouchListener != null) {
                onItemTouchListener.onItemSelected(data.get(position), this, position);
            }
        });
        return mediaViewHolder;
    }

    @Override
    public void onBindViewHolder(BaseViewHolder holder, int position) {
        super.onBindViewHolder(holder, position);
        MediaInfoEntity mediaInfoEntity = data.get(position);
        // Both type badges are reset first, since a recycled holder keeps the previous row's
        // visibility and only GIF and VIDEO show them again.
        holder.ivMediaType.setVisibility(View.INVISIBLE);
        holder.tvMediaTypeInfo.setVisibility(View.INVISIBLE);
        // Non-zero resId means the camera tile from resetData, so neither the selection frame nor
        // the type icon is shown.
        if (mediaInfoEntity.resId != 0) {
            holder.flSelectedClick.setVisibility(View.GONE);
            holder.ivMediaType.setVisibility(View.GONE);
        } else {
            holder.flSelectedClick.setVisibility(View.VISIBLE);
            // Zero means not selected; a positive value is the 1-based order set by
            // SelectedHolder.refreshIndex.
            if (mediaInfoEntity.selectedIndex != 0) {
                holder.vSelectedBg.setVisibility(View.VISIBLE);
                holder.tvSelectedIndex.setSelected(true);
                // The number is only written when more than one item may be picked; single choice
                // shows just the selected state.
                if (maxSize > 1) {
                    holder.tvSelectedIndex.setText(String.valueOf(mediaInfoEntity.selectedIndex));
                }
            } else {
                holder.vSelectedBg.setVisibility(View.INVISIBLE);
                holder.tvSelectedIndex.setSelected(false);
                if (maxSize > 1) {
                    holder.tvSelectedIndex.setText("");
                }
            }
            // Types other than GIF and VIDEO keep both badges invisible.
            switch (mediaInfoEntity.mediaType) {
                case GIF:
                    holder.tvMediaTypeInfo.setVisibility(View.VISIBLE);
                    holder.tvMediaTypeInfo.setText("GIF");
                    break;
                case VIDEO:
                    holder.ivMediaType.setImageResource(ResUtil.getDrawableId(fragment.getContext(), "png_us_picedit_video_mark"));
                    holder.ivMediaType.setVisibility(View.VISIBLE);
                    holder.tvMediaTypeInfo.setVisibility(View.VISIBLE);
                    holder.tvMediaTypeInfo.setText(format(mediaInfoEntity.duration));
                    break;
            }
        }
        // Runs for every row, the camera tile included, at the MICRO size.
        ImageLoader.getLoader().loadBitmap(holder.ivShowImage, mediaInfoEntity, ImageLoader.SizeType.MICRO, false);
    }

    @Override
    public String getCurrentDataTag() {
        return currentDataTag;
    }

    @Override
    public void updateItem(SelectedHolder.SelectedHolderEntityInfo selectedHolderEntityInfo) {
        if ((selectedHolderEntityInfo.state == SelectedHolder.SelectedEntityState.UPDATE || selectedHolderEntityInfo.state == SelectedHolder.SelectedEntityState.REMOVE) && selectedHolderEntityInfo.adapterPosition >= 0) {
            notifyItemChanged(selectedHolderEntityInfo.adapterPosition);
        } else if (selectedHolderEntityInfo.state == SelectedHolder.SelectedEntityState.ADD) {
            notifyItemInserted(hasCamera ? 1 : 0);
        }
    }

    /**
     * Milliseconds are truncated to whole seconds and anything under one second shows as one: 999
     * ms gives 0 then 1, shown as 00:01; 65000 ms gives 65, shown as 01:05.
     */
    private String format(long duration) {
        duration = duration / 1000;
        if (duration == 0L) {
            duration++;
        }
        return DateUtils.formatElapsedTime(duration);
    }

    /**
     * Child views are found by id names resolved at run time through ResUtil, once per holder
     * rather than per bind.
     */
    public static class BaseViewHolder extends RecyclerView.ViewHolder {
        ImageView ivShowImage;
        ImageView ivMediaType;
        TextView tvSelectedIndex;
        FrameLayout flSelectedClick;
        View vSelectedBg;
        TextView tvMediaTypeInfo;

        public BaseViewHolder(View itemView) {
            super(itemView);
            ivShowImage = itemView.findViewById(ResUtil.getIdId(itemView.getContext(), "iv_us_pic_lib_show_image"));
            tvSelectedIndex = itemView.findViewById(ResUtil.getIdId(itemView.getContext(), "tv_us_pic_lib_media_selected_index"));
            ivMediaType = itemView.findViewById(ResUtil.getIdId(itemView.getContext(), "iv_us_pic_lib_media_type"));
            flSelectedClick = itemView.findViewById(ResUtil.getIdId(itemView.getContext(), "fl_us_pic_lib_media_selected_click"));
            vSelectedBg = itemView.findViewById(ResUtil.getIdId(itemView.getContext(), "v_us_pic_lib_media_sel_state"));
            tvMediaTypeInfo = itemView.findViewById(ResUtil.getIdId(itemView.getContext(), "tv_us_pic_lib_media_type_info"));
        }
    }

}
