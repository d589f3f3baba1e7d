/*
 * Shows upload progress as three counts (waiting, uploaded, terminated), a start/pause control,
 * and two switches for automatic upload and mobile-network upload. The counts are read from the
 * UploadTaskContainer singleton when the screen is built. After that, EventBus events keep them
 * current, and these events are received only between onStart and onStop. The start/pause label is
 * first set from the container's running state and afterwards changes only on state events, never
 * on the click itself. Switch changes go to the container and, through one shared UserSetting
 * object, to UserManager.
 */
package com.dravibex.iwop.activity;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.Message;
import android.support.annotation.Nullable;
import android.support.v7.widget.SwitchCompat;
import android.view.View;
import android.widget.CompoundButton;
import android.widget.TextView;

import com.generallibrary.utils.Logger;
import com.dravibex.iwop.R;
import com.dravibex.iwop.general.EventTaskCountChange;
import com.dravibex.iwop.general.EventTaskStateChange;
import com.dravibex.iwop.general.UserManager;
import com.dravibex.iwop.general.UserSetting;
import com.dravibex.iwop.handler.UploadTaskContainer;
import com.dravibex.iwop.utils.NetworkUtils;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;

/**
 * 上传进度 Activity
 */

public class UploadActivity extends AppBaseActivity{

    /**
     * Launches the screen with a plain intent and no extras.
     */
    public static void actionStart(Context context) {
        Intent intent = new Intent(context, UploadActivity.class);
        context.startActivity(intent);
    }

    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        // The extra is only logged; it does not change anything on the screen.
        Logger.i(1, "intent:"+intent.getStringExtra("launchParam"));
    }

    @Override protected void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    @Override protected void onResume() {
        super.onResume();
    }

    @Override protected void onRestart() {
        super.onRestart();
    }

    @Override protected void onStart() {
        super.onStart();
        // Registering here and unregistering in onStop means count and state events posted while
        // the screen is stopped do not reach it, so the counts shown can lag until the next event
        // arrives.
        EventBus.getDefault().register(this);
    }

    @Override protected void onStop() {
        super.onStop();
        EventBus.getDefault().unregister(this);
    }

    /**
     * Runs on the main thread, so the TextViews are written directly from the three counts the
     * event carries, without asking the container.
     */
    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onEvent(EventTaskCountChange event){
        mTvToUp.setText(String.valueOf(event.mToUpCount));
        mTvUploaded.setText(String.valueOf(event.mUploadedCount));
        mTvEndup.setText(String.valueOf(event.mTerminatedCount));
    }

    /**
     * State 1 sets the label to "start upload" and state 0 to "pause upload", so the label offers
     * the opposite of the current state. State 3 re-reads all counts from the container, and any
     * other value is only logged.
     */
    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onEvent(EventTaskStateChange event) {
        Logger.i(1, "event!"+event.state);
        if(event.state == 1){
            if (mBtnStartPause != null) mBtnStartPause.setText("开始上传");
        }else if(event.state == 0){
            if (mBtnStartPause != null) mBtnStartPause.setText("暂停上传");
        }else if (event.state == 3) {
            Logger.i(1, "countChange!");
            updateTaskCount();
        }
    }

    /**
     * The object UserManager returned. Both switch listeners change a field on it and pass the
     * whole object back, so each save carries the current value of both flags.
     */
    private UserSetting mTempSetting;

    private SwitchCompat mSwitchAuto;
    private SwitchCompat mSwitch3G;

    private TextView mTvToUp,mTvUploaded,mTvEndup;
    private TextView mBtnStartPause;
    /**
     * Three counts by index: 0 waiting to upload, 1 uploaded, 2 terminated, matching the three
     * TextViews.
     */
    private int[] mTaskCount;

    // =========================================================================================================
    // ================================================ 设置 ====================================
    // =========================================================================================================

    @Override protected void initVar() {
        // initView reads indices 0 to 2 of this array, so this must have run first.
        mTaskCount = UploadTaskContainer.getInstance().getTaskCount(true);
    }

    @Override protected void initView() {
        setContentView(R.layout.activity_upload);
        initTitleSecondary("数据上传");
        mSwitchAuto = (SwitchCompat) findViewById(R.id.switch_is_auto);
        mSwitch3G = (SwitchCompat) findViewById(R.id.switch_is_3G);

        mTvToUp = (TextView) findViewById(R.id.tv_to_up_count);
        mTvToUp.setText(String.valueOf(mTaskCount[0]));

        mTvUploaded = (TextView) findViewById(R.id.tv_has_up_count);
        mTvUploaded.setText(String.valueOf(mTaskCount[1]));

        mTvEndup = (TextView) findViewById(R.id.tv_end_up_count);
        mTvEndup.setText(String.valueOf(mTaskCount[2]));

        mBtnStartPause = (TextView) findViewById(R.id.btn_start_or_pause_update);
        // A running container gives the button the pause label, and an idle one gives it the start
        // label.
        boolean isRunning =  UploadTaskContainer.getInstance().isRunning();
        if (isRunning){
            mBtnStartPause.setText("暂停上传");
        }else {
            mBtnStartPause.setText("开始上传");
        }
        mBtnStartPause.setOnClickListener(new View.OnClickListener() {
            @Override public void onClick(View v) {
                // Without a connection the click only shows a toast and leaves the container
                // alone. With one, startOrPause is called, and the label is not touched here: only
                // initView and the state event set it.
                boolean isNetworkConnected = NetworkUtils.isNetworkConnected(mContext);
                if(isNetworkConnected) {
                    UploadTaskContainer.getInstance().startOrPause();
                }else{
                    toastGo("检测到未连接网络,请联网后重试");
                }
            }
        });

        mTempSetting = UserManager.getInstance().getSetting();
        // The saved values are applied before the change listeners below are attached, so these
        // initial setChecked calls neither reach the container nor save settings.
        mSwitchAuto.setChecked(mTempSetting.isAutoUpload);
        mSwitch3G.setChecked(mTempSetting.isUploadOn3G);
        // The mobile-network switch is shown only while automatic upload is on, and the auto
        // listener below keeps that rule on each change.
        if(!mSwitchAuto.isChecked()){
            mSwitch3G.setVisibility(View.GONE);
        }

        mSwitchAuto.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override public void onCheckedChanged(CompoundButton buttonView,final boolean isChecked) {
                mSwitch3G.setVisibility(isChecked ? View.VISIBLE : View.GONE);
                // Turning automatic upload off hides the mobile-network switch but keeps its
                // checked value, which stays in the stored setting.
                mTempSetting.isAutoUpload = isChecked;
                // 改变上传任务自动状态
                UploadTaskContainer.getInstance().setIsAuto(isChecked);
                UserManager.getInstance().updateSetting(mTempSetting);
            }
        });

        mSwitch3G.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override public void onCheckedChanged(CompoundButton buttonView, final boolean isChecked) {
                mTempSetting.isUploadOn3G = isChecked;
                // 改变上传任务3G状态
                UploadTaskContainer.getInstance().setIsUpOn3G(isChecked);
                UserManager.getInstance().updateSetting(mTempSetting);
            }
        });
    }

    @Override protected void initListener() {

    }

    @Override protected void loadData() {
        // The dialog stays open until one of the two handshake callbacks below closes it, on
        // success or on failure.
        showProgressDialog();
        handShakeWithLogin();
    }

    @Override public void handleMessage(Message msg) {

    }

    @Override protected void onHandShakeSuccess() {
        super.onHandShakeSuccess();
        closeProgressDialog();
    }

    @Override protected void onHandShakeFailure(boolean isOffLine, boolean isNeedLogin) {
        super.onHandShakeFailure(isOffLine, isNeedLogin);
        closeProgressDialog();
    }

    /**
     * Re-reads the three counts the same way initVar does and refreshes the TextViews; state 3
     * events call it.
     */
    private void updateTaskCount(){
        mTaskCount = UploadTaskContainer.getInstance().getTaskCount(true);
        mTvToUp.setText(String.valueOf(mTaskCount[0]));
        mTvUploaded.setText(String.valueOf(mTaskCount[1]));
        mTvEndup.setText(String.valueOf(mTaskCount[2]));
    }

}
