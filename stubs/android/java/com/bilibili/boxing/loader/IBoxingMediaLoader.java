// Stand-in for Boxing's IBoxingMediaLoader: how the picker and preview load images into views.
package com.bilibili.boxing.loader;

import android.widget.ImageView;

public interface IBoxingMediaLoader {
    /** Shows a small thumbnail of the image at path (a file path or URL), about width x height. */
    void displayThumbnail(ImageView img, String path, int width, int height);

    /** Shows the image at path (a file path or URL) whole, at most width x height (0: no limit). */
    void displayRaw(ImageView img, String path, int width, int height);
}
