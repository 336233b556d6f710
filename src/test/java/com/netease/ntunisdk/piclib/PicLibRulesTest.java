/*
 * Checks single rules of the picture library under Robolectric, each test building its own data
 * through the Device helpers. The rules covered are selection limits in SelectedHolder, the
 * MediaRequestOptions that PicLibActivity builds from intent extras, and which store rows
 * MediaLoader lists. The rest cover how a Task reports failure and cancel, a MediaInfoEntity's
 * Parcel round trip, the free-space check in OtherUtils.createMediaUri, and how BitmapCache moves
 * bitmaps between memory, disk and its shared instance.
 */
package com.netease.ntunisdk.piclib;

import static com.netease.ntunisdk.Device.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.content.ContentValues;
import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Environment;
import android.os.Parcel;
import android.provider.MediaStore;

import androidx.lifecycle.ViewModelProvider;

import com.netease.ntunisdk.Device;
import com.netease.ntunisdk.SdkPicEdit;
import com.netease.ntunisdk.base.SdkMgr;
import com.netease.ntunisdk.piclib.dataholder.MediaBucketEntity;
import com.netease.ntunisdk.piclib.dataholder.MediaInfoEntity;
import com.netease.ntunisdk.piclib.dataholder.MediaRequestOptions;
import com.netease.ntunisdk.piclib.dataholder.SelectedHolder;
import com.netease.ntunisdk.piclib.dataholder.ViewModelPicLib;
import com.netease.ntunisdk.piclib.loader.MediaLoader;
import com.netease.ntunisdk.piclib.thread.Task;
import com.netease.ntunisdk.piclib.thread.TaskExecutor;
import com.netease.ntunisdk.piclib.utils.BitmapCache;
import com.netease.ntunisdk.piclib.utils.OtherUtils;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowStatFs;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class PicLibRulesTest {

    @Before
    public void setUp() {
        Device.prepare();
    }

    private static MediaInfoEntity entity() {
        return new MediaInfoEntity();
    }

    @Test
    public void selectionStopsAtItsSizeOrReplacesASinglePick() {
        MediaInfoEntity a = entity();
        MediaInfoEntity b = entity();
        MediaInfoEntity c = entity();
        SelectedHolder two = new SelectedHolder(2);
        // Adding three items to a holder of size two keeps a and b; c is turned away and its
        // selectedIndex stays 0, the value an unselected item carries.
        for (MediaInfoEntity item : new MediaInfoEntity[]{a, b, c}) {
            two.addEntity(item, null, 0, "tag", SelectedHolder.SelectedEntityState.UPDATE);
        }
        assertEquals(2, two.selectedList.size());
        assertEquals(0, c.selectedIndex);
        // Removing c, which was never held, changes nothing; removing a clears its index and
        // renumbers b down to 1.
        two.removeEntity(c);
        two.removeEntity(a);
        assertEquals(0, a.selectedIndex);
        assertEquals(1, b.selectedIndex);

        // With size one a second pick replaces the first instead of being refused: a drops back to
        // 0 and c takes index 1.
        SelectedHolder one = new SelectedHolder(1);
        one.addEntity(a, null, 0, "tag", SelectedHolder.SelectedEntityState.UPDATE);
        one.addEntity(c, null, 0, "tag", SelectedHolder.SelectedEntityState.UPDATE);
        assertEquals(0, a.selectedIndex);
        assertEquals(1, c.selectedIndex);
        assertEquals(1, one.selectedList.size());
    }

    /**
     * Starts the album through openAlbum with the given extras. Asking ViewModelProvider for
     * ViewModelPicLib on the same activity gives back the instance that activity holds, so these
     * are the options it parsed.
     */
    private static MediaRequestOptions options(Intent intent) {
        SdkMgr.setInst(new SdkPicEdit(Device.app()));
        intent.setClass(Device.app(), PicLibActivity.class).putExtra("method_id", "openAlbum");
        PicLibActivity activity = Robolectric.buildActivity(PicLibActivity.class, intent).setup().get();
        return new ViewModelProvider(activity, Constant.VMPFactory).get(ViewModelPicLib.class).mediaRequestOptions;
    }

    @Test
    public void requestOptionsFollowTheIntent() {
        // selectTogether overrides media_type. The type ends null, which lists images and video
        // alike, max_count 12 is held to 9, and original output is on though outputOriImage was
        // not passed.
        MediaRequestOptions together = options(new Intent().putExtra("media_type", "image").putExtra("max_count", 12)
                .putExtra("selectTogether", true));
        assertNull(together.type);
        assertEquals(9, together.maxNum);
        assertTrue(together.outputOriImage);
        // singleSelected holds max_count 5 down to 1, and support_camera passed as true still ends
        // false.
        MediaRequestOptions single = options(new Intent().putExtra("media_type", "video").putExtra("max_count", 5)
                .putExtra("singleSelected", true).putExtra("support_camera", true));
        assertEquals(Constant.MediaType.VIDEO, single.type);
        assertEquals(1, single.maxNum);
        assertFalse(single.supportCamera);
    }

    /**
     * Runs one loadMedia for the type under the name "recent", blocks until the callback delivers,
     * and returns the media of the first bucket it gave.
     */
    private static List<MediaInfoEntity> load(Constant.MediaType type, boolean supportGif) {
        List<List<MediaBucketEntity>> result = new ArrayList<>();
        new MediaLoader(Device.app()).loadMedia(type, "recent", supportGif, result::add);
        waitFor(() -> !result.isEmpty());
        return result.get(0).get(0).mediaList;
    }

    @Test
    public void theAlbumListsOnlySupportedNonEmptyMedia() throws Exception {
        // Five rows go into the store: a PNG, a GIF, a video, a PNG row with no bytes written
        // behind it, and an image row named notes.txt with no MIME type.
        Uri picture = Device.addImage("DCIM", "a.png", 8, 8, 100);
        ContentValues gif = new ContentValues();
        gif.put(MediaStore.MediaColumns.DISPLAY_NAME, "g.gif");
        gif.put(MediaStore.MediaColumns.MIME_TYPE, "image/gif");
        Uri gifUri = Device.app().getContentResolver().insert(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, gif);
        Device.writePicture(Device.app().getContentResolver().openOutputStream(gifUri), 8, 8, 0xFF000000);
        Uri video = Device.addVideo("DCIM", "v.mp4", 300);
        ContentValues empty = new ContentValues();
        empty.put(MediaStore.MediaColumns.DISPLAY_NAME, "empty.png");
        Device.app().getContentResolver().insert(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, empty);
        ContentValues text = new ContentValues();
        text.put(MediaStore.MediaColumns.DISPLAY_NAME, "notes.txt");
        Device.writePicture(Device.app().getContentResolver().openOutputStream(
                Device.app().getContentResolver().insert(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, text)), 8, 8, 0);

        // Without GIF support the image list holds only the PNG. With GIF support and no type it
        // holds PNG, GIF and video, so the empty row and notes.txt are left out both times.
        List<MediaInfoEntity> images = load(Constant.MediaType.SINGLE_FRAME_IMAGE, false);
        assertEquals(1, images.size());
        assertEquals(picture, images.get(0).uri);
        assertEquals(3, load(null, true).size());
        List<MediaInfoEntity> videos = load(Constant.MediaType.VIDEO, false);
        assertEquals(1, videos.size());
        assertEquals(video, videos.get(0).uri);
        assertEquals(2000, videos.get(0).duration);
    }

    @Test
    public void tasksReportFailureAndCancelOnTheMainThreadOnce() {
        List<String> events = new ArrayList<>();
        class Recording extends Task<String> {
            final Exception failure;

            Recording(Exception failure) {
                this.failure = failure;
            }

            @Override
            public String doInBackground() throws Throwable {
                events.add("run");
                throw failure;
            }

            @Override
            public void onSuccess(String result) {
                events.add("success");
            }

            @Override
            public void onFailure(Throwable throwable) {
                events.add("failure " + throwable.getMessage());
            }

            @Override
            public void onCancel() {
                events.add("cancel");
            }

            @Override
            protected void onDone() {
                super.onDone();
                events.add("done");
            }
        }
        // A task whose doInBackground throws gets onFailure with the exception's message and then
        // onDone, and never onSuccess.
        TaskExecutor.execute(TaskExecutor.ExecType.STANDARD, new Recording(new IllegalStateException("broken")));
        waitFor(() -> events.contains("done"));
        assertEquals(List.of("run", "failure broken", "done"), events);

        events.clear();
        // Cancelling twice before execute must give one onCancel, no run and one onDone;
        // Device.idle before the check lets any queued second report arrive so it would be
        // counted.
        Recording cancelled = new Recording(null);
        cancelled.cancel();
        cancelled.cancel();
        TaskExecutor.execute(TaskExecutor.ExecType.STANDARD, cancelled);
        waitFor(() -> events.contains("done"));
        Device.idle();
        assertEquals(List.of("cancel", "done"), events);
    }

    @Test
    public void anEntityKeepsItsMediaTypeThroughAParcel() {
        MediaInfoEntity video = entity();
        video.mediaType = Constant.MediaType.VIDEO;
        video.mediaTypeString = "video";
        // setDataPosition(0) rewinds the parcel, because writing leaves the position at the end
        // and createFromParcel reads on from the current position.
        Parcel parcel = Parcel.obtain();
        video.writeToParcel(parcel, 0);
        parcel.setDataPosition(0);
        MediaInfoEntity back = MediaInfoEntity.CREATOR.createFromParcel(parcel);
        assertEquals(Constant.MediaType.VIDEO, back.mediaType);
        assertEquals("video", back.mediaTypeString);
    }

    @Test
    public void noNewMediaIsMadeWithLessThanTwentyMegabytesFree() {
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        // ShadowStatFs gives 100 available blocks of 4096 bytes, about 0.4 MB, well under the 20
        // MB in the test's name, so createMediaUri must return null and show the shortage toast.
        ShadowStatFs.registerStats(Environment.getDataDirectory(), 100000, 100, 100);
        assertNull(OtherUtils.createMediaUri(activity, "x.jpeg", Constant.MediaType.SINGLE_FRAME_IMAGE, false, null));
        Device.idle();
        assertEquals("设备空间不足", ShadowToast.getTextOfLatestToast());
    }

    /**
     * Eight megabytes, so a second one evicts the first from the 10 MB memory cache.
     */
    private static Bitmap large(int color) {
        Bitmap bitmap = Bitmap.createBitmap(1000, 2000, Bitmap.Config.ARGB_8888);
        bitmap.eraseColor(color);
        return bitmap;
    }

    @Test
    public void thumbnailsEvictedFromMemoryAreReadBackFromDiskAndRemovedOnesAreGone() {
        // Each bitmap is 1000 × 2000 × 4 bytes = 8,000,000 bytes, so adding next pushes frame out
        // of memory and get has to decode frame from its disk copy. The red channel is checked
        // with a tolerance of 8 to allow for that round trip.
        BitmapCache cache = new BitmapCache(Device.app());
        cache.addBitmap("frame", large(0xFFE53935));
        cache.addBitmap("next", large(0xFF1E88E5));
        Bitmap back = cache.get("frame");
        assertEquals(1000, back.getWidth());
        assertEquals(0xE5, (back.getPixel(5, 5) >> 16) & 0xFF, 8);
        // removeBitmap must drop next from memory and disk alike, as get finds it in neither.
        cache.removeBitmap("next");
        assertNull(cache.get("next"));
        // A second release must not throw, and a released cache serves nothing, not even what was
        // on disk.
        cache.release();
        cache.release();
        assertNull(cache.get("frame"));
    }

    @Test
    public void withoutItsDiskCacheTheSharedCacheServesFromMemory() throws Exception {
        // Releasing the shared instance first makes the next getBitmapCache build a new one, which
        // meets the blocked folder.
        BitmapCache.getBitmapCache(Device.app()).release();
        File cacheDir = new File(Device.app().getFilesDir(), "pic_edit_cache");
        cacheDir.delete();
        // A plain file sitting where the pic_edit_cache folder would go keeps the disk cache from
        // being made.
        assertTrue(cacheDir.createNewFile());
        Bitmap frame = large(0xFFE53935);
        BitmapCache.getBitmapCache(Device.app()).addBitmap("frame", frame);
        // assertSame shows the bitmap came from memory as the very object stored.
        assertSame(frame, BitmapCache.getBitmapCache(Device.app()).get("frame"));
        BitmapCache.getBitmapCache(Device.app()).addBitmap("next", large(0xFF1E88E5));
        // next evicts frame from memory, and with no disk cache there is no copy to read back.
        assertNull(BitmapCache.getBitmapCache(Device.app()).get("frame"));
        BitmapCache.getBitmapCache(Device.app()).release();
    }
}
