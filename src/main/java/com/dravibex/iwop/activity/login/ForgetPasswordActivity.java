/*
 * The screen wires two buttons to one AccountModPresenter, whose results come back through
 * ViewCallback. "Get code" trims the account and, for a phone number, asks for the code straight
 * away. For a login id it first asks for the bound phone; onPhoneNumGet then shows that number and
 * requests the code by id. A successful code request starts the button's countdown. "Commit"
 * checks account, code and new password in that order, shows a progress dialog and calls resetPwd.
 * The reset callbacks close that dialog, and on success the screen finishes.
 */
package com.dravibex.iwop.activity.login;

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
 * 找回密码界面 (opened from the login screen, no session needed). The account is a phone number or
 * a login id. For a login id the masked phone bound to it is fetched and shown first, then the
 * code is sent to that phone. A successful reset goes back to the login screen.
 */
public class ForgetPasswordActivity extends AppBaseActivity {

    private EditText mEdtAccount;
    private EditText mEdtCode;
    private EditText mEdtNewPwd;
    private TextView mTvPhone;
    private VerificationBtnHandler mBtnHandler;
    private AccountModPresenter mPresenter;

    @Override
    protected void initVar() {
        // The presenter is created here, before initView, because the click listeners set up in
        // initView call it.
        mPresenter = AccountModPresenter.create(new ViewCallback());
    }

    @Override
    protected void initView() {
        setContentView(R.layout.activity_forget_password);
        initTitleSecondary("找回密码");

        mEdtAccount = ((TextInputLayout) findViewById(R.id.edt_account)).getEditText();
        // The field is prefilled with the account saved in the global preference.
        mEdtAccount.setText(CommonUtils.getGlobalPreference().account);
        mEdtCode = ((TextInputLayout) findViewById(R.id.edt_verification_code)).getEditText();
        mEdtNewPwd = ((TextInputLayout) findViewById(R.id.input_new_pwd)).getEditText();
        mTvPhone = findViewById(R.id.tv_phone);

        TextView btnGetCode = findViewById(R.id.btn_get_verification_code);
        mBtnHandler = VerificationBtnHandler.create(btnGetCode);
        // The button starts enabled, and its countdown begins only from onCodeGet.
        mBtnHandler.setEnable(true);
        btnGetCode.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                String acc = mEdtAccount.getText().toString().trim();
                if (TextUtils.isEmpty(acc)) {
                    toastGo("请填写账号");
                    return;
                }
                // This check chooses between the direct code request and the two-step request by
                // id. resetPwd is given the same flag later.
                if (CommonUtils.isPhoneNumber(acc)) {
                    mPresenter.getVerCode(acc, true);
                } else {
                    // The code follows once the bound phone is known (onPhoneNumGet).
                    mPresenter.getPhoneNum(acc);
                }
            }
        });

        findViewById(R.id.btn_commit).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                String acc = mEdtAccount.getText().toString().trim();
                if (TextUtils.isEmpty(acc)) {
                    toastGo("请填写账号");
                    return;
                }
                // The code and the new password are not trimmed, unlike the account.
                String code = mEdtCode.getText().toString();
                if (TextUtils.isEmpty(code)) {
                    toastGo("请填写验证码");
                    return;
                }
                String pwd = mEdtNewPwd.getText().toString();
                if (TextUtils.isEmpty(pwd)) {
                    toastGo("请填写新密码");
                    return;
                }
                showProgressDialog("提交中...");
                mPresenter.resetPwd(acc, code, pwd, CommonUtils.isPhoneNumber(acc));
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
            if (TextUtils.isEmpty(number)) {
                toastGo("该账号没有绑定手机号,请联系管理员重设密码");
                return;
            }
            mTvPhone.setText("验证码将发送至 " + number);
            mTvPhone.setVisibility(View.VISIBLE);
            // The account field is read again at callback time rather than reusing the value that
            // was sent to getPhoneNum.
            mPresenter.getVerCodeById(mEdtAccount.getText().toString().trim());
        }

        @Override
        public void onPhoneNumGetFailed() {
            toastGo("获取账号绑定的手机号失败,请检查账号");
        }

        @Override
        public void onCodeGet(String type, String number, boolean isForReset) {
            // The countdown starts only after a code has been sent, so a failed request leaves the
            // button usable.
            mBtnHandler.startCountdown();
            mEdtCode.requestFocus();
        }

        @Override
        public void onCodeGetFailed(int code, String warring) {
            // The warning can be null, and then the toast has no detail.
            if (warring != null) {
                toastGo("获取验证码失败," + warring);
            } else {
                toastGo("获取验证码失败");
            }
        }

        @Override
        public void onResetSuccess() {
            closeProgressDialog();
            toastGo("密码已重设,请用新密码登录");
            // Finishing returns to the login screen below, where the user signs in with the new
            // password.
            finish();
        }

        @Override
        public void onResetPhoneSuccess(String phone) {
        }

        @Override
        public void onResetFailed(String reason) {
            closeProgressDialog();
            // The server's reason is added to the message as given.
            toastGo("重设密码失败:" + reason);
        }
    }
}
