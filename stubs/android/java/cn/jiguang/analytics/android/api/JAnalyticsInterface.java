// Stand-in for the JiGuang analytics SDK: start-up, debug switch and crash logging.
package cn.jiguang.analytics.android.api;

import android.content.Context;

import com.generallibrary.utils.Logger;

public class JAnalyticsInterface {
    private static boolean sDebug;

    /** Starts the analytics service for the app. */
    public static void init(Context context) {
        Logger.i(1, "JAnalytics init " + context.getPackageName());
    }

    /** Turns the SDK's debug logging on or off. */
    public static void setDebugMode(boolean debug) {
        sDebug = debug;
    }

    /** Records uncaught crashes (logged here), then hands them on to the handler already installed. */
    public static void initCrashHandler(Context context) {
        final Thread.UncaughtExceptionHandler previous = Thread.getDefaultUncaughtExceptionHandler();
        Thread.setDefaultUncaughtExceptionHandler(new Thread.UncaughtExceptionHandler() {
            @Override
            public void uncaughtException(Thread t, Throwable e) {
                Logger.e(1, "JAnalytics crash in " + t.getName() + ": " + e);
                if (previous != null) {
                    previous.uncaughtException(t, e);
                }
            }
        });
        if (sDebug) {
            Logger.i(1, "JAnalytics crash handler set");
        }
    }
}
