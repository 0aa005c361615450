/*
 * Holds one album's bucket id, display name, cover and image list, and carries them between
 * components as a Parcelable. The Parcel constructor must read the fields in exactly the order
 * writeToParcel writes them: long, string, Uri, then the Uri list.
 */
package com.zhihu.matisse.internal.entity;

import android.net.Uri;
import android.os.Parcel;
import android.os.Parcelable;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import java.util.List;

/**
 * 相册信息类，用于存储相册的基本信息和图片列表
 */
public class AlbumInfo implements Parcelable {
    private long bucketId;
    private String displayName;
    private Uri coverUri;
    private List<Uri> imageUris;

    public AlbumInfo() {
        // 默认构造函数
    }

    public AlbumInfo(Parcel in) {
        bucketId = in.readLong();
        displayName = in.readString();
        coverUri = in.readParcelable(Uri.class.getClassLoader());
        // A list written as null by writeTypedList comes back as null here, not as an empty list.
        imageUris = in.createTypedArrayList(Uri.CREATOR);
    }

    /**
     * Used by the platform to rebuild instances from a Parcel and to allocate arrays of them.
     */
    public static final Creator<AlbumInfo> CREATOR = new Creator<AlbumInfo>() {
        @Override
        public AlbumInfo createFromParcel(Parcel in) {
            return new AlbumInfo(in);
        }

        @Override
        public AlbumInfo[] newArray(int size) {
            return new AlbumInfo[size];
        }
    };

    public long getBucketId() {
        return bucketId;
    }

    public void setBucketId(long bucketId) {
        this.bucketId = bucketId;
    }

    @Nullable
    public String getDisplayName() {
        return displayName;
    }

    public void setDisplayName(@Nullable String displayName) {
        this.displayName = displayName;
    }

    @Nullable
    public Uri getCoverUri() {
        return coverUri;
    }

    public void setCoverUri(@Nullable Uri coverUri) {
        this.coverUri = coverUri;
    }

    @Nullable
    public List<Uri> getImageUris() {
        return imageUris;
    }

    public void setImageUris(@Nullable List<Uri> imageUris) {
        this.imageUris = imageUris;
    }

    /**
     * Treats a null list as empty, so the count is 0 rather than a NullPointerException.
     */
    public int getImageCount() {
        return imageUris != null ? imageUris.size() : 0;
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(@NonNull Parcel dest, int flags) {
        dest.writeLong(bucketId);
        dest.writeString(displayName);
        dest.writeParcelable(coverUri, flags);
        dest.writeTypedList(imageUris);
    }
}
