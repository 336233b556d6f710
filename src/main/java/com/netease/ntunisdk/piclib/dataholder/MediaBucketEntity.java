package com.netease.ntunisdk.piclib.dataholder;

import java.util.ArrayList;
import java.util.List;

/**
 * One album folder, or the recent bucket that holds all media, newest first.
 */
public class MediaBucketEntity {
    public String bucketName;
    /**
     * The bucket name plus the load time; it tells the grid's selection rows which bucket they
     * belong to.
     */
    public String tag;
    public List<MediaInfoEntity> mediaList = new ArrayList<>();
    public boolean isSelected;
    /**
     * Index of the cover item in mediaList.
     */
    public int offset;

    public int getSize() {
        return mediaList.size();
    }
}
