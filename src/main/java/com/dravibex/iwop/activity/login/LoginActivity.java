/*
 * Offers two login modes that swap in place with a fade: user name and password, or phone number
 * and SMS code. It also offers WeChat login and links to password reset and private cloud setup.
 * Button clicks pass field text to LoginPresenter, which reports back through ViewCallback; that
 * callback closes the progress dialog, shows errors, or on a tenant change checks the app list and
 * opens MainActivity. The user name and phone fields are saved to the global preference in
 * onPause, and the user name is restored in onResume, where the private cloud flag also sets the
 * login button labels. mIsSMSLogin records which mode is showing and only transitionLoginState
 * flips it.
 */
package com.dravibex.iwop.activity.login;

import android.content.Context;
import android.content.Intent;
import android.os.Message;
import android.support.transition.Fade;
import android.support.transition.TransitionManager;
import android.text.TextUtils;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;

import com.generallibrary.utils.DifCommonUtils;
import com.generallibrary.utils.Logger;
import com.dravibex.iwop.BindAccountActivity;
import com.dravibex.iwop.R;
import com.dravibex.iwop.activity.AppBaseActivity;
import com.dravibex.iwop.activity.main.MainActivity;
import com.dravibex.iwop.general.TestHelper;
import com.dravibex.iwop.handler.AppPreCheckHandler;
import com.dravibex.iwop.handler.VerificationBtnHandler;
import com.dravibex.iwop.models.AppsBean;
import com.dravibex.iwop.models.TenantBean;
import com.dravibex.iwop.models.UserBean;
import com.dravibex.iwop.presenter.LoginPresenter;
import com.dravibex.iwop.utils.CommonUtils;

/**
 * 登录 Activity
 */

public class LoginActivity extends AppBaseActivity {

    /**
     * Starts login on top of the caller's current task with a plain intent, adding no flags.
     */
    public static void actionStartClear(Context context) {
        Intent intent = new Intent(context, LoginActivity.class);
        context.startActivity(intent);
    }

    public static void actionStartNewTask(Context context) {
        Intent intent = new Intent(context, LoginActivity.class);
        // NEW_TASK with CLEAR_TASK clears the task that will hold the login screen, so login
        // becomes its only activity, and a context that is not an activity can start it.
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
        context.startActivity(intent);
    }

    private EditText mEdtUserName;
    private EditText mEdtUserPass;
    private Button mBtnAccountLogin;
    private Button mBtnForgetPassword;
    private ViewGroup mAccountLoginBox;

    private EditText mEdtPhoneNumber;
    private EditText mEdtSMSCode;
    private Button mBtnSMSLogin;
    private TextView mTvGetVerificationCode;
    private VerificationBtnHandler mVeriHandler;
    private boolean mIsSMSLogin;
    private ViewGroup mSMSLoginBox;

    private Button mBtnToSMSLogin, mBtnToAccountLogin;
    private View mBtnPrivateCloud;

    private LoginPresenter mPresenter;

    /**
     * Asks the presenter for an SMS code for the typed number; onVerificationGot then starts the
     * countdown on the code button.
     */
    private class ClickGetVerification implements View.OnClickListener {
        @Override public void onClick(View view) {
            mPresenter.getVerification(mEdtPhoneNumber.getText().toString());
        }
    }

    private class ClickAccountLogin implements View.OnClickListener {
        @Override public void onClick(View view) {
            // ViewCallback closes the dialog opened here, either in a failure callback or after
            // the tenant check opens MainActivity.
            showProgressDialog("登录中...");
            mPresenter.login(mEdtUserName.getText().toString(), mEdtUserPass.getText().toString());
        }
    }

    private class ClickSMSLogin implements View.OnClickListener {
        @Override public void onClick(View view) {
            showProgressDialog("登录中...");
            mPresenter.loginWithVerification(mEdtPhoneNumber.getText().toString(), mEdtSMSCode
                    .getText().toString());
        }
    }

    private View mIvLogin;

    @Override protected void initVar() {
        // ViewCallback is an inner class, so presenter results can reach this activity's views and
        // dialog.
        mPresenter = LoginPresenter.create(new ViewCallback());
    }

    @Override protected void initView() {
        setContentView(R.layout.activity_sections_login);

        mAccountLoginBox = findViewById(R.id.c_layout_account_login);
        mEdtUserName = findViewById(R.id.edt_user_name);
        mEdtUserPass = findViewById(R.id.edt_user_pwd);
        mBtnAccountLogin = findViewById(R.id.btn_account_login);
        mBtnForgetPassword = findViewById(R.id.btn_forget_password);

        mSMSLoginBox = findViewById(R.id.c_layout_sms_login);
        mEdtPhoneNumber = findViewById(R.id.edt_phone_num);
        mEdtSMSCode = findViewById(R.id.edt_verification_code);
        mBtnSMSLogin = findViewById(R.id.btn_sms_login);
        mTvGetVerificationCode = findViewById(R.id.btn_get_verification_code);
        mTvGetVerificationCode.setOnClickListener(new ClickGetVerification());
        // The handler is bound to the get-code button for the countdown, and enabling it here
        // allows a code request as soon as the screen opens.
        mVeriHandler = VerificationBtnHandler.create(mTvGetVerificationCode);
        mVeriHandler.setEnable(true);

        // Account login is the starting mode; transitionLoginState flips this on each switch and
        // loadPreference reads it.
        mIsSMSLogin = false;

        mBtnToSMSLogin = findViewById(R.id.btn_to_sms_login);
        mBtnToSMSLogin.setOnClickListener(new View.OnClickListener() {
            @Override public void onClick(View view) {
                transitionLoginState();
                Logger.i(1, "toSMS");
            }
        });

        mBtnToAccountLogin = findViewById(R.id.btn_to_account_login);
        mBtnToAccountLogin.setOnClickListener(new View.OnClickListener() {
            @Override public void onClick(View view) {
                transitionLoginState();
                Logger.i(1, "toACC");
            }
        });

        mBtnPrivateCloud = findViewById(R.id.btn_set_private_cloud);
        mBtnPrivateCloud.setOnClickListener(new View.OnClickListener() {
            @Override public void onClick(View view) {
                CommonUtils.startActivity(LoginActivity.this, ModServerActivity.class, null);
            }
        });

        mBtnAccountLogin.setOnClickListener(new ClickAccountLogin());
        mBtnSMSLogin.setOnClickListener(new ClickSMSLogin());
        mBtnForgetPassword.setOnClickListener(new View.OnClickListener() {
            @Override public void onClick(View view) {
                CommonUtils.startActivity(LoginActivity.this, ForgetPasswordActivity.class, null);
            }
        });

        mIvLogin = findViewById(R.id.iv_login);
        TestHelper.create().setAutoLogin(mIvLogin, mEdtUserName, mEdtUserPass);

        findViewById(R.id.iv_wechat_login).setOnClickListener(new View.OnClickListener() {
            @Override public void onClick(View v) {
                // The WeChat dialog is closed by onGetAuthFailed, by onAuthWxNeedBind, or on the
                // tenant path.
                showProgressDialog("微信登录中...");
                mPresenter.getWechatAuth();
            }
        });
    }

    @Override protected void initListener() {

    }

    @Override protected void loadData() {


    }

    @Override public void handleMessage(Message msg) {

    }

    /**
     * A touch while a view has focus hides the soft keyboard and returns whether it was hidden,
     * without passing the event to super. With no focus, the default handling runs.
     */
    @Override public boolean onTouchEvent(MotionEvent event) {
        if (this.getCurrentFocus() != null) {
            InputMethodManager inputMethodManager = (InputMethodManager) getSystemService(INPUT_METHOD_SERVICE);
            return inputMethodManager.hideSoftInputFromWindow(getCurrentFocus().getWindowToken(), 0);
        }
        return super.onTouchEvent(event);
    }

    @Override protected void onResume() {
        // Runs on each resume, so after returning from ModServerActivity, whose onPause saved the
        // private cloud flag, the login button labels here match the new value.
        loadPreference();
        super.onResume();
    }

    @Override protected void onPause() {
        // Saves on each pause, so what was typed survives leaving for another screen.
        savePreference();
        super.onPause();
    }

    private void loadPreference() {
        mEdtUserName.setText(CommonUtils.getGlobalPreference().account);
        // The phone field gets the account only in SMS mode and only when it is a phone number, so
        // a plain user name never lands there.
        if (mIsSMSLogin && CommonUtils.isPhoneNumber(mEdtUserName.getText().toString())) {
            mEdtPhoneNumber.setText(mEdtUserName.getText());
        }

        boolean isPrivateCloud = CommonUtils.getGlobalPreference().isPrivateCloud;
        if (isPrivateCloud) {
            mBtnAccountLogin.setText("登录私有云");
            mBtnSMSLogin.setText("登录私有云");
        } else {
            mBtnAccountLogin.setText("登录");
            mBtnSMSLogin.setText("登录");
        }
    }

    /**
     * Both fields are stored even when empty, so clearing a field also clears its saved value.
     */
    private void savePreference() {
        CommonUtils.getGlobalPreference().account = mEdtUserName.getText().toString();
        CommonUtils.getGlobalPreference().phone = mEdtPhoneNumber.getText().toString();
        CommonUtils.saveGlobalPreference();
    }

    /**
     * The callbacks that end a wait close the progress dialog; onUserInfoGet and onOffLine do
     * nothing.
     */
    private class ViewCallback implements LoginPresenter.LoginViewCallback {
        @Override public void onAutoLogin() {
            showProgressDialog("自动登录中");
        }

        @Override public void onShouldLogin() {
            closeProgressDialog();
        }

        @Override public void onVerificationGot() {
            closeProgressDialog();
            // 开始倒计时
            mVeriHandler.startCountdown(VerificationBtnHandler.DEFAULT_COUNT);
        }

        @Override public void onVerificationGotFailed(String des) {
            toastGo("获取验证码失败:" + des);
            closeProgressDialog();
            Logger.i(1, "获取验证码失败:" + des);
        }

        @Override public void onVerificationCheckFail(String msg) {
            closeProgressDialog();
            toastGo(msg);
        }

        @Override public void onUserInfoGet(UserBean oldUser, UserBean newUser) {
        }

        @Override public void onOffLine(String msg) {

        }

        @Override public void onLoginFailed(int status, String msg) {
            closeProgressDialog();
            // When msg is null, a generic retry text is shown in place of a message ending in
            // "null".
            if (msg == null) {
                toastGo("登录失败,请重试");
            } else {
                toastGo("登录失败:" + msg);
            }
        }

        @Override public void onGetAuthFailed(String msg) {
            closeProgressDialog();
            toastGo(msg);
        }

        @Override public void onAuthWxNeedBind(String wxData) {
            closeProgressDialog();
            // The presenter reports that binding is needed, and wxData is passed straight to
            // BindAccountActivity.
            BindAccountActivity.actionStart(mContext, wxData);
        }

        @Override public void onTenantChanged(final String tenantName, TenantBean tenant) {
            // The dialog stays open during the app check. Once a target app is checked,
            // MainActivity opens with the tenant name and that app, then the dialog closes and
            // finish removes the login screen from the back stack.
            new AppPreCheckHandler().getMethodList(tenant, new AppPreCheckHandler.AppCheckCallback() {
                @Override public void onTargetChecked(AppsBean appsBean) {
                    MainActivity.actionStartSingle(LoginActivity.this, false, tenantName, appsBean);
                    closeProgressDialog();
                    finish();
                }
            });
        }
    }

    private void transitionLoginState() {
        // Flipped first, so the lines below act on the mode being entered, where true means SMS.
        mIsSMSLogin = !mIsSMSLogin;
        int showAccountBox = mIsSMSLogin ? View.GONE : View.VISIBLE;
        int showSMSBox = mIsSMSLogin ? View.VISIBLE : View.GONE;

        // Non-empty input is carried across the switch. Entering SMS mode copies the user name
        // into the phone, and leaving it copies the phone into the user name. An empty source never
        // overwrites.
        if (mIsSMSLogin) {
            if (!TextUtils.isEmpty(mEdtUserName.getText())) {
                mEdtPhoneNumber.setText(mEdtUserName.getText());
            }
        } else {
            if (!TextUtils.isEmpty(mEdtPhoneNumber.getText())) {
                mEdtUserName.setText(mEdtPhoneNumber.getText());
            }
        }

        // DifCommonUtils briefly disables the account login button while the boxes swap.
        DifCommonUtils.disableViewForSeconds(mBtnAccountLogin, 300);

        Fade fade = new Fade();
        fade.setStartDelay(0L);
        // setDuration takes milliseconds, so the fade lasts 300 ms and starts with no delay.
        fade.setDuration(300);
        // Both calls use the same parent as scene root, and both visibility changes happen in the
        // same pass, so one box fades out while the other fades in.
        TransitionManager.beginDelayedTransition((ViewGroup) mAccountLoginBox.getParent(), fade);
        mAccountLoginBox.setVisibility(showAccountBox);

        TransitionManager.beginDelayedTransition((ViewGroup) mAccountLoginBox.getParent(), fade);
        mSMSLoginBox.setVisibility(showSMSBox);
    }
}
