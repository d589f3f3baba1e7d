package com.lordelin.recordlib;

import android.content.Context;

/**
 * Screen size and unit helpers for the record views.
 */
public class Utils {
    private static Utils mInstance;

    public static Utils getInstance() {
        if (mInstance == null) {
            synchronized (Utils.class) {
                if (mInstance == null) {
                    mInstance = new Utils();
                }
            }
        }
        return mInstance;
    }

    private Utils() {
    }

    public int getWidthPixels(Context context) {
        return context.getResources().getDisplayMetrics().widthPixels;
    }

    /**
     * Rounds to the nearest pixel, e.g. 180dp at density 2.75 gives 495px.
     */
    public int dp2px(Context context, float dp) {
        float scale = context.getResources().getDisplayMetrics().density;
        return (int) (dp * scale + 0.5f);
    }
}
