/*
 * Wraps the push SDK agent, whose message handler is installed in the constructor so that every
 * arriving notification message goes through MessageHandler. registerPushService shares one
 * registration among its callers: mWaiting collects the callers while the registration runs, and
 * mDeviceToken caches the token once it succeeds. updateTenantTags reads the device's current tags
 * first, then deletes the stale ones and adds the new set. MessageHandler turns each message into
 * a system notification and posts an event on the default EventBus.
 */
package com.dravibex.iwop.handler;

import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.os.Build;
import android.support.v4.app.NotificationCompat;

import com.dravibex.iwop.activity.MiPushReceiveActivity;
import com.dravibex.iwop.general.EventMsgSimple;
import com.generallibrary.utils.Logger;
import com.umeng.message.IUmengRegisterCallback;
import com.umeng.message.PushAgent;
import com.umeng.message.TagManager;
import com.umeng.message.UMessage;
import com.umeng.message.UmengMessageHandler;

import org.greenrobot.eventbus.EventBus;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/**
 * Push registration, tenant tags and arriving push messages. The device registers once; callers
 * that ask while the registration runs wait for its answer, later callers get the known token.
 */
public class UmengPushHandler {
    private static final String CHANNEL_ID = "iwop_push";

    private final PushAgent mPushAgent;
    /**
     * Set only by a successful registration; once it is non-null, each later call answers from it
     * at once.
     */
    private String mDeviceToken;
    /**
     * Non-null exactly while a registration is outstanding, and holds every callback that asked
     * during it, the first caller included.
     */
    private List<IUmengRegisterCallback> mWaiting;

    public UmengPushHandler(Context context) {
        mPushAgent = PushAgent.getInstance(context);
        mPushAgent.setMessageHandler(new MessageHandler());
    }

    public void registerPushService(IUmengRegisterCallback callback) {
        if (mDeviceToken != null) {
            callback.onSuccess(mDeviceToken);
            return;
        }
        if (mWaiting != null) {
            mWaiting.add(callback);
            return;
        }
        // The first caller starts the registration; callers that arrive before it answers join
        // this list instead of registering again.
        mWaiting = new ArrayList<>();
        mWaiting.add(callback);
        mPushAgent.register(new IUmengRegisterCallback() {
            @Override
            public void onSuccess(String deviceToken) {
                Logger.i(1, "push registered");
                mDeviceToken = deviceToken;
                // The list is detached and the field cleared before the callbacks run, so a
                // callback that calls registerPushService again gets the token or starts a new
                // registration.
                List<IUmengRegisterCallback> waiting = mWaiting;
                mWaiting = null;
                for (IUmengRegisterCallback c : waiting) {
                    c.onSuccess(deviceToken);
                }
            }

            @Override
            public void onFailure(String errorMsg, String errorDetail) {
                Logger.w(1, "push register failed:" + errorMsg + "," + errorDetail);
                // A failed registration is tried again by the next call.
                List<IUmengRegisterCallback> waiting = mWaiting;
                mWaiting = null;
                for (IUmengRegisterCallback c : waiting) {
                    c.onFailure(errorMsg, errorDetail);
                }
            }
        });
    }

    /**
     * Makes tags the device's whole tag set: tags not in it are deleted, the new ones added.
     */
    public void updateTenantTags(final String[] tags) {
        final TagManager tagManager = mPushAgent.getTagManager();
        tagManager.getTags(new TagManager.TagListCallBack() {
            @Override
            public void onMessage(boolean isSuccess, List<String> current) {
                if (!isSuccess) {
                    Logger.w(1, "push tags unavailable");
                    return;
                }
                // Copied so that removeAll leaves the SDK's list alone; for example, current [a,
                // b] and tags [b, c] leave [a] to delete, then b and c are added.
                List<String> old = new ArrayList<>(current);
                old.removeAll(Arrays.asList(tags));
                if (!old.isEmpty()) {
                    tagManager.deleteTags(new TagLog("delete"), old.toArray(new String[0]));
                }
                // With an empty tags array every current tag is deleted and nothing is added.
                if (tags.length > 0) {
                    tagManager.addTags(new TagLog("add"), tags);
                }
            }
        });
    }

    /**
     * Only logs the outcome of a delete or add, labelled with the action and the count the SDK
     * reports.
     */
    private static class TagLog implements TagManager.TCallBack {
        private final String mAction;

        TagLog(String action) {
            mAction = action;
        }

        @Override
        public void onMessage(boolean isSuccess, int remain) {
            Logger.i(1, "push tags " + mAction + ":" + isSuccess + ", count:" + remain);
        }
    }

    /**
     * Shows the message as a notification that opens MiPushReceiveActivity with the message, and
     * asks the main screen to refresh its unread dot.
     */
    private class MessageHandler extends UmengMessageHandler {
        @Override
        public void dealWithNotificationMessage(Context context, UMessage msg) {
            Logger.i(1, "push message:" + msg.getRaw());
            NotificationManager nm = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                nm.createNotificationChannel(new NotificationChannel(CHANNEL_ID, "消息通知",
                        NotificationManager.IMPORTANCE_DEFAULT));
            }
            Intent intent = new Intent(context, MiPushReceiveActivity.class);
            intent.putExtra("body", msg.getRaw().toString());
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            // FLAG_UPDATE_CURRENT makes a matching pending intent take this message's extras;
            // FLAG_IMMUTABLE is added only from Android M, where it exists.
            int flags = PendingIntent.FLAG_UPDATE_CURRENT;
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                flags |= PendingIntent.FLAG_IMMUTABLE;
            }
            // The hash of the message id serves as both request code and notification id, so a
            // repeated id replaces its earlier notification.
            int id = msg.msg_id.hashCode();
            PendingIntent pi = PendingIntent.getActivity(context, id, intent, flags);
            NotificationCompat.Builder builder = new NotificationCompat.Builder(context, CHANNEL_ID)
                    .setSmallIcon(android.R.drawable.stat_notify_chat)
                    .setContentTitle(msg.title)
                    .setContentText(msg.text)
                    .setAutoCancel(true)
                    .setContentIntent(pi);
            nm.notify(id, builder.build());
            EventBus.getDefault().post(new EventMsgSimple(13));
        }
    }
}
