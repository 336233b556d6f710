/*
 * Full-screen pager over media entries, where each page shows the item in a PreviewImageView and
 * video pages also show a cover with a play button. Pressing play reads the video's width, height
 * and rotation with MediaMetadataRetriever and stores them on the entity. It then sizes the
 * SurfaceView through OtherUtils.getRealShowWH and hands the uri to a single MediaPlayerLoader,
 * created on first use. When that page's surface is destroyed or playback stops, reshow puts the
 * preview and play button back. Taps on the cover or the image go to OnItemClickListener, and its
 * result is kept in imageBgWhite.
 */
package com.netease.ntunisdk.piclib.adapter;

import android.media.MediaMetadataRetriever;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.SurfaceView;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.RelativeLayout;

import androidx.annotation.NonNull;
import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.RecyclerView;

import com.netease.ntunisdk.piclib.Constant;
import com.netease.ntunisdk.piclib.dataholder.MediaInfoEntity;
import com.netease.ntunisdk.piclib.loader.ImageLoader;
import com.netease.ntunisdk.piclib.loader.MediaPlayerLoader;
import com.netease.ntunisdk.piclib.utils.OtherUtils;
import com.netease.ntunisdk.piclib.utils.ResUtil;
import com.netease.ntunisdk.piclib.view.PreviewImageView;

import java.io.IOException;
import java.util.List;

public class PrevPagerAdapter extends RecyclerView.Adapter<PrevPagerAdapter.PagerViewHolder> {
    private static final String TAG = "PrevPagerAdapter";
    private final String theLayout = "item_us_preview_pager_show";
    private List<MediaInfoEntity> data;
    private Fragment fragment;
    /**
     * One loader shared by all pages. It stays null until the first play, so the destroy, stop and
     * reset helpers do nothing before then.
     */
    private MediaPlayerLoader mediaPlayerLoader;
    private OnItemClickListener onItemClickListener;

    /**
     * Computed once at construction; index 0 and index 1 are the first two arguments to
     * getRealShowWH on every play.
     */
    private int[] showSize;
    /**
     * Starts true and afterwards holds whatever the last onClick returned.
     */
    private boolean imageBgWhite = true;

    public PrevPagerAdapter(Fragment fragment, List<MediaInfoEntity> data) {
        this.fragment = fragment;
        this.data = data;
        showSize = OtherUtils.getShowSize(fragment.getContext(), ImageLoader.SizeType.FULL_SCREEN);
    }

    public List<MediaInfoEntity> getData() {
        return data;
    }

    public interface OnItemClickListener {
        boolean onClick();
    }

    public void setOnItemClickListener(OnItemClickListener onItemClickListener) {
        this.onItemClickListener = onItemClickListener;
    }

    @NonNull
    @Override
    public PagerViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        View view = LayoutInflater.from(parent.getContext()).inflate(ResUtil.getLayoutId(parent.getContext(), theLayout), parent, false);
        final PagerViewHolder pagerViewHolder = new PagerViewHolder(view);
        //视频停止播放，回到初始状态
        MediaPlayerLoader.OnMediaStateChangedListener listener = new MediaPlayerLoader.OnMediaStateChangedListener() {
            @Override
            public void onSurfaceDestroyed() {
                reshow(pagerViewHolder);
            }

            @Override
            public void onMediaStop() {
                reshow(pagerViewHolder);
            }
        };
        //背景
        pagerViewHolder.flVideoCover.setOnClickListener(v -> imageBgWhite = onItemClickListener.onClick());
        pagerViewHolder.ivVideoPlay.setOnClickListener(v -> {
            int position = pagerViewHolder.getAdapterPosition();
            MediaInfoEntity infoEntity = data.get(position);
            // Image and GIF pages ignore the play button, and a second press while this uri is
            // already playing is ignored as well.
            if (infoEntity.mediaType != Constant.MediaType.VIDEO) return;
            if (mediaPlayerLoader != null && mediaPlayerLoader.isCurrentMedia(infoEntity.uri)) return;
            // The preview is made INVISIBLE rather than GONE, so it keeps its place in the layout
            // while the surface plays.
            pagerViewHolder.pivPreview.setVisibility(View.INVISIBLE);
            pagerViewHolder.ivVideoPlay.setVisibility(View.GONE);
            if (mediaPlayerLoader == null) {
                mediaPlayerLoader = new MediaPlayerLoader(fragment.getContext());
            }
            MediaMetadataRetriever mmr = new MediaMetadataRetriever();
            mmr.setDataSource(fragment.getContext(), infoEntity.uri);
            //读取视频文件的高度和宽度
            String width = mmr.extractMetadata(MediaMetadataRetriever.METADATA_KEY_VIDEO_WIDTH);
            String height = mmr.extractMetadata(MediaMetadataRetriever.METADATA_KEY_VIDEO_HEIGHT);
            //获取视频的方向
            String value = mmr.extractMetadata(MediaMetadataRetriever.METADATA_KEY_VIDEO_ROTATION);
            // release() declares IOException, which is only printed; the metadata strings are
            // already read by this point.
            try {
                mmr.release();
            } catch (IOException e) {
                e.printStackTrace();
            }
            // The rotation string is saved as orientation and passed with width and height into
            // the size calculation below.
            infoEntity.width = Integer.parseInt(width);
            infoEntity.height = Integer.parseInt(height);
            infoEntity.orientation = Integer.parseInt(value);
            Log.d(TAG, "orientation: " + infoEntity.orientation + " width " + infoEntity.width + " height " + infoEntity.height);
            // The surface is resized on every play, because each video can have its own size and
            // rotation.
            int[] realWH = OtherUtils.getRealShowWH(showSize[0], showSize[1], infoEntity.width, infoEntity.height, infoEntity.orientation);
            FrameLayout.LayoutParams params = new FrameLayout.LayoutParams(realWH[0], realWH[1]);
            pagerViewHolder.sfVideoPlayer.setLayoutParams(params);
            mediaPlayerLoader.setDataSourceAndSurfaceView(infoEntity.uri, pagerViewHolder.sfVideoPlayer, listener);
        });
        //图片
        pagerViewHolder.pivPreview.setOnSingleTapUpListener(() -> imageBgWhite = onItemClickListener.onClick());
        return pagerViewHolder;
    }

    @Override
    public void onBindViewHolder(@NonNull PagerViewHolder holder, int position) {
        MediaInfoEntity entity = data.get(position);
        // The video cover is shown only for VIDEO entries, so only those pages expose the play
        // button.
        if (entity.mediaType == Constant.MediaType.VIDEO) {
            holder.flVideoCover.setVisibility(View.VISIBLE);
        } else {
            holder.flVideoCover.setVisibility(View.GONE);
        }
        // A recycled holder may still have its preview hidden from an earlier playback, so every
        // bind shows it again.
        holder.pivPreview.setVisibility(View.VISIBLE);
        ImageLoader.getLoader().loadBitmap(holder.pivPreview, entity, ImageLoader.SizeType.FULL_SCREEN, true);
    }

    @Override
    public int getItemCount() {
        return data.size();
    }

    public static class PagerViewHolder extends RecyclerView.ViewHolder {
        PreviewImageView pivPreview;
        SurfaceView sfVideoPlayer;
        ImageView ivVideoPlay;
        FrameLayout flVideoCover;
        RelativeLayout rlPagerBg;

        public PagerViewHolder(@NonNull View itemView) {
            super(itemView);
            pivPreview = itemView.findViewById(ResUtil.getIdId(itemView.getContext(), "piv_us_pic_lib_preview_pager_show"));
            sfVideoPlayer = itemView.findViewById(ResUtil.getIdId(itemView.getContext(), "sv_us_pic_lib_preview_pager_player"));
            flVideoCover = itemView.findViewById(ResUtil.getIdId(itemView.getContext(), "fl_us_pic_lib_preview_video_cover"));
            ivVideoPlay = itemView.findViewById(ResUtil.getIdId(itemView.getContext(), "iv_us_pic_lib_preview_video_play"));
            rlPagerBg = itemView.findViewById(ResUtil.getIdId(itemView.getContext(), "rl_us_pic_lib_preview_pager_bg"));
        }
    }


    //视频停止播放，回到初始状态
    private void reshow(PagerViewHolder pagerViewHolder) {
        pagerViewHolder.pivPreview.setVisibility(View.VISIBLE);
        pagerViewHolder.ivVideoPlay.setVisibility(View.VISIBLE);
        pagerViewHolder.sfVideoPlayer.setVisibility(View.GONE);
    }

    /**
     * Each of these three helpers forwards to the loader only after the first play has created
     * one.
     */
    public void destroyMediaPlayer() {
        if (mediaPlayerLoader != null) {
            mediaPlayerLoader.destroy();
        }
    }

    public void stopMediaPlayer() {
        if (mediaPlayerLoader != null) {
            mediaPlayerLoader.stop();
        }
    }

    public void resetPlayer() {
        if (mediaPlayerLoader != null) {
            mediaPlayerLoader.reset();
        }
    }
}
