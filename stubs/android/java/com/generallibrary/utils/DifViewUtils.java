// Stand-in for the general library's DifViewUtils: dp to px from the display metrics.
package com.generallibrary.utils;

import android.content.Context;

public class DifViewUtils {

    public static int dp2px(Context context, float dp) {
        return (int) (dp * context.getResources().getDisplayMetrics().density + 0.5f);
    }
}
