// Stand-in for Boxing's BoxingConfig: what the picker offers (single or multiple images, gifs, count, crop).
package com.bilibili.boxing.model.config;

import java.io.Serializable;

public class BoxingConfig implements Serializable {
    public enum Mode {
        SINGLE_IMG, MULTI_IMG
    }

    /** Used when no positive maximum is set. */
    public static final int DEFAULT_MAX_COUNT = 9;

    private final Mode mMode;
    private boolean mNeedGif;
    private int mMaxCount;
    private BoxingCropOption mCropOption;

    public BoxingConfig(Mode mode) {
        mMode = mode;
    }

    /** GIF files are offered too. */
    public BoxingConfig needGif() {
        mNeedGif = true;
        return this;
    }

    public BoxingConfig withMaxCount(int count) {
        mMaxCount = count;
        return this;
    }

    /** In SINGLE_IMG mode the picked image is cropped with this option. */
    public BoxingConfig withCropOption(BoxingCropOption cropOption) {
        mCropOption = cropOption;
        return this;
    }

    public Mode getMode() {
        return mMode;
    }

    public boolean isNeedGif() {
        return mNeedGif;
    }

    public int getMaxCount() {
        return mMaxCount > 0 ? mMaxCount : DEFAULT_MAX_COUNT;
    }

    public BoxingCropOption getCropOption() {
        return mCropOption;
    }
}
