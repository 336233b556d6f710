/*
 * Sets the device and SDK up in setUp and starts the album in open, which blocks until the grid is
 * filled. The other helpers read or click single tiles of that grid by adapter position. open must
 * run before shown, tile, tick or number, since they use the album and grid fields it sets.
 */
package com.netease.ntunisdk.piclib;

import static android.Manifest.permission.CAMERA;
import static android.Manifest.permission.READ_EXTERNAL_STORAGE;
import static android.Manifest.permission.WRITE_EXTERNAL_STORAGE;
import static com.netease.ntunisdk.Device.view;
import static com.netease.ntunisdk.Device.waitFor;

import android.content.Intent;
import android.view.View;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.netease.ntunisdk.Device;
import com.netease.ntunisdk.SdkPicEdit;
import com.netease.ntunisdk.base.SdkMgr;
import com.netease.ntunisdk.piclib.adapter.ShowLocalRecAdapter;
import com.netease.ntunisdk.piclib.dataholder.MediaInfoEntity;

import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.util.List;

/**
 * Starts PicLibActivity as SdkPicEdit does, on a device with the media store stand-in and every
 * permission granted, and reads the album grid.
 */
@RunWith(RobolectricTestRunner.class)
public abstract class PicLibTestBase {
    PicLibActivity album;
    RecyclerView grid;

    @Before
    public void setUp() {
        Device.prepare(CAMERA, READ_EXTERNAL_STORAGE, WRITE_EXTERNAL_STORAGE);
        SdkMgr.setInst(new SdkPicEdit(Device.app()));
    }

    /**
     * Waits until the adapter holds exactly items entries and the last one has a bound view
     * holder, so tile lookups of those positions find a view; for 3 items it waits on position 2.
     */
    void open(String type, int maxCount, boolean camera, boolean outputOriImage, int items) {
        Intent intent = new Intent(Device.app(), PicLibActivity.class)
                .putExtra("method_id", "openAlbum")
                .putExtra("media_type", type)
                .putExtra("max_count", maxCount)
                .putExtra("support_camera", camera)
                .putExtra("outputOriImage", outputOriImage);
        album = Robolectric.buildActivity(PicLibActivity.class, intent).setup().get();
        grid = view(album, "rv_us_pic_lib_local_media");
        waitFor(() -> grid.getAdapter() != null && grid.getAdapter().getItemCount() == items
                && grid.findViewHolderForAdapterPosition(items - 1) != null);
    }

    List<MediaInfoEntity> shown() {
        return ((ShowLocalRecAdapter) grid.getAdapter()).getData();
    }

    View tile(int position) {
        return grid.findViewHolderForAdapterPosition(position).itemView;
    }

    /**
     * Clicks the tile's selection area, not the tile body, which opens the preview instead. The
     * idle lets the numbers update before they are read.
     */
    void tick(int position) {
        view(tile(position), "fl_us_pic_lib_media_selected_click").performClick();
        Device.idle();
    }

    String number(int position) {
        return ((TextView) view(tile(position), "tv_us_pic_lib_media_selected_index")).getText().toString();
    }

}
