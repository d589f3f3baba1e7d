// Stand-in for the general library's DifCommonUtils: small view and file helpers.
package com.generallibrary.utils;

import android.view.View;

import java.io.File;

public class DifCommonUtils {

    /**
     * Disables the view and enables it again after the given time. The time is in milliseconds,
     * the unit the callers use for their matching animation.
     */
    public static void disableViewForSeconds(final View view, int millis) {
        view.setEnabled(false);
        view.postDelayed(new Runnable() {
            @Override
            public void run() {
                view.setEnabled(true);
            }
        }, millis);
    }

    /**
     * Makes sure the folder exists; false if it cannot be created or the path is not a folder.
     */
    public static boolean initPath(String path) {
        File dir = new File(path);
        return dir.isDirectory() || dir.mkdirs();
    }
}
