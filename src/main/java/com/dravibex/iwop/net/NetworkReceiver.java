/*
 * Listens for connectivity changes and starts a handshake when one arrives. There is one shared
 * receiver instance, and the two static methods register and unregister it on a given Context.
 * Each broadcast is logged. A new login handshake with a null argument starts only when
 * HandShakeHandler does not report one already in progress.
 */
package com.dravibex.iwop.net;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.support.annotation.NonNull;

import com.generallibrary.utils.Logger;
import com.dravibex.iwop.presenter.HandShakeHandler;
import com.dravibex.iwop.utils.NetworkUtils;

/**
 * @file com.dravibex.iwop.net
 * @brief 监听网络变化发生重连
 */

public class NetworkReceiver extends BroadcastReceiver {

    /**
     * Class initialization creates the instance on first use and only once. Register and
     * unregister must pass this same object, because unregisterReceiver matches by instance.
     */
    private static class InstanceHolder {
        private static final NetworkReceiver INSTANCE = new NetworkReceiver();
    }

    public static void registerReceiver(@NonNull Context context) {
        IntentFilter intentFilter = new IntentFilter("android.net.conn.CONNECTIVITY_CHANGE");
        context.registerReceiver(InstanceHolder.INSTANCE, intentFilter);
    }

    public static void unregisterReceiver(@NonNull Context context) {
        context.unregisterReceiver(InstanceHolder.INSTANCE);
    }

    @Override
    public void onReceive(Context context, Intent intent) {
        NetworkUtils.isNetworkConnected(context);
        Logger.i(1, "onReceiveNetwork!");
        // Skipping while isShaking() is true keeps repeated connectivity broadcasts from starting
        // overlapping handshakes.
        if (!HandShakeHandler.getInstance().isShaking()) {
            // 握手
            HandShakeHandler.getInstance().handShakeWithLogin(null);
        }
    }
}
