/*
 * Robolectric tests of the third-party login, steered through system properties: a bound identity
 * leads straight to the main screen, and an unbound one goes through the bind screen and then logs
 * in directly.
 */
package com.dravibex.iwop;

import android.content.Intent;
import android.widget.EditText;
import android.widget.TextView;

import com.dravibex.iwop.activity.login.LoginActivity;
import com.dravibex.iwop.activity.main.MainActivity;
import com.dravibex.iwop.general.UserManager;
import com.dravibex.iwop.net.RetrofitManager;
import com.dravibex.iwop.net.api.LoginApi;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import static org.junit.Assert.assertEquals;

@RunWith(RobolectricTestRunner.class)
public class BindAccountActivityTest {

    @Before
    public void setUp() throws Exception {
        Portal.server();
    }

    @After
    public void tearDown() {
        // Cleared after each test so that one test's identity does not reach the next.
        System.clearProperty("wechat.user.openid");
        System.clearProperty("wechat.user.unionid");
    }

    /**
     * Opens the login screen, taps its third-party login button and returns the intent of the next
     * activity started.
     */
    private Intent weChatLogin() throws Exception {
        Screens.open(LoginActivity.class).findViewById(R.id.iv_wechat_login).performClick();
        return Screens.nextStarted();
    }

    @Test
    public void boundWeChatUserGoesStraightToMain() throws Exception {
        System.setProperty("wechat.user.openid", "oWX-lisi-0001");

        assertEquals(MainActivity.class.getName(), weChatLogin().getComponent().getClassName());
        assertEquals("lisi", UserManager.getInstance().getUser().mLoginId);
    }

    @Test
    public void unboundWeChatIsBoundOnTheBindScreenAndThenGoesStraightIn() throws Exception {
        // nanoTime makes the identity new on each run, so it is not bound from an earlier run.
        System.setProperty("wechat.user.openid", "oWX-new-" + System.nanoTime());
        System.setProperty("wechat.user.unionid", "uWX-new-" + System.nanoTime());
        Intent intent = weChatLogin();
        assertEquals(BindAccountActivity.class.getName(), intent.getComponent().getClassName());
        BindAccountActivity bind = (BindAccountActivity) Screens.openStarted(intent);

        // Switching to SMS, entering a phone number and switching back must carry the number into
        // the account user-name field, as asserted below.
        bind.findViewById(R.id.btn_to_sms_login).performClick();
        ((EditText) bind.findViewById(R.id.edt_phone_num)).setText("13800138001");
        bind.findViewById(R.id.btn_to_account_login).performClick();
        assertEquals("13800138001", ((TextView) bind.findViewById(R.id.edt_user_name)).getText().toString());
        ((EditText) bind.findViewById(R.id.edt_user_pwd)).setText("Zs123456");
        bind.findViewById(R.id.btn_account_login).performClick();
        Screens.toast("绑定成功");
        assertEquals(MainActivity.class.getName(), Screens.nextStarted().getComponent().getClassName());

        try {
            // A second login with the same identity now goes straight to main as the account that
            // was just bound.
            assertEquals(MainActivity.class.getName(), weChatLogin().getComponent().getClassName());
            assertEquals("zhangsan", UserManager.getInstance().getUser().mLoginId);
        } finally {
            // The unbind runs even when an assertion fails, so the account is left unbound for
            // later runs.
            RetrofitManager.getInstance().createReq(LoginApi.class).unbindWechatAccount().execute();
        }
    }
}
