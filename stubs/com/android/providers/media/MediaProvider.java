/*
 * Keeps the rows of all three collections in one SQLite table and tells images from video only by
 * media_type. Width, height, duration and orientation stay at what the caller inserts or 0, since
 * no file is scanned, unlike the platform provider, which reads them from the media.
 */
package com.android.providers.media;

import android.content.ContentProvider;
import android.content.ContentUris;
import android.content.ContentValues;
import android.database.Cursor;
import android.database.DatabaseUtils;
import android.database.MatrixCursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.net.Uri;
import android.os.Environment;
import android.os.ParcelFileDescriptor;
import android.provider.MediaStore.Files.FileColumns;
import android.text.TextUtils;

import java.io.File;
import java.io.FileNotFoundException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/**
 * Stand-in for the OS's media provider (authority "media"), which Robolectric lacks: rows in
 * SQLite, files under the external storage folder. It serves content://media/external/file,
 * .../images/media and .../video/media, and single rows by id below them: insert, query, update,
 * delete and openFile. It stores no thumbnails: a query of .../thumbnails has no rows. A row
 * inserted without DATA gets a file named DISPLAY_NAME (made unique) in RELATIVE_PATH; SIZE is
 * read from the file at each query. Register it with
 * Robolectric.setupContentProvider(MediaProvider.class, MediaStore.AUTHORITY).
 */
public class MediaProvider extends ContentProvider {
    private static final String TABLE = "files";

    private SQLiteDatabase db;

    @Override
    public boolean onCreate() {
        db = new SQLiteOpenHelper(getContext(), "media.db", null, 1) {
            @Override
            public void onCreate(SQLiteDatabase db) {
                db.execSQL("CREATE TABLE files (_id INTEGER PRIMARY KEY AUTOINCREMENT, _data TEXT, _display_name TEXT,"
                        + " mime_type TEXT, media_type INTEGER, relative_path TEXT, is_pending INTEGER DEFAULT 0,"
                        + " width INTEGER DEFAULT 0, height INTEGER DEFAULT 0, duration INTEGER DEFAULT 0,"
                        + " orientation INTEGER DEFAULT 0, _size INTEGER DEFAULT 0, bucket_id INTEGER,"
                        + " bucket_display_name TEXT, date_added INTEGER, date_modified INTEGER)");
            }

            @Override
            public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
            }
        }.getWritableDatabase();
        return true;
    }

    /**
     * "file", "images" or "video".
     */
    private static String collection(Uri uri) {
        return uri.getPathSegments().get(1);
    }

    /**
     * The rows the uri names, narrowed by the caller's selection; args receives the arguments.
     */
    private static String where(Uri uri, String selection, String[] selectionArgs, List<String> args) {
        StringBuilder where = new StringBuilder("1");
        if (!"file".equals(collection(uri))) {
            where.append(" AND media_type = ?");
            args.add(String.valueOf("video".equals(collection(uri)) ? FileColumns.MEDIA_TYPE_VIDEO : FileColumns.MEDIA_TYPE_IMAGE));
        }
        if (TextUtils.isDigitsOnly(uri.getLastPathSegment())) {
            where.append(" AND _id = ?");
            args.add(uri.getLastPathSegment());
        }
        if (!TextUtils.isEmpty(selection)) {
            where.append(" AND (").append(selection).append(")");
        }
        if (selectionArgs != null) {
            args.addAll(Arrays.asList(selectionArgs));
        }
        return where.toString();
    }

    @Override
    public Uri insert(Uri uri, ContentValues values) {
        ContentValues row = new ContentValues(values);
        String mimeType = row.getAsString(FileColumns.MIME_TYPE);
        boolean video = "video".equals(collection(uri)) || (mimeType != null && mimeType.startsWith("video/"));
        if (!row.containsKey(FileColumns.MEDIA_TYPE)) {
            row.put(FileColumns.MEDIA_TYPE, video ? FileColumns.MEDIA_TYPE_VIDEO : FileColumns.MEDIA_TYPE_IMAGE);
        }
        File file;
        if (row.containsKey(FileColumns.DATA)) {
            file = new File(row.getAsString(FileColumns.DATA));
        } else {
            String relativePath = row.getAsString(FileColumns.RELATIVE_PATH);
            if (relativePath == null) {
                relativePath = video ? Environment.DIRECTORY_MOVIES : Environment.DIRECTORY_PICTURES;
            }
            File folder = new File(Environment.getExternalStorageDirectory(), relativePath);
            String name = row.getAsString(FileColumns.DISPLAY_NAME);
            int dot = name.lastIndexOf('.') < 0 ? name.length() : name.lastIndexOf('.');
            file = new File(folder, name);
            for (int n = 1; file.exists() || DatabaseUtils.queryNumEntries(db, TABLE, "_data = ?", new String[]{file.getPath()}) > 0; n++) {
                file = new File(folder, name.substring(0, dot) + " (" + n + ")" + name.substring(dot));
            }
            folder.mkdirs();
            row.put(FileColumns.DATA, file.getPath());
            row.put(FileColumns.RELATIVE_PATH, relativePath);
        }
        long now = System.currentTimeMillis() / 1000;
        row.put(FileColumns.DISPLAY_NAME, file.getName());
        row.put(FileColumns.BUCKET_DISPLAY_NAME, file.getParentFile().getName());
        row.put(FileColumns.BUCKET_ID, file.getParent().toLowerCase().hashCode());
        if (!row.containsKey(FileColumns.DATE_ADDED)) {
            row.put(FileColumns.DATE_ADDED, now);
        }
        if (!row.containsKey(FileColumns.DATE_MODIFIED)) {
            row.put(FileColumns.DATE_MODIFIED, now);
        }
        return ContentUris.withAppendedId(uri, db.insert(TABLE, null, row));
    }

    @Override
    public Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs, String sortOrder) {
        if ("thumbnails".equals(uri.getLastPathSegment())) {
            // No thumbnails are stored, so callers decode the file itself.
            return new MatrixCursor(projection == null ? new String[0] : projection);
        }
        try (Cursor files = db.query(TABLE, new String[]{FileColumns._ID, FileColumns.DATA}, null, null, null, null, null)) {
            while (files.moveToNext()) {
                ContentValues size = new ContentValues();
                size.put(FileColumns.SIZE, new File(files.getString(1)).length());
                db.update(TABLE, size, "_id = ?", new String[]{files.getString(0)});
            }
        }
        List<String> args = new ArrayList<>();
        String where = where(uri, selection, selectionArgs, args);
        return db.query(TABLE, projection, where, args.toArray(new String[0]), null, null, sortOrder);
    }

    @Override
    public int update(Uri uri, ContentValues values, String selection, String[] selectionArgs) {
        List<String> args = new ArrayList<>();
        String where = where(uri, selection, selectionArgs, args);
        return db.update(TABLE, values, where, args.toArray(new String[0]));
    }

    @Override
    public int delete(Uri uri, String selection, String[] selectionArgs) {
        List<String> args = new ArrayList<>();
        String where = where(uri, selection, selectionArgs, args);
        return db.delete(TABLE, where, args.toArray(new String[0]));
    }

    /**
     * Returns null for every uri, whereas the platform's media provider reports a MIME type for
     * its collections and rows.
     */
    @Override
    public String getType(Uri uri) {
        return null;
    }

    @Override
    public ParcelFileDescriptor openFile(Uri uri, String mode) throws FileNotFoundException {
        try (Cursor row = query(uri, new String[]{FileColumns.DATA}, null, null, null)) {
            if (!row.moveToFirst()) {
                throw new FileNotFoundException(uri.toString());
            }
            return ParcelFileDescriptor.open(new File(row.getString(0)), ParcelFileDescriptor.parseMode(mode));
        }
    }
}
