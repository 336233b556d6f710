/*
 * Drives the album's preview through PicLibTestBase: opening the album, ticking or tapping tiles,
 * then polling until the pager shows. The tests check that the pager, the strip of selected items,
 * the selection badge and the send button stay in step. They also check that a send returns the
 * selection as the activity result and that a video page plays through a SurfaceView.
 */
package com.netease.ntunisdk.piclib;

import static com.netease.ntunisdk.Device.view;
import static com.netease.ntunisdk.Device.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.media.MediaPlayer;
import android.net.Uri;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;
import androidx.viewpager2.widget.ViewPager2;

import com.netease.ntunisdk.Device;
import com.netease.ntunisdk.piclib.dataholder.MediaInfoEntity;

import org.junit.Test;
import org.robolectric.shadows.ShadowMediaPlayer;

import java.util.ArrayList;
import java.util.List;

public class PreviewTest extends PicLibTestBase {
    private ViewPager2 pager;
    private RecyclerView strip;

    /**
     * Looks the views up again on each poll because they may not exist until the preview opens;
     * pager and strip are filled in as a side effect for the test to use.
     */
    private void waitForPreview() {
        waitFor(() -> {
            pager = view(album, "vp_us_pic_lib_preview_pager");
            strip = view(album, "rv_us_pic_lib_preview_list");
            return pager != null && pager.isShown();
        });
    }

    private String badge() {
        return ((TextView) view(album, "tv_us_pic_lib_preview_pager_selected_index")).getText().toString();
    }

    private boolean highlighted(int position) {
        return view(strip.findViewHolderForAdapterPosition(position).itemView, "v_us_pic_lib_preview_list_bg").getVisibility() == View.VISIBLE;
    }

    @Test
    public void pagesTheStripAndTheBadgeFollowEachOther() throws Exception {
        for (int i = 0; i < 3; i++) {
            Device.addImage("DCIM", "p" + i + ".png", 40, 30, 100 + i);
        }
        open("image", 9, false, true, 3);
        tick(0);
        tick(1);
        // With the first two tiles ticked, the preview button shows just the selection: page 0
        // carries badge 1 and strip item 0 is highlighted.
        view(album, "tv_us_pic_lib_preview").performClick();
        waitForPreview();
        waitFor(() -> strip.findViewHolderForAdapterPosition(1) != null);
        assertEquals("1", badge());
        assertTrue(highlighted(0));

        // Paging to item 1 moves both the badge and the strip highlight with it.
        pager.setCurrentItem(1);
        Device.idle();
        assertEquals("2", badge());
        assertTrue(highlighted(1));
        assertFalse(highlighted(0));

        // Tapping strip item 0 sends the pager back to page 0.
        view(strip.findViewHolderForAdapterPosition(0).itemView, "iv_us_pic_lib_preview_list_show").performClick();
        Device.idle();
        assertEquals(0, pager.getCurrentItem());

        // Both views are fetched before the clicks. The badge click deselects page 0 and removes
        // its strip item, so the later tap on that stale strip view must do nothing: the strip
        // drops to 1 and send counts 1.
        View badgeButton = view(album, "fl_us_pic_lib_preview_pager_selected");
        View leaving = view(strip.findViewHolderForAdapterPosition(0).itemView, "iv_us_pic_lib_preview_list_show");
        badgeButton.performClick();
        leaving.performClick();
        Device.idle();
        assertEquals("", badge());
        assertEquals(1, strip.getAdapter().getItemCount());
        assertEquals("发送(1)", ((Button) view(album, "bt_us_pic_lib_preview_send")).getText().toString());
        // Selecting again puts the item last in order, so its badge reads 2 behind the other
        // item's 1.
        badgeButton.performClick();
        Device.idle();
        assertEquals("2", badge());
        assertEquals(2, strip.getAdapter().getItemCount());

        // Back closes the preview and the grid shows the new order: tile 0 is number 2, tile 1
        // number 1.
        view(album, "ll_us_pic_lib_preview_back").performClick();
        Device.idle();
        assertFalse(pager.isShown());
        assertEquals("2", number(0));
        assertEquals("1", number(1));
    }

    @Test
    public void tappingAnItemPreviewsItAndSendSendsTheSelection() throws Exception {
        Device.addImage("DCIM", "p0.png", 40, 30, 100);
        Uri newest = Device.addImage("DCIM", "p1.png", 40, 30, 200);
        open("image", 9, false, true, 2);
        // Tapping a tile body previews just that item, unselected, so the badge is blank.
        tile(1).performClick();
        waitForPreview();
        assertEquals(1, pager.getAdapter().getItemCount());
        assertEquals("", badge());
        // tick(0) acts on the grid behind the preview; the single sent item is the newer picture,
        // so grid position 0 holds it.
        tick(0);
        view(album, "bt_us_pic_lib_preview_send").performClick();
        waitFor(album::isFinishing);
        List<MediaInfoEntity> sent = shadowOf(album).getResultIntent().getParcelableArrayListExtra("result");
        assertEquals(1, sent.size());
        assertEquals(newest, sent.get(0).uri);
    }

    @Test
    public void aVideoPagePlaysWhenItsPlayButtonIsTappedAndDoesNotOpenTheEditor() throws Exception {
        // Records each MediaPlayer as it is made; EMULATE makes calls in a wrong state behave like
        // a real player instead of failing in the shadow.
        List<MediaPlayer> players = new ArrayList<>();
        ShadowMediaPlayer.setCreateListener((player, shadow) -> {
            shadow.setInvalidStateBehavior(ShadowMediaPlayer.InvalidStateBehavior.EMULATE);
            players.add(player);
        });
        Device.addVideo("DCIM", "v.mp4", 100);
        // A null media_type lists video too, so the lone video is tile 0.
        open(null, 9, false, true, 1);
        tile(0).performClick();
        waitForPreview();
        waitFor(() -> view(album, "iv_us_pic_lib_preview_video_play") != null);
        View play = view(album, "iv_us_pic_lib_preview_video_play");
        assertTrue(play.isShown());
        // Edit on a video page must not open the image editor, whose view would then be found.
        view(album, "tv_us_pic_lib_edit").performClick();
        Device.idle();
        assertNull(view(album, "miv_us_pic_lib_edit_image_recreate"));
        play.performClick();
        SurfaceView surface = view(album, "sv_us_pic_lib_preview_pager_player");
        assertEquals(View.VISIBLE, surface.getVisibility());
        assertEquals(View.GONE, play.getVisibility());
        // Robolectric makes no real surface, so surfaceCreated is fired by hand on each registered
        // callback before playback can start.
        for (SurfaceHolder.Callback callback : shadowOf(surface).getFakeSurfaceHolder().getCallbacks()) {
            callback.surfaceCreated(surface.getHolder());
        }
        waitFor(() -> players.get(0).isPlaying());

        // The surface goes when the app goes to the background, and comes back with it.
        for (SurfaceHolder.Callback callback : new ArrayList<>(shadowOf(surface).getFakeSurfaceHolder().getCallbacks())) {
            callback.surfaceDestroyed(surface.getHolder());
        }
        for (SurfaceHolder.Callback callback : new ArrayList<>(shadowOf(surface).getFakeSurfaceHolder().getCallbacks())) {
            callback.surfaceCreated(surface.getHolder());
        }
        Device.idle();
        // After the surface is destroyed and made again, the play button is back on screen.
        assertTrue(play.isShown());
    }
}
