// Stand-in for the Hikvision media client SDK's talk (intercom) client: library start-up only.
package com.hik.mcrsdk.talk;

import com.generallibrary.utils.Logger;

public class TalkClientSDK {
    /** Initialises the talk library; true when ready. */
    public static boolean initLib() {
        Logger.i(1, "TalkClientSDK initLib");
        return true;
    }
}
