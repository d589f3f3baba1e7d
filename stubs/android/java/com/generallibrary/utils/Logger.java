// Stand-in for the general library's Logger: writes every message through android.util.Log.
package com.generallibrary.utils;

import android.util.Log;

/**
 * The int passed first is a mark that the caller picks to find its lines; it is printed in front of
 * the message. The other arguments are joined with ", ".
 */
public class Logger {
    private static final String TAG = "Logger";

    public static void d(int mark, Object... objs) {
        Log.d(TAG, format(mark, objs));
    }

    public static void i(int mark, Object... objs) {
        Log.i(TAG, format(mark, objs));
    }

    public static void i(String msg) {
        Log.i(TAG, msg);
    }

    public static void w(int mark, Object... objs) {
        Log.w(TAG, format(mark, objs));
    }

    public static void w(String tag, String msg) {
        Log.w(tag, msg);
    }

    public static void e(int mark, Object... objs) {
        Log.e(TAG, format(mark, objs));
    }

    public static void e(String tag, String msg) {
        Log.e(tag, msg);
    }

    /**
     * A separator line with a title, e.g. "========== 程序启动 0000 ==========".
     */
    public static void line(String title, String mark) {
        Log.i(TAG, "========== " + title + " " + mark + " ==========");
    }

    private static String format(int mark, Object[] objs) {
        StringBuilder sb = new StringBuilder();
        sb.append('[').append(mark).append(']');
        for (int i = 0; i < objs.length; i++) {
            sb.append(i == 0 ? " " : ", ").append(objs[i]);
        }
        return sb.toString();
    }
}
