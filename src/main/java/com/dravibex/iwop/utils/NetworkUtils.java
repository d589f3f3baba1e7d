/*
 * Reports whether the device has a connection. On API levels above 22 it asks for the active
 * network; on older levels it checks the Wi-Fi and mobile networks one at a time.
 */
package com.dravibex.iwop.utils;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Build;

/**
 * 网络工具类
 */
public class NetworkUtils {

    public static boolean isNetworkConnected(Context context) {
        boolean isConnected;
        // LOLLIPOP_MR1 is API 22, so this branch covers API 23 and newer.
        if (Build.VERSION.SDK_INT > Build.VERSION_CODES.LOLLIPOP_MR1) {
            ConnectivityManager cm = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
            NetworkInfo activeNetwork = null;
            if (cm != null) {
                activeNetwork = cm.getActiveNetworkInfo();
            }
            // The result needs both isConnected and the CONNECTED state. A missing manager or no
            // active network gives false.
            isConnected = activeNetwork != null &&
                    activeNetwork.isConnected() &&
                    activeNetwork.getState() == NetworkInfo.State.CONNECTED;
        } else {
            ConnectivityManager connectivityManager = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
            NetworkInfo wifiNetInfo = null;
            NetworkInfo mobileNetInfo = null;
            if (connectivityManager != null) {
                wifiNetInfo = connectivityManager.getNetworkInfo(ConnectivityManager.TYPE_WIFI);
                mobileNetInfo = connectivityManager.getNetworkInfo(ConnectivityManager.TYPE_MOBILE);
            }
            // Only the Wi-Fi and mobile types are checked here, so a connection of any other type
            // counts as not connected.
            isConnected = (wifiNetInfo != null && wifiNetInfo.isConnected())
                    || (mobileNetInfo != null && mobileNetInfo.isConnected());
        }
        return isConnected;
    }
}
