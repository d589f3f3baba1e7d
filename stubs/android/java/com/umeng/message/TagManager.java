// Stand-in for the Umeng push SDK's TagManager: the device's tags as kept by the push service.
package com.umeng.message;

import android.os.Handler;
import android.os.Looper;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;

/**
 * Adds, deletes and lists the tags of this device. Answers come later on the main looper; every
 * call fails while the device is not registered.
 */
public class TagManager {

    public interface TCallBack {
        /** isSuccess false when the device is not registered; remain is the number of tags now set. */
        void onMessage(boolean isSuccess, int remain);
    }

    public interface TagListCallBack {
        void onMessage(boolean isSuccess, List<String> tags);
    }

    private final PushAgent mAgent;
    private final Set<String> mTags = new LinkedHashSet<>();
    private final Handler mHandler = new Handler(Looper.getMainLooper());

    TagManager(PushAgent agent) {
        mAgent = agent;
    }

    public void addTags(final TCallBack callback, final String... tags) {
        mHandler.post(new Runnable() {
            @Override
            public void run() {
                boolean ok = mAgent.getRegistrationId() != null;
                if (ok) {
                    mTags.addAll(Arrays.asList(tags));
                }
                callback.onMessage(ok, mTags.size());
            }
        });
    }

    public void deleteTags(final TCallBack callback, final String... tags) {
        mHandler.post(new Runnable() {
            @Override
            public void run() {
                boolean ok = mAgent.getRegistrationId() != null;
                if (ok) {
                    mTags.removeAll(Arrays.asList(tags));
                }
                callback.onMessage(ok, mTags.size());
            }
        });
    }

    public void getTags(final TagListCallBack callback) {
        mHandler.post(new Runnable() {
            @Override
            public void run() {
                boolean ok = mAgent.getRegistrationId() != null;
                callback.onMessage(ok, new ArrayList<>(mTags));
            }
        });
    }
}
