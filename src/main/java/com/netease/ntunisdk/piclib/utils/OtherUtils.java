/*
 * Static helpers for a media picker and editor: they copy a local file into the shared photo or
 * video collection, read MediaStore rows into MediaInfoEntity objects, size and rotate bitmaps,
 * read and copy EXIF data, and check permissions and free storage. Saving runs insertMedia2Album,
 * then createMediaUri for a pending row, stream2Album for the byte copy, cancelPending, and
 * createEntityFromUri, which queries the new row and hands the cursor to createMediaInfoEntity.
 * Most methods are static synchronized, so they serialize on the class lock. Insertion and row
 * queries must run off the main thread. The three size caches and the Android Q flag are static
 * state, filled on first use and never reset here.
 */
package com.netease.ntunisdk.piclib.utils;

import android.app.Activity;
import android.content.ContentResolver;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.Matrix;
import android.media.MediaMetadataRetriever;
import android.net.Uri;
import android.os.Build;
import android.os.Environment;
import android.os.Looper;
import android.os.StatFs;
import android.provider.MediaStore;
import android.text.TextUtils;
import android.util.Log;
import android.widget.Toast;

import androidx.core.content.PermissionChecker;
import androidx.documentfile.provider.DocumentFile;
import androidx.exifinterface.media.ExifInterface;
import androidx.recyclerview.widget.DefaultItemAnimator;
import androidx.recyclerview.widget.RecyclerView;

import com.netease.ntunisdk.piclib.Constant;
import com.netease.ntunisdk.piclib.Constant.MediaType;
import com.netease.ntunisdk.piclib.dataholder.MediaInfoEntity;
import com.netease.ntunisdk.piclib.loader.ImageLoader;
import com.netease.ntunisdk.piclib.loader.MediaLoader;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.lang.reflect.Field;

public class OtherUtils {
    private static final String TAG = "OtherUtils";

    /**
     * Cached square thumbnail size, a quarter of the screen width. The first MICRO call to
     * getShowSize fills it, and later calls reuse it even if the display changes.
     */
    public static int[] sizeMicroCache;
    /**
     * Cached square size of half the screen width, filled once by getShowSize.
     */
    public static int[] sizeHalfScrCache;
    /**
     * Cached full-screen size (width, and height minus the status bar), filled once by
     * getShowSize.
     */
    public static int[] sizeFullScrCache;

    /**
     * Turns off change animations so that refreshing an item does not cross-fade. The cast
     * requires the view's animator to be a DefaultItemAnimator or null.
     */
    public static synchronized void cancelItemAnimator(RecyclerView mRecyclerView) {
        // 消除Item的刷新闪烁
        DefaultItemAnimator itemanimator = (DefaultItemAnimator)mRecyclerView.getItemAnimator();

        if (itemanimator != null) {
            itemanimator.setSupportsChangeAnimations(false);
        }
    }

    /**
     * 是否包含emoji
     */
    public static synchronized boolean containsEmoji(String source) {
        // Null or empty text has no characters to test, so it counts as emoji-free.
        if (TextUtils.isEmpty(source))
        {
            return false;
        }
        int len = source.length();
        for (int i = 0; i < len; i++) {
            char codePoint = source.charAt(i);
            // An emoji beyond the Basic Multilingual Plane is stored as two surrogate chars in
            // 0xD800–0xDFFF. Those fall in no accepted range, so the loop returns true on the
            // first half of the pair.
            if (!isEmojiCharacter(codePoint)) { // 如果不能匹配,则该字符是Emoji表情
                return true;
            }
        }
        return false;
    }

    /**
     * Returns true for NUL, tab, newline, carriage return, 0x20–0xD7FF and 0xE000–0xFFFD. It
     * returns false for surrogates, other control characters, 0xFFFE and 0xFFFF, and containsEmoji
     * treats false as emoji.
     */
    private static synchronized boolean isEmojiCharacter(char codePoint) {
        return (codePoint == 0x0) || (codePoint == 0x9) || (codePoint == 0xA) || (codePoint == 0xD)
                || ((codePoint >= 0x20) && (codePoint <= 0xD7FF)) || ((codePoint >= 0xE000) && (codePoint <= 0xFFFD))
                || ((codePoint >= 0x10000) && (codePoint <= 0x10FFFF));
    }

    public static synchronized MediaInfoEntity insertMedia2Album(Context context, String path,
                                                                 MediaType mediaType) throws Exception {
        // Throws on the main thread because the copy, the provider insert and the later query all
        // do blocking I/O.
        if (Looper.myLooper() == Looper.getMainLooper()) {
            throw (new Exception("Inserting media cannot be done on the main thread!"));
        }
        if (context == null) {
            return null;
        }
        File curFile = new File(path);
        if (!curFile.exists()) {
            return null;
        }
        // For "photo.JPG" this gives {"photo", "jpg"}. The lowercase suffix becomes the MIME
        // subtype, so the row is inserted as image/jpg.
        String[] pre_sufFix = OtherUtils.getPreSufFix(curFile.getName(), ".");
        String fileName = curFile.getName();
        //Create a new Uri for the inserted media file
        Uri itemUri = OtherUtils.createMediaUri(context, fileName, mediaType, true, pre_sufFix[1]);
        //Save into our recently created Uri and update its IS_PENDING status to false
        if (!OtherUtils.stream2Album(new FileInputStream(path), context.getContentResolver(), itemUri)) {
            // stream2Album closes the FileInputStream itself on both success and failure. A failed
            // copy returns null here without touching the inserted row.
            return null;
        }
        // Must come after the copy. From Android Q on, the row stays hidden from other apps until
        // IS_PENDING is cleared; below Q this call does nothing.
        OtherUtils.cancelPending(context, itemUri);

        // Re-reads the new row so the caller gets the path, size and MIME type the provider
        // stored. filterGif is passed as true there, so a GIF is kept.
        MediaInfoEntity entity = createEntityFromUri(context, itemUri);
        if (entity == null) { // 添加入库不成功
            return null;
        }
        context.sendBroadcast(new Intent(Intent.ACTION_MEDIA_SCANNER_SCAN_FILE, Uri.fromFile(new File(entity.absolutePath))));
        return entity;
    }


    /**
     * Tri-state cache of the SDK check: -1 means not yet computed, 0 means below Android Q, 1
     * means Q or later.
     */
    private static int isHigherThanQ = -1;

    public static boolean higherThanQ() {
        if (isHigherThanQ != -1) {// 使用缓存的结果
            return isHigherThanQ != 0;
        }
        // Q is API 29, the level that introduced the IS_PENDING and RELATIVE_PATH columns used in
        // createMediaUri.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
            isHigherThanQ = 1;
            return true;
        } else {
            isHigherThanQ = 0;
            return false;
        }
    }

    /**
     * Copies the input into the content Uri in 8 KB chunks. It returns true only when the whole
     * copy and both closes succeed; any exception is printed and gives false.
     */
    public static synchronized boolean stream2Album(FileInputStream is, ContentResolver resolver, Uri targetUri) {
        boolean result = false;
        OutputStream os = null;
        try {
            os = resolver.openOutputStream(targetUri);
            byte[] buffer = new byte[8192];
            int bytes;
            while ((bytes = is.read(buffer)) != -1) {
                os.write(buffer, 0, bytes);
            }
            is.close();
            os.close();
            result = true;
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            // Closes both streams again on every path, so the caller's input stream is always
            // closed when this method returns.
            try {
                if (os != null) {
                    os.close();
                }
                if (is != null) {
                    is.close();
                }
            } catch (Exception exception) {
                exception.printStackTrace();
            }
        }
        return result;
    }

    /**
     * Inserts an empty MediaStore row for the file name and returns its content Uri. It returns
     * null when the context is null, free internal storage is under 20 MB, the legacy folder
     * cannot be created, or the provider insert yields null.
     */
    public static synchronized Uri createMediaUri(Context context, String fileName, MediaType type,
                                                  boolean pending, String endFix) {
        Log.d(TAG, "fileName: " + fileName + " suffix: " + endFix);
        Uri insertedUri = null;
        if (context == null) {
            return null;
        }
        // 1024*1024*20 is 20,971,520 bytes, compared against the free bytes counted by
        // getAvailableInternalMemorySize.
        if (OtherUtils.getAvailableInternalMemorySize() < (1024*1024*20)) {//20M
            ((Activity)context).runOnUiThread(()-> {
                // Posted to the UI thread because insertMedia2Album runs this method on a worker.
                // The context must be an Activity, or the cast above throws ClassCastException
                // before the toast is queued.
                String text = ResUtil.getString(context, "picedit_rom_not_enough");
                Toast.makeText(context.getApplicationContext(), text, Toast.LENGTH_LONG).show();
            });
            return null;
        }
        ContentValues contentValues = new ContentValues();
        // The suffix becomes the MIME subtype. VIDEO with "mov" gives "video/mov" and an image
        // with "png" gives "image/png". An empty suffix falls back to "video/mp4" or "image/jpeg".
        String mimeType = type == MediaType.VIDEO ?
                TextUtils.isEmpty(endFix) ? "video/mp4" : "video/" + endFix
                : TextUtils.isEmpty(endFix) ? "image/jpeg" : "image/" + endFix;
        // Every type other than VIDEO, GIF included, goes into the images collection.
        Uri externalUri = type == MediaType.VIDEO ? MediaStore.Video.Media.EXTERNAL_CONTENT_URI
                : MediaStore.Images.Media.EXTERNAL_CONTENT_URI;
        Log.d(TAG, "createMediaUri mimeType: " + mimeType);
        // From Q on, the provider places the file by RELATIVE_PATH, under Movies/NtUniVideo or
        // Pictures/NtUniImage of shared storage.
        if (OtherUtils.higherThanQ()) {
            if (type == MediaType.VIDEO) {
                contentValues.put(MediaStore.Video.Media.RELATIVE_PATH, Environment.DIRECTORY_MOVIES + "/NtUniVideo");
            } else {
                contentValues.put(MediaStore.Images.Media.RELATIVE_PATH, Environment.DIRECTORY_PICTURES + "/NtUniImage");
            }
        }

        // These ImageColumns keys are inherited MediaColumns names, so they also fit video rows.
        contentValues.put(MediaStore.Images.ImageColumns.DISPLAY_NAME, fileName);
        contentValues.put(MediaStore.Images.ImageColumns.MIME_TYPE, mimeType);
        //Keeps the media file in a pending state so other apps don't have access to it until it's ready
        if (OtherUtils.higherThanQ()) {//IS_PENDING = 1 means pending, 0 means not pending.
            // Set only when pending is requested. The caller must then clear the flag with
            // cancelPending after writing, or the item stays hidden from other apps.
            if (pending) {
                contentValues.put(MediaStore.Images.ImageColumns.IS_PENDING, 1);
            }
        } else {
            // Below Q there is no RELATIVE_PATH. The public folder is created here instead, and
            // the full file path is stored in the DATA column.
            File folder;
            if (type == MediaType.VIDEO) {
                folder = new File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_MOVIES), "NtUniVideo");
            } else {
                folder = new File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_PICTURES), "NtUniImage");
            }
            if (!folder.exists()) {
                boolean success = folder.mkdirs();
                if (!success) {//文件夹创建失败，直接退出
                    return null;
                }
            }
            contentValues.put(MediaStore.Images.ImageColumns.DATA, new File(folder, fileName).getAbsolutePath());
        }

        // The provider may return null, and this method returns that as is.
        insertedUri = context.getContentResolver().insert(externalUri, contentValues);
        contentValues.clear();
        return insertedUri;
    }

    /**
     * Clears IS_PENDING so the item becomes visible to other apps. It is skipped for null
     * arguments and below Q, where the column does not exist.
     */
    public static synchronized void cancelPending(Context context, Uri itemUri) {
        if (context == null || itemUri == null || !OtherUtils.higherThanQ()) {
            return;
        }
        //Now that we're finished, release the "pending" status, and allow other apps to view the image.
        ContentValues contentValues = new ContentValues();
        contentValues.put(MediaStore.Images.Media.IS_PENDING, 0);
        context.getContentResolver().update(itemUri, contentValues, null, null);
    }

    // 返回前缀0和后缀1
    public static synchronized String[] getPreSufFix(String fileName, String afterTag) {
        // Splits at the last occurrence of afterTag, so "a.b.PNG" gives {"a.b", "png"}. Empty
        // input gives two empty strings, a name without the tag gives {name, ""}, and "name."
        // gives {"name", ""}.
        if (TextUtils.isEmpty(fileName)) {
            return new String[]{"", ""};
        }
        int offSet = fileName.lastIndexOf(afterTag);
        if (offSet < 0) {
            return new String[]{fileName, ""};
        } else {
            String prefix = fileName.substring(0, offSet);
            // Skips exactly one character past the match, so afterTag is expected to be one
            // character long. The suffix is lowercased so it matches the SUPPORT lists and MIME
            // strings.
            String sufFix = fileName.substring(offSet + 1).toLowerCase(); // 后缀
            return new String[]{prefix, sufFix};
        }
    }

    // 生成媒体入库Entity
    // uri为空时，根据其他参数判定；否则以uri为准
    public static synchronized MediaInfoEntity createMediaInfoEntity(Uri uri, Cursor cursor,
                                                                     int idColumn,
                                                                     int pathColumn,
                                                                     int mimeColumn,
                                                                     int widthColumn,
                                                                     int heightColumn,
                                                                     int durationColumn,
                                                                     int sizeColumn,
                                                                     int bucketColumn,
                                                                     int displayColumn,
                                                                     int orientationColumn,
                                                                     MediaMetadataRetriever retriever, Context context, boolean filterGif) {
        // Builds an entity from the cursor's current row; any column index may be -1 for an absent
        // column. It returns null for rejected GIFs, suffixes in neither supported list, stored
        // MIME types that are neither image nor video, and videos whose duration stays 0.
        long mid = 0;
        String mimeType = null;
        // A null path gives an empty suffix through getPreSufFix. Whether such a row survives then
        // depends on the SUPPORT lists.
        String absolutePath = OtherUtils.getStringValueFromCursor(cursor, pathColumn);
        String suffix = OtherUtils.getPreSufFix(absolutePath, ".")[1];
        // GIFs are rejected by suffix only when filterGif is false; createEntityFromUri passes
        // true and keeps them.
        if (!filterGif) {
            if ("gif".equals(suffix)) {
                return null;
            }
        }
        mid = OtherUtils.getLongValueFromCursor(cursor, idColumn);
        // 拍照 image/jpeg
        if (Constant.SUPPORT_IMAGE.contains(suffix)) { // 图片
            mimeType = OtherUtils.getStringValueFromCursor(cursor, mimeColumn);
            if (mimeType == null || mimeType.endsWith("/*")) {
                mimeType = "image/" + suffix;
            }
        } else if (Constant.SUPPORT_VIDEO.contains(suffix)) { // 视频
            mimeType = OtherUtils.getStringValueFromCursor(cursor, mimeColumn);
            if (mimeType == null || mimeType.endsWith("/*")) {
                mimeType = "video/" + suffix;
            }
        } else { // 不支持的文件类型
            return null;
        }
        // With no Uri given, one is rebuilt from the row id. Id 42 with an image MIME type gives
        // the images collection Uri ending in /42.
        if (uri == null) {
            if (mimeType.startsWith("image")) {
                uri = Uri.withAppendedPath(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, String.valueOf(mid));
            } else if (mimeType.startsWith("video")) {
                uri = Uri.withAppendedPath(MediaStore.Video.Media.EXTERNAL_CONTENT_URI, String.valueOf(mid));
            } else {
                // Reached when the stored MIME type names neither image nor video even though the
                // suffix was in a supported list.
                return null;
            }
        }
        MediaInfoEntity infoEntity = new MediaInfoEntity();
        infoEntity.suffix = suffix;
        infoEntity.uri = uri;
        infoEntity.name = OtherUtils.getStringValueFromCursor(cursor, displayColumn);
        infoEntity.absolutePath = absolutePath;
        infoEntity.mimeType = mimeType;
        infoEntity.bucketName = OtherUtils.getStringValueFromCursor(cursor, bucketColumn);
        infoEntity.width = OtherUtils.getIntValueFromCursor(cursor, widthColumn);
        infoEntity.height = OtherUtils.getIntValueFromCursor(cursor, heightColumn);
        infoEntity.duration = OtherUtils.getIntValueFromCursor(cursor, durationColumn);
        infoEntity.size = OtherUtils.getIntValueFromCursor(cursor, sizeColumn);
        infoEntity.orientation = OtherUtils.getIntValueFromCursor(cursor, orientationColumn);
        // GIF is tested first on the exact MIME type, so an "image/gif" row becomes GIF rather
        // than a single-frame image.
        if (OtherUtils.isGif(infoEntity.mimeType)) { // gif
            infoEntity.mediaType = MediaType.GIF;
        } else if (OtherUtils.isVideo(infoEntity.mimeType)) { // video
            infoEntity.mediaType = MediaType.VIDEO;
            // A zero duration from the row, or an absent duration column, triggers reading the
            // file itself through the caller's retriever.
            if (infoEntity.duration == 0) {
                try {
                    retriever.setDataSource(context, infoEntity.uri);
                    String durationStr = retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_DURATION);
                    String widthStr = retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_VIDEO_WIDTH);
                    String heightStr = retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_VIDEO_HEIGHT);
                    String sRotation = retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_VIDEO_ROTATION);
                    Log.d(TAG, "new video sRotation: " + sRotation);
                    // The parses run in order, and parseInt throws on a null string. If a later
                    // key is missing, the earlier values stay set: a duration of "12345" with no
                    // rotation keeps 12345 and the cursor's orientation.
                    infoEntity.duration = Integer.parseInt(durationStr);
                    infoEntity.width = Integer.parseInt(widthStr);
                    infoEntity.height = Integer.parseInt(heightStr);
                    infoEntity.orientation = Integer.parseInt(sRotation);
                } catch (Exception e) {
                    Log.e(TAG, "createMediaInfoEntity failed, uri: " + uri + "  path: " + absolutePath);
                }
                // A video whose length still cannot be read is dropped.
                if (infoEntity.duration == 0) {
                    return null;
                }
            }
        } else { // image
            infoEntity.mediaType = MediaType.SINGLE_FRAME_IMAGE;
        }
        // GIF maps to "image", the same as single-frame images.
        infoEntity.mediaTypeString = infoEntity.mediaType == MediaType.VIDEO ? "video" : "image";
        return infoEntity;
    }

    /**
     * An index below zero means getColumnIndex found no such column, so a default is returned
     * instead of reading the cursor.
     */
    public static synchronized int getIntValueFromCursor(Cursor cursor, int index) {
        if (index < 0)
            return 0;
        return cursor.getInt(index);
    }

    public static synchronized long getLongValueFromCursor(Cursor cursor, int index) {
        if (index < 0)
            return 0;
        return cursor.getLong(index);
    }

    /**
     * An absent column gives null, not an empty string.
     */
    public static synchronized String getStringValueFromCursor(Cursor cursor, int index) {
        if (index < 0)
            return null;
        return cursor.getString(index);
    }

    // 根据Uri 在数据库中查询
    public static synchronized MediaInfoEntity createEntityFromUri(Context context,
                                                                   Uri uri) throws Exception {
        // Enforces the worker-thread rule because the provider query and the retriever read can
        // block. The message text is the same as in insertMedia2Album.
        if (Looper.myLooper() == Looper.getMainLooper()) {
            throw (new Exception("Inserting media cannot be done on the main thread!"));
        }
        if (uri == null || TextUtils.isEmpty(uri.toString())) {
            return null;
        }
        // A null projection returns all columns. Only the first row is read, which fits a
        // single-item Uri.
        Cursor data = context.getContentResolver().query(uri, null, null, null, null);
        MediaInfoEntity entity = null;
        if (data != null && data.moveToFirst()) {
            // Column names come from MediaLoader.PROJECTION by position (0–8 and 11), in the
            // parameter order createMediaInfoEntity expects. A name the row lacks gives -1.
            int idColumn = data.getColumnIndex(MediaLoader.PROJECTION[0]);
            int pathColumn = data.getColumnIndex(MediaLoader.PROJECTION[1]);
            int mimeColumn = data.getColumnIndex(MediaLoader.PROJECTION[2]);
            int widthColumn = data.getColumnIndex(MediaLoader.PROJECTION[3]);
            int heightColumn = data.getColumnIndex(MediaLoader.PROJECTION[4]);
            int durationColumn = data.getColumnIndex(MediaLoader.PROJECTION[5]);
            int sizeColumn = data.getColumnIndex(MediaLoader.PROJECTION[6]);
            int bucketColumn = data.getColumnIndex(MediaLoader.PROJECTION[7]);
            int displayColumn = data.getColumnIndex(MediaLoader.PROJECTION[8]);
            int orientationColumn = data.getColumnIndex(MediaLoader.PROJECTION[11]);
            MediaMetadataRetriever retriever = new MediaMetadataRetriever();
            entity = OtherUtils.createMediaInfoEntity(uri, data,
                    idColumn, pathColumn, mimeColumn, widthColumn, heightColumn, durationColumn, sizeColumn, bucketColumn,
                    displayColumn, orientationColumn
                    , retriever, context, true);
            retriever.release();
        }
        // Closes the cursor whether or not a row was found; an empty result returns null.
        if (data != null) {
            data.close();
        }
        return entity;
    }

    // 根据图片加载尺寸类型求最终show尺寸
    public static int[] getShowSize(Context context, ImageLoader.SizeType type) {
        // A null context gets a fixed 100×100 size, which is not cached.
        if (context == null) {
            return new int[]{100, 100};
        }
        switch (type) {
            case MICRO: {
                if (sizeMicroCache == null) {
                    // On a 1080-pixel-wide screen this caches 270×270. Later calls return the same
                    // array, so callers must not modify it.
                    int width = context.getResources().getDisplayMetrics().widthPixels / 4;
                    sizeMicroCache = new int[]{width, width};
                }
                return sizeMicroCache;
            }
            case HALF_SCREEN: {
                if (sizeHalfScrCache == null) {
                    int width = context.getResources().getDisplayMetrics().widthPixels / 2;
                    sizeHalfScrCache = new int[]{width, width};
                }
                return sizeHalfScrCache;
            }
            case FULL_SCREEN: {
                if (sizeFullScrCache == null) {
                    int width = context.getResources().getDisplayMetrics().widthPixels;
                    int height = context.getResources().getDisplayMetrics().heightPixels;
                    // Looks up the platform status-bar height. If the resource is absent the id is
                    // 0 and nothing is subtracted. A 1080×2340 display with a 63-pixel status bar
                    // caches 1080×2277.
                    int resourceId = context.getResources().getIdentifier("status_bar_height", "dimen", "android");
                    int topHeight = 0;
                    if (resourceId > 0) {
                        topHeight = context.getResources().getDimensionPixelSize(resourceId);
                    }
                    height = height - topHeight;
                    sizeFullScrCache = new int[]{width, height};
                }
                return sizeFullScrCache;
            }
            default: {
                return new int[]{100, 100};
            }
        }
    }

    public static synchronized int[] getRealShowWH(int expectW, int expectH, int width, int height, int degree) {
        // Fits the image to the expected box by keeping one expected side and scaling the other to
        // the image's on-screen aspect. A zero dimension returns the expected size unchanged.
        if (width == 0 || height == 0) {
            return new int[]{expectW, expectH};
        }
        int temp;
        int showWidth = expectW;
        int showHeight = expectH;
        int widthPhoto = width;
        int heightPhoto = height;
        // For 0 or 180 degrees the stored dimensions are swapped. Afterwards widthPhoto holds the
        // on-screen height and heightPhoto the on-screen width; at 90 or 270 the stored values
        // already mean that.
        if (degree % 180 == 0) {
            temp = heightPhoto;
            heightPhoto = widthPhoto;
            widthPhoto = temp;
        }
        // Compares height/width of the image with height/width of the box. For a 1080×1920 box, a
        // 4000×3000 photo at 0 degrees gives 0.75 < 1.78, so height = 3000*1080/4000 = 810, for
        // {1080, 810}. A 1000×4000 photo gives 4.0, so width = 1000*1920/4000 = 480, for {480,
        // 1920}.
        if ((float) widthPhoto / heightPhoto < (float) expectH / expectW) {
            showHeight = (int) (widthPhoto * expectW / (float) heightPhoto);
        } else {
            showWidth = (int) (heightPhoto * expectH / (float) widthPhoto);
        }
        return new int[]{showWidth, showHeight};
    }

    /**
     * 缩放图片
     *
     * @param outWidth  目标宽度
     * @param outHeight 目标高度
     * @param src       原图
     */
    public static synchronized Bitmap createScaleBitmap(Bitmap src, int outWidth, int outHeight) {
        // createScaledBitmap can return the source itself when the size already matches. Only a
        // new bitmap lets the source be recycled, after which callers must use the returned bitmap
        // only.
        Bitmap dst = Bitmap.createScaledBitmap(src, outWidth, outHeight, false);
        if (src != dst) { // 如果没有缩放，那么不回收
            src.recycle(); // 释放Bitmap的native像素数组
        }
        return dst;
    }

    public static synchronized boolean isGif(String mimeType) {
        // Only these two exact spellings match; "image/Gif" or null return false.
        return "image/gif".equals(mimeType) || "image/GIF".equals(mimeType);
    }

    public static synchronized boolean isVideo(String mimeType) {
        // A substring test, so any MIME type containing "video/" counts; null is false.
        return mimeType != null && mimeType.contains("video/");
    }

    public static synchronized Uri getRealAbsoluteUri(long id, String mimeType) {
        // Chooses the collection by MIME prefix and falls back to the generic external files
        // collection. mimeType must be non-null. Id 7 with "video/mp4" gives the video collection
        // Uri ending in /7.
        return ContentUris.withAppendedId(mimeType.startsWith("image") ? MediaStore.Images.Media.EXTERNAL_CONTENT_URI :
                (mimeType.startsWith("video") ? MediaStore.Video.Media.EXTERNAL_CONTENT_URI :
                        MediaStore.Files.getContentUri("external")), id);
    }

    // 根据Uri解读媒体的Orientation属性
    public static synchronized int getOrientation(Context context, Uri uri, String path) {
        // Returns 0 without reading when the context or Uri is null. path must not be null because
        // endsWith is called on it, and only a lowercase ".gif" ending is skipped.
        if (context == null || uri == null) {
            return 0;
        }
        if (path.endsWith(".gif")) {
            return 0;
        }
        int degree = 0;
        try {
            InputStream in = context.getContentResolver().openInputStream(uri);
            // Reads EXIF from the content stream, which works for Uris that have no file path.
            ExifInterface exif = new ExifInterface(in);
            in.close();
            int orientation = exif.getAttributeInt(ExifInterface.TAG_ORIENTATION,
                    ExifInterface.ORIENTATION_NORMAL);
            Log.d(TAG, "getOrientation orientation: " + orientation);
            // Only the three pure rotation values map to degrees. Normal, undefined and mirrored
            // orientations all stay 0.
            switch (orientation) {
                case ExifInterface.ORIENTATION_ROTATE_90: {
                    degree = 90;
                    break;
                }
                case ExifInterface.ORIENTATION_ROTATE_180: {
                    degree = 180;
                    break;
                }
                case ExifInterface.ORIENTATION_ROTATE_270: {
                    degree = 270;
                    break;
                }
            }
        } catch (IOException e) {
            // An unreadable stream or EXIF block is logged and treated as 0 degrees.
            Log.e(TAG, "getOrientation e: " + e.getMessage());
        }
        Log.d(TAG, "getOrientation degree: " + degree);
        return degree;
    }

    // 根据路径解读媒体的Orientation属性
    public static synchronized int getOrientation(String path) {
        // Same mapping as the Uri version, but opens the file by path; path must be non-null.
        if (path.endsWith(".gif")) {
            return 0;
        }
        int degree = 0;
        try {
            ExifInterface exif = new ExifInterface(path);
            int orientation = exif.getAttributeInt(ExifInterface.TAG_ORIENTATION,
                    ExifInterface.ORIENTATION_NORMAL);
            switch (orientation) {
                case ExifInterface.ORIENTATION_ROTATE_90: {
                    degree = 90;
                    break;
                }
                case ExifInterface.ORIENTATION_ROTATE_180: {
                    degree = 180;
                    break;
                }
                case ExifInterface.ORIENTATION_ROTATE_270: {
                    degree = 270;
                    break;
                }
            }
        } catch (IOException e) {
            Log.e(TAG, "getOrientation e: " + e.getMessage());
        }

        Log.d(TAG, "getOrientation degree: " + degree);
        return degree;
    }


    public static synchronized String getPathFromInputStreamUri(Context context, Uri uri) {
        InputStream inputStream = null;
        String filePath = null;
        // Only Uris with an authority are copied; others return null. A document without a name
        // returns an empty string instead.
        if (uri.getAuthority() != null) {
            try {
                inputStream = context.getContentResolver().openInputStream(uri);
                // The display name is needed only for its suffix, which becomes the temp file's
                // extension.
                DocumentFile df = androidx.documentfile.provider.DocumentFile.fromSingleUri(context, uri);
                if (df == null || TextUtils.isEmpty(df.getName())) {
                    return "";
                }
                // The copy lands in the app's external cache, and that file's path is returned.
                // Any exception leaves the result null.
                File file = createTemporalFileFrom(context, inputStream, OtherUtils.getPreSufFix(df.getName(), ".")[1]);
                filePath = file.getPath();
            } catch (Exception e) {
                e.printStackTrace();
            } finally {
                // Closes the input stream on every path, including the early empty-string return.
                if (inputStream != null) {
                    try {
                        inputStream.close();
                    } catch (IOException e) {
                        e.printStackTrace();
                    }
                }
            }
        }
        return filePath;
    }

    private static synchronized File createTemporalFileFrom(Context context, InputStream inputStream, String suffix) throws IOException {
        // Returns null for a null stream. Otherwise the whole stream is written to
        // pic_edit_other_temp_<millis>.<suffix>, where an empty suffix leaves a trailing dot. The
        // input stream is left open for the caller to close.
        File targetFile = null;
        if (inputStream != null) {
            int read;
            byte[] buffer = new byte[8 * 1024];
            File cache = context.getExternalCacheDir();
            targetFile = new File(cache, "pic_edit_other_temp_" + System.currentTimeMillis() + "." + suffix);
            OutputStream outputStream = new FileOutputStream(targetFile);
            while ((read = inputStream.read(buffer)) != -1) {
                outputStream.write(buffer, 0, read);
            }
            outputStream.flush();
            try {
                outputStream.close();
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
        return targetFile;
    }

    public static synchronized boolean isPermissionsGranted(int[] grantResults) {
        // An empty results array counts as all granted and returns true.
        for (int grantResult : grantResults) {
            if (grantResult != PackageManager.PERMISSION_GRANTED) {
                return false;
            }
        }
        return true;
    }

    public static boolean checkPermission(Context context, String... permissions) {
        boolean result = false;
        // A null or empty permission list returns false, unlike isPermissionsGranted with an empty
        // array.
        if (permissions != null && permissions.length != 0) {
            result = true;
            for (String permission : permissions) {
                Log.i(TAG, "checkPermission: " + permission);
                int permissionCheck = PermissionChecker.checkSelfPermission(context, permission);
                // Any result other than PERMISSION_GRANTED, including an app-op denial, fails the
                // whole check at the first such permission.
                if ((permissionCheck != PermissionChecker.PERMISSION_GRANTED)) {
                    return false;
                }
            }
            return result;
        } else {
            return false;
        }
    }


    /**
     * 
     * @return 可用内存大小
     */
    public static long getAvailableInternalMemorySize() {
        // Measures the data partition, not external storage. The result is available blocks times
        // block size, in bytes.
        File path = Environment.getDataDirectory();
        StatFs stat = new StatFs(path.getPath());
        long blockSize ;
        long availableBlocks;
        // The long getters exist from API 18; older versions use the int forms.
        if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR2){
            blockSize = stat.getBlockSizeLong();
        }else{
            blockSize = stat.getBlockSize();
        }
        if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR2){
            availableBlocks = stat.getAvailableBlocksLong();;
        }else{
            availableBlocks = stat.getAvailableBlocks();
        }
        // 5000 available blocks of 4096 bytes give 20,480,000 bytes, just under the 20 MB
        // threshold that createMediaUri checks.
        return availableBlocks * blockSize;
    }


    public static synchronized Bitmap rotateBitmap(int degrees, Bitmap bitmap) {
        // Returns a rotated, filtered copy and does not recycle the input. For an identity
        // rotation such as 0 degrees, createBitmap may hand back the same object.
        Matrix m = new Matrix();
        m.postRotate(degrees);
        bitmap = Bitmap.createBitmap(bitmap, 0, 0, bitmap.getWidth(), bitmap.getHeight(), m, true);
        return bitmap;
    }

    // 拷贝EXIF信息
    public static synchronized boolean saveExif(Context context, Uri uri, File file, int sourceWidth, int sourceHeight) {
        Log.i(TAG, "saveExif");
        // Requires a readable source Uri and an existing target file, and file must be non-null.
        if (context == null || uri == null || !file.exists()) {
            return false;
        }
        try {
            InputStream inputStream = context.getContentResolver().openInputStream(uri);
            ExifInterface exifSource = new ExifInterface(inputStream);
            inputStream.close();
            ExifInterface exifTarget = new ExifInterface(file);
            String sourceWidthStr = Integer.toString(sourceWidth);
            String sourceHeightStr = Integer.toString(sourceHeight);
            // Walks every public ExifInterface field whose name starts with "TAG" and uses its
            // value as the tag name. This copies every tag the library defines without listing
            // them.
            Field[] fields = ExifInterface.class.getFields();
            for (Field field : fields) {
                String fieldName = field.getName();
                if (!TextUtils.isEmpty(fieldName) && fieldName.startsWith("TAG")) {
                    Object valueObj = field.get(ExifInterface.class);
                    if (valueObj != null) {
                        String valueStrSource = valueObj.toString();
                        String attribute = exifSource.getAttribute(valueStrSource);
                        if (attribute != null) {
                            // Dimension tags are rewritten to the size passed in, since the
                            // target's pixels may differ from the source. A source value of "0"
                            // leaves that tag unset in the target.
                            if (valueStrSource.equals(ExifInterface.TAG_IMAGE_WIDTH) || valueStrSource.equals(ExifInterface.TAG_PIXEL_X_DIMENSION)) {
                                if (!attribute.equals("0"))
                                    exifTarget.setAttribute(valueStrSource, sourceWidthStr);
                            } else if (valueStrSource.equals(ExifInterface.TAG_IMAGE_LENGTH) || valueStrSource.equals(ExifInterface.TAG_PIXEL_Y_DIMENSION)) {
                                if (!attribute.equals("0"))
                                    exifTarget.setAttribute(valueStrSource, sourceHeightStr);
                            } else {
                                // Every other tag present in the source is copied as is,
                                // orientation included.
                                exifTarget.setAttribute(valueStrSource, attribute);
                            }
                        }
                    }
                }
            }
            exifTarget.saveAttributes(); // 保存 EXIF 到本地文件
            return true;
        } catch (Exception e) {
            // Any failure, whether reading the source or writing the target, is logged and
            // reported as false.
            Log.e(TAG, "saveExif e: " + e.getMessage());
        }
        return false;
    }

    public static String parseErrorByCode(int errorCode) {
        // Maps numeric result codes to fixed Chinese messages. Code 0 means success and gives
        // null, 1 to 9 have their own texts, and any other code gives the unknown-error text.
        String errMsg = null;
        switch (errorCode) {
            case 0:
                errMsg = null;
                break;
            case 1:
                errMsg = "取消";
                break;
            case 2:
                errMsg = "设备空间不足";
                break;
            case 3:
                errMsg = "请求照片资源失败";
                break;
            case 4:
                errMsg = "资源导出失败";
                break;
            case 5:
                errMsg = "本地文件资源不存在";
                break;
            case 6:
                errMsg = "保存媒体到相册失败";
                break;
            case 7:
                errMsg = "没有写入相册权限";
                break;
            case 8:
                errMsg = "没有读写相册权限";
                break;
            case 9:
                errMsg = "用户尚未对获取权限做出选择";
                break;
            default:
                errMsg = "未知错误";
                break;
        }
        return errMsg;
    }
}
