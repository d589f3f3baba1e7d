package com.dravibex.iwop.handler;

import cn.sharesdk.framework.Platform;
import cn.sharesdk.framework.PlatformActionListener;
import cn.sharesdk.framework.ShareSDK;

public class PlatformAuthHandler {
    /**
     * The listener is attached before showUser(null) is called, so it also sees a result the
     * platform delivers at once.
     */
    public static void getAccount(String platformName,PlatformActionListener listener) {
        Platform platform = ShareSDK.getPlatform(platformName);
        platform.setPlatformActionListener(listener);
        platform.showUser(null);
    }

    public static void removeAccount(String platformName) {
        ShareSDK.getPlatform(platformName).removeAccount(true);
    }


}
