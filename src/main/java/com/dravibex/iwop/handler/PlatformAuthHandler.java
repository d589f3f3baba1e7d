package com.dravibex.iwop.handler;

import cn.sharesdk.framework.Platform;
import cn.sharesdk.framework.PlatformActionListener;
import cn.sharesdk.framework.ShareSDK;

public class PlatformAuthHandler {
    /**
     * The listener is attached after showUser(null) is called. It only sees results delivered
     * after this method sets it.
     */
    public static void getAccount(String platformName,PlatformActionListener listener) {
        Platform platform = ShareSDK.getPlatform(platformName);
        platform.showUser(null);
        platform.setPlatformActionListener(listener);
    }

    public static void removeAccount(String platformName) {
        ShareSDK.getPlatform(platformName).removeAccount(true);
    }


}
