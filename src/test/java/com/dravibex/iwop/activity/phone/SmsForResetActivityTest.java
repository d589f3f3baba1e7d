/*
 * Robolectric tests of the SMS password-reset screens against the test portal server. One test
 * resets a logged-in user's password from the main screen, then checks that the saved session is
 * gone, the old password is refused and the new one works. The other test sends a user with no
 * phone number through the phone-setting screen before the reset screen. Both tests type the code
 * the server recorded for the phone through typeSentCode. tearDown puts both users back as they
 * were, so the other test starts from the same accounts.
 */
package com.dravibex.iwop.activity.phone;

import android.app.Activity;
import android.support.design.widget.TextInputLayout;
import android.widget.EditText;

import com.dravibex.iwop.Portal;
import com.dravibex.iwop.R;
import com.dravibex.iwop.Screens;
import com.dravibex.iwop.activity.SplashActivity;
import com.dravibex.iwop.activity.login.LoginActivity;
import com.dravibex.iwop.activity.main.MainActivity;
import com.dravibex.iwop.general.UserManager;
import com.dravibex.iwop.host.PortalServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.concurrent.Callable;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class SmsForResetActivityTest {

    /**
     * Set in setUp from Portal.server(). typeSentCode reads the SMS codes it recorded, and
     * tearDown restores users through it.
     */
    private PortalServer mServer;

    @Before
    public void setUp() throws Exception {
        mServer = Portal.server();
    }

    @After
    public void tearDown() throws Exception {
        // Runs after every test, even a failed one. It puts back zhangsan's password, which the
        // first test changes, and wangwu's empty phone, which the second test fills, so the order
        // the tests run in does not matter.
        Screens.restoreUser(mServer, "zhangsan", "password", "Zs123456");
        Screens.restoreUser(mServer, "wangwu", "phone", "");
    }

    private static EditText edit(Activity screen, int id) {
        // The ids name TextInputLayout wrappers, so the EditText is fetched from inside one. An id
        // of a plain EditText here would throw ClassCastException at the cast.
        return ((TextInputLayout) screen.findViewById(id)).getEditText();
    }

    /** Asks for a code on the screen and types the one the server sent to the phone. */
    private void typeSentCode(Activity screen, final String phone) throws Exception {
        screen.findViewById(R.id.btn_get_verification_code).performClick();
        // The code reaches the server only after the click's request is answered, so the condition
        // keeps returning false until lastSmsCode holds a code for this phone. Only then is the
        // code read and typed.
        Screens.run(new Callable<Boolean>() {
            @Override
            public Boolean call() {
                return mServer.lastSmsCode(phone) != null;
            }
        });
        edit(screen, R.id.edt_verification_code).setText(mServer.lastSmsCode(phone));
    }


    @Test
    public void resetFromTheMainScreenReplacesThePassword() throws Exception {
        Activity main = Screens.openStarted(Screens.login("zhangsan", "Zs123456"));
        // Drops the intents started during login, so the nextStarted call below returns the reset
        // screen the click starts rather than an earlier screen.
        shadowOf(RuntimeEnvironment.getApplication()).clearNextStartedActivities();
        main.findViewById(R.id.main_my_pass).performClick();
        Activity reset = Screens.openStarted(Screens.nextStarted());
        // The reset screen fills the account field with the logged-in user's phone number on its
        // own.
        assertEquals("13800138001", edit(reset, R.id.edt_account).getText().toString());

        typeSentCode(reset, "13800138001");
        edit(reset, R.id.input_new_pwd).setText("Zs654321");
        reset.findViewById(R.id.btn_commit).performClick();
        Screens.toast("设置成功");
        // A successful reset sends the user back to the login screen.
        assertEquals(LoginActivity.class.getName(), Screens.nextStarted().getComponent().getClassName());

        // Restarting from the splash screen lands on login and the bind id is null, so the reset
        // also ended the saved session.
        Screens.open(SplashActivity.class);
        assertEquals(LoginActivity.class.getName(), Screens.nextStarted().getComponent().getClassName());
        assertNull(UserManager.getInstance().getBindId());
        LoginActivity login = Screens.open(LoginActivity.class);
        ((EditText) login.findViewById(R.id.edt_user_name)).setText("zhangsan");
        ((EditText) login.findViewById(R.id.edt_user_pwd)).setText("Zs123456");
        login.findViewById(R.id.btn_account_login).performClick();
        // The old password is now refused with the server's wrong-credentials message.
        Screens.toast("登录失败:用户名或密码错误");
        ((EditText) login.findViewById(R.id.edt_user_pwd)).setText("Zs654321");
        login.findViewById(R.id.btn_account_login).performClick();
        assertEquals(MainActivity.class.getName(), Screens.nextStarted().getComponent().getClassName());
    }

    @Test
    public void userWithoutPhoneSetsOneBeforeTheReset() throws Exception {
        // wangwu has no phone, because tearDown keeps that field empty.
        Screens.login("wangwu", "Ww123456");
        Screens.open(SmsForResetActivity.class);
        // Finding no phone number, SmsForResetActivity starts PhoneForResetActivity instead of
        // showing the reset form.
        Activity phone = Screens.openStarted(Screens.nextStarted());
        assertEquals(PhoneForResetActivity.class, phone.getClass());

        edit(phone, R.id.edt_phone).setText("13700137003");
        typeSentCode(phone, "13700137003");
        phone.findViewById(R.id.btn_commit).performClick();
        Screens.toast("手机号设置成功");
        // Once the phone is set, the reset screen is started again and shows the new number in its
        // account field.
        Activity reset = Screens.openStarted(Screens.nextStarted());
        assertEquals(SmsForResetActivity.class, reset.getClass());
        assertEquals("13700137003", edit(reset, R.id.edt_account).getText().toString());
    }
}
