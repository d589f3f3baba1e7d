/*
 * Holds one video cell's settings (definition level, camera name and zoom flag) and maps levels 1,
 * 2, 3 and -1 to display labels; other levels keep the initial value.
 */
package com.dravibex.iwop.hk_go.view;

public class VideoConfig {
    public int mSdLevel = 3; //default standard definition
    public String mCameName;
    public boolean mIsZoomEnable;

    public String getSdLevelDesc() {
        String desc = "";
        switch (mSdLevel) {
            case 2: {
                desc = "流畅";
                break;
            }
            case 3: {
                desc = "标清";
                break;
            }
            case 1: {
                desc = "高清";
                break;
            }
            case -1: {
                desc = "清晰度";
                break;
            }
        }
        return desc;
    }
}
