// Stand-in for the general library's DifImageUtil: thumbnails through BitmapFactory and ThumbnailUtils.
package com.generallibrary.utils;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.media.ThumbnailUtils;

public class DifImageUtil {

    /**
     * Decodes the image file subsampled to about the wanted size, then crops and scales it to
     * exactly width x height. Null if the file cannot be decoded.
     */
    public static Bitmap getImageThumbnail(String path, int width, int height) {
        BitmapFactory.Options options = new BitmapFactory.Options();
        options.inJustDecodeBounds = true;
        BitmapFactory.decodeFile(path, options);
        int sample = Math.min(options.outWidth / width, options.outHeight / height);
        options.inSampleSize = sample < 1 ? 1 : sample;
        options.inJustDecodeBounds = false;
        Bitmap bitmap = BitmapFactory.decodeFile(path, options);
        if (bitmap == null) {
            return null;
        }
        return ThumbnailUtils.extractThumbnail(bitmap, width, height, ThumbnailUtils.OPTIONS_RECYCLE_INPUT);
    }
}
