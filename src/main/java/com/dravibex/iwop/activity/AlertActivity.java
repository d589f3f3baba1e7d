package com.dravibex.iwop.activity;

import android.content.Context;
import android.content.Intent;
import android.os.Message;
import android.view.View;

import com.dravibex.iwop.R;
import com.dravibex.iwop.activity.login.LoginActivity;

/**
 * Dialog-like screen telling the user to log in again, started by PageTaskHandler when the login
 * is lost while the app is in front. It cannot be left any other way than to the login screen,
 * which opens as a new task.
 */
public class AlertActivity extends AppBaseActivity {

    /**
     * NEW_TASK lets a non-Activity context (the application, a receiver) start it.
     */
    public static void actionStart(Context context) {
        Intent intent = new Intent(context, AlertActivity.class);
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        context.startActivity(intent);
    }

    @Override
    protected boolean isAutoSetStatusBar() {
        return false;
    }

    @Override
    protected void initVar() {

    }

    @Override
    protected void initView() {
        setContentView(R.layout.activity_alert);
        setFinishOnTouchOutside(false);
        findViewById(R.id.btn_go_login).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                goLogin();
            }
        });
    }

    @Override
    protected void initListener() {

    }

    @Override
    protected void loadData() {

    }

    @Override
    public void handleMessage(Message msg) {

    }

    @Override
    public void onBackPressed() {
        goLogin();
    }

    @Override
    protected void onSlideBack() {
        goLogin();
    }

    private void goLogin() {
        LoginActivity.actionStartNewTask(mContext);
        finish();
    }
}
