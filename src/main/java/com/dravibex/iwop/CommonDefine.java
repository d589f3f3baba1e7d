package com.dravibex.iwop;

public class CommonDefine {
    public static final boolean IS_DEBUG = BuildConfig.IS_DEBUG;
    /**
     * Set from the debug screen: the update check then reports an older build than the real one.
     */
    public static boolean IS_MINOR_VERSION = false;

    // Video stream levels, the same values as hk_go.view.VideoConfig.mSdLevel
    public static final int MAIN_HIGH_STREAM = 1;//高清
    public static final int SUB_STANDARD_STREAM = 2;//流畅
    public static final int SUB_STREAM = 3;//标清
}
