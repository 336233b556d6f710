/*
 * Caches bitmaps by string key in a byte-bounded LruCache. When its directory opens, entries the
 * LRU trims spill into a DiskLruCache, named by the MD5 hex of the key. addBitmap fills memory,
 * trimming writes a JPEG copy to disk, and get falls back from memory to decoding that copy.
 * getBitmapCache shares one instance, and after release() the next call builds a new one.
 */
package com.netease.ntunisdk.piclib.utils;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.text.TextUtils;
import android.util.Log;
import android.util.LruCache;

import com.jakewharton.disklrucache.DiskLruCache;

import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;

/**
 * Two-level cache keyed by string. Bitmaps stay in memory up to 10 MB, counted in bytes. Any
 * bitmap evicted from memory is written to a 100 MB disk cache under the app files dir; one that
 * is removed is gone. Without the disk cache, memory alone serves.
 */
public class BitmapCache {

    private final String TAG = "BitmapCache";

    /**
     * sizeOf counts bytes: a 1080x1920 ARGB_8888 bitmap is 1080*1920*4 = 8,294,400 of the
     * 10,485,760 allowed, so adding a second one trims the older.
     */
    private int MAX_SIZE = 10 * 1024 * 1024;//10mb 最大内存
    private final long DISK_CACHE_SIZE = 100 * 1024 * 1024;
    private LruCache<String, Bitmap> ramCache;//内存LRU缓存
    private DiskLruCache romCache;//磁盘LRU缓存
    private static volatile BitmapCache bitmapCache;

    public static BitmapCache getBitmapCache(Context context) {
        // A null memory cache also triggers a rebuild, so an instance after release() is replaced
        // on the next call rather than reused.
        if (null == bitmapCache || null == bitmapCache.ramCache) {
            synchronized (BitmapCache.class) {
                if (null == bitmapCache || null == bitmapCache.ramCache) {
                    bitmapCache = new BitmapCache(context);
                }
            }
        }
        return bitmapCache;
    }

    public BitmapCache(Context context) {
        File dir = context.getApplicationContext().getFilesDir();
        File cacheFile = new File(dir, "pic_edit_cache");
        try {
            if (cacheFile.exists() || cacheFile.mkdirs()) {
                // One value per entry, so each key maps to the single stream at index 0 used by
                // the reads and writes below.
                romCache = DiskLruCache.open(cacheFile, 1, 1, DISK_CACHE_SIZE);
            } else {
                romCache = null;
            }
        } catch (IOException e) {
            e.printStackTrace();
            Log.e(TAG, "romCache init: " + e.getMessage());
            romCache = null;
        }

        ramCache = new LruCache<String, Bitmap>(MAX_SIZE) {
            @Override
            protected int sizeOf(String key, Bitmap value) {
                return value.getByteCount();
            }

            @Override
            protected void entryRemoved(boolean evicted, String key, Bitmap oldValue, Bitmap newValue) {
                // remove() and replacing an existing key also arrive here with evicted false; only
                // LRU trimming writes to disk.
                if (!evicted || null == romCache) return;
                DiskLruCache.Editor edit = null;
                try {
                    edit = romCache.edit(hashKeyForDisk(key));
                    OutputStream out = edit.newOutputStream(0);
                    // Stored as JPEG at quality 100, so get returns a newly decoded bitmap, not
                    // the object that was cached.
                    oldValue.compress(Bitmap.CompressFormat.JPEG, 100, out);
                    out.close();
                    edit.commit();
                } catch (IOException e) {
                    e.printStackTrace();
                    try {
                        if (null != edit) edit.abort();
                    } catch (IOException ioException) {
                        ioException.printStackTrace();
                    }
                }
            }
        };
    }

    public synchronized Bitmap get(String cacheKey) {
        // Returns null after release(), and misses the disk when it has no disk cache.
        if (ramCache == null) return null;

        Bitmap result = ramCache.get(cacheKey);
        if (result == null && romCache != null) {
            try {
                // A disk hit is decoded but not put back into memory.
                DiskLruCache.Snapshot        snapshot = romCache.get(hashKeyForDisk(cacheKey));
                if (snapshot != null) {
                    result = BitmapFactory.decodeStream(snapshot.getInputStream(0));
                    snapshot.close();
                }
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
        return result;
    }

    public synchronized void addBitmap(String cacheKey, Bitmap bitmap) {
        if (!TextUtils.isEmpty(cacheKey) && null != bitmap && ramCache != null) {
            // An existing key is replaced without recycling the old bitmap. A bitmap over 10 MB is
            // trimmed at once and lands only on disk. Trimming runs inside put, so any disk write
            // happens on the caller's thread while this lock is held.
            ramCache.put(cacheKey, bitmap);
        }
    }

    public synchronized void removeBitmap(String cacheKey) {
        if (null == ramCache) return;
        // remove reports evicted false, so nothing is written, yet a disk copy from an earlier
        // eviction stays readable through get. The removed bitmap is recycled and can no longer be
        // drawn.
        Bitmap remove = ramCache.remove(cacheKey);
        if (null != remove) remove.recycle();
    }

    private String hashKeyForDisk(String cacheKey) {
        String hashKey;
        try {
            final MessageDigest   mDigest   = MessageDigest.getInstance("MD5");
            // getBytes uses the platform default charset. The 16-byte digest becomes a
            // 32-character hex name; without MD5, the decimal String.hashCode is used instead.
            mDigest.update(cacheKey.getBytes());
            hashKey = bytesToHexString(mDigest.digest());
        } catch (NoSuchAlgorithmException e) {
            hashKey = String.valueOf(cacheKey.hashCode());
        }
        return hashKey;
    }

    private String bytesToHexString(byte[] bytes) {
        StringBuilder sb = new StringBuilder();
        for (byte aByte : bytes) {
            // Masking with 0xFF reads the byte as unsigned: -1 gives "ff", and 10 gives "a",
            // padded below to "0a" so every byte takes two characters.
            String hex = Integer.toHexString(0xFF & aByte);
            if (hex.length() == 1) {
                sb.append('0');
            }
            sb.append(hex);
        }
        return sb.toString();
    }

    public synchronized void release() {
        if (null == ramCache) return;
        // evictAll reports each entry as evicted, so entries still in memory pass through
        // entryRemoved's disk write before delete() removes the directory.
        ramCache.evictAll();
        ramCache = null;
        try {
            if (null != romCache) {
                romCache.delete();
                romCache.close();
                romCache = null;
            }
        } catch (IOException e) {
            e.printStackTrace();
            Log.e(TAG, "release e: " + e.getMessage());
        }
    }
}
