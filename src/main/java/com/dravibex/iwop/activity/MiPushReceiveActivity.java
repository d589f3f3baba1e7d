/*
 * Handles a tap on a push notification: the Umeng base class delivers the message to onMessage,
 * which parses the "body" extra as JSON and, when it carries a custom object, turns that into a
 * NotifyExtraBean and hands this activity to PageTaskHandler to open the target page.
 */
package com.dravibex.iwop.activity;

import android.content.Intent;
import android.os.Bundle;

import com.generallibrary.utils.Logger;
import com.dravibex.iwop.R;
import com.dravibex.iwop.handler.PageTaskHandler;
import com.dravibex.iwop.models.NotifyExtraBean;
import com.umeng.message.UmengNotifyClickActivity;

import org.json.JSONException;
import org.json.JSONObject;


public class MiPushReceiveActivity extends UmengNotifyClickActivity {

    private static String TAG = MiPushReceiveActivity.class.getName();

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_mi_push_recive);
    }

    @Override
    public void onMessage(Intent originalIntent) {
        super.onMessage(originalIntent);

        String json = originalIntent.getStringExtra("body");
        Logger.i(1,"body:"+json);
        try {
            JSONObject message=new JSONObject(json);
            JSONObject body = message.optJSONObject("body");
            JSONObject custom = body.optJSONObject("custom");
            // A message without custom data, or one that fails to parse below, has no page to
            // open, so the activity finishes instead of staying open.
            if(custom!=null){
                NotifyExtraBean notifyExtraBean = new NotifyExtraBean(custom);
                Logger.i(1,"goPage~");
                PageTaskHandler.getInstance().pushGoPage(this, notifyExtraBean);
            }else{
                finish();
            }
        } catch (JSONException e) {
            e.printStackTrace();
            finish();
        }
    }
}
