/*
 * Decodes the picked file into a bitmap, works out a centred crop rectangle and one uniform scale,
 * and applies both in a single createBitmap call. It then compresses the result into the option's
 * destination file. A null return means decoding or writing failed, and the caller gets no Uri.
 * Both bitmaps are recycled once the write has been tried, whether it succeeded or not.
 */
package com.dravibex.iwop.image_selector.impl;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Matrix;
import android.net.Uri;

import com.bilibili.boxing.loader.IBoxingCrop;
import com.bilibili.boxing.model.config.BoxingCropOption;
import com.generallibrary.utils.Logger;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;

/**
 * Crops the picked image in the app: the largest centred part with the option's aspect ratio,
 * scaled down to the option's largest size, written to the option's destination (PNG for a
 * ".png" name, JPEG otherwise).
 */
public class BoxingUcrop implements IBoxingCrop {

    @Override
    public Uri onCrop(Context context, BoxingCropOption cropOption, String path) {
        // The image is decoded at full resolution. BitmapFactory returns null when the file is
        // missing or cannot be decoded.
        Bitmap src = BitmapFactory.decodeFile(path);
        if (src == null) {
            Logger.w(1, "crop: cannot decode " + path);
            return null;
        }
        int w = src.getWidth();
        int h = src.getHeight();
        int cropW = w;
        int cropH = h;
        if (cropOption.getAspectRatioX() > 0 && cropOption.getAspectRatioY() > 0) {
            float ratio = cropOption.getAspectRatioX() / cropOption.getAspectRatioY();
            // When the image is wider than the ratio allows, width is trimmed; otherwise height
            // is. For example, a 4000x3000 image with ratio 1 gives cropW 3000 and an x offset of
            // (4000-3000)/2 = 500.
            if (w > h * ratio) {
                cropW = Math.max(1, Math.round(h * ratio));
            } else {
                cropH = Math.max(1, Math.round(w / ratio));
            }
        }
        float scale = 1f;
        // The scale only ever goes down, so images are never enlarged. For a 3000x3000 crop with
        // maxWidth 1000 the scale becomes 1/3. If maxHeight is 800, then 3000/3 = 1000 exceeds it,
        // so the scale drops to 800/3000 and both limits hold.
        if (cropOption.getMaxWidth() > 0 && cropW > cropOption.getMaxWidth()) {
            scale = cropOption.getMaxWidth() / (float) cropW;
        }
        if (cropOption.getMaxHeight() > 0 && cropH * scale > cropOption.getMaxHeight()) {
            scale = cropOption.getMaxHeight() / (float) cropH;
        }
        Matrix matrix = new Matrix();
        matrix.postScale(scale, scale);
        Bitmap out = Bitmap.createBitmap(src, (w - cropW) / 2, (h - cropH) / 2, cropW, cropH, matrix, true);

        File dest = new File(cropOption.getDestination().getPath());
        File dir = dest.getParentFile();
        // The result of mkdirs is not checked. If the directory cannot be made, FileOutputStream
        // fails with an IOException, and that path returns null.
        if (dir != null && !dir.isDirectory()) {
            dir.mkdirs();
        }
        boolean png = dest.getName().toLowerCase().endsWith(".png");
        try {
            OutputStream os = new FileOutputStream(dest);
            try {
                // Android ignores the quality value of 90 for PNG, which is lossless.
                out.compress(png ? Bitmap.CompressFormat.PNG : Bitmap.CompressFormat.JPEG, 90, os);
            } finally {
                os.close();
            }
        } catch (IOException e) {
            Logger.w(1, "crop: cannot write " + dest + "," + e);
            return null;
        } finally {
            // createBitmap can return src itself when nothing is cut or scaled. This check keeps
            // that one bitmap from being recycled twice.
            if (out != src) {
                out.recycle();
            }
            src.recycle();
        }
        return Uri.fromFile(dest);
    }
}
