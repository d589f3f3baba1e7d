/*
 * Robolectric tests of LoginPresenter against the test portal server, reading its outcomes through
 * Recorder. Each test creates a presenter with the recorder and starts a password login or an auto
 * login. It then idles the looper through Portal.idleUntil until a result is recorded, and asserts
 * on the result string, the chosen tenant, the saved bind id and the session cookie. The last test
 * round-trips AES text through DataEntryHandler's base64 form.
 */
package com.dravibex.iwop.presenter;

import com.dravibex.iwop.ApplicationIWOP;
import com.dravibex.iwop.Portal;
import com.dravibex.iwop.general.UserManager;
import com.dravibex.iwop.handler.DataEntryHandler;
import com.dravibex.iwop.models.TenantBean;
import com.dravibex.iwop.models.UserBean;
import com.dravibex.iwop.net.RetrofitManager;
import com.dravibex.iwop.utils.CommonUtils;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.concurrent.Callable;

import okhttp3.HttpUrl;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;

@RunWith(RobolectricTestRunner.class)
public class LoginPresenterTest {

    /** Records what the presenter reports; result is the last end of a login. */
    static class Recorder implements LoginPresenter.LoginViewCallback {
        /**
         * Only the login-ending callbacks set it, each with its own value ("tenant:", "failed:",
         * "offline", "shouldLogin", "needBind"). Other callbacks never end a wait. It is volatile,
         * so a write from whatever thread the presenter calls back on is seen by the waiting test.
         */
        volatile String result;
        TenantBean tenant;

        @Override public void onShouldLogin() { result = "shouldLogin"; }
        @Override public void onAutoLogin() { }
        @Override public void onOffLine(String msg) { result = "offline"; }
        @Override public void onLoginFailed(int errorStatus, String errorMsg) { result = "failed:" + errorMsg; }
        @Override public void onUserInfoGet(UserBean oldUser, UserBean newUser) { }
        @Override public void onVerificationGot() { }
        @Override public void onVerificationGotFailed(String errorMsg) { }
        @Override public void onVerificationCheckFail(String errorMsg) { }
        @Override public void onGetAuthFailed(String errorMsg) { }
        @Override public void onAuthWxNeedBind(String wxData) { result = "needBind"; }
        /**
         * A successful login ends here, with the tenant the user was put in.
         */
        @Override public void onTenantChanged(String tenantName, TenantBean tenant) {
            this.tenant = tenant;
            result = "tenant:" + tenantName;
        }
    }

    private Recorder mView;

    @Before
    public void setUp() throws Exception {
        Portal.server();
        ApplicationIWOP.getInstance().updateUrls();
        mView = new Recorder();
    }

    private void waitForResult() throws Exception {
        // waitForResult returns once any ending callback has set result, so a stale result must be
        // cleared before the next wait.
        Portal.idleUntil(new Callable<Boolean>() {
            @Override
            public Boolean call() {
                return mView.result != null;
            }
        });
    }

    @Test
    public void passwordLoginSelectsTheUsersTenantAndKeepsTheSession() throws Exception {
        LoginPresenter.create(mView).login("zhangsan", "Zs123456");
        waitForResult();

        assertEquals("tenant:示范建设集团", mView.result);
        assertEquals(1001, mView.tenant.id);
        assertEquals(1001, UserManager.getInstance().getUser().mTenantId);
        assertNotNull(UserManager.getInstance().getBindId());
        // The server's session cookie is stored for the portal host and would be sent with the
        // next request.
        assertFalse(RetrofitManager.getInstance().getClient().cookieJar()
                .loadForRequest(HttpUrl.parse("http://portal.example/handshake")).isEmpty());
    }

    @Test
    public void wrongPasswordReportsTheServersMessage() throws Exception {
        LoginPresenter.create(mView).login("zhangsan", "wrong");
        waitForResult();

        assertEquals("failed:用户名或密码错误", mView.result);
    }

    @Test
    public void autoLoginWithTheSavedBindIdLogsInAgain() throws Exception {
        LoginPresenter.create(mView).login("lisi", "Ls123456");
        waitForResult();
        // Cleared so the next wait ends on the auto login's own result, not the first login's.
        mView.result = null;

        LoginPresenter.create(mView).autoLogin();
        waitForResult();

        assertEquals("tenant:示范建设集团", mView.result);
    }

    @Test
    public void autoLoginWithoutBindIdAsksToLogIn() throws Exception {
        LoginPresenter.create(mView).autoLogin();
        // No wait here: without a bind id, the presenter reports shouldLogin before autoLogin
        // returns.
        assertEquals("shouldLogin", mView.result);
    }

    @Test
    public void autoLoginWithNoServerReachableGoesOffline() throws Exception {
        // A saved bind id makes auto login contact the server instead of asking the user to log
        // in.
        UserManager.getInstance().saveBindId("some-bind-id");
        CommonUtils.getGlobalPreference().isPrivateCloud = true;
        CommonUtils.getGlobalPreference().privateCloudAddress = "127.0.0.1:1";
        ApplicationIWOP.getInstance().updateUrls();

        LoginPresenter.create(mView).autoLogin();
        waitForResult();

        assertEquals("offline", mView.result);
    }

    @Test
    public void aesTextDecryptsFromTheBase64ItTravelsAs() {
        DataEntryHandler handler = new DataEntryHandler();
        // The 16-character key and IV give a 128-bit AES key and an IV the size of one AES block.
        String key = "0123456789abcdef", iv = "fedcba9876543210";
        // The ciphertext is base64-encoded without line breaks, the form in which it is sent.
        String sent = handler.AESEncrypt("{\"ticket\":\"t1\"}", key, iv).base64Encode().noWrap().String();
        assertEquals("{\"ticket\":\"t1\"}", handler.AESDecrypt(sent, key, iv).String());
    }
}
