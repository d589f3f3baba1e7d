/*
 * Drives a verification-code button: while a countdown runs the TextView is disabled in its
 * original text color and shows the seconds left, and when it ends it is enabled in the accent
 * color with the request label. Timing runs through a WeakHandler that delivers one tick message
 * per second to handleMessage, which schedules the next tick itself.
 */
package com.dravibex.iwop.handler;

import android.os.Message;
import android.support.annotation.NonNull;
import android.support.v4.content.ContextCompat;
import android.widget.TextView;

import com.generallibrary.utils.Logger;
import com.generallibrary.utils.WeakHandler;
import com.dravibex.iwop.R;

public class VerificationBtnHandler implements WeakHandler.IHandler {

    /**
     * Seconds used when startCountdown gets 0.
     */
    public static final int DEFAULT_COUNT = 60;

    private static final int MSG_UPDATE_COUNT_DOWN = 11;

    private static final int MSG_SET_VIEW_ENABLE = 20;
    private static final int MSG_SET_VIEW_ENABLE_FALSE = 21;

    private WeakHandler mHandler = new WeakHandler(this);
    private TextView mTargetView;
    private int mCount;

    private int mDefaultColor;
    private int mAccentColor;

    public static VerificationBtnHandler create(@NonNull TextView tv) {
        return new VerificationBtnHandler(tv);
    }

    private VerificationBtnHandler(@NonNull TextView tv) {
        mTargetView = tv;
        init();
    }

    private void init() {
        // Read before any change so the disabled look keeps the view's own color; the view starts
        // disabled.
        mDefaultColor = mTargetView.getCurrentTextColor();
        mAccentColor = ContextCompat.getColor(mTargetView.getContext(), R.color.colorAccent);
        setEnable(false);
    }

    public void startCountdown(int interval) {
        Logger.i(1, "startCount!");
        // 0 falls back to 60; a negative value makes the first tick end the countdown.
        if (interval == 0) {
            mCount = DEFAULT_COUNT;
        } else {
            mCount = interval;
        }
        setEnable(false);
        mTargetView.setText(mCount + "s后重新获取");
        // Any earlier tick is dropped, so a restart never runs two countdowns at once.
        mHandler.removeMessages(MSG_UPDATE_COUNT_DOWN);
        mHandler.sendEmptyMessageDelayed(MSG_UPDATE_COUNT_DOWN, 1000);
    }

    public void startCountdown() {
        startCountdown(0);
    }

    public boolean isCounting() {
        return mCount > 0;
    }

    public void recycle() {
        // Zero makes isCounting() false, and the pending ticks are dropped. Nothing may call into
        // this object afterwards, since handler and view are gone.
        mCount = 0;
        mHandler.removeCallbacksAndMessages(null);
        mHandler = null;
        mTargetView = null;
    }

    public void setEnable(boolean enable) {
        Logger.i(1, "setEnable:" + enable);
        if (enable) {
            mTargetView.setTextColor(mAccentColor);
        } else {
            mTargetView.setTextColor(mDefaultColor);
        }
        mTargetView.setEnabled(enable);
    }

    @Override
    public void handleMessage(Message msg) {
        switch (msg.what) {
            case MSG_UPDATE_COUNT_DOWN:
                // Once the count reaches zero the enable message is queued ahead of the next tick
                // and removes it, so with 60 the label goes from 59 down to 0 one second apart and
                // the button returns on the tick after that.
                if (mCount <= 0) {
                    mHandler.sendEmptyMessage(MSG_SET_VIEW_ENABLE);
                }

                mHandler.sendEmptyMessageDelayed(MSG_UPDATE_COUNT_DOWN, 1000);
                mTargetView.setText(--mCount + "s后重新获取");
                break;
            case MSG_SET_VIEW_ENABLE:
                setEnable(true);
                mTargetView.setText("获取验证码");
                mHandler.removeMessages(MSG_UPDATE_COUNT_DOWN);
                break;
            case MSG_SET_VIEW_ENABLE_FALSE:
                setEnable(false);
                break;
        }
    }
}
