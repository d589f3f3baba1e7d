// Stand-in for ShareSDK's Platform: a sign-in platform whose user comes from stub-services.properties.
package cn.sharesdk.framework;

import android.os.Handler;
import android.os.Looper;
import android.text.TextUtils;

import com.generallibrary.utils.Logger;

import java.util.HashMap;

/**
 * One sign-in platform. showUser answers asynchronously on the main looper to the listener set at
 * that time, with the user fields of the platform's settings ("wechat.user.*" for Wechat).
 */
public abstract class Platform {
    public static final int ACTION_USER_INFOR = 8;

    private PlatformActionListener mListener;
    private HashMap<String, Object> mDevInfo = new HashMap<>();

    public abstract String getName();

    /** Prefix of this platform's user fields in stub-services.properties. */
    protected abstract String getSettingsPrefix();

    void setDevInfo(HashMap<String, Object> devInfo) {
        mDevInfo = devInfo;
    }

    public void setPlatformActionListener(PlatformActionListener listener) {
        mListener = listener;
    }

    /** The platform's client app is always present here. */
    public boolean isClientValid() {
        return true;
    }

    /**
     * Signs in (if needed) and asks for the user's info; account null means the signed-in user.
     * The answer comes later on the main looper.
     */
    public void showUser(String account) {
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                PlatformActionListener listener = mListener;
                if (listener == null) {
                    return;
                }
                Object appId = mDevInfo.get("AppId");
                if (appId == null || TextUtils.isEmpty(appId.toString())
                        || "false".equals(String.valueOf(mDevInfo.get("Enable")))) {
                    listener.onError(Platform.this, ACTION_USER_INFOR,
                            new IllegalStateException(getName() + " is not configured (AppId)"));
                    return;
                }
                listener.onComplete(Platform.this, ACTION_USER_INFOR, ShareSDK.readUser(getSettingsPrefix()));
            }
        });
    }

    /** Signs the user out; the next showUser signs in again with the current settings. */
    public void removeAccount(boolean removeCookie) {
        Logger.i(1, getName() + " account removed");
    }
}
