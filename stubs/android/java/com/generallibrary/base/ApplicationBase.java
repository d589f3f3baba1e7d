// Stand-in for the general library's ApplicationBase: an Application that counts its started activities.
package com.generallibrary.base;

import android.app.Activity;
import android.app.Application;
import android.os.Bundle;

public class ApplicationBase extends Application {
    private static ApplicationBase sInstance;
    private int mStartedActivities;

    @Override
    public void onCreate() {
        super.onCreate();
        sInstance = this;
        registerActivityLifecycleCallbacks(new ActivityLifecycleCallbacks() {
            @Override
            public void onActivityCreated(Activity activity, Bundle savedInstanceState) {
            }

            @Override
            public void onActivityStarted(Activity activity) {
                mStartedActivities++;
            }

            @Override
            public void onActivityResumed(Activity activity) {
            }

            @Override
            public void onActivityPaused(Activity activity) {
            }

            @Override
            public void onActivityStopped(Activity activity) {
                mStartedActivities--;
            }

            @Override
            public void onActivitySaveInstanceState(Activity activity, Bundle outState) {
            }

            @Override
            public void onActivityDestroyed(Activity activity) {
            }
        });
    }

    /**
     * True while at least one activity of the app is started, i.e. the app is in the foreground.
     * Switching from one activity to another keeps it true: the next one starts before the
     * previous one stops.
     */
    public static boolean isInForeground() {
        return sInstance != null && sInstance.mStartedActivities > 0;
    }
}
