// Stand-in for the Hikvision media client SDK's RTSP client: library start-up only.
package com.hik.mcrsdk.rtsp;

import com.generallibrary.utils.Logger;

public class RtspClient {
    /** Initialises the RTSP library; true when ready. */
    public static boolean initLib() {
        Logger.i(1, "RtspClient initLib");
        return true;
    }
}
