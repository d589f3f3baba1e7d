// Stand-in for the Hikvision media client SDK (MCRSDK): native stream library start-up, nothing to load here.
package com.hik.mcrsdk;

import com.generallibrary.utils.Logger;

public class MCRSDK {
    /** Initialises the media library once. */
    public static void init() {
        Logger.i(1, "MCRSDK init");
    }

    /** Sets the library's log level and log file (null: no file). */
    public static void setPrint(int level, String logFile) {
        Logger.i(1, "MCRSDK print level " + level);
    }
}
