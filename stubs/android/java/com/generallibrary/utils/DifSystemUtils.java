// Stand-in for the general library's DifSystemUtils: app state queries.
package com.generallibrary.utils;

import com.generallibrary.base.ApplicationBase;

public class DifSystemUtils {

    /**
     * True while one of the app's activities is started; false once the whole app has gone to the
     * background.
     */
    public static boolean isRunningForeground() {
        return ApplicationBase.isInForeground();
    }
}
