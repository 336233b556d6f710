/*
 * Reads images and/or videos of non-zero size from MediaStore's external files table on a
 * background task, newest modified first, and groups them into buckets by bucket name. The result
 * list always starts with a bucket holding every accepted item, named by the caller, followed by
 * one bucket per bucket name in the order the names first appear. Because rows arrive newest
 * first, each folder bucket comes in the position of its newest item. Only a weak reference to the
 * Context is kept; if it has been collected, the query is skipped and the listener gets just the
 * empty all-media bucket. The result is handed to the listener's loadComplete; failures are only
 * logged.
 */
package com.netease.ntunisdk.piclib.loader;

import android.content.Context;
import android.database.Cursor;
import android.media.MediaMetadataRetriever;
import android.net.Uri;
import android.provider.MediaStore;
import android.util.Log;

import com.netease.ntunisdk.piclib.Constant;
import com.netease.ntunisdk.piclib.dataholder.MediaBucketEntity;
import com.netease.ntunisdk.piclib.dataholder.MediaInfoEntity;
import com.netease.ntunisdk.piclib.thread.Task;
import com.netease.ntunisdk.piclib.thread.TaskExecutor;
import com.netease.ntunisdk.piclib.utils.OtherUtils;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

public class MediaLoader {
    private final String TAG = "MediaLoader";
    public static final Uri EXTERNAL_URI = MediaStore.Files.getContentUri("external");
    /**
     * Column order matters, since each column index is looked up through its position in this
     * array; positions 9 and 10 are fetched but not read in this class.
     */
    public static final String[] PROJECTION = {
            MediaStore.Files.FileColumns._ID,
            MediaStore.Files.FileColumns.DATA,
            MediaStore.Files.FileColumns.MIME_TYPE,
            MediaStore.Files.FileColumns.WIDTH,
            MediaStore.Files.FileColumns.HEIGHT,
            MediaStore.Files.FileColumns.DURATION,
            MediaStore.Files.FileColumns.SIZE,
            MediaStore.Files.FileColumns.BUCKET_DISPLAY_NAME,
            MediaStore.Files.FileColumns.DISPLAY_NAME,
            MediaStore.Files.FileColumns.BUCKET_ID,
            MediaStore.Files.FileColumns.DATE_ADDED,
            MediaStore.Files.FileColumns.ORIENTATION
    };
    /**
     * Newest modified first; this order also decides the order of items inside each bucket and the
     * order of the buckets.
     */
    private final String ORDER = MediaStore.MediaColumns.DATE_MODIFIED + " DESC";
    private final WeakReference<Context> referenceContext;
    public interface LoadListener {
        void loadComplete(List<MediaBucketEntity> dataList);
    }
    public MediaLoader(Context context) {
        referenceContext = new WeakReference<>(context);
    }
    /**
     * @return Selection(查询条件) for images and videos with a non-empty size
     */
    public String getAllSelection() {
        // Has two placeholders, filled by getAllSelectionArgs with the image type then the video
        // type, giving for example "(media_type = ? or media_type = ?) AND _size > 0".
        return "(" + (MediaStore.Files.FileColumns.MEDIA_TYPE + " = ? or " + MediaStore.Files.FileColumns.MEDIA_TYPE + " = ?") + ")"
                + " AND "
                + MediaStore.MediaColumns.SIZE + " > 0";
    }

    /**
     * Has one placeholder, so it must be paired with getOnlyImageSelectionArgs or
     * getOnlyVideoSelectionArgs.
     */
    public String getSingleSelection() {
        return MediaStore.Files.FileColumns.MEDIA_TYPE + " = ? AND " + MediaStore.MediaColumns.SIZE + " > 0";
    }

    public String[] getOnlyImageSelectionArgs() {
        return new String[]{String.valueOf(MediaStore.Files.FileColumns.MEDIA_TYPE_IMAGE)};
    }

    public String[] getOnlyVideoSelectionArgs() {
        return new String[]{String.valueOf(MediaStore.Files.FileColumns.MEDIA_TYPE_VIDEO)};
    }

    public String[] getAllSelectionArgs() {
        return new String[]{String.valueOf(MediaStore.Files.FileColumns.MEDIA_TYPE_IMAGE), String.valueOf(MediaStore.Files.FileColumns.MEDIA_TYPE_VIDEO)};
    }

    /**
     * @param mediaType
     * @return Selection parameter(Selection)
     */
    public String getSelection(Constant.MediaType mediaType) {
        // getSelection and getSelectionArgs branch on the same two types, which keeps the
        // placeholder count equal to the argument count: single image and video get one, and every
        // other type gets two.
        if (mediaType == Constant.MediaType.SINGLE_FRAME_IMAGE || mediaType == Constant.MediaType.VIDEO) {
            return getSingleSelection();
        } else {
            return getAllSelection();
        }
    }

    public String[] getSelectionArgs(Constant.MediaType mediaType) {
        if (mediaType == Constant.MediaType.SINGLE_FRAME_IMAGE) {
            return getOnlyImageSelectionArgs();
        } else if (mediaType == Constant.MediaType.VIDEO) {
            return getOnlyVideoSelectionArgs();
        } else {
            return getAllSelectionArgs();
        }
    }

    /**
     * @param mediaType           select media types
     * @param buckName            name of the bucket that holds all loaded media
     * @param isNeedShowGifSelect how the GIF images are handled
     * @param loadListener        callback listener
     */
    public void loadMedia(final Constant.MediaType mediaType, final String buckName, boolean isNeedShowGifSelect,
                          final LoadListener loadListener) {
        // In video mode GIF support is always passed as true to entity creation, whatever the
        // caller asked for.
        final boolean finalSupportGif = mediaType == Constant.MediaType.VIDEO ? true : isNeedShowGifSelect;
        TaskExecutor.execute(TaskExecutor.ExecType.STANDARD, new Task<List<MediaBucketEntity>>() {
            @Override
            public List<MediaBucketEntity> doInBackground() throws Throwable {
                String selection = getSelection(mediaType);
                String[] selectionArgs = getSelectionArgs(mediaType);
                Map<String, MediaBucketEntity> bucketMap = new LinkedHashMap<>();
                // Holds every accepted item in query order; the timestamp suffix keeps its tag
                // distinct between loads.
                MediaBucketEntity recentEntity = new MediaBucketEntity();
                recentEntity.bucketName = buckName;
                recentEntity.tag = recentEntity.bucketName + "_" + System.currentTimeMillis();
                long start = System.currentTimeMillis();
                if (referenceContext.get() != null) {
                    Cursor cursor = referenceContext.get().getContentResolver().query(EXTERNAL_URI, PROJECTION, selection, selectionArgs, ORDER);

                    // An empty result makes moveToFirst return false, so the loop is skipped but
                    // the cursor is still closed below.
                    if (cursor != null && cursor.moveToFirst()) {
                        int indexId = cursor.getColumnIndex(PROJECTION[0]);
                        int absolutePathIndex = cursor.getColumnIndex(PROJECTION[1]);
                        int mimeIndex = cursor.getColumnIndex(PROJECTION[2]);
                        int widthIndex = cursor.getColumnIndex(PROJECTION[3]);
                        int heightIndex = cursor.getColumnIndex(PROJECTION[4]);
                        int durationIndex = cursor.getColumnIndex(PROJECTION[5]);
                        int sizeIndex = cursor.getColumnIndex(PROJECTION[6]);
                        int bucketNameIndex = cursor.getColumnIndex(PROJECTION[7]);
                        int displayNameIndex = cursor.getColumnIndex(PROJECTION[8]);
                        int orientationIndex = cursor.getColumnIndex(PROJECTION[11]);
                        // One retriever is shared by all rows and released once, after the loop.
                        MediaMetadataRetriever mmr = new MediaMetadataRetriever();
                        do {
                            MediaInfoEntity entity = OtherUtils.createMediaInfoEntity(null, cursor, indexId, absolutePathIndex,
                                    mimeIndex, widthIndex, heightIndex, durationIndex, sizeIndex,
                                    bucketNameIndex, displayNameIndex, orientationIndex, mmr, referenceContext.get(), finalSupportGif);
                            // In a do-while, continue jumps to the moveToNext condition, so only
                            // this row is skipped and the loop goes on.
                            if (entity == null) {
                                continue;
                            }
                            Log.d(TAG, "uri: " + entity.uri + "  path: " + entity.absolutePath);
                            // LinkedHashMap keeps the order in which buckets are first met; each
                            // item goes both into its folder bucket and into the all-media bucket.
                            MediaBucketEntity bucketEntity = bucketMap.get(entity.bucketName);
                            if (bucketEntity != null) {
                                bucketEntity.mediaList.add(entity);
                            } else {
                                bucketEntity = new MediaBucketEntity();
                                bucketEntity.bucketName = entity.bucketName;
                                bucketEntity.tag = entity.bucketName + "_" + System.currentTimeMillis();
                                bucketEntity.mediaList.add(entity);
                                bucketMap.put(entity.bucketName, bucketEntity);
                            }
                            recentEntity.mediaList.add(entity);
                        } while (cursor.moveToNext());
                        mmr.release();
                    }
                    if (cursor != null) {
                        cursor.close();
                    }
                }
                List<MediaBucketEntity> dataList = new ArrayList<>(bucketMap.size());
                // The all-media bucket is always at index 0; for example, items in three folders
                // give four list entries.
                dataList.add(recentEntity);
                for (String bucketName : bucketMap.keySet()) {
                    dataList.add(bucketMap.get(bucketName));
                }
                Log.d(TAG, "local media count: " + recentEntity.mediaList.size());
                Log.d(TAG, "the time consumption: " + (System.currentTimeMillis() - start));
                return dataList;
            }

            @Override
            public void onSuccess(List<MediaBucketEntity> result) {
                if (loadListener != null) {
                    loadListener.loadComplete(result);
                }
            }

            @Override
            public void onCancel() {
            }

            @Override
            public void onFailure(Throwable throwable) {
                // Failures reach the UI only as a log line; the listener is not called.
                Log.e(TAG," onFailure "+throwable.getMessage());
            }
        });
    }
}
