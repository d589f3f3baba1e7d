// Stand-in for Boxing's entry class: builds the intent of the picker / preview screen and reads its result.
package com.bilibili.boxing;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;

import com.bilibili.boxing.model.config.BoxingConfig;
import com.bilibili.boxing.model.entity.BaseMedia;

import java.util.ArrayList;

/**
 * Boxing.of(config).withIntent(context, BoxingActivity.class).start(activity, code) opens the
 * picker; Boxing.get().withIntent(context, BoxingViewActivity.class, medias, pos) the preview.
 * The picked medias come back in the result intent, read with getResult.
 */
public class Boxing {
    public static final String EXTRA_CONFIG = "com.bilibili.boxing.Boxing.config";
    public static final String EXTRA_SELECTED_MEDIA = "com.bilibili.boxing.Boxing.selected_media";
    public static final String EXTRA_START_POS = "com.bilibili.boxing.Boxing.start_pos";
    public static final String EXTRA_RESULT = "com.bilibili.boxing.Boxing.result";

    private final Intent mIntent;

    private Boxing(BoxingConfig config) {
        mIntent = new Intent();
        if (config != null) {
            mIntent.putExtra(EXTRA_CONFIG, config);
        }
    }

    public static Boxing of(BoxingConfig config) {
        return new Boxing(config);
    }

    /** Without a config (the preview screen, or the picker with its defaults). */
    public static Boxing get() {
        return new Boxing(null);
    }

    /** The picked medias of a result intent; null when there is no result (e.g. cancelled). */
    public static ArrayList<BaseMedia> getResult(Intent data) {
        if (data == null) {
            return null;
        }
        return data.getParcelableArrayListExtra(EXTRA_RESULT);
    }

    public Boxing withIntent(Context context, Class<?> cls) {
        mIntent.setClass(context, cls);
        return this;
    }

    public Boxing withIntent(Context context, Class<?> cls, ArrayList<? extends BaseMedia> medias) {
        return withIntent(context, cls, medias, 0);
    }

    public Boxing withIntent(Context context, Class<?> cls, ArrayList<? extends BaseMedia> medias, int startPos) {
        mIntent.setClass(context, cls);
        mIntent.putParcelableArrayListExtra(EXTRA_SELECTED_MEDIA, medias);
        mIntent.putExtra(EXTRA_START_POS, startPos);
        return this;
    }

    public Intent getIntent() {
        return mIntent;
    }

    public void start(Activity activity, int requestCode) {
        activity.startActivityForResult(mIntent, requestCode);
    }
}
