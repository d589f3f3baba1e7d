/*
 * Turns a bitmap into a JPEG data URL, so the image can travel as a single string.
 */
package com.dravibex.iwop.utils;

import android.graphics.Bitmap;
import android.util.Base64;

import java.io.ByteArrayOutputStream;

public class ImageHandler {

    /**
     * The bitmap as a JPEG data URL ("data:image/jpeg;base64,...").
     */
    public static String bitmapToBase64(Bitmap bitmap) {
        ByteArrayOutputStream bos = new ByteArrayOutputStream();
        // Quality 90 of 100; the whole encoded image is held in memory before conversion.
        bitmap.compress(Bitmap.CompressFormat.JPEG, 90, bos);
        return "data:image/jpeg;base64," + Base64.encodeToString(bos.toByteArray(), Base64.NO_WRAP);
    }
}
