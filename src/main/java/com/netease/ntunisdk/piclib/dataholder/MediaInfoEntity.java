/*
 * Describes one media item, either a file or a resource-backed tile when resId is non-zero, and
 * can travel through a Parcel. writeToParcel writes the fields in a fixed order and the Parcel
 * constructor reads them back in that same order with matching types; CREATOR is what Android
 * calls to rebuild instances and arrays.
 */
package com.netease.ntunisdk.piclib.dataholder;

import android.net.Uri;
import android.os.Parcel;
import android.os.Parcelable;

import com.netease.ntunisdk.piclib.Constant;

public class MediaInfoEntity implements Parcelable {
    public String name;// 媒体文件名称
    public Uri uri;// 媒体文件Uri
    public int resId;// 媒体文件资源id
    public String absolutePath; // 媒体文件路径
    public String mimeType;// 媒体文件MIME
    public String bucketName;// 媒体文件目录名称，用于将媒体文件分类
    public int width;// 媒体文件宽度
    public int height;// 媒体文件高度
    /**
     * The adapter's format treats this value as milliseconds.
     */
    public int duration;// 媒体文件时长
    public int size;// 媒体文件大小
    /**
     * 0 when not selected, otherwise the 1-based pick order assigned by
     * SelectedHolder.refreshIndex.
     */
    public int selectedIndex;
    public Constant.MediaType mediaType;
    public String mediaTypeString;
    public int orientation;
    public String suffix;
    public boolean previewListSelected;

    public MediaInfoEntity() {

    }


    /**
     * Must mirror writeToParcel step for step; a field added or moved in one method without the
     * other shifts every later read.
     */
    protected MediaInfoEntity(Parcel in) {
        name = in.readString();
        uri = in.readParcelable(Uri.class.getClassLoader());
        resId = in.readInt();
        absolutePath = in.readString();
        mimeType = in.readString();
        bucketName = in.readString();
        width = in.readInt();
        height = in.readInt();
        duration = in.readInt();
        size = in.readInt();
        selectedIndex = in.readInt();
        // The enum goes through writeSerializable, so it comes back as a Serializable and is cast;
        // a null value round-trips as null.
        mediaType = (Constant.MediaType) in.readSerializable();
        mediaTypeString = in.readString();
        orientation = in.readInt();
        suffix = in.readString();
        // The boolean is stored as a single byte, 1 for true and 0 for false.
        previewListSelected = in.readByte() != 0;
    }

    public static final Creator<MediaInfoEntity> CREATOR = new Creator<MediaInfoEntity>() {
        @Override
        public MediaInfoEntity createFromParcel(Parcel in) {
            return new MediaInfoEntity(in);
        }

        @Override
        public MediaInfoEntity[] newArray(int size) {
            return new MediaInfoEntity[size];
        }
    };

    @Override
    public int describeContents() {
        // No file descriptors are carried, so no content flags are reported.
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeString(name);
        dest.writeParcelable(uri, flags);
        dest.writeInt(resId);
        dest.writeString(absolutePath);
        dest.writeString(mimeType);
        dest.writeString(bucketName);
        dest.writeInt(width);
        dest.writeInt(height);
        dest.writeInt(duration);
        dest.writeInt(size);
        dest.writeInt(selectedIndex);
        dest.writeSerializable(mediaType);
        dest.writeString(mediaTypeString);
        dest.writeInt(orientation);
        dest.writeString(suffix);
        dest.writeByte((byte) (previewListSelected ? 1 : 0));
    }
}
