/*
 * Tells a caller holding a Context whether the device's traffic currently goes over wifi, reading
 * ConnectivityManager's active network.
 */
package com.dravibex.iwop.net;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

public class NetWorkUtil {

    /**
     * True when the active network is a connected wifi.
     */
    public static boolean isWifiConnection(Context context) {
        ConnectivityManager cm = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        // This is null when no network is active, and the next line turns that case into false.
        NetworkInfo info = cm.getActiveNetworkInfo();
        return info != null && info.isConnected() && info.getType() == ConnectivityManager.TYPE_WIFI;
    }
}
