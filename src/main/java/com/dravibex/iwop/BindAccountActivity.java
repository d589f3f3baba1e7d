/*
 * Lets a user log in, with an account and password or with a phone number and SMS code, so the app
 * can bind a WeChat account to that user. A login button shows a progress dialog and calls
 * LoginPresenter. On success the presenter reports the tenant through onTenantChanged, which
 * stores it and calls bind() on AuthPresenter. onBindSuccess then refreshes user info, opens
 * MainActivity with the stored tenant and updates UserManager, and the failure callbacks close the
 * dialog and show a toast. Only one of the two login boxes is visible at a time, and the entered
 * identifiers are loaded from the global preference on resume and saved on pause.
 */
package com.dravibex.iwop;

import android.content.Context;
import android.content.Intent;
import android.os.Message;
import android.support.transition.Fade;
import android.support.transition.TransitionManager;
import android.text.TextUtils;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;

import com.generallibrary.utils.DifCommonUtils;
import com.generallibrary.utils.Logger;
import com.dravibex.iwop.activity.AppBaseActivity;
import com.dravibex.iwop.activity.main.MainActivity;
import com.dravibex.iwop.general.TestHelper;
import com.dravibex.iwop.general.UserManager;
import com.dravibex.iwop.handler.VerificationBtnHandler;
import com.dravibex.iwop.models.TenantBean;
import com.dravibex.iwop.models.UserBean;
import com.dravibex.iwop.presenter.AuthPresenter;
import com.dravibex.iwop.presenter.LoginPresenter;
import com.dravibex.iwop.utils.CommonUtils;

import java.util.List;

public class BindAccountActivity extends AppBaseActivity {
   /**
    * Set only by onTenantChanged and cleared on login failure, so onBindSuccess passes the tenant
    * from the latest successful login to MainActivity.
    */
   String mTenantName;
   private ViewGroup mAccountLoginBox;
   private EditText mEdtUserName, mEdtUserPass;
   private Button mBtnAccountLogin;
   private ViewGroup mSMSLoginBox;
   private EditText mEdtPhoneNumber, mEdtSMSCode;
   private Button mBtnSMSLogin;
   private View mIvLogin;
   private Button mBtnToSMSLogin;
   private Button mBtnToAccountLogin;
   /**
    * False means the account/password box is showing; only transitionLoginState flips it.
    */
   private boolean mIsSMSLogin;
   private TextView mTvGetVerificationCode;
   private VerificationBtnHandler mVeriHandler;
   private VerificationBtnHandler mBtnHandler;
   /**
    * Read from the "wxData" extra that actionStart writes; it is null when the activity is started
    * without that extra, and bind() depends on that.
    */
   private String mWxData;
   private AuthPresenter mPresenterAuth;
   private LoginPresenter mPresenterLogin;

   public static void actionStart(Context context, String wxData) {
      Intent intent = new Intent(context, BindAccountActivity.class);
      intent.putExtra("wxData", wxData);
      context.startActivity(intent);
   }

   @Override protected void onResume() {
      super.onResume();
      loadPreference();
   }

   @Override protected void onPause() {
      super.onPause();
      savePreference();
   }

   @Override protected void initVar() {
      // Each presenter gets its own ViewCallback, but the callback keeps no state of its own and
      // works only on this activity's fields, so the two instances behave the same.
      mPresenterAuth = AuthPresenter.create(new ViewCallback());
      mPresenterLogin = LoginPresenter.create(new ViewCallback());
      mWxData = getIntent().getStringExtra("wxData");
   }

   @Override protected void initView() {
      setContentView(R.layout.activity_bind_account);
      initTitleSecondary("第三方登录");
      mAccountLoginBox = findViewById(R.id.box_login_acc);
      mEdtUserName = findViewById(R.id.edt_user_name);
      mEdtUserPass = findViewById(R.id.edt_user_pwd);
      mBtnAccountLogin = findViewById(R.id.btn_account_login);
      findViewById(R.id.btn_forget_password).setVisibility(View.GONE);


      mSMSLoginBox = findViewById(R.id.box_login_sms);
      mEdtPhoneNumber = findViewById(R.id.edt_phone_num);
      mEdtSMSCode = findViewById(R.id.edt_verification_code);
      mBtnSMSLogin = findViewById(R.id.btn_sms_login);
      mTvGetVerificationCode = findViewById(R.id.btn_get_verification_code);
      mTvGetVerificationCode.setOnClickListener(new ClickGetVerification());
      // Wraps the get-code text view so onVerificationGot can run a countdown on it; it starts
      // enabled.
      mVeriHandler = VerificationBtnHandler.create(mTvGetVerificationCode);
      mVeriHandler.setEnable(true);
      // The screen starts in account mode, and transitionLoginState relies on this starting value
      // to choose which box to show.
      mIsSMSLogin = false;

      mBtnToSMSLogin = findViewById(R.id.btn_to_sms_login);
      mBtnToSMSLogin.setOnClickListener(new View.OnClickListener() {
         @Override public void onClick(View v) {
            transitionLoginState();
            Logger.i(1, "toSMS");
         }
      });
      mBtnToAccountLogin = findViewById(R.id.btn_to_account_login);
      mBtnToAccountLogin.setOnClickListener(new View.OnClickListener() {
         @Override public void onClick(View v) {
            transitionLoginState();
            Logger.i(1, "toACC");
         }
      });


      mBtnAccountLogin.setOnClickListener(new ClickAccountLogin());
      mBtnAccountLogin.setText("登录并绑定");
      mBtnSMSLogin.setOnClickListener(new ClickSMSLogin());
      mBtnSMSLogin.setText("登录并绑定");


      TestHelper.create().setAutoLogin(findViewById(R.id.tv_title), mEdtUserName, mEdtUserPass);
   }

   @Override protected void initListener() {

   }

   @Override protected void loadData() {

   }

   @Override public void handleMessage(Message msg) {

   }

   /**
    * Flips the mode and copies the identifier the user already typed into the field of the new
    * mode, but only when that field is not empty. For example, with "abc" in the user-name box,
    * switching to SMS puts "abc" in the phone box. The account login button is disabled with the
    * argument 300, the same value as the fade duration in milliseconds.
    */
   private void transitionLoginState() {
      mIsSMSLogin = !mIsSMSLogin;
      int visibleAcc = mIsSMSLogin ? View.GONE : View.VISIBLE;
      int visibleSms = mIsSMSLogin ? View.VISIBLE : View.GONE;
      if (mIsSMSLogin) {
         if (!TextUtils.isEmpty(mEdtUserName.getText())) {
            mEdtPhoneNumber.setText(mEdtUserName.getText());
         }
      } else {
         if (!TextUtils.isEmpty(mEdtPhoneNumber.getText())) {
            mEdtUserName.setText(mEdtPhoneNumber.getText());
         }
      }

      DifCommonUtils.disableViewForSeconds(mBtnAccountLogin, 300);

      Fade fade = new Fade();
      fade.setStartDelay(0);
      fade.setDuration(300);
      // Both visibility changes use the parent of the account box as the transition root.
      TransitionManager.beginDelayedTransition((ViewGroup) mAccountLoginBox.getParent(), fade);
      mAccountLoginBox.setVisibility(visibleAcc);

      TransitionManager.beginDelayedTransition((ViewGroup) mAccountLoginBox.getParent(), fade);
      mSMSLoginBox.setVisibility(visibleSms);
   }

   /**
    * The user-name field is overwritten from the global preference on every resume. The phone
    * field is filled from it only in SMS mode and only when the account text passes isPhoneNumber;
    * the stored phone value is never read back here.
    */
   private void loadPreference() {
      mEdtUserName.setText(CommonUtils.getGlobalPreference().account);
      if (mIsSMSLogin && CommonUtils.isPhoneNumber(mEdtUserName.getText().toString())) {
         mEdtPhoneNumber.setText(mEdtUserName.getText());
      }
   }

   private void savePreference() {
      // Both fields are saved as they are, including empty text, so an empty field clears the
      // stored value.
      CommonUtils.getGlobalPreference().account = mEdtUserName.getText().toString();
      CommonUtils.getGlobalPreference().phone = mEdtPhoneNumber.getText().toString();
      CommonUtils.saveGlobalPreference();
   }

   private void bind() {
      // Opened without wxData (from the debug screen), it asks WeChat for the account first.
      if (mWxData == null) {
         // Uses the no-argument overload when mWxData is null, and the overload that takes the
         // stored data otherwise.
         mPresenterAuth.bindWxAccount();
      } else {
         mPresenterAuth.bindWxAccount(mWxData);
      }
   }

   private class ClickGetVerification implements View.OnClickListener {
      @Override public void onClick(View v) {
         // Sends the typed number with no check here; the result comes back through
         // onVerificationGot or onVerificationGotFailed.
         mPresenterLogin.getVerification(mEdtPhoneNumber.getText().toString());
      }
   }

   private class ClickAccountLogin implements View.OnClickListener {
      @Override public void onClick(View v) {
         // The dialog stays open through onTenantChanged and bind(), and closes only in
         // onShouldLogin, onLoginFailed, onBindSuccess, onBindFail or onVerificationCheckFail.
         showProgressDialog("登录中...");
         mPresenterLogin.login(mEdtUserName.getText().toString(), mEdtUserPass.getText().toString());
      }
   }

   private class ClickSMSLogin implements View.OnClickListener {
      @Override public void onClick(View v) {
         showProgressDialog("登录中...");
         mPresenterLogin.loginWithVerification(mEdtPhoneNumber.getText().toString(),
               mEdtSMSCode.getText().toString());
      }
   }

   private class ViewCallback implements AuthPresenter.AuthViewCallback,
         LoginPresenter.LoginViewCallback {
      @Override public void onAutoLogin() {

      }

      @Override public void onShouldLogin() {
         closeProgressDialog();
      }

      @Override
      public void onBindSuccess(String platform, String openID, String headImageUrl,
                                List<UserBean.BindInfo> infoList) {
         // Marks the user info for the bound openID as invalid before opening MainActivity with
         // the tenant stored at login.
         mPresenterAuth.invalidateUserInfo(openID, true);
         MainActivity.actionStartSingle(mContext, false, mTenantName,null);
         closeProgressDialog();
         toastGo("绑定成功");
         // Stores the returned bind list and avatar URL in the shared user state through the
         // update builder; nothing changes until apply() is called.
         UserManager.getInstance()
               .update()
               .bindInfoList(infoList)
               .headUrl(headImageUrl)
               .apply();
      }

      @Override public void onAuthWxNeedBind(String wxData) {

      }

      @Override public void onUserInfoGet(UserBean oldUser, UserBean newUser) {

      }

      @Override public void onOffLine(String message) {

      }

      @Override public void onBindFail(String msg) {
         closeProgressDialog();
         toastGo("绑定失败:" + msg);
      }

      @Override public void onGetAuthFailed(String msg) {

      }

      @Override public void onVerificationGot() {
         closeProgressDialog();
         // Starts the countdown on the get-code button, using the handler's default count, once
         // the presenter reports that the code was sent.
         mVeriHandler.startCountdown(VerificationBtnHandler.DEFAULT_COUNT);
      }

      @Override public void onVerificationGotFailed(String des) {
         toastGo("获取验证码失败:" + des);
         closeProgressDialog();
         Logger.i(1, "获取验证码失败:" + des);
      }

      @Override public void onVerificationCheckFail(String message) {
         closeProgressDialog();
         toastGo(message);
      }

      @Override public void onTenantChanged(String tenant, TenantBean tenantData) {
         // This is the step after a successful login, and the only place that starts binding.
         mTenantName = tenant;
         bind();
      }

      @Override public void onLoginFailed(int status, String msg) {
         closeProgressDialog();
         // Clears the tenant so a later bind cannot use one from an earlier login; when msg is
         // null, a generic retry message is shown instead.
         mTenantName = null;
         if (msg != null) {
            toastGo("登录失败:" + msg);
         } else {
            toastGo("登录失败,请重试");
         }
      }

      @Override
      public void onUnBindSuccess(
          String platform, String msg) {

      }

      @Override public void onUnBindFail(String msg) {

      }
   }
}
