/*
 * Signs a user in from a link carrying a "ticket" query parameter, then opens MainActivity for the
 * tenant that login resolves. On first load it asks for the manifest permissions on API 23 and
 * above and runs the SSO login once, whatever the outcome. A link delivered to a running instance
 * through onNewIntent starts the same login directly. LoginPresenter reports back through
 * ViewCallback: onUserInfoGet records whether the signed-in user differs from the previous one,
 * onTenantChanged runs the app pre-check before starting MainActivity, and offline or failed login
 * shows a toast and closes the screen.
 */
package com.dravibex.iwop.activity;

import android.app.ActivityManager;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Build;
import android.os.Message;
import android.support.annotation.NonNull;
import android.view.WindowManager;

import com.anthonycr.grant.PermissionsManager;
import com.anthonycr.grant.PermissionsResultAction;
import com.generallibrary.utils.Logger;
import com.dravibex.iwop.ApplicationIWOP;
import com.dravibex.iwop.R;
import com.dravibex.iwop.activity.main.MainActivity;
import com.dravibex.iwop.handler.AppPreCheckHandler;
import com.dravibex.iwop.models.AppsBean;
import com.dravibex.iwop.models.TenantBean;
import com.dravibex.iwop.models.UserBean;
import com.dravibex.iwop.presenter.LoginPresenter;

import java.util.List;

public class SSOLinkActivity extends AppBaseActivity {

    /**
     * Created in initVar and used by both login paths, so initVar must run before loadData or
     * onNewIntent; its results arrive in ViewCallback.
     */
    private LoginPresenter mPresenter;
    /**
     * Written by onUserInfoGet and read later in the pre-check callback of onTenantChanged, so it
     * holds the result for the most recent user lookup.
     */
    private boolean mIsUserChanged;

    public static void actionStart(Context context) {
        Intent intent = new Intent(context, SSOLinkActivity.class);
        context.startActivity(intent);
    }

    @Override
    protected void initVar() {
        mPresenter = LoginPresenter.create(new ViewCallback());
    }

    @Override
    protected void initView() {
        Logger.i(1, "initView");

        //点亮全屏
        getWindow().setFlags(
                WindowManager.LayoutParams.FLAG_FULLSCREEN,
                WindowManager.LayoutParams.FLAG_FULLSCREEN);

        ApplicationIWOP.getInstance().updateUrls();

        setContentView(R.layout.activity_ssolink);
    }

    @Override
    protected void onResume(){
        super.onResume();
        Logger.i(1, "onResume");
    }

    @Override
    protected void initListener() {

    }

    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        Logger.i(1, "onNewIntent");
        // Intent data is null when the screen is opened without a link, as actionStart does, and
        // then nothing happens; a missing ticket parameter yields null, which is passed on as is.
        Uri uri = intent.getData();
        if(uri != null){
            String value = uri.getQueryParameter("ticket");

            mPresenter.loginWithSSO(value, "crtg");
        }
    }

    @Override
    protected void loadData() {
        // Below API 23 permissions need no runtime request, so login starts at once; otherwise it
        // waits for the request to finish.
        if (Build.VERSION.SDK_INT >= 23) {
            PermissionsManager.getInstance().requestAllManifestPermissionsIfNecessary(this,
                    new PermissionsResultAction() {
                        @Override
                        public void onGranted() {
                            // The flag lets only the first result callback start login, so login
                            // runs once whichever of onGranted or onDenied fires.
                            if (!mHasPermissionChecked) {
                                mHasPermissionChecked = true;
                                login();
                            }
                        }

                        @Override
                        public void onDenied(String permission) {
                            if (!mHasPermissionChecked) {
                                mHasPermissionChecked = true;
                                login();
                            }
                        }
                    });
        } else {
            login();
        }
        // Called right after the permission request is started, without waiting for its result.
        isActivityInTask();
    }

    private void login() {
        // getIntent returns the launching intent, since onNewIntent does not call setIntent, so
        // this path never sees a ticket delivered later.
        Intent intent = getIntent();
        Uri uri = intent.getData();
        if(uri != null){
            String value = uri.getQueryParameter("ticket");

            mPresenter.loginWithSSO(value, "crtg");
        }
    }

    /**
     * False until the first permission result, then true for the life of this instance.
     */
    private boolean mHasPermissionChecked;

    @Override
    public void onRequestPermissionsResult(int requestCode,
                                           @NonNull String[] permissions,
                                           @NonNull int[] grantResults) {
        Logger.i(1, "result");
        // Hands the results to PermissionsManager, which is what lets the action passed in
        // loadData receive onGranted or onDenied.
        PermissionsManager.getInstance().notifyPermissionsChange(permissions, grantResults);
    }

    @Override
    public void handleMessage(Message msg) {

    }

    private class ViewCallback implements LoginPresenter.LoginViewCallback {

        @Override
        public void onShouldLogin() {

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
            boolean isChanged;
            if (before != null && user != null) {
                Logger.i(1, "user", before.mId, user.mId);
                // A change needs a non-null previous id that differs: ids "a" and "b" give true, a
                // null previous id gives false, and equal ids give false.
                isChanged = before.mId != null && !before.mId.equals(user.mId);

                if (isChanged) {
                    mIsUserChanged = true;
                } else {
                    mIsUserChanged = false;
                }
            } else {
                // With either user missing, the login is treated as the same user.
                mIsUserChanged = false;
                Logger.i(1, "userNull", before == null, user == null);
            }
        }

        @Override
        public void onOffLine(String msg) {
            // Offline gives no retry; the screen closes after the toast.
            toastGo("登录失败,请检查网络");
            finish();
        }

        @Override
        public void onLoginFailed(int status, String msg) {
            Logger.i(1, "onLoginFailed", status, msg);

            // The presenter's message is appended to the toast text.
            toastGo("登录失败:" + msg);

            finish();
        }

        @Override
        public void onGetAuthFailed(String msg) {

        }

        @Override
        public void onAuthWxNeedBind(String wxData) {

        }

        @Override
        public void onTenantChanged(final String tenantName, TenantBean tenant) {
            Logger.i(1, "onTenantChanged");

            // MainActivity opens only once the pre-check reports a target app, which is then
            // passed on to it.
            new AppPreCheckHandler().getMethodList(tenant, new AppPreCheckHandler.AppCheckCallback() {
                @Override
                public void onTargetChecked(AppsBean targetApp) {
                    // Both branches open MainActivity the same way, in online mode with the new
                    // tenant, and then close this screen.
                    if (mIsUserChanged) {
                        MainActivity.actionStartSingle(mContext, false, tenantName, targetApp);
                        finish();
                    } else {
                        MainActivity.actionStartSingle(mContext, false, tenantName, targetApp);
                        finish();

                        Logger.i(1, "isActivityInTask");
                    }
                }
            });
        }
    }

    /**
     * 判断activity是否在栈顶
     */
    private boolean isActivityInTask() {
        //获取ActivityManager
        ActivityManager activityManager = (ActivityManager) getSystemService(ACTIVITY_SERVICE);
        //获得当前运行的task
        List<ActivityManager.RunningTaskInfo> taskList = activityManager.getRunningTasks(100);
        // Looks at up to 100 running tasks in the order returned; the first task whose base
        // activity matches one of the names decides the result.
        for (ActivityManager.RunningTaskInfo rti : taskList) {
            Logger.i(1, "info:" + rti.topActivity.getShortClassName(), rti.baseActivity.getShortClassName());
            // Matching is by substring of the short class name, so a base of
            // ".activity.SSOLinkActivity" gives false and ".activity.main.MainActivity" gives
            // true.
            if (rti.baseActivity.getShortClassName().contains(".SSOLinkActivity")) {

                return false;
            } else if (rti.baseActivity.getShortClassName().contains(".activity.main.MainActivity")
                    || rti.baseActivity.getShortClassName().contains(".activity.login.LoginActivity")
                    ) {

                return true;
            }
        }

        // Also reached when the list is empty or no base activity matches.
        return false;
    }
}
