/*
 * Exercises the picture editor that the album preview opens: drawing, mosaic, undo, cropping,
 * text, pinch and pan, save failure, and cancel. openEditor inserts one image, ticks it, opens the
 * preview and then the editor, and stores both the source uri and the editor's MatrixImageView, so
 * every test calls it first. Gestures are built as MotionEvents and dispatched straight to that
 * view. saved() presses complete and decodes the new album entry, so that contains and bounds can
 * look for drawn colours in its pixels.
 */
package com.netease.ntunisdk.piclib;

import static com.netease.ntunisdk.Device.view;
import static com.netease.ntunisdk.Device.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Matrix;
import android.graphics.drawable.BitmapDrawable;
import android.database.Cursor;
import android.net.Uri;
import android.os.Environment;
import android.os.SystemClock;
import android.provider.MediaStore;
import android.view.MotionEvent;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.RadioButton;

import com.netease.ntunisdk.Device;
import com.netease.ntunisdk.piclib.dataholder.MediaInfoEntity;
import com.netease.ntunisdk.piclib.utils.ResUtil;
import com.netease.ntunisdk.piclib.view.MatrixImageView;
import com.netease.ntunisdk.piclib.view.TextEditDialog;

import org.junit.Test;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowStatFs;
import org.robolectric.shadows.ShadowToast;

import java.io.InputStream;

/**
 * Fixes the screen at 360x640 dp at xxhdpi (3x), which is 1080x1920 pixels, so view sizes and
 * pixel-distance gestures stay stable.
 */
@Config(qualifiers = "w360dp-h640dp-xxhdpi")
public class EditorTest extends PicLibTestBase {
    /**
     * Uri of the source image; saved() checks that the saved copy has a different uri.
     */
    private Uri original;
    /**
     * Assigned inside the waitFor condition in openEditor once the view exists and has a drawable.
     */
    private MatrixImageView image;

    private void openEditor() throws Exception {
        openEditor(200, 150);
    }

    private void openEditor(int width, int height) throws Exception {
        // The only image in the album, so tick(0) below selects it as selection 1.
        original = Device.addImage("DCIM", "e.png", width, height, 100);
        open("image", 9, false, true, 1);
        tick(0);
        view(album, "tv_us_pic_lib_preview").performClick();
        // The edit button exists only once the preview is showing, so the test polls for it.
        waitFor(() -> view(album, "tv_us_pic_lib_edit") != null);
        view(album, "tv_us_pic_lib_edit").performClick();
        waitFor(() -> (image = view(album, "miv_us_pic_lib_edit_image_recreate")) != null && image.getDrawable() != null);
        Device.idle();
        Device.idle();
    }

    private void click(String idName) {
        view(album, idName).performClick();
        // Lets work posted by the click run before the next assertion.
        Device.idle();
    }

    private void touch(int action, float x, float y) {
        long now = SystemClock.uptimeMillis();
        // Down time and event time are the same and the meta state is 0; only the action and
        // position vary.
        image.dispatchTouchEvent(MotionEvent.obtain(now, now, action, x, y, 0));
    }

    /**
     * A one-finger drag from the view's centre.
     */
    private void stroke(float dx, float dy) {
        // Starts at the view's centre, moves half-way, then the full distance, and lifts there;
        // for example, stroke(200, 0) ends 200 px right of the centre.
        float x = image.getWidth() / 2f;
        float y = image.getHeight() / 2f;
        touch(MotionEvent.ACTION_DOWN, x, y);
        touch(MotionEvent.ACTION_MOVE, x + dx / 2, y + dy / 2);
        touch(MotionEvent.ACTION_MOVE, x + dx, y + dy);
        touch(MotionEvent.ACTION_UP, x + dx, y + dy);
    }

    private Bitmap saved() throws Exception {
        click("bt_us_pic_lib_edit_complete");
        // Saving adds a newer album entry, so the grid goes from 1 to 2 items with the copy first,
        // ticked as 2 after the original's 1.
        waitFor(() -> shown().size() == 2);
        MediaInfoEntity copy = shown().get(0);
        assertNotEquals(original, copy.uri);
        assertEquals(2, copy.selectedIndex);
        // A successful save closes the editor.
        assertFalse(image.isShown());
        try (InputStream in = Device.app().getContentResolver().openInputStream(copy.uri)) {
            return BitmapFactory.decodeStream(in);
        }
    }

    private static boolean contains(Bitmap bitmap, int red, int green, int blue) {
        for (int y = 0; y < bitmap.getHeight(); y++) {
            for (int x = 0; x < bitmap.getWidth(); x++) {
                int pixel = bitmap.getPixel(x, y);
                // Red is bits 16 to 23, green 8 to 15 and blue 0 to 7; alpha is ignored. A pixel
                // matches when each channel is within 39 of the target.
                if (Math.abs(((pixel >> 16) & 0xFF) - red) < 40 && Math.abs(((pixel >> 8) & 0xFF) - green) < 40
                        && Math.abs((pixel & 0xFF) - blue) < 40) {
                    return true;
                }
            }
        }
        return false;
    }

    @Test
    public void drawingUndoingCroppingAndSavingMakeANewTickedAlbumImage() throws Exception {
        openEditor();
        // The bitmap before saving, kept to compare sizes after the crop.
        Bitmap edited = ((BitmapDrawable) image.getDrawable()).getBitmap();
        ImageView revoke = view(album, "iv_us_pic_lib_edit_revoke");
        click("iv_us_pic_lib_edit_command_graffiti");
        assertEquals(View.VISIBLE, view(album, "draw_colors").getVisibility());
        ((RadioButton) view(album, "rb_us_pic_edit_snapshot_red")).setChecked(true);
        stroke(200, 0);
        // The undo button is fully opaque while there is history and dims to 0.6 once the history
        // is empty.
        assertEquals(1f, revoke.getAlpha(), 0);
        revoke.performClick();
        assertTrue(image.isHistoryEmpty());
        assertEquals(0.6f, revoke.getAlpha(), 0.01);
        // Drawn again after the undo so that a red line survives into the saved copy.
        stroke(200, 0);

        click("iv_us_pic_lib_edit_command_mosaic");
        // Mosaic hides the colour bar, but as INVISIBLE rather than GONE.
        assertEquals(View.INVISIBLE, view(album, "draw_colors").getVisibility());
        stroke(0, 200);
        // The test expects isMosaicHistory to be false after the mosaic stroke and true after
        // undoing it.
        assertFalse(image.isMosaicHistory());
        revoke.performClick();
        assertTrue(image.isMosaicHistory());

        click("iv_us_pic_lib_edit_command_crop");
        float[] corner = {0, 0};
        // Maps the image's top-left corner into view coordinates so that the crop drag starts on
        // the picture's edge.
        image.getImageMatrix().mapPoints(corner);
        touch(MotionEvent.ACTION_DOWN, corner[0], corner[1]);
        touch(MotionEvent.ACTION_MOVE, corner[0] + 100, corner[1] + 100);
        touch(MotionEvent.ACTION_UP, corner[0] + 100, corner[1] + 100);
        // Pressing crop a second time applies the crop that was dragged 100 px inward.
        click("iv_us_pic_lib_edit_command_crop");

        Bitmap copy = saved();
        assertTrue(copy.getWidth() < edited.getWidth() && copy.getHeight() < edited.getHeight());
        // The copy is smaller on both sides and still holds the red that was drawn.
        assertTrue(contains(copy, 0xE5, 0x39, 0x35));
    }

    /**
     * The bounds of the pixels near the colour: {left, top, right, bottom}.
     */
    private static int[] bounds(Bitmap bitmap, int color) {
        // Starts inverted so that a right edge of -1 means no pixel matched; for example, matches
        // at (3, 5) and (7, 2) give {3, 2, 7, 5}.
        int[] box = {Integer.MAX_VALUE, Integer.MAX_VALUE, -1, -1};
        for (int y = 0; y < bitmap.getHeight(); y++) {
            for (int x = 0; x < bitmap.getWidth(); x++) {
                int pixel = bitmap.getPixel(x, y);
                if (Math.abs(((pixel >> 16) & 0xFF) - ((color >> 16) & 0xFF)) < 40 && Math.abs(((pixel >> 8) & 0xFF) - ((color >> 8) & 0xFF)) < 40
                        && Math.abs((pixel & 0xFF) - (color & 0xFF)) < 40) {
                    // Uses the same tolerance of under 40 per channel as contains.
                    box = new int[]{Math.min(box[0], x), Math.min(box[1], y), Math.max(box[2], x), Math.max(box[3], y)};
                }
            }
        }
        return box;
    }

    private TextEditDialog writeText(String text) {
        click("iv_us_pic_lib_edit_command_edit_text");
        // The text button opens a TextEditDialog; the text is typed into it, and done must be
        // called to confirm it.
        TextEditDialog dialog = (TextEditDialog) ShadowDialog.getLatestDialog();
        ((EditText) dialog.findViewById(ResUtil.getIdId(album, "et_us_pic_text_input"))).setText(text);
        return dialog;
    }

    private void done(TextEditDialog dialog, String color) {
        ((RadioButton) dialog.findViewById(ResUtil.getIdId(album, "rb_us_pic_text_input_" + color))).setChecked(true);
        dialog.findViewById(ResUtil.getIdId(album, "bt_us_pic_text_input_done")).performClick();
        Device.idle();
    }

    private MotionEvent twoFingers(int action, float x0, float y0, float x1, float y1) {
        MotionEvent.PointerProperties[] properties = {new MotionEvent.PointerProperties(), new MotionEvent.PointerProperties()};
        // Pointer ids 0 and 1; the first keeps the default id of 0.
        properties[1].id = 1;
        MotionEvent.PointerCoords[] coords = {new MotionEvent.PointerCoords(), new MotionEvent.PointerCoords()};
        coords[0].x = x0;
        coords[0].y = y0;
        coords[1].x = x1;
        coords[1].y = y1;
        long now = SystemClock.uptimeMillis();
        // Two pointers, meta and button state 0, x and y precision 1, and the device, edge flags,
        // source and flags all 0.
        return MotionEvent.obtain(now, now, action, 2, properties, coords, 0, 0, 1, 1, 0, 0, 0, 0);
    }

    @Test
    public void textIsAddedReEditedMovedAndTurned() throws Exception {
        openEditor();
        // The text ends in a surrogate pair, so it checks that a character outside the BMP
        // survives the re-edit.
        done(writeText("WWW\uD83D\uDE00"), "purple");
        float x = image.getWidth() / 2f;
        float y = image.getHeight() / 2f;

        // The editor times taps and its text button's cool-down by the wall clock.
        Thread.sleep(1100);
        touch(MotionEvent.ACTION_DOWN, x, y);
        // A tap on the text at the centre reopens the dialog with the same text, and choosing
        // green there replaces the purple.
        touch(MotionEvent.ACTION_UP, x, y);
        Device.idle();
        TextEditDialog again = (TextEditDialog) ShadowDialog.getLatestDialog();
        assertEquals("WWW\uD83D\uDE00", ((EditText) again.findViewById(ResUtil.getIdId(album, "et_us_pic_text_input"))).getText().toString());
        done(again, "green");

        touch(MotionEvent.ACTION_DOWN, x, y);
        touch(MotionEvent.ACTION_MOVE, x + 100, y);
        touch(MotionEvent.ACTION_MOVE, x + 200, y);
        // A pause before lifting so that the drag ends as a move, which shifts the text 200 px
        // right.
        Thread.sleep(150);
        touch(MotionEvent.ACTION_UP, x + 200, y);
        x += 200;
        touch(MotionEvent.ACTION_DOWN, x - 50, y);
        // ORing index 1 into the action marks the second pointer as the one going down, 100 px
        // from the first.
        image.dispatchTouchEvent(twoFingers(MotionEvent.ACTION_POINTER_DOWN | (1 << MotionEvent.ACTION_POINTER_INDEX_SHIFT), x - 50, y, x + 50, y));
        // The fingers go from horizontal 100 px apart to (±17, ±47), about 99.96 px apart at
        // roughly 70°, so the text turns with almost no change in size.
        image.dispatchTouchEvent(twoFingers(MotionEvent.ACTION_MOVE, x - 17, y - 47, x + 17, y + 47));
        image.dispatchTouchEvent(twoFingers(MotionEvent.ACTION_POINTER_UP | (1 << MotionEvent.ACTION_POINTER_INDEX_SHIFT), x - 17, y - 47, x + 17, y + 47));
        Thread.sleep(150);
        touch(MotionEvent.ACTION_UP, x - 17, y - 47);

        Bitmap copy = saved();
        int[] green = bounds(copy, 0xFF43A047);
        assertTrue("re-edited to green", green[2] >= 0);
        // No purple may remain after the re-edit.
        assertEquals(-1, bounds(copy, 0xFF8E24AA)[2]);
        assertTrue("moved right", (green[0] + green[2]) / 2 > copy.getWidth() / 2 + 100);
        // The box is taller than it is wide, which shows the text was turned from lying flat.
        assertTrue("turned upright", green[3] - green[1] > green[2] - green[0]);
    }

    @Test
    public void afterAPinchADragBesideThePicturePansIt() throws Exception {
        openEditor();
        float x = image.getWidth() / 2f;
        float y = image.getHeight() / 2f;
        touch(MotionEvent.ACTION_DOWN, x - 50, y);
        // The fingers start 100 px apart and spread to 150 px, so the expected scale is 150 / 100
        // = 1.5.
        image.dispatchTouchEvent(twoFingers(MotionEvent.ACTION_POINTER_DOWN | (1 << MotionEvent.ACTION_POINTER_INDEX_SHIFT), x - 50, y, x + 50, y));
        image.dispatchTouchEvent(twoFingers(MotionEvent.ACTION_MOVE, x - 75, y, x + 75, y));
        image.dispatchTouchEvent(twoFingers(MotionEvent.ACTION_POINTER_UP | (1 << MotionEvent.ACTION_POINTER_INDEX_SHIFT), x - 75, y, x + 75, y));
        touch(MotionEvent.ACTION_UP, x - 75, y);
        float[] zoomed = new float[9];
        image.getImageMatrix().getValues(zoomed);
        assertEquals(1.5f, zoomed[Matrix.MSCALE_X], 0.01);

        // y = 100 px is near the top of the view, beside the picture rather than on it; dragging
        // 200 px right there must raise the x translation.
        touch(MotionEvent.ACTION_DOWN, x, 100);
        touch(MotionEvent.ACTION_MOVE, x + 100, 100);
        touch(MotionEvent.ACTION_MOVE, x + 200, 100);
        touch(MotionEvent.ACTION_UP, x + 200, 100);
        float[] panned = new float[9];
        image.getImageMatrix().getValues(panned);
        assertTrue(panned[Matrix.MTRANS_X] > zoomed[Matrix.MTRANS_X]);
    }

    @Test
    public void aThinStripIsEditedAndAFailedSaveLeavesTheEditorReady() throws Exception {
        // A 2000x20 strip.
        openEditor(2000, 20);
        click("iv_us_pic_lib_edit_command_mosaic");
        stroke(50, 0);
        // Reports the data directory as almost full (100 of 100000 blocks free), and the test
        // expects the save to fail.
        ShadowStatFs.registerStats(Environment.getDataDirectory(), 100000, 100, 100);
        click("bt_us_pic_lib_edit_complete");
        waitFor(() -> "保存失败".equals(ShadowToast.getTextOfLatestToast()));
        // After the failed save the button is back to "done" and the editor stays open, ready for
        // another try.
        assertEquals("完成", ((Button) view(album, "bt_us_pic_lib_edit_complete")).getText().toString());
        assertTrue(image.isShown());
    }

    @Test
    public void cancelClosesTheEditorUnsaved() throws Exception {
        openEditor();
        click("iv_us_pic_lib_edit_command_graffiti");
        stroke(200, 0);
        click("tv_us_pic_lib_edit_cancel");
        assertFalse(image.isShown());
        assertTrue(view(album, "vp_us_pic_lib_preview_pager").isShown());
        // Only the original row is in the media store, so cancelling wrote nothing.
        try (Cursor rows = Device.app().getContentResolver().query(MediaStore.Files.getContentUri("external"), null, null, null, null)) {
            assertEquals(1, rows.getCount());
        }
    }
}
