// Stand-in for Boxing's BoxingCropOption: where and how a picked image is cropped.
package com.bilibili.boxing.model.config;

import android.net.Uri;

import java.io.Serializable;

/**
 * The crop's output file (a file Uri; its name's extension picks PNG or JPEG), aspect ratio and
 * largest result size. Ratio or size 0 means free.
 */
public class BoxingCropOption implements Serializable {
    private final String mDestination;
    private float mAspectRatioX;
    private float mAspectRatioY;
    private int mMaxWidth;
    private int mMaxHeight;

    public BoxingCropOption(Uri destination) {
        mDestination = destination.toString();
    }

    public BoxingCropOption aspectRatio(float x, float y) {
        mAspectRatioX = x;
        mAspectRatioY = y;
        return this;
    }

    public BoxingCropOption withMaxResultSize(int width, int height) {
        mMaxWidth = width;
        mMaxHeight = height;
        return this;
    }

    public Uri getDestination() {
        return Uri.parse(mDestination);
    }

    public float getAspectRatioX() {
        return mAspectRatioX;
    }

    public float getAspectRatioY() {
        return mAspectRatioY;
    }

    public int getMaxWidth() {
        return mMaxWidth;
    }

    public int getMaxHeight() {
        return mMaxHeight;
    }
}
