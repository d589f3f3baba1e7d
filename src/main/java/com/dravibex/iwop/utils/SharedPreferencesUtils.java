package com.dravibex.iwop.utils;

import android.content.Context;
import android.content.SharedPreferences;

/**
 * Keeps the application context so stores can be opened where no context is at hand.
 */
public class SharedPreferencesUtils {
    private static Context mContext;

    public static void init(Context context) {
        mContext = context.getApplicationContext();
    }

    public static SharedPreferences getSharedPreferences(String name) {
        return mContext.getSharedPreferences(name, Context.MODE_PRIVATE);
    }
}
