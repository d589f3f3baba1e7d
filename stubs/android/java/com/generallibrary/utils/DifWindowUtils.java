// Stand-in for the general library's DifWindowUtils: window measurements from the system resources.
package com.generallibrary.utils;

import android.content.Context;
import android.content.res.Resources;

public class DifWindowUtils {

    /**
     * The status bar height in px from the platform's "status_bar_height" dimension; 0 if the
     * platform has none.
     */
    public static int getStatusBarHeight(Context context) {
        Resources res = context.getResources();
        int id = res.getIdentifier("status_bar_height", "dimen", "android");
        return id > 0 ? res.getDimensionPixelSize(id) : 0;
    }
}
