package com.dravibex.iwop;

import com.dravibex.iwop.host.PortalServer;

import org.robolectric.shadows.ShadowLooper;

import java.lang.reflect.Field;
import java.util.Map;
import java.util.concurrent.Callable;

/**
 * Test support: the portal server stand-in, started once for all tests, and a fresh process state
 * for each test (Android starts a new process, so the app's singletons start empty).
 */
public final class Portal {
    private static PortalServer sServer;

    private static final String[][] SINGLETONS = {
            {"com.dravibex.iwop.general.UserManager", "mInstance"},
            {"com.dravibex.iwop.general.AppSettingManager", "mInstance"},
            {"com.dravibex.iwop.net.RetrofitManager", "mInstance"},
            {"com.dravibex.iwop.presenter.HandShakeHandler", "mInstance"},
            {"com.dravibex.iwop.handler.PageTaskHandler", "mInstance"},
            {"com.dravibex.iwop.handler.UploadTaskContainer", "mInstance"},
            {"com.dravibex.iwop.general.UploadHandler", "mInstance"},
            {"com.dravibex.iwop.widget.slide.SliderConfigManager", "mInstance"},
            {"com.dravibex.iwop.utils.CommonUtils", "mGlobalPreference"},
            {"com.hikvision.sdk.VMSNetSDK", "sInstance"},
            {"org.greenrobot.eventbus.EventBus", "defaultInstance"},
            {"com.bumptech.glide.Glide", "glide"},
    };

    private Portal() {
    }

    /** Starts the server (once) and gives the app its login key; clears the app's singletons. */
    public static synchronized PortalServer server() throws Exception {
        if (sServer == null) {
            sServer = PortalServer.start();
            System.setProperty("iwop.login.publicKey", sServer.getLoginPublicKey());
        }
        for (String[] s : SINGLETONS) {
            Field f = Class.forName(s[0]).getDeclaredField(s[1]);
            f.setAccessible(true);
            f.set(null, null);
        }
        return sServer;
    }

    /** The server's sessions time out; the devices' bind ids stay valid. */
    public static void expireSessions() throws Exception {
        Field f = PortalServer.class.getDeclaredField("mSessions");
        f.setAccessible(true);
        synchronized (sServer) {
            ((Map<?, ?>) f.get(sServer)).clear();
        }
    }

    /** Lets the main looper run until the condition holds, 15 s at most. */
    public static void idleUntil(Callable<Boolean> condition) throws Exception {
        long end = System.currentTimeMillis() + 15000;
        while (!condition.call()) {
            if (System.currentTimeMillis() > end) {
                throw new AssertionError("timed out");
            }
            ShadowLooper.idleMainLooper();
            Thread.sleep(10);
        }
    }
}
