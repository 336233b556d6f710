/*
 * Shows the device's local media in a four-column grid, with a slide-down album list, selection
 * counting, preview, send/cancel and a hand-off to an external picker. All shared state lives in
 * the activity-scoped ViewModelPicLib: MediaLoader fills localMediaDataList once,
 * initShowLocalMedia puts the first bucket in the grid and builds the album list, and album taps
 * are applied when the list's close animation ends. Navigation and results are reported by posting
 * values to LiveData fields (newFragment, sendSelected, showBucket), and selection is kept in
 * selectedHolder, which the preview screen also uses. The three animators exist only after
 * initBucket has run.
 */
package com.netease.ntunisdk.piclib.fragment;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.animation.ObjectAnimator;
import android.content.Intent;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.lifecycle.ViewModelProvider;
import androidx.recyclerview.widget.GridLayoutManager;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.netease.ntunisdk.piclib.Constant;
import com.netease.ntunisdk.piclib.adapter.BucketRecAdapter;
import com.netease.ntunisdk.piclib.adapter.SelNumBaseAdapter;
import com.netease.ntunisdk.piclib.adapter.ShowLocalRecAdapter;
import com.netease.ntunisdk.piclib.dataholder.MediaBucketEntity;
import com.netease.ntunisdk.piclib.dataholder.MediaInfoEntity;
import com.netease.ntunisdk.piclib.dataholder.SelectedHolder;
import com.netease.ntunisdk.piclib.dataholder.ViewModelPicLib;
import com.netease.ntunisdk.piclib.loader.MediaLoader;
import com.netease.ntunisdk.piclib.observer.AdapterRefreshObserver;
import com.netease.ntunisdk.piclib.utils.OtherUtils;
import com.netease.ntunisdk.piclib.utils.ResUtil;
import com.netease.ntunisdk.piclib.view.ChooseDialog;

public class ShowMediaFragment extends PicLibBaseFragment {
    private static final String TAG = "ShowMediaFragment";
    private final String theLayout = "fragment_us_show_media";

    /**
     * Request code for the external picker, derived from the tag's hash; the 0xFFFF mask keeps it
     * in 0..65535 even if Math.abs returns a negative value.
     */
    public static final int TO_OTHER = Math.abs(TAG.hashCode()) & 0xFFFF;

    private RecyclerView rvLocal;

    private RecyclerView rvBucket;
    private LinearLayout llChooseBucket;
    private TextView tvChosenBucket;
    private TextView tvPreview;
    private View vOriImage;
    private LinearLayout llOriImage;
    private Button btSend;
    private View vCover;
    private ImageView ivBucketShowFlag;
    private TextView tvCancel;
    private TextView tvOther;

    private ShowLocalRecAdapter adapterLocal;
    private ViewModelPicLib viewModelPicLib;
    private ObjectAnimator bucketAnimator;
    private ObjectAnimator coverAnimator;
    private ObjectAnimator bucketShowFlagAnimator;

    /**
     * Bucket chosen in the album list; it can differ from lastBucketPosition, the bucket shown in
     * the grid, until the close animation ends and the grid is reloaded.
     */
    private int currentBucketPosition;
    private int lastBucketPosition;
    /**
     * Pixel height given to the album list in initBucket; it is also the translation that slides
     * the list fully into view.
     */
    private int rvBucketHeight;
    /**
     * Last values reported by the three animators, so a show or hide that interrupts a running
     * animation starts from where the views are now.
     */
    private float currentTranslationY;
    private float currentAlpha;
    private float currentRotation;

    /**
     * Grid position of an unselected item that was opened in preview, or -1; onHiddenChanged uses
     * it to refresh that cell when this fragment is shown again.
     */
    private int clickPosition = -1;

    public static ShowMediaFragment newInstance() {
        return new ShowMediaFragment();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        Log.d(TAG, "onCreateView");
        View rootView = inflater.inflate(ResUtil.getLayoutId(getContext(), theLayout), container, false);

        rvLocal = rootView.findViewById(ResUtil.getIdId(getContext(), "rv_us_pic_lib_local_media"));

        rvBucket = rootView.findViewById(ResUtil.getIdId(getContext(), "rv_us_pic_lib_bucket"));
        llChooseBucket = rootView.findViewById(ResUtil.getIdId(getContext(), "ll_us_pic_lib_choose_bucket"));
        tvChosenBucket = rootView.findViewById(ResUtil.getIdId(getContext(), "tv_us_pic_lib_bucket_name_show"));
        tvPreview = rootView.findViewById(ResUtil.getIdId(getContext(), "tv_us_pic_lib_preview"));
        vOriImage = rootView.findViewById(ResUtil.getIdId(getContext(), "v_us_pic_lib_show_ori_image"));
        llOriImage = rootView.findViewById(ResUtil.getIdId(getContext(), "ll_us_pic_lib_switch_show_ori_image"));
        btSend = rootView.findViewById(ResUtil.getIdId(getContext(), "bt_us_pic_lib_show_send"));
        vCover = rootView.findViewById(ResUtil.getIdId(getContext(), "v_us_pic_lib_show_cover"));
        ivBucketShowFlag = rootView.findViewById(ResUtil.getIdId(getContext(), "iv_us_pic_lib_bucket_show_flag"));
        tvCancel = rootView.findViewById(ResUtil.getIdId(getContext(), "tv_us_pic_lib_show_cancel"));
        tvOther = rootView.findViewById(ResUtil.getIdId(getContext(), "tv_us_pic_lib_show_other"));

        // Scoped to the activity, so every fragment of the picker sees the same instance and
        // state.
        viewModelPicLib = new ViewModelProvider(getActivity(), Constant.VMPFactory).get(ViewModelPicLib.class);

        init();
        return rootView;
    }

    /**
     * When the fragment becomes visible again, the item last opened from the grid is redrawn and
     * re-registered with selectedHolder as UPDATE, so a selection made in preview shows here.
     * clickPosition is not reset, and the bounds check guards against the grid having changed
     * size.
     */
    @Override
    public void onHiddenChanged(boolean hidden) {
        super.onHiddenChanged(hidden);
        if (!hidden) {
            // 如果从预览过来的不是取消预览则在这里刷新选择item
            if (clickPosition >= 0 && clickPosition < adapterLocal.getItemCount()) {
                adapterLocal.notifyItemChanged(clickPosition);
                viewModelPicLib.selectedHolder.addAdapter(
                        adapterLocal.getData().get(clickPosition),
                        adapterLocal,
                        clickPosition,
                        adapterLocal.getCurrentDataTag(),
                        SelectedHolder.SelectedEntityState.UPDATE,
                        false);
            }
        }
    }

    private void init() {
        // The original-image switch is hidden when output is always original or the request is for
        // video; otherwise its selected state follows isOriImage.
        if (viewModelPicLib.mediaRequestOptions.outputOriImage || viewModelPicLib.mediaRequestOptions.type == Constant.MediaType.VIDEO) {
            llOriImage.setVisibility(View.GONE);
        } else {
            viewModelPicLib.isOriImage.observe(getViewLifecycleOwner(), isSelected -> {
                vOriImage.setSelected(isSelected);
            });
            llOriImage.setOnClickListener(v -> {
                Boolean isOriImage = viewModelPicLib.isOriImage.getValue();
                // Toggles the flag; a null value counts as true and becomes false, so the first
                // tap after a null sets false.
                viewModelPicLib.isOriImage.setValue(isOriImage != null && !isOriImage);
            });
        }
        rvLocal.setLayoutManager(new GridLayoutManager(getContext(), 4));

        adapterLocal = new ShowLocalRecAdapter(this
                , viewModelPicLib.screenWidthPixels
                , viewModelPicLib.mediaRequestOptions.supportCamera
                , viewModelPicLib.mediaRequestOptions.maxNum
                , viewModelPicLib.selectedHolder);

        adapterLocal.setOnItemTouchListener(new SelNumBaseAdapter.OnItemTouchListener() {
            @Override
            public void onItemClick(MediaInfoEntity item, int position) {
                Log.d(TAG, "onItemClick sel index: " + item.selectedIndex);
                // 点击相机item
                if (viewModelPicLib.mediaRequestOptions.supportCamera && position == 0) {
                    viewModelPicLib.newFragment.setValue(TakeMediaFragment.class.getName());
                } else {
                    // The preview list is the current selection, plus the tapped item when it is
                    // not selected. Example: selection [A, B], tap unselected C gives [A, B, C]
                    // with position 2; tap selected B gives [A, B] with position 1.
                    viewModelPicLib.previewMediaData.list.clear();
                    viewModelPicLib.previewMediaData.list.addAll(viewModelPicLib.selectedHolder.selectedList);
                    if (item.selectedIndex <= 0) {
                        clickPosition = position;
                        viewModelPicLib.previewMediaData.list.add(item);
                    } else {
                        clickPosition = -1;//取消选中就不存了
                    }
                    viewModelPicLib.previewMediaData.position = viewModelPicLib.previewMediaData.list.indexOf(item);
                    Log.d(TAG, "onItemClick position: " + viewModelPicLib.previewMediaData.position);
                    viewModelPicLib.newFragment.setValue(PreviewMediaFragment.class.getName());
                }
            }

            @Override
            public void onItemSelected(MediaInfoEntity item, ShowLocalRecAdapter adapter, int position) {
                // selectedIndex 0 means not selected, so the tap adds the item; any other value
                // removes it.
                if (item.selectedIndex == 0) {
                    viewModelPicLib.selectedHolder.addEntity(item, adapter, position, adapter.getCurrentDataTag(), SelectedHolder.SelectedEntityState.UPDATE);
                } else {
                    viewModelPicLib.selectedHolder.removeEntity(item);
                }
            }
        });

        rvLocal.setAdapter(adapterLocal);

        addObserver(new AdapterRefreshObserver(adapterLocal));

        viewModelPicLib.showBucket.observe(getViewLifecycleOwner(), showBucket -> {
            if (showBucket) {
                showBucket();
            } else {
                hideBucket();
            }
        });

        OtherUtils.cancelItemAnimator(rvLocal);

        // Media is loaded only when the shared list is empty, so a recreated view reuses buckets
        // already loaded. A null result leaves the grid unfilled.
        if (viewModelPicLib.localMediaDataList.size() == 0) {
            Log.d(TAG, "load local");
            MediaLoader loader = new MediaLoader(getContext());
            loader.loadMedia(viewModelPicLib.mediaRequestOptions.type
                    , ResUtil.getString(getContext(), "picedit_recent_projects")
                    , viewModelPicLib.mediaRequestOptions.supportGif
                    , localMediaDataList -> {
                        if (localMediaDataList == null) return;
                        viewModelPicLib.localMediaDataList = localMediaDataList;
                        initShowLocalMedia();
                    });
        } else {
            initShowLocalMedia();
        }

        int sendEnableBG = ResUtil.getDrawableId(getContext(), "ripple_us_picedit_default");
        int sendUnEnableBG = ResUtil.getDrawableId(getContext(), "shape_us_picedit_not_over");
        int sendOverBG = ResUtil.getDrawableId(getContext(), "shape_us_picedit_over");

        // Send shows the count once anything is selected: with three items the label is the send
        // string followed by "(3)". The empty state greys out both preview and send.
        viewModelPicLib.selectedHolder.observe(getViewLifecycleOwner(), selectedMediaList -> {
            if (selectedMediaList.size() == 0) {
                tvPreview.setTextColor(ResUtil.getColor(getContext(), "pic_lib_minor_color"));
                String send = ResUtil.getString(getContext(), "picedit_send");
                btSend.setText(send);
                btSend.setTextColor(ResUtil.getColor(getContext(), "pic_lib_white_alpha"));
                btSend.setBackgroundResource(sendUnEnableBG);
                tvPreview.setBackground(null);
            } else {
                tvPreview.setTextColor(ResUtil.getColor(getContext(), "pic_lib_main_color"));
                if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.LOLLIPOP) {
                    tvPreview.setBackgroundResource(sendEnableBG);
                }
                String send = ResUtil.getString(getContext(), "picedit_send");
                btSend.setText(send + "(" + selectedMediaList.size() + ")");
                btSend.setTextColor(ResUtil.getColor(getContext(), "pic_lib_white"));
                btSend.setBackgroundResource(sendOverBG);
            }
        });

        // A newly captured item is prepended to every bucket, each bucket's offset is raised by
        // one for the extra entry, and it is inserted in the grid just after the camera cell when
        // there is one.
        viewModelPicLib.notifyShowingDataUpdate.observe(getViewLifecycleOwner(), data -> {
            for (MediaBucketEntity entity : viewModelPicLib.localMediaDataList) {
                entity.mediaList.add(0, data);
                entity.offset++;
            }
            adapterLocal.getData().add((viewModelPicLib.mediaRequestOptions.supportCamera ? 1 : 0), data);
            // When the selection is already at maxNum the new item is only shown; otherwise it is
            // also added to the selection with state ADD.
            if (viewModelPicLib.selectedHolder.selectedList.size() >= viewModelPicLib.mediaRequestOptions.maxNum) {
                adapterLocal.notifyItemInserted((viewModelPicLib.mediaRequestOptions.supportCamera ? 1 : 0));
            } else {
                viewModelPicLib.selectedHolder.addEntity(
                        data,
                        adapterLocal,
                        (viewModelPicLib.mediaRequestOptions.supportCamera ? 1 : 0),
                        adapterLocal.getCurrentDataTag(),
                        SelectedHolder.SelectedEntityState.ADD);
            }
        });

        // Preview of the whole selection, starting at its first item; nothing happens when the
        // selection is empty.
        tvPreview.setOnClickListener(v -> {
            if (viewModelPicLib.selectedHolder.selectedList.size() <= 0) {
                return;
            }
            viewModelPicLib.previewMediaData.list.clear();
            viewModelPicLib.previewMediaData.list.addAll(viewModelPicLib.selectedHolder.selectedList);
            viewModelPicLib.previewMediaData.position = 0;
            viewModelPicLib.newFragment.setValue(PreviewMediaFragment.class.getName());
        });

        tvCancel.setOnClickListener(v -> viewModelPicLib.sendSelected.setValue(false));

        // Does nothing with an empty selection; otherwise the label switches to the sending text
        // before the send request is posted.
        btSend.setOnClickListener(v -> {
            if (viewModelPicLib.selectedHolder.selectedList.size() <= 0) {
                return;
            }
            String sending = ResUtil.getString(getContext(), "picedit_sending");
            btSend.setText(sending);
            viewModelPicLib.sendSelected.setValue(true);
        });

        // The external picker is offered only on KitKat and above and is hidden otherwise. With no
        // requested media type, a dialog lets the user choose image or video first.
        if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.KITKAT) {
            tvOther.setOnClickListener(v -> {
                if (viewModelPicLib.mediaRequestOptions.type == null) {
                    new ChooseDialog(getContext(), false, type -> {
                        if (type == ChooseDialog.ChooseClickListener.ClickType.IMAGE) {
                            toOther(Constant.MediaType.SINGLE_FRAME_IMAGE);
                        } else if (type == ChooseDialog.ChooseClickListener.ClickType.VIDEO) {
                            toOther(Constant.MediaType.VIDEO);
                        }
                    }).show();
                } else {
                    toOther(viewModelPicLib.mediaRequestOptions.type);
                }
            });
        } else {
            tvOther.setVisibility(View.GONE);
        }

    }

    /**
     * Opens a system content picker limited to video or to images; it is started from the
     * activity, so the result arrives there under TO_OTHER.
     */
    private void toOther(Constant.MediaType type) {
        Intent intent = new Intent(Intent.ACTION_GET_CONTENT);
        if (type == Constant.MediaType.VIDEO) {
            intent.setType("video/*");
        } else {
            intent.setType("image/*");
        }
        getActivity().startActivityForResult(intent, TO_OTHER);
    }

    /**
     * Bucket 0 is shown first, which requires localMediaDataList to be non-empty. The album list
     * is built only when that bucket has items, so with no media the animators are never created.
     */
    public void initShowLocalMedia() {
        Log.d(TAG, "initShowLocalMedia");
        adapterLocal.resetData(viewModelPicLib.localMediaDataList.get(0));
        if (viewModelPicLib.localMediaDataList.get(0).mediaList.size() > 0) {
            initBucket();
        }
    }

    /**
     * A list height other than 0 means the list was already set up, so the rest runs at most once
     * per view. Height is whole 90dp rows within two-thirds of the screen, capped by the bucket
     * count. Example: screen height 1920 and density 3 give max 1280 and rows of 270, so 4 rows;
     * with 6 buckets the height is 1080.
     */
    public void initBucket() {
        RelativeLayout.LayoutParams layoutParams = (RelativeLayout.LayoutParams) rvBucket.getLayoutParams();
        if (layoutParams.height != 0) return;
        int maxHeight = viewModelPicLib.screenHeightPixels / 3 * 2;
        float oneItemHeight = viewModelPicLib.density * 90;
        int fullItemNum = (int) (maxHeight / oneItemHeight);
        fullItemNum = Math.min(fullItemNum, viewModelPicLib.localMediaDataList.size());
        rvBucketHeight = (int) (oneItemHeight * fullItemNum);
        layoutParams.height = rvBucketHeight;
        // A negative top margin equal to the height places the list above its anchor, out of view;
        // below Lollipop it is offset down by 50dp, e.g. -1080 + 150 = -930.
        if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.LOLLIPOP) {
            layoutParams.setMargins(0, -rvBucketHeight, 0, 0);
        } else {
            layoutParams.setMargins(0, (int) (-rvBucketHeight + 50 * viewModelPicLib.density), 0, 0);
        }
        rvBucket.setLayoutParams(layoutParams);
        OtherUtils.cancelItemAnimator(rvBucket);
        rvBucket.setLayoutManager(new LinearLayoutManager(getContext()));

        // Start and end targets are set in showBucket and hideBucket; every animator records its
        // latest value through its update listener.
        bucketAnimator = ObjectAnimator.ofFloat(rvBucket, "translationY", 0);
        bucketAnimator.setDuration(300);
        bucketAnimator.addUpdateListener(animation -> currentTranslationY = (float) animation.getAnimatedValue());
        bucketAnimator.addListener(new AnimatorListenerAdapter() {
            @Override
            public void onAnimationStart(Animator animation) {
                // A translation of 0 at start means the list is fully closed and about to open, so
                // it is made visible first.
                if (currentTranslationY == 0) {
                    rvBucket.setVisibility(View.VISIBLE);
                }
            }

            @Override
            public void onAnimationEnd(Animator animation) {
                // Ending at 0 means the list is closed again, so it is hidden and any pending
                // bucket change is applied with the grid scrolled to the top. An animation
                // cancelled mid-way ends at a non-zero value and skips this.
                if (currentTranslationY == 0) {
                    rvBucket.setVisibility(View.GONE);
                    if (lastBucketPosition != currentBucketPosition) {
                        adapterLocal.resetData(viewModelPicLib.localMediaDataList.get(currentBucketPosition));
                        rvLocal.scrollToPosition(0);
                        lastBucketPosition = currentBucketPosition;
                    }
                }
            }
        });

        // Same start and end visibility handling as the list, keyed on the cover's alpha reaching
        // 0.
        coverAnimator = ObjectAnimator.ofFloat(vCover, "alpha", 0);
        coverAnimator.setDuration(300);
        coverAnimator.addUpdateListener(animation -> currentAlpha = (float) animation.getAnimatedValue());
        coverAnimator.addListener(new AnimatorListenerAdapter() {
            @Override
            public void onAnimationStart(Animator animation) {
                if (currentAlpha == 0) {
                    vCover.setVisibility(View.VISIBLE);
                }
            }

            @Override
            public void onAnimationEnd(Animator animation) {
                if (currentAlpha == 0) {
                    vCover.setVisibility(View.GONE);
                }
            }
        });

        // Rotates the arrow beside the album name to -180 when the list opens and back to 0 when
        // it closes.
        bucketShowFlagAnimator = ObjectAnimator.ofFloat(ivBucketShowFlag, "rotation", 0);
        bucketShowFlagAnimator.setDuration(300);
        bucketShowFlagAnimator.addUpdateListener(animation -> currentRotation = (float) animation.getAnimatedValue());

        // A tap on the cover closes the list when it is open or its state is still unset.
        vCover.setOnClickListener(v -> {
            Boolean show = viewModelPicLib.showBucket.getValue();
            if (show == null || show) {
                viewModelPicLib.showBucket.setValue(false);
            }
        });

        // Toggles the album list, treating an unset state as closed.
        llChooseBucket.setOnClickListener(v -> {
            Boolean show = viewModelPicLib.showBucket.getValue();
            if (show == null) show = false;
            viewModelPicLib.showBucket.setValue(!show);
        });

        // On an album tap only the chosen index and its name are updated, and the list is asked to
        // close if visible; the grid itself changes when the close animation ends.
        BucketRecAdapter adapterBucket = new BucketRecAdapter(this
                , viewModelPicLib.localMediaDataList
                , viewModelPicLib.screenWidthPixels / 4
                , position -> {
            currentBucketPosition = position;
            tvChosenBucket.setText(viewModelPicLib.localMediaDataList.get(currentBucketPosition).bucketName);
            if (rvBucket.getVisibility() == View.VISIBLE) {
                viewModelPicLib.showBucket.setValue(false);
            }
        });
        rvBucket.setAdapter(adapterBucket);
    }

    /**
     * A running animation is cancelled first, and the new run starts from the recorded values, so
     * reversing mid-way carries on from the current position. The targets are fully shown:
     * translation rvBucketHeight, alpha 1, rotation -180.
     */
    public void showBucket() {
        if (bucketAnimator.isRunning()) {
            bucketAnimator.cancel();
            coverAnimator.cancel();
            bucketShowFlagAnimator.cancel();
        }
        bucketAnimator.setFloatValues(currentTranslationY, rvBucketHeight);
        coverAnimator.setFloatValues(currentAlpha, 1f);
        bucketShowFlagAnimator.setFloatValues(currentRotation, -180);
        bucketAnimator.start();
        coverAnimator.start();
        bucketShowFlagAnimator.start();
    }

    /**
     * Mirror of showBucket, animating back to translation 0, alpha 0 and rotation 0; the end
     * listeners then hide the views.
     */
    public void hideBucket() {
        if (bucketAnimator.isRunning()) {
            bucketAnimator.cancel();
            coverAnimator.cancel();
            bucketShowFlagAnimator.cancel();
        }
        bucketAnimator.setFloatValues(currentTranslationY, 0);
        coverAnimator.setFloatValues(currentAlpha, 0);
        bucketShowFlagAnimator.setFloatValues(currentRotation, 0);
        bucketAnimator.start();
        coverAnimator.start();
        bucketShowFlagAnimator.start();
    }

    /**
     * The null checks cover a view in which initBucket never ran; running animators are cancelled
     * so they stop changing views after the fragment is destroyed.
     */
    @Override
    public void onDestroy() {
        if(bucketAnimator != null && bucketAnimator.isRunning()) {
            bucketAnimator.cancel();
        }
        if(coverAnimator != null && coverAnimator.isRunning()) {
            coverAnimator.cancel();
        }
        if(bucketShowFlagAnimator != null && bucketShowFlagAnimator.isRunning()) {
            bucketShowFlagAnimator.cancel();
        }
        super.onDestroy();
    }
}
