// Stand-in for Boxing's crop interface: crops the image the user picked.
package com.bilibili.boxing.loader;

import android.content.Context;
import android.net.Uri;

import com.bilibili.boxing.model.config.BoxingCropOption;

public interface IBoxingCrop {
    /**
     * Crops the image at path as cropOption says, writes it to cropOption's destination and
     * returns the Uri of the result, or null when it could not be cropped.
     */
    Uri onCrop(Context context, BoxingCropOption cropOption, String path);
}
