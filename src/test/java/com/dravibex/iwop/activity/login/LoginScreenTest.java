/*
 * Drives LoginActivity against a server from Portal.server. It covers password and SMS login, the
 * private-cloud setting via ModServerActivity, the verification countdown and the
 * forgotten-password flow. mServer exposes the last SMS code sent to a number, so tests can type
 * the real code. tearDown resets the account whose password the forgotten-password test changes,
 * so other tests keep its original password.
 */
package com.dravibex.iwop.activity.login;

import android.content.Intent;
import android.os.Looper;
import android.support.design.widget.TextInputLayout;
import android.support.v7.widget.SwitchCompat;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;

import com.dravibex.iwop.Portal;
import com.dravibex.iwop.R;
import com.dravibex.iwop.Screens;
import com.dravibex.iwop.activity.main.MainActivity;
import com.dravibex.iwop.handler.VerificationBtnHandler;
import com.dravibex.iwop.host.PortalServer;
import com.dravibex.iwop.net.RetrofitManager;
import com.dravibex.iwop.utils.CommonUtils;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

import java.time.Duration;
import java.util.concurrent.Callable;

import okhttp3.HttpUrl;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class LoginScreenTest {

    private PortalServer mServer;
    private LoginActivity mLogin;

    @Before
    public void setUp() throws Exception {
        // The server is kept for reading SMS codes and for tearDown.
        mServer = Portal.server();
        mLogin = Screens.open(LoginActivity.class);
    }

    @After
    public void tearDown() throws Exception {
        Screens.restoreUser(mServer, "lisi", "password", "Ls123456");
    }

    private String text(int id) {
        return ((TextView) mLogin.findViewById(id)).getText().toString();
    }

    private void type(int id, String text) {
        ((EditText) mLogin.findViewById(id)).setText(text);
    }

    private void click(int id) {
        mLogin.findViewById(id).performClick();
    }

    /**
     * Success is judged by the next started intent: it must target MainActivity and carry the
     * expected tenant name.
     */
    private void assertMainOn(String tenantName) throws Exception {
        Intent main = Screens.nextStarted();
        assertEquals(MainActivity.class.getName(), main.getComponent().getClassName());
        assertEquals(tenantName, main.getStringExtra("tenantName"));
    }

    @Test
    public void passwordLoginChecksTheFieldsAndOpensMainOnTheUsersTenant() throws Exception {
        // Checks are met one at a time: empty name, empty password, then a wrong password, each
        // with its own toast.
        click(R.id.btn_account_login);
        Screens.toast("登录失败:用户名为空");
        type(R.id.edt_user_name, "zhangsan");
        click(R.id.btn_account_login);
        Screens.toast("登录失败:密码不能为空");
        type(R.id.edt_user_pwd, "wrong");
        click(R.id.btn_account_login);
        Screens.toast("登录失败:用户名或密码错误");

        type(R.id.edt_user_pwd, "Zs123456");
        click(R.id.btn_account_login);
        assertMainOn("示范建设集团");
    }

    @Test
    public void smsLoginCarriesTheAccountChecksTheNumberAndLogsInWithTheSentCode() throws Exception {
        // The account typed on the password form is carried into the SMS form's phone field.
        type(R.id.edt_user_name, "13900139002");
        click(R.id.btn_to_sms_login);
        assertEquals("13900139002", text(R.id.edt_phone_num));

        type(R.id.edt_phone_num, "");
        click(R.id.btn_get_verification_code);
        Screens.toast("电话号码不可为空");
        // Seven digits are rejected as not a valid number.
        type(R.id.edt_phone_num, "1390013");
        click(R.id.btn_get_verification_code);
        Screens.toast("电话号码不符合规范");

        // A well-formed number that isn't registered fails when the code is requested.
        type(R.id.edt_phone_num, "13700000000");
        click(R.id.btn_get_verification_code);
        Screens.toast("获取验证码失败:该手机号未注册");

        type(R.id.edt_phone_num, "13900139002");
        click(R.id.btn_get_verification_code);
        // Screens.run is given a condition: the button text ending with the countdown suffix.
        Screens.run(new Callable<Boolean>() {
            @Override
            public Boolean call() {
                return text(R.id.btn_get_verification_code).endsWith("s后重新获取");
            }
        });
        // The countdown starts at 60 and disables the button while it runs.
        assertEquals("60s后重新获取", text(R.id.btn_get_verification_code));
        assertFalse(mLogin.findViewById(R.id.btn_get_verification_code).isEnabled());
        type(R.id.edt_verification_code, "wrong");
        click(R.id.btn_sms_login);
        Screens.toast("登录失败:验证码错误或已失效");

        // The code the server recorded for the number is the one that logs in.
        type(R.id.edt_verification_code, mServer.lastSmsCode("13900139002"));
        click(R.id.btn_sms_login);
        assertMainOn("示范建设集团");
    }

    @Test
    public void privateCloudIsSavedOnLeavingAndClearingTheAddressTurnsItOffForGood() throws Exception {
        click(R.id.btn_set_private_cloud);
        Intent intent = Screens.nextStarted();
        ActivityController<ModServerActivity> cloud = Robolectric.buildActivity(ModServerActivity.class, intent).setup();
        ((SwitchCompat) cloud.get().findViewById(R.id.switch_is_mod_server)).setChecked(true);
        ((TextInputLayout) cloud.get().findViewById(R.id.input_server)).getEditText().setText("127.0.0.1");
        // Tearing the settings screen down saves the switch and address.
        cloud.pause().stop().destroy();
        // Pausing and resuming the login screen makes it show the private-cloud label.
        mLogin.onPause();
        mLogin.onResume();
        assertEquals("登录私有云", ((Button) mLogin.findViewById(R.id.btn_account_login)).getText().toString());

        type(R.id.edt_user_name, "zhangsan");
        type(R.id.edt_user_pwd, "Zs123456");
        click(R.id.btn_account_login);
        assertMainOn("示范建设集团");
        // A cookie held for the private address shows the login went to 127.0.0.1.
        assertFalse(RetrofitManager.getInstance().getClient().cookieJar()
                .loadForRequest(HttpUrl.parse("http://127.0.0.1/handshake")).isEmpty());

        cloud = Robolectric.buildActivity(ModServerActivity.class, intent).setup();
        // The saved setting is shown again when the screen is reopened.
        assertTrue(((SwitchCompat) cloud.get().findViewById(R.id.switch_is_mod_server)).isChecked());
        ((TextInputLayout) cloud.get().findViewById(R.id.input_server)).getEditText().setText("");
        // Leaving with an empty address turns private cloud off. The setting stays off after the
        // server restarts, and a newly opened login shows the plain label.
        cloud.pause().stop().destroy();
        Portal.server();
        assertFalse(CommonUtils.getGlobalPreference().isPrivateCloud);
        assertEquals("登录", ((Button) Screens.open(LoginActivity.class).findViewById(R.id.btn_account_login)).getText().toString());
    }

    @Test
    public void privateCloudShadowOfAnHttpsAddressShowsAgainOnReopening() throws Exception {
        click(R.id.btn_set_private_cloud);
        Intent intent = Screens.nextStarted();
        ActivityController<ModServerActivity> cloud = Robolectric.buildActivity(ModServerActivity.class, intent).setup();
        ((SwitchCompat) cloud.get().findViewById(R.id.switch_is_mod_server)).setChecked(true);
        ((SwitchCompat) cloud.get().findViewById(R.id.switch_is_https)).setChecked(true);
        ((TextInputLayout) cloud.get().findViewById(R.id.input_server)).getEditText().setText("dxj-dc01.example");
        // An HTTPS host name shows view_shadow, and reopening the screen shows it again.
        assertEquals(View.VISIBLE, cloud.get().findViewById(R.id.view_shadow).getVisibility());
        cloud.pause().stop().destroy();

        cloud = Robolectric.buildActivity(ModServerActivity.class, intent).setup();
        assertEquals(View.VISIBLE, cloud.get().findViewById(R.id.view_shadow).getVisibility());
    }

    @Test
    public void recycledCountdownTicksNoMore() throws Exception {
        VerificationBtnHandler counter = VerificationBtnHandler.create((TextView) mLogin.findViewById(R.id.btn_get_verification_code));
        counter.startCountdown(60);
        // After recycle, three seconds of main-looper time pass without the counter running.
        counter.recycle();
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(3));
        assertFalse(counter.isCounting());
    }

    /**
     * Opens the forgotten-password screen from login, types the account and asks for a code.
     */
    private ForgetPasswordActivity forgetPasswordFor(String account) throws Exception {
        click(R.id.btn_forget_password);
        ForgetPasswordActivity forget = (ForgetPasswordActivity) Screens.openStarted(Screens.nextStarted());
        ((TextInputLayout) forget.findViewById(R.id.edt_account)).getEditText().setText(account);
        forget.findViewById(R.id.btn_get_verification_code).performClick();
        return forget;
    }

    @Test
    public void forgottenPasswordIsResetWithTheCodeSentToTheAccountsPhone() throws Exception {
        ForgetPasswordActivity forget = forgetPasswordFor("lisi");
        // Waits until the server has recorded an SMS to the number bound to the account.
        Screens.run(new Callable<Boolean>() {
            @Override
            public Boolean call() {
                return mServer.lastSmsCode("13900139002") != null;
            }
        });
        // The number is masked to its first three and last four digits.
        assertEquals("验证码将发送至 139****9002", ((TextView) forget.findViewById(R.id.tv_phone)).getText().toString());
        ((TextInputLayout) forget.findViewById(R.id.edt_verification_code)).getEditText().setText(mServer.lastSmsCode("13900139002"));
        ((TextInputLayout) forget.findViewById(R.id.input_new_pwd)).getEditText().setText("Ls654321");
        forget.findViewById(R.id.btn_commit).performClick();
        Screens.toast("密码已重设,请用新密码登录");
        // A successful reset shows the toast and finishes the screen.
        assertTrue(forget.isFinishing());

        type(R.id.edt_user_name, "lisi");
        type(R.id.edt_user_pwd, "Ls654321");
        click(R.id.btn_account_login);
        // The new password now logs the account in.
        assertMainOn("示范建设集团");
    }

    @Test
    public void forgottenPasswordTellsOfAnAccountWithoutPhoneAndOfAnUnknownOne() throws Exception {
        // An account without a phone and an unknown account each give their own toast.
        forgetPasswordFor("wangwu");
        Screens.toast("该账号没有绑定手机号,请联系管理员重设密码");
        forgetPasswordFor("nobody");
        Screens.toast("获取账号绑定的手机号失败,请检查账号");
    }
}
