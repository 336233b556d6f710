/*
 * Background task that turns a picked image into a copy no larger than needed for full-screen
 * display. It reads the image bounds, writes missing width and height back to MediaStore, and
 * returns the original entity when the image is smaller than the display in both dimensions.
 * Otherwise it decodes a subsampled bitmap, writes it as JPEG to a temp file in the external
 * cache, copies EXIF, inserts the file into the album, deletes the temp file and returns the new
 * entity. onSuccess only stores the result; onDone then always calls the listener, with an empty
 * entity on failure, so onSuccess must run before onDone when the task succeeds.
 */
package com.netease.ntunisdk.piclib.loader;

import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.provider.MediaStore;
import android.util.Log;

import com.netease.ntunisdk.piclib.Constant;
import com.netease.ntunisdk.piclib.dataholder.MediaInfoEntity;
import com.netease.ntunisdk.piclib.thread.Task;
import com.netease.ntunisdk.piclib.utils.OtherUtils;

import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.lang.ref.WeakReference;

public class ScaleImageLoadTask extends Task<MediaInfoEntity> {

    private final ContentResolver cr;
    private MediaInfoEntity entity;
    /**
     * Changed in place: width, height and orientation are filled in when they are missing.
     */
    private final MediaInfoEntity localEntity;
    private final WeakReference<Context> contextRef;
    private final OnScaleCallbackListener listener;
    private Uri uri;
    private final int[] outputSize;

    private static final String TAG = "ScaleImageLoadTask";
    public ScaleImageLoadTask(Context context, MediaInfoEntity localEntity, OnScaleCallbackListener listener) {
        this.localEntity = localEntity;
        this.cr = context.getContentResolver();
        this.contextRef = new WeakReference<>(context);
        this.listener = listener;
        this.outputSize = OtherUtils.getShowSize(context, ImageLoader.SizeType.FULL_SCREEN);
    }
    @Override
    public MediaInfoEntity doInBackground() throws Throwable {
        Log.d(TAG, "localEntity.width: " + localEntity.width + " localEntity.height: " + localEntity.height);
        int[] showWH = OtherUtils.getShowSize(contextRef.get(), ImageLoader.SizeType.FULL_SCREEN);

        InputStream in = contextRef.get().getContentResolver().openInputStream(localEntity.uri);
        BitmapFactory.Options opt = new BitmapFactory.Options();
        // With inJustDecodeBounds set, only outWidth and outHeight are filled and no pixels are
        // decoded, so bmp is null here.
        opt.inJustDecodeBounds = true;
        Bitmap bmp = BitmapFactory.decodeStream(in, null, opt);
        in.close();
        int width = opt.outWidth;
        int height = opt.outHeight;
        // A zero width or height means MediaStore had no size for the item, so the decoded bounds
        // are written back to the provider as well as to the entity.
        if (localEntity.width == 0 || localEntity.height == 0) {
            ContentValues values = new ContentValues();
            values.put(MediaStore.MediaColumns.WIDTH, width);
            values.put(MediaStore.MediaColumns.HEIGHT, height);
            contextRef.get().getContentResolver().update(localEntity.uri, values, null, null);
            localEntity.width = width;
            localEntity.height = height;
        }

        // Both sides must be smaller to skip scaling: with a 1080x1920 display, an 800x600 image
        // is returned as is, but a 1200x600 one is scaled.
        if (localEntity.width < showWH[0] && localEntity.height < showWH[1]) {
            return localEntity;
        }

        // An orientation of 0 is treated as unknown and looked up from the file.
        if (localEntity.orientation == 0) {
            localEntity.orientation = OtherUtils.getOrientation(contextRef.get(), localEntity.uri, localEntity.absolutePath);
        }

        Log.d(TAG, "local orientation: " + localEntity.orientation);
        int[] realShowWH = OtherUtils.getRealShowWH(showWH[0], showWH[1], localEntity.width, localEntity.height, localEntity.orientation);

        InputStream inputStream = contextRef.get().getContentResolver().openInputStream(localEntity.uri);
        opt.inJustDecodeBounds = false;
        // Based on width only: 4000 / 1080 rounds up to 4; BitmapFactory rounds the sample size
        // down to a power of two, so 3000 / 1080 giving 3 decodes at 2.
        opt.inSampleSize = (int) Math.ceil((double)localEntity.width /realShowWH[0]);
        Log.d(TAG, "inSampleSize: " + opt.inSampleSize);
        bmp = BitmapFactory.decodeStream(inputStream, null, opt);
        inputStream.close();
        int dstWidth = bmp.getWidth();
        int dstHeight = bmp.getHeight();

        String[] fileNamePreSufFix = OtherUtils.getPreSufFix(localEntity.name, ".");
        // The name keeps the original prefix and suffix around a timestamp, while the content is
        // always JPEG.
        File dstFile = new File(contextRef.get().getExternalCacheDir(), fileNamePreSufFix[0] + "_" + System.currentTimeMillis() + "_uni_sdk_thumb." + fileNamePreSufFix[1]);

        boolean compressed;
        // The stream is closed before the EXIF copy reads the file.
        try (FileOutputStream out = new FileOutputStream(dstFile)) {
            compressed = bmp.compress(Bitmap.CompressFormat.JPEG, 100, out);
        }
        if (compressed) {
            // Both the compression and the EXIF copy must succeed; otherwise the temp file is
            // deleted and null is returned.
            if (OtherUtils.saveExif(contextRef.get(), localEntity.uri, dstFile, dstWidth, dstHeight)) {
                MediaInfoEntity compressEntity = OtherUtils.insertMedia2Album(contextRef.get(), dstFile.getAbsolutePath(), Constant.MediaType.SINGLE_FRAME_IMAGE);
                bmp.recycle();
                dstFile.delete();
                return compressEntity;
            }
        }
        bmp.recycle();
        dstFile.delete();
        return null;
    }

    @Override
    public void onSuccess(MediaInfoEntity entity) {
        this.entity = entity;
    }

    @Override
    public void onCancel() {

    }

    @Override
    protected void onDone() {
        super.onDone();
        if (listener != null) {
            // The listener always gets a non-null entity carrying the original selectedIndex, so
            // the caller can match the reply to its slot even on failure.
            if (entity == null) {
                Log.w(TAG, "ScaleImageLoadTask failed");
                entity = new MediaInfoEntity();
            }
            entity.selectedIndex = localEntity.selectedIndex;
            listener.onCallback(entity);
        }
    }

    @Override
    public void onFailure(Throwable throwable) {
        Log.e(TAG, "ScaleImageLoadTask onFailure");

    }

    public interface OnScaleCallbackListener {
        void onCallback(MediaInfoEntity entity);
    }
}
