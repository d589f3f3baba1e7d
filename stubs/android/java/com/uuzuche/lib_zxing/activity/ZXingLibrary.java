// Stand-in for the lib_zxing QR library set-up: keeps the screen size its scanner view is laid out with.
package com.uuzuche.lib_zxing.activity;

import android.content.Context;
import android.util.DisplayMetrics;

public class ZXingLibrary {
    public static float density;
    public static int screenWidth;
    public static int screenHeight;

    /** Reads the display metrics the scanner's view finder is sized from. */
    public static void initDisplayOpinion(Context context) {
        DisplayMetrics dm = context.getResources().getDisplayMetrics();
        density = dm.density;
        screenWidth = dm.widthPixels;
        screenHeight = dm.heightPixels;
    }
}
