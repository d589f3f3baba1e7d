// Stand-in for the general library's DifDefine: library-wide settings.
package com.generallibrary.base;

import android.os.Environment;

import java.io.File;

public class DifDefine {
    public static boolean mIsDebug;

    /**
     * Folder for log files on the external storage.
     */
    public static String mPathLog = Environment.getExternalStorageDirectory().getAbsolutePath() + File.separator + "log";
}
