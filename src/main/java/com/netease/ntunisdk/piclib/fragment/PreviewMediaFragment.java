/*
 * Shows the media chosen for preview in a swipeable pager, with a horizontal thumbnail strip of
 * the current selection, and handles selecting, original-image switching, editing and sending. All
 * state lives in a ViewModelPicLib shared with the hosting activity: previewMediaData supplies the
 * pager list and start position, selectedHolder holds the selection, and isOriImage, sendSelected,
 * newFragment and targetEditEntity carry user choices out. The pager's page-change callback keeps
 * the selected-index badge and the strip marker in step, and a strip tap moves the pager back. The
 * pager adapter's media player is stopped on pause and destroyed with the view.
 */
package com.netease.ntunisdk.piclib.fragment;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.lifecycle.ViewModelProvider;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;
import androidx.viewpager2.widget.ViewPager2;

import com.netease.ntunisdk.piclib.Constant;
import com.netease.ntunisdk.piclib.adapter.PrevListAdapter;
import com.netease.ntunisdk.piclib.adapter.PrevPagerAdapter;
import com.netease.ntunisdk.piclib.adapter.SelNumBaseAdapter;
import com.netease.ntunisdk.piclib.adapter.ShowLocalRecAdapter;
import com.netease.ntunisdk.piclib.dataholder.MediaInfoEntity;
import com.netease.ntunisdk.piclib.dataholder.SelectedHolder;
import com.netease.ntunisdk.piclib.dataholder.ViewModelPicLib;
import com.netease.ntunisdk.piclib.observer.AdapterRefreshObserver;
import com.netease.ntunisdk.piclib.utils.OtherUtils;
import com.netease.ntunisdk.piclib.utils.ResUtil;

import java.util.ArrayList;
import java.util.List;

public class PreviewMediaFragment extends PicLibBaseFragment {

    /**
     * Layout name resolved at runtime through ResUtil rather than a generated resource id.
     */
    private final String theLayout = "fragment_us_preview_media";
    private TextView tvSelectedIndex;
    /**
     * Index into previewMediaData.list at which the pager opens; also picks the thumbnail marked
     * first.
     */
    private int initPosition;
    /**
     * Page currently shown, read by the edit and select-toggle handlers and kept current by
     * onPageSelected.
     */
    private int currentPagerPosition;
    private PrevPagerAdapter prevPagerAdapter;
    private PrevListAdapter prevListAdapter;
    private ViewModelPicLib viewModelPicLib;

    public static PreviewMediaFragment newInstance() {
        return new PreviewMediaFragment();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View v = inflater.inflate(ResUtil.getLayoutId(getContext(), theLayout), container, false);
        init(v);
        return v;
    }

    private void init(View v) {
        tvSelectedIndex = v.findViewById(ResUtil.getIdId(getContext(), "tv_us_pic_lib_preview_pager_selected_index"));
        FrameLayout flPagerSelected = v.findViewById(ResUtil.getIdId(getContext(), "fl_us_pic_lib_preview_pager_selected"));
        View oriImage = v.findViewById(ResUtil.getIdId(getContext(), "v_us_pic_lib_preview_ori_image"));
        View llSwitchOriImage = v.findViewById(ResUtil.getIdId(getContext(), "ll_us_pic_lib_preview_switch_ori_image"));
        Button sendButton = v.findViewById(ResUtil.getIdId(getContext(), "bt_us_pic_lib_preview_send"));
        TextView tvEdit = v.findViewById(ResUtil.getIdId(getContext(), "tv_us_pic_lib_edit"));
        ViewPager2 viewPager = v.findViewById(ResUtil.getIdId(getContext(), "vp_us_pic_lib_preview_pager"));
        RecyclerView rvList = v.findViewById(ResUtil.getIdId(getContext(), "rv_us_pic_lib_preview_list"));
        LinearLayout llBack = v.findViewById(ResUtil.getIdId(getContext(), "ll_us_pic_lib_preview_back"));
        RelativeLayout rlFunc = v.findViewById(ResUtil.getIdId(getContext(), "rl_us_pic_lib_preview_func"));
        RelativeLayout rlRvBottom = v.findViewById(ResUtil.getIdId(getContext(), "rv_us_pic_lib_preview_top"));
        RelativeLayout rvRvBg = v.findViewById(ResUtil.getIdId(getContext(), "rv_us_pic_lib_preview_bg"));
        View vFuncTop = v.findViewById(ResUtil.getIdId(getContext(), "v_us_pic_lib_preview_func_top"));
        FrameLayout flRv = v.findViewById(ResUtil.getIdId(getContext(), "fl_us_pic_lib_preview_rv_bg"));
        // Scoped to the activity, so this fragment and any other fragments of that activity see
        // the same selection and flags.
        viewModelPicLib = new ViewModelProvider(getActivity(), Constant.VMPFactory).get(ViewModelPicLib.class);
        viewModelPicLib.isOriImage.observe(getViewLifecycleOwner(), oriImage::setSelected);
        // The original-image switch is hidden when originals are already requested or the request
        // is for video.
        if (viewModelPicLib.mediaRequestOptions.outputOriImage || viewModelPicLib.mediaRequestOptions.type == Constant.MediaType.VIDEO) {
            llSwitchOriImage.setVisibility(View.GONE);
        } else {
            llSwitchOriImage.setOnClickListener(view -> {
                Boolean isOriImage = viewModelPicLib.isOriImage.getValue();
                // Flips true to false and false to true; a null value becomes false.
                viewModelPicLib.isOriImage.setValue(isOriImage != null && !isOriImage);
            });
        }
        initPosition = viewModelPicLib.previewMediaData.position;
        // Shows the strip at once for a non-empty selection; the selectedHolder observer keeps
        // this in step afterwards.
        if (viewModelPicLib.selectedHolder.selectedList.size() > 0) {
            flRv.setVisibility(View.VISIBLE);
            vFuncTop.setVisibility(View.INVISIBLE);
        }
        // Back posts false to sendSelected, whereas the send button posts true.
        llBack.setOnClickListener(view -> viewModelPicLib.sendSelected.setValue(false));
        sendButton.setOnClickListener(view -> {
            // Ignored with nothing selected; the label switches to the sending text before true is
            // posted.
            if (viewModelPicLib.selectedHolder.selectedList.size() <= 0) return;
            sendButton.setText(ResUtil.getString(getContext(), "picedit_sending"));
            viewModelPicLib.sendSelected.setValue(true);
        });
        tvEdit.setOnClickListener(view -> {
            // Videos are not editable. targetEditEntity is set before newFragment because setValue
            // can notify active observers synchronously, and they must find the item ready.
            MediaInfoEntity item = prevPagerAdapter.getData().get(currentPagerPosition);
            if (item.mediaType == Constant.MediaType.VIDEO) return;
            viewModelPicLib.targetEditEntity = item;
            viewModelPicLib.newFragment.setValue(EditMediaFragment.class.getName());
        });
        int noOver = ResUtil.getDrawableId(getContext(), "shape_us_picedit_not_over");
        int over = ResUtil.getDrawableId(getContext(), "shape_us_picedit_over");
        // Restyles the send button on every selection change; with three items selected the label
        // reads the send string followed by "(3)".
        viewModelPicLib.selectedHolder.observe(getViewLifecycleOwner(), selectedHolder -> {
            if (selectedHolder.size() > 0) {
                sendButton.setTextColor(ResUtil.getColor(getContext(), "pic_lib_white"));
                sendButton.setBackgroundResource(over);
                sendButton.setText(ResUtil.getString(getContext(), "picedit_send") + "(" + viewModelPicLib.selectedHolder.selectedList.size() + ")");
                if (flRv.getVisibility() != View.VISIBLE) {
                    flRv.setVisibility(View.VISIBLE);
                    vFuncTop.setVisibility(View.INVISIBLE);
                }
            } else {
                sendButton.setTextColor(ResUtil.getColor(getContext(), "pic_lib_white_alpha"));
                sendButton.setBackgroundResource(noOver);
                sendButton.setText(ResUtil.getString(getContext(), "picedit_send"));
                if (flRv.getVisibility() == View.VISIBLE) {
                    flRv.setVisibility(View.INVISIBLE);
                    vFuncTop.setVisibility(View.VISIBLE);
                }
            }
        });
        prevPagerAdapter = new PrevPagerAdapter(this, viewModelPicLib.previewMediaData.list);
        viewPager.setAdapter(prevPagerAdapter);
        // setCurrentItem is followed by a manual position assignment so the edit and toggle
        // handlers see the start page.
        viewPager.setCurrentItem(initPosition);
        currentPagerPosition = initPosition;
        // selectedIndex above zero means selected and doubles as the badge text; zero or less
        // leaves the badge blank.
        int selectedIndex = prevPagerAdapter.getData().get(initPosition).selectedIndex;
        updateSelectedState(selectedIndex > 0, String.valueOf(selectedIndex));
        viewPager.registerOnPageChangeCallback(new ViewPager2.OnPageChangeCallback() {
            @Override
            public void onPageSelected(int position) {
                super.onPageSelected(position);
                // Updates the badge, records the position, marks the matching thumbnail and
                // scrolls the strip to it only when the item is in the selection.
                int selectedIndex = prevPagerAdapter.getData().get(position).selectedIndex;
                updateSelectedState(selectedIndex > 0, String.valueOf(selectedIndex));
                currentPagerPosition = position;
                prevListAdapter.updateItem(prevPagerAdapter.getData().get(position));
                int index = prevListAdapter.getData().indexOf(prevPagerAdapter.getData().get(position));
                if (index >= 0) rvList.smoothScrollToPosition(index);
            }
        });
        // A tap on the page toggles the surrounding controls; the listener returns true when they
        // become visible and false when hidden, with a black background while hidden.
        prevPagerAdapter.setOnItemClickListener(() -> {
            if (rlFunc.getVisibility() == View.VISIBLE) {
                rlFunc.setVisibility(View.GONE);
                rlRvBottom.setVisibility(View.GONE);
                rvList.setVisibility(View.GONE);
                rvRvBg.setBackgroundColor(ResUtil.getColor(getContext(), "pic_lib_black"));
                return false;
            } else {
                rlFunc.setVisibility(View.VISIBLE);
                rlRvBottom.setVisibility(View.VISIBLE);
                rvList.setVisibility(View.VISIBLE);
                rvRvBg.setBackgroundColor(ResUtil.getColor(getContext(), "pic_lib_white"));
                return true;
            }
        });
        rvList.setLayoutManager(new LinearLayoutManager(getContext(), LinearLayoutManager.HORIZONTAL, false));
        OtherUtils.cancelItemAnimator(rvList);
        // A separate list holding the same entity objects as selectedList, with every strip marker
        // cleared first.
        List<MediaInfoEntity> list = new ArrayList<>(viewModelPicLib.selectedHolder.selectedList.size());
        for (MediaInfoEntity item : viewModelPicLib.selectedHolder.selectedList) {
            item.previewListSelected = false;
            list.add(item);
        }
        // The current page's item is the marked thumbnail, when the selected list holds it.
        int current = list.indexOf(prevPagerAdapter.getData().get(initPosition));
        if (current >= 0) {
            list.get(current).previewListSelected = true;
        }
        prevListAdapter = new PrevListAdapter(this, list, viewModelPicLib.selectedHolder);
        // Registers each strip entry with selectedHolder at its list index using the UPDATE state.
        for (int i = 0; i < list.size(); i++) {
            MediaInfoEntity data = list.get(i);
            viewModelPicLib.selectedHolder.addAdapter(data, prevListAdapter, i, prevListAdapter.getCurrentDataTag(), SelectedHolder.SelectedEntityState.UPDATE, false);
        }
        prevListAdapter.setOnItemTouchListener(new SelNumBaseAdapter.OnItemTouchListener() {
            @Override
            public void onItemSelected(MediaInfoEntity item, ShowLocalRecAdapter adapter, int position) {
                // do nothing
            }

            @Override
            public void onItemClick(MediaInfoEntity item, int position) {
                // Maps the tapped thumbnail back to its pager page; a tap on the page already
                // shown, or on an item absent from the pager list, does nothing.
                int index = prevPagerAdapter.getData().indexOf(item);
                if (currentPagerPosition != index && index >= 0) {
                    prevPagerAdapter.notifyItemChanged(index);
                    viewPager.setCurrentItem(index);
                }
            }
        });
        // Newly added entries land at the end of the strip, so it scrolls to the last position.
        prevListAdapter.setOnAddedListener(() -> rvList.smoothScrollToPosition(prevListAdapter.getItemCount() - 1));
        rvList.setAdapter(prevListAdapter);
        // Math.max falls back to the first thumbnail when the opening item is not selected
        // (current is -1).
        rvList.smoothScrollToPosition(Math.max(current, 0));
        // Registered through the base fragment so the strip adapter is refreshed by that observer.
        addObserver(new AdapterRefreshObserver(prevListAdapter));
        flPagerSelected.setOnClickListener(view -> {
            MediaInfoEntity item = prevPagerAdapter.getData().get(currentPagerPosition);
            // Toggles the shown item: selected items are removed, others are added with position
            // -1 and the ADD state.
            if (item.selectedIndex > 0) {
                viewModelPicLib.selectedHolder.removeEntity(item);
            } else {
                viewModelPicLib.selectedHolder.addEntity(item, prevListAdapter, -1, prevListAdapter.getCurrentDataTag(), SelectedHolder.SelectedEntityState.ADD);
            }
            // Reads selectedIndex after the holder call, so the badge shows whatever index the
            // holder left on the item.
            updateSelectedState(item.selectedIndex > 0, String.valueOf(item.selectedIndex));
        });
    }

    /**
     * Badge text is cleared when not selected, so a stale number never shows.
     */
    public void updateSelectedState(boolean selected, String msg) {
        tvSelectedIndex.setSelected(selected);
        tvSelectedIndex.setText(selected ? msg : "");
    }

    @Override
    public void onPause() {
        super.onPause();
        // Stops playback whenever the fragment leaves the foreground.
        prevPagerAdapter.stopMediaPlayer();
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        // Destroys the player together with the view that hosted it.
        prevPagerAdapter.destroyMediaPlayer();
    }
}
