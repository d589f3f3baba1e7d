// Stand-in for Boxing's BoxingCrop: holds the app's crop implementation used by the picker.
package com.bilibili.boxing;

import android.content.Context;
import android.net.Uri;

import com.bilibili.boxing.loader.IBoxingCrop;
import com.bilibili.boxing.model.config.BoxingCropOption;

public class BoxingCrop {
    private static final BoxingCrop INSTANCE = new BoxingCrop();
    private IBoxingCrop mCrop;

    public static BoxingCrop getInstance() {
        return INSTANCE;
    }

    public void init(IBoxingCrop crop) {
        mCrop = crop;
    }

    /** Crops the image at path; the result's Uri, or null when it failed. */
    public Uri onCrop(Context context, BoxingCropOption cropOption, String path) {
        return mCrop.onCrop(context, cropOption, path);
    }
}
