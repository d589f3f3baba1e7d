/*
 * Serves the image picker's two display calls through Glide. Thumbnails are centre-cropped so they
 * fill the view, full images are fitted inside it, and both fade in. Each call builds one request
 * and starts it into the given ImageView.
 */
package com.dravibex.iwop.image_selector.impl;

import android.widget.ImageView;

import com.bilibili.boxing.loader.IBoxingMediaLoader;
import com.bumptech.glide.DrawableRequestBuilder;
import com.bumptech.glide.Glide;

/**
 * Loads the picker's and the preview's images with Glide; a path may be a local file or a URL.
 */
public class BoxingGlideLoader implements IBoxingMediaLoader {

    @Override
    public void displayThumbnail(ImageView img, String path, int width, int height) {
        DrawableRequestBuilder<String> request = Glide.with(img.getContext()).load(path).centerCrop().crossFade();
        // If either size is zero or negative, no override is applied, and Glide sizes the request
        // from the ImageView itself.
        if (width > 0 && height > 0) {
            request = request.override(width, height);
        }
        request.into(img);
    }

    @Override
    public void displayRaw(ImageView img, String path, int width, int height) {
        DrawableRequestBuilder<String> request = Glide.with(img.getContext()).load(path).fitCenter().crossFade();
        // This follows the same rule as displayThumbnail: both sizes must be positive before they
        // replace the view's own size.
        if (width > 0 && height > 0) {
            request = request.override(width, height);
        }
        request.into(img);
    }
}
