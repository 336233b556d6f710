/*
 * Drives the picture-library album screen through the PicLibTestBase helpers (open, shown, tile,
 * tick, number and the album activity) over media rows inserted with Device. The tests cover grid
 * order and bucket switching, numbering of ticked items up to the selection limit, the
 * original-image switch, and cancelling. They also cover files fetched from another app, camera
 * capture behind a permission request and a chooser dialog, and scaling of large images on send.
 * Results are read back from the grid's entities, from Robolectric's record of started activities,
 * from dialogs and toasts, and from the finished activity's result intent.
 */
package com.netease.ntunisdk.piclib;

import static android.Manifest.permission.CAMERA;
import static android.Manifest.permission.WRITE_EXTERNAL_STORAGE;
import static com.netease.ntunisdk.Device.view;
import static com.netease.ntunisdk.Device.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.provider.MediaStore;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.netease.ntunisdk.Device;
import com.netease.ntunisdk.piclib.dataholder.MediaInfoEntity;
import com.netease.ntunisdk.piclib.fragment.ShowMediaFragment;

import org.junit.Test;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

import java.io.InputStream;
import java.util.List;

public class AlbumTest extends PicLibTestBase {

    @Test
    public void gridShowsNewestFirstAndTheBucketListSwitchesIt() throws Exception {
        // The last argument orders the grid: the assertions expect 300, then 200, then 100,
        // whatever the folder.
        Uri old = Device.addImage("DCIM/Camera", "a.png", 40, 30, 100);
        Uri video = Device.addVideo("DCIM/Camera", "v.mp4", 200);
        Uri shot = Device.addImage("Pictures/Shots", "b.png", 40, 30, 300);
        open(null, 9, false, true, 3);
        assertEquals(shot, shown().get(0).uri);
        assertEquals(video, shown().get(1).uri);
        assertEquals(old, shown().get(2).uri);
        // Tile 1 is the video, and its overlay shows a duration rather than a tick number.
        assertEquals("00:02", ((TextView) view(tile(1), "tv_us_pic_lib_media_type_info")).getText().toString());
        // With no bucket chosen, the header shows the all-items label ("recent items").
        assertEquals("最近项目", ((TextView) view(album, "tv_us_pic_lib_bucket_name_show")).getText().toString());

        view(album, "ll_us_pic_lib_choose_bucket").performClick();
        RecyclerView buckets = view(album, "rv_us_pic_lib_bucket");
        // Waits until the list is visible and row 2 is bound; the test reads rows 1 and 2 only.
        waitFor(() -> buckets.getVisibility() == View.VISIBLE && buckets.findViewHolderForAdapterPosition(2) != null);
        assertEquals("Shots", ((TextView) view(buckets.findViewHolderForAdapterPosition(1).itemView, "tv_us_pic_lib_bucket_name")).getText().toString());
        View camera = buckets.findViewHolderForAdapterPosition(2).itemView;
        // Camera holds a.png and v.mp4, so its count is 2, while Shots holds only b.png.
        assertEquals("2", ((TextView) view(camera, "tv_us_pic_lib_bucket_count")).getText().toString());
        camera.performClick();
        // Choosing a bucket hides the list and filters the grid down to that folder's two items.
        waitFor(() -> buckets.getVisibility() == View.GONE && shown().size() == 2);
        assertEquals("Camera", ((TextView) view(album, "tv_us_pic_lib_bucket_name_show")).getText().toString());
        // Within Camera the video (200) is newer than a.png (100), so it comes first.
        assertEquals(video, shown().get(0).uri);
    }

    @Test
    public void tickingNumbersItemsUpToTheMaximumAndRenumbersOnUntick() throws Exception {
        for (int i = 0; i < 4; i++) {
            Device.addImage("DCIM", "p" + i + ".png", 40, 30, 100 + i);
        }
        // A limit of 3 with four images lets the fourth tick be refused.
        open("image", 3, false, true, 4);
        for (int position = 0; position < 4; position++) {
            tick(position);
        }
        // Ticks are numbered in tick order, so positions 0, 1 and 2 get 1, 2 and 3.
        assertEquals("1", number(0));
        assertEquals("3", number(2));
        // The fourth tick went past the limit of 3, so its item has no number.
        assertEquals("", number(3));
        Button send = view(album, "bt_us_pic_lib_show_send");
        assertEquals("发送(3)", send.getText().toString());

        // Unticking item 0 renumbers the rest: 2 becomes 1 and 3 becomes 2, and the send count
        // drops from 3 to 2.
        tick(0);
        assertEquals("", number(0));
        assertEquals("1", number(1));
        assertEquals("2", number(2));
        assertEquals("发送(2)", send.getText().toString());
    }

    @Test
    public void originalImageSwitchTogglesOnlyWhenOriginalsAreNotForced() throws Exception {
        Device.addImage("DCIM", "p.png", 40, 30, 100);
        // The fourth argument set to false leaves the original-image row visible; the second open
        // below sets it to true and the row is hidden.
        open("image", 9, false, false, 1);
        View switchRow = view(album, "ll_us_pic_lib_switch_show_ori_image");
        View mark = view(album, "v_us_pic_lib_show_ori_image");
        assertFalse(mark.isSelected());
        // Each tap on the row flips the selected state of the mark view, starting from unselected.
        switchRow.performClick();
        assertTrue(mark.isSelected());
        switchRow.performClick();
        assertFalse(mark.isSelected());

        open("image", 9, false, true, 1);
        assertEquals(View.GONE, view(album, "ll_us_pic_lib_switch_show_ori_image").getVisibility());
    }

    @Test
    public void cancelLeavesTheAlbum() throws Exception {
        Device.addImage("DCIM", "p.png", 40, 30, 100);
        open("image", 9, false, true, 1);
        view(album, "tv_us_pic_lib_show_cancel").performClick();
        assertTrue(album.isFinishing());
        // Cancelling finishes the activity with RESULT_CANCELED and no data.
        assertEquals(Activity.RESULT_CANCELED, shadowOf(album).getResultCode());
    }

    @Test
    public void anotherAppsFileIsAddedToTheGridAndTicked() throws Exception {
        Device.addImage("DCIM", "p.png", 40, 30, 100);
        // Dated 50, older than p.png, so if it were merely listed it would sort last; the
        // assertions below expect the added copy at position 0 instead.
        Uri picked = Device.addImage("Download", "picked.png", 40, 30, 50);
        open("image", 9, false, true, 2);
        view(album, "tv_us_pic_lib_show_other").performClick();
        // Tapping "other" must start a GET_CONTENT request with the TO_OTHER code; the test
        // answers it with the picked uri.
        ShadowActivity.IntentForResult request = shadowOf(album).getNextStartedActivityForResult();
        assertEquals(Intent.ACTION_GET_CONTENT, request.intent.getAction());
        assertEquals(ShowMediaFragment.TO_OTHER, request.requestCode);
        shadowOf(album).receiveResult(request.intent, Activity.RESULT_OK, new Intent().setData(picked));
        // The grid grows from 2 to 3 because the picked file is added as a new entry even though
        // it was already listed.
        waitFor(() -> shown().size() == 3);

        MediaInfoEntity added = shown().get(0);
        // The added entry points to a copy served by the library's own file provider, not to the
        // picked uri, and it is ticked as the first selection.
        assertEquals("com.netease.ntunisdk.piclib.OtherWayFileProvider", added.uri.getAuthority());
        assertEquals("png", added.suffix);
        assertEquals(1, added.selectedIndex);
    }

    @Test
    public void cameraTileAsksForTheCameraOffersImageOrVideoAndTicksTheCapture() throws Exception {
        PackageManager packageManager = Device.app().getPackageManager();
        // Declares a camera and registers a handler for both capture actions so that the capture
        // intents resolve under Robolectric.
        shadowOf(packageManager).setSystemFeature(PackageManager.FEATURE_CAMERA_ANY, true);
        for (String action : new String[]{MediaStore.ACTION_IMAGE_CAPTURE, MediaStore.ACTION_VIDEO_CAPTURE}) {
            ResolveInfo cameraApp = new ResolveInfo();
            cameraApp.activityInfo = new ActivityInfo();
            cameraApp.activityInfo.packageName = "com.example.camera";
            cameraApp.activityInfo.name = "Capture";
            shadowOf(packageManager).addResolveInfoForIntent(new Intent(action), cameraApp);
        }
        Device.addImage("DCIM", "p.png", 40, 30, 100);
        open(null, 9, true, true, 2);
        // The third open argument puts a camera tile, marked by a drawable resource id, at
        // position 0.
        assertTrue(shown().get(0).resId != 0);
        shadowOf(Device.app()).denyPermissions(CAMERA);
        tile(0).performClick();
        ShadowActivity.PermissionsRequest asked = shadowOf(album).getLastRequestedPermission();
        assertEquals(PicLibActivity.REQUEST_CAMERA, asked.requestCode);
        // Simulates the user granting the permission request that the tile tap raised.
        album.onRequestPermissionsResult(asked.requestCode, asked.requestedPermissions, new int[]{PackageManager.PERMISSION_GRANTED});
        AlertDialog choose = ShadowAlertDialog.getLatestAlertDialog();
        // Item 1 of the chooser is the video option ("record video"); item 0 is not checked.
        assertEquals("录像", shadowOf(choose).getItems()[1].toString());
        shadowOf(choose).clickOnItem(1);

        ShadowActivity.IntentForResult capture = shadowOf(album).getNextStartedActivityForResult();
        assertEquals(MediaStore.ACTION_VIDEO_CAPTURE, capture.intent.getAction());
        // The app supplies its own output uri in EXTRA_OUTPUT, and the test writes a video there
        // before replying.
        Uri output = capture.intent.getParcelableExtra(MediaStore.EXTRA_OUTPUT);
        Device.writeVideo(output);
        // The result carries no data intent, so the capture must be found through that output uri
        // alone.
        shadowOf(album).receiveResult(capture.intent, Activity.RESULT_OK, null);
        waitFor(() -> shown().size() == 3);
        // The capture lands at position 1, right after the camera tile, typed as video and ticked
        // as selection 1.
        assertEquals(output, shown().get(1).uri);
        assertEquals(Constant.MediaType.VIDEO, shown().get(1).mediaType);
        assertEquals(1, shown().get(1).selectedIndex);
    }

    @Test
    public void aCameraRefusedOnceBesideGrantedStorageGivesNoSettingsTip() throws Exception {
        Device.addImage("DCIM", "p.png", 40, 30, 100);
        open(null, 9, true, true, 1);
        shadowOf(Device.app()).denyPermissions(CAMERA);
        // A rationale of true means the camera was refused without "don't ask again", unlike a
        // permanent refusal.
        shadowOf(Device.app().getPackageManager()).setShouldShowRequestPermissionRationale(CAMERA, true);
        album.onRequestPermissionsResult(PicLibActivity.REQUEST_CAMERA_STORAGE, new String[]{CAMERA, WRITE_EXTERNAL_STORAGE},
                new int[]{PackageManager.PERMISSION_DENIED, PackageManager.PERMISSION_GRANTED});
        Device.idle();
        // A single refusal beside granted storage must show no toast sending the user to settings,
        // yet the album still closes.
        assertEquals(0, ShadowToast.shownToastCount());
        assertTrue(album.isFinishing());
    }

    @Test
    public void sendScalesImagesLargerThanTheScreenWhenOriginalsAreOff() throws Exception {
        Uri small = Device.addImage("DCIM", "small.png", 40, 30, 100);
        // 1600x2400 pixels is larger than the test screen; 40x30 is not. Dated 200, it sorts first
        // in the grid.
        Uri large = Device.addImage("DCIM", "large.png", 1600, 2400, 200);
        open("image", 9, false, false, 2);
        // tick(0) selects large as 1 and tick(1) selects small as 2.
        tick(0);
        tick(1);
        view(album, "bt_us_pic_lib_show_send").performClick();
        // Polled rather than asserted at once, because the activity is expected to finish only
        // after the images are prepared.
        waitFor(album::isFinishing);

        List<MediaInfoEntity> sent = shadowOf(album).getResultIntent().getParcelableArrayListExtra("result");
        // The result list keeps tick order: the small image is sent unchanged as selection 2.
        assertEquals(small, sent.get(1).uri);
        assertEquals(2, sent.get(1).selectedIndex);
        MediaInfoEntity scaled = sent.get(0);
        assertEquals(1, scaled.selectedIndex);
        // With originals off, the large image is replaced by a new, scaled file whose name carries
        // the thumbnail marker and whose width is below 1600.
        assertNotEquals(large, scaled.uri);
        assertTrue(scaled.name.contains("_uni_sdk_thumb"));
        try (InputStream in = Device.app().getContentResolver().openInputStream(scaled.uri)) {
            assertTrue(BitmapFactory.decodeStream(in).getWidth() < 1600);
        }
    }
}
