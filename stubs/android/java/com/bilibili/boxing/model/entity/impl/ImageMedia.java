// Stand-in for Boxing's ImageMedia: a picked image, which can be compressed to a smaller copy.
package com.bilibili.boxing.model.entity.impl;

import android.media.ExifInterface;
import android.os.Parcel;
import android.os.Parcelable;

import com.bilibili.boxing.model.entity.BaseMedia;
import com.bilibili.boxing.utils.ImageCompressor;
import com.generallibrary.utils.Logger;

import java.io.File;
import java.io.IOException;

public class ImageMedia extends BaseMedia {
    private String mCompressPath;

    /** An image at path (a local file path or a URL); the size is read from a local file. */
    public ImageMedia(String id, String path) {
        super(id, path);
        mSize = new File(path).length();
    }

    protected ImageMedia(Parcel in) {
        super(in);
        mCompressPath = in.readString();
    }

    /** Path of the compressed copy, null until compress succeeded. */
    public String getCompressPath() {
        return mCompressPath;
    }

    /**
     * Writes the compressed copy with compressor (fullImage keeps the full resolution); on success
     * the copy's path and size are kept and true is returned.
     */
    public boolean compress(ImageCompressor compressor, boolean fullImage) {
        try {
            File out = compressor.compress(fullImage);
            mCompressPath = out.getAbsolutePath();
            mSize = out.length();
            return true;
        } catch (IOException e) {
            Logger.w(1, "compress failed:" + mPath + "," + e);
            return false;
        }
    }

    /** Removes the orientation and location tags from the compressed copy (or the image itself). */
    public void removeExif() {
        String path = mCompressPath != null ? mCompressPath : mPath;
        try {
            ExifInterface exif = new ExifInterface(path);
            exif.setAttribute(ExifInterface.TAG_ORIENTATION, null);
            exif.setAttribute(ExifInterface.TAG_GPS_LATITUDE, null);
            exif.setAttribute(ExifInterface.TAG_GPS_LATITUDE_REF, null);
            exif.setAttribute(ExifInterface.TAG_GPS_LONGITUDE, null);
            exif.setAttribute(ExifInterface.TAG_GPS_LONGITUDE_REF, null);
            exif.saveAttributes();
        } catch (IOException e) {
            Logger.w(1, "exif not removed:" + path + "," + e);
        }
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        super.writeToParcel(dest, flags);
        dest.writeString(mCompressPath);
    }

    public static final Parcelable.Creator<ImageMedia> CREATOR = new Parcelable.Creator<ImageMedia>() {
        @Override
        public ImageMedia createFromParcel(Parcel in) {
            return new ImageMedia(in);
        }

        @Override
        public ImageMedia[] newArray(int size) {
            return new ImageMedia[size];
        }
    };

    public static class Builder {
        private final String mId;
        private final String mPath;

        public Builder(String id, String path) {
            mId = id;
            mPath = path;
        }

        public ImageMedia build() {
            return new ImageMedia(mId, mPath);
        }
    }
}
