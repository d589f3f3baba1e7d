// Stand-in for the Umeng push SDK's UmengNotifyClickActivity: the screen a tapped push opens, handing its payload to onMessage.
package com.umeng.message;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;

/**
 * Started with the push message JSON in the "body" extra. After onCreate (and on each new intent
 * with a payload) onMessage gets the intent.
 */
public class UmengNotifyClickActivity extends Activity {
    public static final String EXTRA_BODY = "body";

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        postMessage(getIntent());
    }

    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        postMessage(intent);
    }

    /** The push payload of the intent that started this screen. */
    public void onMessage(Intent intent) {
    }

    private void postMessage(final Intent intent) {
        if (intent.getStringExtra(EXTRA_BODY) == null) {
            return;
        }
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                onMessage(intent);
            }
        });
    }
}
