/*
 * Shows the splash screen, picks a sign-in method and then opens either the login screen or
 * MainActivity after at least two seconds on screen. onCreate builds the layout, the Handler and
 * both navigation runnables, asks for manifest permissions on API 23 and above, and then loadData
 * starts either auto-login or a code-based login from the launchParam extra. LoginPresenter
 * answers through ViewCallback, and each answer turns the time already spent into a remaining
 * delay before posting mRunnableToLogin or mRunnableMain on mHandler. RunnableMain collects the
 * offline flag, tenant name and target app set by those callbacks before it runs.
 */
package com.dravibex.iwop.activity;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.annotation.NonNull;
import android.support.v7.app.AppCompatActivity;
import android.text.TextUtils;
import android.view.View;
import android.view.WindowManager;
import android.widget.TextView;

import com.anthonycr.grant.PermissionsManager;
import com.anthonycr.grant.PermissionsResultAction;
import com.generallibrary.utils.Logger;
import com.generallibrary.utils.ToastUtils;
import com.dravibex.iwop.ApplicationIWOP;
import com.dravibex.iwop.R;
import com.dravibex.iwop.activity.main.MainActivity;
import com.dravibex.iwop.general.AppSettingManager;
import com.dravibex.iwop.general.UserManager;
import com.dravibex.iwop.handler.AppPreCheckHandler;
import com.dravibex.iwop.models.AppsBean;
import com.dravibex.iwop.models.TenantBean;
import com.dravibex.iwop.models.UserBean;
import com.dravibex.iwop.presenter.LoginPresenter;
import com.dravibex.iwop.utils.CommonUtils;
import com.dravibex.iwop.utils.FileHandler;

import java.util.List;

public class SplashActivity extends AppCompatActivity implements Handler.Callback {


    /**
     * Progress indicator and status text, shown once login starts and hidden or relabelled by the
     * result callbacks.
     */
    private View mPrg;
    private TextView mTvLoading;
    /**
     * Filled in by onOffLine or onTenantChanged before being posted; it opens MainActivity.
     */
    private RunnableMain mRunnableMain;
    private Handler mHandler;
    private Runnable mRunnableToLogin;

    /**
     * Milliseconds the splash must still stay up; starts at 2000 and is reduced by the elapsed
     * time when a login result arrives.
     */
    private long timeLeft;
    /**
     * Start time used to measure the elapsed time.
     */
    private long mFlagTime;

    private LoginPresenter mLoginPresenter;

    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);

        // Only logged; getIntent keeps the first intent, so getWxData never reads extras from this
        // one.
        Logger.i(1, "newIntent:" + intent);
    }

    public static void actionStart(Context context) {
        Intent intent = new Intent(context, SplashActivity.class);
        context.startActivity(intent);
    }

    @Override
    protected void onResume() {
        super.onResume();
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // With 2000 ms and a result after 1500 ms, the next screen opens 500 ms later; a result
        // after 2600 ms gives -600, clamped to 0.
        timeLeft = 2000;
        mFlagTime = System.currentTimeMillis();
        mLoginPresenter = LoginPresenter.create(new ViewCallback());

        //点亮全屏
        getWindow().setFlags(
                WindowManager.LayoutParams.FLAG_FULLSCREEN,
                WindowManager.LayoutParams.FLAG_FULLSCREEN);

        setContentView(R.layout.activity_sections_splash);

        mTvLoading = findViewById(R.id.tv_loading);
        mPrg = findViewById(R.id.prg);

        ApplicationIWOP.getInstance().updateUrls();

        // Clears the temporary download folder on each splash start.
        FileHandler.clearTempDir(FileHandler.getTempDownloadPath(ApplicationIWOP.getContext()));

        // The Handler and runnables are built before any login starts, because every result
        // callback posts one of them to mHandler.
        mHandler = new Handler(this);
        mRunnableToLogin = new Runnable() {
            @Override
            public void run() {
                CommonUtils.entryLoginActivity(SplashActivity.this);
                finish();
            }
        };
        mRunnableMain = new RunnableMain();

        // Below API 23 permissions need no runtime request, so loadData runs at once.
        if (Build.VERSION.SDK_INT >= 23) {
            PermissionsManager.getInstance().requestAllManifestPermissionsIfNecessary(this,
                    new PermissionsResultAction() {
                        @Override
                        public void onGranted() {
                            // The flag lets only the first result callback run loadData, so login
                            // starts once.
                            if (!mHasPermissionChecked) {
                                mHasPermissionChecked = true;
                                loadData();
                            }
                        }

                        @Override
                        public void onDenied(String permission) {
                            if (!mHasPermissionChecked) {
                                mHasPermissionChecked = true;
                                loadData();
                            }
                        }
                    });
        } else {
            loadData();
        }
    }

    private void loadData() {

        String wxData = getWxData();

        // TextUtils.isEmpty covers both a missing extra (null) and an empty one, and either leads
        // to auto-login.
        if (TextUtils.isEmpty(wxData)) {
            //自动登录
            mLoginPresenter.autoLogin();
        } else {
            Logger.i(1, "wx:" + wxData);
            loginWx(wxData);
        }

        mTvLoading.setVisibility(View.VISIBLE);
        mPrg.setVisibility(View.VISIBLE);
    }

    private String getWxData() {
        return getIntent().getStringExtra("launchParam");
    }

    private void loginWx(String wxData) {
        // The extra is parsed as an encoded query string, so "code=abc&state=xyz" yields code
        // "abc" and state "xyz"; a missing key gives null.
        Uri uri = new Uri.Builder().encodedQuery(wxData).build();
        String code = uri.getQueryParameter("code");
        String state = uri.getQueryParameter("state");

        // The presenter takes state first, then code.
        mLoginPresenter.loginWithWxCode(state, code);
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

    @Override
    protected void onDestroy() {
        // The next screen is not opened for a splash that is gone.
        mHandler.removeCallbacksAndMessages(null);
        super.onDestroy();
    }

    private class RunnableMain implements Runnable {
        /**
         * Stays false unless setOffline is called; the tenant name and target stay null unless
         * set.
         */
        private boolean mIsOffLine = false;
        private String mTenantName;
        private AppsBean mTarget;

        void setOffline() {
            mIsOffLine = true;
        }

        void setTenant(String tenantName) {
            this.mTenantName = tenantName;
        }

        void setTarget(AppsBean target) {
            this.mTarget = target;
        }

        @Override
        public void run() {
            // Opens MainActivity with whatever was set; on the offline path no target is set, so
            // null is passed.
            MainActivity.actionStart(SplashActivity.this, mIsOffLine, mTenantName, mTarget);
            finish();
        }
    }

    private boolean mHasPermissionChecked;

    @Override
    public void onRequestPermissionsResult(int requestCode,
                                           @NonNull String[] permissions,
                                           @NonNull int[] grantResults) {
        Logger.i(1, "result");
        // Hands the results to PermissionsManager, which is what lets the action passed in
        // onCreate receive onGranted or onDenied.
        PermissionsManager.getInstance().notifyPermissionsChange(permissions, grantResults);
    }

    @Override
    public boolean handleMessage(Message message) {
        // Only Runnables are posted, and those run without reaching this callback, so it has
        // nothing to handle.
        return false;
    }

    private class ViewCallback implements LoginPresenter.LoginViewCallback {

        @Override
        public void onShouldLogin() {

            long now = System.currentTimeMillis();

            // Same remaining-time step as the other results: time already on screen is subtracted
            // and negatives clamp to 0.
            timeLeft = timeLeft - (now - mFlagTime);

            if (timeLeft < 0) {

                timeLeft = 0;
            }

            Logger.i(1, "timeLeft:" + timeLeft);
            //去登录
            mHandler.postDelayed(mRunnableToLogin, timeLeft);

            // The login screen will open, so the progress views are hidden.
            mTvLoading.setVisibility(View.GONE);
            mPrg.setVisibility(View.GONE);
        }

        @Override
        public void onAutoLogin() {

        }

        @Override
        public void onVerificationGot() {

        }

        @Override
        public void onVerificationGotFailed(String des) {

        }

        @Override
        public void onVerificationCheckFail(String msg) {

        }

        @Override
        public void onUserInfoGet(UserBean before, UserBean user) {

        }

        @Override
        public void onOffLine(String msg) {
            List<TenantBean> tenantList = AppSettingManager.getInstance().getTenantList(SplashActivity.this);

            // With no saved tenants, no tenant name is set and MainActivity gets null.
            if (!tenantList.isEmpty()) {

                int current = 0;

                // The first tenant is the fallback when none matches the user's saved tenant id.
                TenantBean currentTenant = tenantList.get(current);
                int tenantId = UserManager.getInstance().getUser().mTenantId;

                Logger.i(1, "currentTenant:" + tenantId);

                for (int i = 0; i < tenantList.size(); i++) {
                    TenantBean tenant = tenantList.get(i);

                    if (tenant.id == tenantId) {
                        current = i;
                        currentTenant = tenantList.get(i);
                        break;
                    }
                }

                // Example: ids [5, 7] with user tenant 7 selects 7 and changes nothing; user
                // tenant 9 falls back to 5 and saves 5 as the user's tenant.
                if (currentTenant.id != tenantId) {
                    UserManager.getInstance().update()
                            .tenantId(currentTenant.id)
                            .apply();
                }

                mRunnableMain.setTenant(currentTenant.name);
            }

            long now = System.currentTimeMillis();

            timeLeft = timeLeft - (now - mFlagTime);

            if (timeLeft < 0) {

                timeLeft = 0;
            }

            // Marks the run as offline, so MainActivity starts in offline mode.
            mRunnableMain.setOffline();
            mHandler.postDelayed(mRunnableMain, timeLeft);

            mPrg.setVisibility(View.GONE);
            // The progress bar is hidden while the status text stays visible to show offline
            // entry.
            mTvLoading.setText("以离线模式进入...");
        }

        @Override
        public void onLoginFailed(int status, String msg) {
            long now = System.currentTimeMillis();

            timeLeft = timeLeft - (now - mFlagTime);

            if (timeLeft < 0) {

                timeLeft = 0;
            }

            Logger.i(1, "timeLeft:" + timeLeft);
            // The toast appears only when the presenter gives a message, but the login screen
            // opens either way.
            if (msg != null) {
                ToastUtils.showToast(SplashActivity.this, "登录失败:" + msg);
            }
            //去登录
            mHandler.postDelayed(mRunnableToLogin, timeLeft);

            mTvLoading.setText("登录失败");
            mPrg.setVisibility(View.GONE);
        }

        @Override
        public void onGetAuthFailed(String msg) {

        }

        @Override
        public void onAuthWxNeedBind(String wxData) {

        }

        @Override
        public void onTenantChanged(final String tenantName, TenantBean tenant) {
            // The splash waits for the app pre-check; only its target result triggers the timed
            // switch to MainActivity.
            new AppPreCheckHandler().getMethodList(tenant, new AppPreCheckHandler.AppCheckCallback() {
                @Override
                public void onTargetChecked(AppsBean targetApp) {

                    long now = System.currentTimeMillis();

                    timeLeft = timeLeft - (now - mFlagTime);

                    if (timeLeft < 0) {

                        timeLeft = 0;
                    }

                    // Tenant and target are stored on the runnable before posting, so MainActivity
                    // gets both when the delay ends.
                    mRunnableMain.setTenant(tenantName);
                    mRunnableMain.setTarget(targetApp);
                    mHandler.postDelayed(mRunnableMain, timeLeft);

                    mTvLoading.setText("登录成功");
                    mPrg.setVisibility(View.GONE);
                }
            });
        }

    }
}
