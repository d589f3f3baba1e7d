/*
 * Runs the SMS-code password reset screen and requires a phone number already stored on the
 * current user; without one it opens PhoneForResetActivity and closes itself. The get-code button
 * sends the number to AccountModPresenter, and a successful send comes back through ViewCallback,
 * which starts the button countdown and reveals the new-password field and commit button. Entering
 * four or more code characters reveals them too. Commit checks phone, code and password in that
 * order before asking the presenter to reset, and a successful reset opens LoginActivity as a new
 * task.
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

import com.generallibrary.listener_simpler.TextWatcherSimpler;
import com.generallibrary.utils.Logger;
import com.dravibex.iwop.R;
import com.dravibex.iwop.activity.AppBaseActivity;
import com.dravibex.iwop.activity.login.LoginActivity;
import com.dravibex.iwop.general.UserManager;
import com.dravibex.iwop.handler.VerificationBtnHandler;
import com.dravibex.iwop.presenter.AccountModPresenter;
import com.dravibex.iwop.utils.CommonUtils;

/**
 * 类名称：SmsForResetActivity <br>
 * 描述：短信重设界面  <br>
 */
public class SmsForResetActivity extends AppBaseActivity {

    private EditText mEdtAccount;
    private EditText mEdtCode;
    private View mBtnGetCode;
    private VerificationBtnHandler mBtnHandler;
    private AccountModPresenter mPresenter;
    /**
     * Looked up at the end of initView, after the click listeners are registered; the listeners
     * read it only when clicked.
     */
    private EditText mEdtNewPwd;

    public static void actionStart(Context context) {
        Intent intent = new Intent(context, SmsForResetActivity.class);
        context.startActivity(intent);
    }

    @Override
    public void handleMessage(Message msg) {

    }

    @Override
    protected void initVar() {
        // Both click handlers in initView send requests through this presenter, and its results
        // arrive on the ViewCallback created here.
        mPresenter = AccountModPresenter.create(new ViewCallback());
    }

    @Override
    protected void initView() {
        setContentView(R.layout.activity_sms_for_reset);
        initTitleSecondary("重设密码");

        String phone = UserManager.getInstance().getUser().mPhone;
        // Without a stored phone, the screen hands over to PhoneForResetActivity; the return skips
        // every view lookup and listener below.
        if (TextUtils.isEmpty(phone)) {
            PhoneForResetActivity.actionStart(mContext);
            finish();
            return;
        }

        mEdtAccount = ((TextInputLayout) findViewById(R.id.edt_account)).getEditText();
        Logger.i(1, "user:"+UserManager.getInstance().getUser().toString());
        mEdtAccount.setText(phone);
        mEdtCode = ((TextInputLayout) findViewById(R.id.edt_verification_code)).getEditText();
        // getEditText on a TextInputLayout can give null, so the watcher is attached only when a
        // field exists.
        if (mEdtCode != null) {
            mEdtCode.addTextChangedListener(new TextWatcherSimpler() {
                @Override
                public void onTextChanged(CharSequence s, int start, int before, int count) {
                    // The reveal fires as soon as the text reaches four characters, e.g. on typing
                    // the "4" of "1234". Deleting characters later does not hide the fields again.
                    if (s.length() >= 4) {
                        showPwdEdt();
                    }
                }
            });
        }
        mBtnGetCode = findViewById(R.id.btn_get_verification_code);
        // The countdown on this button starts only in onCodeGet, so a failed request leaves it
        // clickable.
        mBtnHandler = VerificationBtnHandler.create((TextView) mBtnGetCode);
        mBtnHandler.setEnable(true);
        mBtnGetCode.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                String acc = mEdtAccount.getText().toString();
                // Only the phone format is checked here; the code and password fields are not
                // needed to request a code.
                if (!CommonUtils.isPhoneNumber(acc)) {
                    toastGo("请填写正确的手机号");
                    return;
                }
                // The trailing true is also passed to resetPwd; onCodeGet's isForReset parameter
                // is ignored here.
                mPresenter.getVerCode(mEdtAccount.getText().toString(), true);
            }
        });

        findViewById(R.id.btn_commit).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                String acc = mEdtAccount.getText().toString();
                // Checks run in order phone, code, password, and the first failure shows its own
                // toast and stops the request.
                if (TextUtils.isEmpty(acc) || !CommonUtils.isPhoneNumber(acc)) {
                    toastGo("请填写正确的手机号");
                    return;
                }
                String code = mEdtCode.getText().toString();
                if (TextUtils.isEmpty(code)) {
                    toastGo("请填写验证码");
                    return;
                }
                String pwd = mEdtNewPwd.getText().toString();
                if (TextUtils.isEmpty(pwd)) {
                    toastGo("请填写密码");
                    return;
                }
                mPresenter.resetPwd(acc, code, pwd, true);
            }
        });
        mEdtNewPwd = ((TextInputLayout) findViewById(R.id.input_new_pwd)).getEditText();
    }

    /**
     * Only makes views visible and never hides them, so both the text watcher and onCodeGet can
     * call it repeatedly.
     */
    private void showPwdEdt() {
        if (mEdtNewPwd != null) {
            mEdtNewPwd.setVisibility(View.VISIBLE);
        }
        findViewById(R.id.btn_commit).setVisibility(View.VISIBLE);

    }

    @Override
    protected void initListener() {

    }

    @Override
    protected void loadData() {

    }

    /**
     * Receives presenter results for this screen; the phone-number and phone-reset callbacks are
     * left empty.
     */
    private class ViewCallback implements AccountModPresenter.ACCViewCallback {

        @Override
        public void onPhoneNumGet(String number) {
        }

        @Override
        public void onPhoneNumGetFailed() {

        }

        @Override
        public void onCodeGet(String type, String number, boolean isForReset) {
            // A successful send starts the countdown and reveals the password field even if fewer
            // than four code characters were typed.
            mBtnHandler.startCountdown();
            showPwdEdt();
        }

        @Override
        public void onCodeGetFailed(int code, String warring) {
            // The server's message is appended to the toast when present, otherwise a generic
            // failure text is shown.
            if (warring != null) {
                toastGo("获取验证码失败,"+warring);
            }else {
                toastGo("获取验证码失败");
            }
        }

        @Override
        public void onResetSuccess() {
            toastGo("设置成功");
            // The reset screen itself is not finished here; navigation relies on LoginActivity's
            // new-task start.
            LoginActivity.actionStartNewTask(mContext);
        }

        @Override
        public void onResetPhoneSuccess(String phone) {
        }

        @Override
        public void onResetFailed(String reason) {
            toastGo("重设密码失败:" + reason);
        }
    }
}
