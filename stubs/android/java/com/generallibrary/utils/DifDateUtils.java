// Stand-in for the general library's DifDateUtils: date formatting.
package com.generallibrary.utils;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

public class DifDateUtils {

    /**
     * Formats a time in milliseconds as "yyyy-MM-dd HH:mm:ss" in the default time zone.
     */
    public static String formatTime(long millis) {
        return new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.getDefault()).format(new Date(millis));
    }
}
