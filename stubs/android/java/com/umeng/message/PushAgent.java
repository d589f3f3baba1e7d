// Stand-in for the Umeng push SDK's PushAgent: registration with the device token of stub-services.properties, tags, message delivery.
package com.umeng.message;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.text.TextUtils;

import com.generallibrary.utils.Logger;

import org.json.JSONException;

import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.util.Properties;

/**
 * The device's connection to the push service. register answers later on the main looper with the
 * setting "umeng.deviceToken" (system property of that name first); an empty token fails.
 * deliverMessage is the push channel: it hands a message to the app's message handler.
 */
public class PushAgent {
    private static final String KEY_TOKEN = "umeng.deviceToken";
    private static PushAgent sInstance;

    private final Context mContext;
    private final Handler mHandler = new Handler(Looper.getMainLooper());
    private final TagManager mTagManager;
    private UmengMessageHandler mMessageHandler;
    private String mRegistrationId;

    private PushAgent(Context context) {
        mContext = context.getApplicationContext();
        mTagManager = new TagManager(this);
    }

    public static synchronized PushAgent getInstance(Context context) {
        // One agent per application, as in the app's process.
        if (sInstance == null || sInstance.mContext != context.getApplicationContext()) {
            sInstance = new PushAgent(context);
        }
        return sInstance;
    }

    /** Registers the device with the push service. */
    public void register(final IUmengRegisterCallback callback) {
        mHandler.post(new Runnable() {
            @Override
            public void run() {
                String token = readToken();
                if (TextUtils.isEmpty(token)) {
                    callback.onFailure("注册失败", "no device token from the push service");
                    return;
                }
                mRegistrationId = token;
                callback.onSuccess(token);
            }
        });
    }

    /** The device token once registered, else null. */
    public String getRegistrationId() {
        return mRegistrationId;
    }

    public TagManager getTagManager() {
        return mTagManager;
    }

    public void setMessageHandler(UmengMessageHandler handler) {
        mMessageHandler = handler;
    }

    /**
     * A push message arrives (JSON as in UMessage): handed to the message handler on the main looper.
     * Dropped while the device is not registered or no handler is set.
     */
    public void deliverMessage(final String json) {
        mHandler.post(new Runnable() {
            @Override
            public void run() {
                if (mRegistrationId == null || mMessageHandler == null) {
                    Logger.w(1, "push message dropped");
                    return;
                }
                try {
                    mMessageHandler.dealWithNotificationMessage(mContext, new UMessage(json));
                } catch (JSONException e) {
                    Logger.e(1, "bad push message: " + e);
                }
            }
        });
    }

    private static String readToken() {
        Properties props = new Properties();
        InputStream in = PushAgent.class.getClassLoader().getResourceAsStream("stub-services.properties");
        try {
            props.load(new InputStreamReader(in, "UTF-8"));
            in.close();
        } catch (IOException e) {
            throw new IllegalStateException("stub-services.properties unreadable", e);
        }
        return System.getProperty(KEY_TOKEN, props.getProperty(KEY_TOKEN));
    }
}
