// Stand-in for the MobSDK core (ShareSDK's host SDK): keeps the app key and secret it is started with.
package com.mob;

import android.content.Context;

import com.generallibrary.utils.Logger;

public class MobSDK {
    private static Context sContext;
    private static String sAppKey;
    private static String sAppSecret;

    /** Starts the SDK for the app with its Mob app key and secret. */
    public static void init(Context context, String appKey, String appSecret) {
        sContext = context.getApplicationContext();
        sAppKey = appKey;
        sAppSecret = appSecret;
        Logger.i(1, "MobSDK init, key set: " + !sAppKey.isEmpty() + ", secret set: " + !sAppSecret.isEmpty());
    }
}
