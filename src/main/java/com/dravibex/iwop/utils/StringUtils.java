package com.dravibex.iwop.utils;

import android.net.Uri;

import java.security.SecureRandom;

public class StringUtils {
    private static final String CHARS = "ABCDEFGHIJKLMNOPQRSTUVWXYZabcdefghijklmnopqrstuvwxyz0123456789";
    private static final SecureRandom RANDOM = new SecureRandom();

    /**
     * Random letters and digits, for keys and IVs.
     */
    public static String randomString(int length) {
        StringBuilder sb = new StringBuilder(length);
        for (int i = 0; i < length; i++) {
            sb.append(CHARS.charAt(RANDOM.nextInt(CHARS.length())));
        }
        return sb.toString();
    }

    /**
     * "a%20b.pdf?x=1#top" gives "a b.pdf".
     */
    public static String getFileNameInUrl(String name) {
        int i = name.indexOf('?');
        if (i >= 0) {
            name = name.substring(0, i);
        }
        i = name.indexOf('#');
        if (i >= 0) {
            name = name.substring(0, i);
        }
        return Uri.decode(name);
    }

    /**
     * "itask.zip" gives "itask"; a name without a dot is returned as it is.
     */
    public static String removeSuffix(String name) {
        int i = name.lastIndexOf('.');
        if (i <= 0) {
            return name;
        }
        return name.substring(0, i);
    }
}
