/*
 * Collects a phone number and an SMS code and submits both through AccountModPresenter, which
 * answers on the inner ViewCallback. Both buttons check the trimmed number with
 * CommonUtils.isPhoneNumber before they call the presenter, and the commit button also needs a
 * non-empty code. A progress dialog opened on commit stays up until onResetPhoneSuccess or
 * onResetFailed closes it, and a delivered code starts the get-code button's countdown.
 */
package com.dravibex.iwop.activity.phone;

import android.content.Context;
import android.content.Intent;
import android.os.Message;
import android.support.design.widget.TextInputLayout;
import android.text.TextUtils;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import com.dravibex.iwop.R;
import com.dravibex.iwop.activity.AppBaseActivity;
import com.dravibex.iwop.handler.VerificationBtnHandler;
import com.dravibex.iwop.presenter.AccountModPresenter;
import com.dravibex.iwop.utils.CommonUtils;

/**
 * 设置手机号界面: a logged-in user without a phone binds one with an SMS code. On success the saved
 * user has the phone, and the SMS password reset opens in place of this screen.
 */
public class PhoneForResetActivity extends AppBaseActivity {

    /**
     * Taken from the TextInputLayout wrappers in initView and read again by each click handler.
     */
    private EditText mEdtPhone;
    private EditText mEdtCode;
    /**
     * Wraps the get-code button; its countdown is started only from onCodeGet.
     */
    private VerificationBtnHandler mBtnHandler;
    private AccountModPresenter mPresenter;

    public static void actionStart(Context context) {
        Intent intent = new Intent(context, PhoneForResetActivity.class);
        context.startActivity(intent);
    }

    @Override
    protected void initVar() {
        mPresenter = AccountModPresenter.create(new ViewCallback());
    }

    @Override
    protected void initView() {
        setContentView(R.layout.activity_phone_for_reset);
        initTitleSecondary("设置手机号");

        // The ids name TextInputLayouts, so the EditText inside each one is fetched; getEditText
        // gives null if a layout holds none.
        mEdtPhone = ((TextInputLayout) findViewById(R.id.edt_phone)).getEditText();
        mEdtCode = ((TextInputLayout) findViewById(R.id.edt_verification_code)).getEditText();

        TextView btnGetCode = findViewById(R.id.btn_get_verification_code);
        mBtnHandler = VerificationBtnHandler.create(btnGetCode);
        mBtnHandler.setEnable(true);
        btnGetCode.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                String phone = mEdtPhone.getText().toString().trim();
                if (!CommonUtils.isPhoneNumber(phone)) {
                    toastGo("请填写正确的手机号");
                    return;
                }
                mPresenter.getVerCode(phone, false);
            }
        });

        findViewById(R.id.btn_commit).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                String phone = mEdtPhone.getText().toString().trim();
                if (!CommonUtils.isPhoneNumber(phone)) {
                    toastGo("请填写正确的手机号");
                    return;
                }
                // The code is checked only for being empty and, unlike the phone, is sent
                // untrimmed.
                String code = mEdtCode.getText().toString();
                if (TextUtils.isEmpty(code)) {
                    toastGo("请填写验证码");
                    return;
                }
                showProgressDialog("提交中...");
                mPresenter.resetPhone(phone, code);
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

    private class ViewCallback implements AccountModPresenter.ACCViewCallback {

        @Override
        public void onPhoneNumGet(String number) {
        }

        @Override
        public void onPhoneNumGetFailed() {
        }

        @Override
        public void onCodeGet(String type, String number, boolean isForReset) {
            // Started only once the presenter reports the code as sent, so a failed request goes
            // to onCodeGetFailed without a countdown.
            mBtnHandler.startCountdown();
            mEdtCode.requestFocus();
        }

        @Override
        public void onCodeGetFailed(int code, String warring) {
            // With a null warring the toast shows the bare failure text.
            if (warring != null) {
                toastGo("获取验证码失败," + warring);
            } else {
                toastGo("获取验证码失败");
            }
        }

        @Override
        public void onResetSuccess() {
        }

        @Override
        public void onResetPhoneSuccess(String phone) {
            closeProgressDialog();
            toastGo("手机号设置成功");
            // The next screen is started before finish, so Back from it does not return here.
            SmsForResetActivity.actionStart(mContext);
            finish();
        }

        @Override
        public void onResetFailed(String reason) {
            // Closed on failure as well as in onResetPhoneSuccess, so either answer ends the
            // dialog opened on commit.
            closeProgressDialog();
            toastGo("设置手机号失败:" + reason);
        }
    }
}
