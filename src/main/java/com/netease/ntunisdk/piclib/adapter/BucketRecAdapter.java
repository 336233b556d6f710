/*
 * Lists media buckets in a RecyclerView, with one row per bucket showing its name, item count, a
 * thumbnail and a selection marker. Single selection is kept in two places that must agree: the
 * isSelected flag on each entity and lastClickPosition. The constructor marks the first bucket
 * selected. A tap moves the flag, rebinds the old and new rows, then reports the tapped position
 * to BucketClickListener.
 */
package com.netease.ntunisdk.piclib.adapter;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.RecyclerView;

import com.netease.ntunisdk.piclib.dataholder.MediaBucketEntity;
import com.netease.ntunisdk.piclib.dataholder.MediaInfoEntity;
import com.netease.ntunisdk.piclib.loader.ImageLoader;
import com.netease.ntunisdk.piclib.utils.ResUtil;

import java.util.List;

public class BucketRecAdapter extends RecyclerView.Adapter<BucketRecAdapter.BucketViewHolder> {
    private final String theLayout = "item_us_bucket";
    private List<MediaBucketEntity> data;
    private Fragment fragment;
    /**
     * Starts at 0 to match the constructor flagging data.get(0), and always points at the one
     * entity whose isSelected is true.
     */
    private int lastClickPosition;
    private BucketClickListener clickListener;
    /**
     * Two thirds of showWidth, divided first with integer math: 1080 gives 360 * 2 = 720, and 1000
     * gives 333 * 2 = 666.
     */
    protected int itemShowPixels;
    private int placeHolderBitmapId;

    public BucketRecAdapter(Fragment fragment, List<MediaBucketEntity> data, int showWidth, BucketClickListener clickListener) {
        this.fragment = fragment;
        this.data = data;
        // Requires a non-empty list, because get(0) on an empty one throws
        // IndexOutOfBoundsException; the caller's list is kept by reference, so its flags are
        // changed in place.
        this.data.get(0).isSelected = true;
        this.clickListener = clickListener;
        placeHolderBitmapId = ResUtil.getDrawableId(fragment.getContext(), "png_us_picedit_stub");
        itemShowPixels = showWidth / 3 * 2;
    }

    public interface BucketClickListener {
        void onClick(int adapterPosition);
    }

    @NonNull
    @Override
    public BucketViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        View view = LayoutInflater.from(parent.getContext()).inflate(ResUtil.getLayoutId(parent.getContext(), theLayout), parent, false);
        final BucketViewHolder bucketViewHolder = new BucketViewHolder(view);
        // With no listener set, a tap neither moves the selection nor reports anything.
        bucketViewHolder.itemView.setOnClickListener(view1 -> {
            if (clickListener != null) {
                // Tapping the row that is already selected leaves the flags alone but still calls
                // the listener.
                if (lastClickPosition != bucketViewHolder.getAdapterPosition()) {
                    // Clear the old flag and rebind that row before moving the index; otherwise
                    // the old row would keep its marker.
                    data.get(lastClickPosition).isSelected = false;
                    notifyItemChanged(lastClickPosition);
                    lastClickPosition = bucketViewHolder.getAdapterPosition();
                    data.get(lastClickPosition).isSelected = true;
                    notifyItemChanged(lastClickPosition);
                }
                clickListener.onClick(bucketViewHolder.getAdapterPosition());
            }
        });
        return bucketViewHolder;
    }

    @Override
    public void onBindViewHolder(@NonNull BucketViewHolder holder, int position) {
        MediaBucketEntity entity = data.get(position);
        holder.tvBucketName.setText(entity.bucketName);
        holder.tvBucketSize.setText(String.valueOf(entity.getSize()));
        // The marker and background are toggled together; INVISIBLE keeps their layout space, so
        // rows keep the same size.
        if (entity.isSelected) {
            holder.ivSelected.setVisibility(View.VISIBLE);
            holder.vBg.setVisibility(View.VISIBLE);
        } else {
            holder.ivSelected.setVisibility(View.INVISIBLE);
            holder.vBg.setVisibility(View.INVISIBLE);
        }
        // The thumbnail is the entry at offset in mediaList, so offset must be a valid index into
        // that list.
        MediaInfoEntity infoEntity = entity.mediaList.get(entity.offset);
        ImageLoader.getLoader().loadBitmap(holder.ivShow, infoEntity, ImageLoader.SizeType.MICRO, false);
    }

    @Override
    public int getItemCount() {
        return data.size();
    }

    public static class BucketViewHolder extends RecyclerView.ViewHolder {
        ImageView ivShow;
        TextView tvBucketName;
        TextView tvBucketSize;
        ImageView ivSelected;
        View vBg;

        public BucketViewHolder(@NonNull View itemView) {
            super(itemView);
            ivShow = itemView.findViewById(ResUtil.getIdId(itemView.getContext(), "iv_us_pic_lib_bucket"));
            tvBucketName = itemView.findViewById(ResUtil.getIdId(itemView.getContext(), "tv_us_pic_lib_bucket_name"));
            tvBucketSize = itemView.findViewById(ResUtil.getIdId(itemView.getContext(), "tv_us_pic_lib_bucket_count"));
            ivSelected = itemView.findViewById(ResUtil.getIdId(itemView.getContext(), "iv_us_pic_lib_bucket_sel"));
            vBg = itemView.findViewById(ResUtil.getIdId(itemView.getContext(), "v_pic_lib_bucket_bg"));
        }
    }
}
