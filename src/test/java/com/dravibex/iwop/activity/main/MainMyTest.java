/*
 * Robolectric tests of the main screen's account tab: the account details, the screens its items
 * open, the password-change rules, WeChat binding, logout and an offline start. Each test logs in
 * through MainUi, clicks a view by id and waits with Portal.idleUntil for a started activity, a
 * toast or a dialog. awaitToast is the shared wait on the latest toast's text. Some tests call the
 * server directly, through RetrofitManager or a separate OkHttpClient, to check what it holds
 * after the UI acted.
 */
package com.dravibex.iwop.activity.main;

import android.content.DialogInterface;
import android.support.v4.widget.SwipeRefreshLayout;
import android.support.v7.app.AlertDialog;
import android.widget.ImageView;

import com.bumptech.glide.load.resource.drawable.GlideDrawable;
import com.dravibex.iwop.Portal;
import com.dravibex.iwop.R;
import com.dravibex.iwop.activity.NotifyGroupActivity;
import com.dravibex.iwop.activity.UpdateActivity;
import com.dravibex.iwop.activity.UploadActivity;
import com.dravibex.iwop.activity.login.LoginActivity;
import com.dravibex.iwop.activity.phone.SmsForResetActivity;
import com.dravibex.iwop.general.UserManager;
import com.dravibex.iwop.handler.UploadTaskContainer;
import com.dravibex.iwop.net.RetrofitManager;
import com.dravibex.iwop.net.api.LoginApi;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

import java.util.List;
import java.util.concurrent.Callable;

import okhttp3.Cookie;
import okhttp3.HttpUrl;
import okhttp3.OkHttpClient;
import okhttp3.Request;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

@RunWith(RobolectricTestRunner.class)
public class MainMyTest {

    @Before
    public void setUp() throws Exception {
        Portal.server();
    }

    /**
     * Polls until the newest toast has exactly this text; a matching toast already replaced by a
     * later one does not count.
     */
    private static void awaitToast(final String text) throws Exception {
        Portal.idleUntil(new Callable<Boolean>() {
            @Override
            public Boolean call() {
                return text.equals(ShadowToast.getTextOfLatestToast());
            }
        });
    }

    @Test
    public void myTabShowsTheAccountAndOpensItsScreens() throws Exception {
        final MainActivity main = MainUi.loginToMain("zhangsan", "Zs123456");
        // The phone number shows masked, with its middle digits replaced by asterisks.
        assertEquals("138****8001", MainUi.text(main, R.id.tv_phone_content));
        assertEquals("zhangsan", MainUi.text(main, R.id.tv_account));
        assertEquals("手动上传", MainUi.text(main, R.id.tv_upload_caption));
        Portal.idleUntil(new Callable<Boolean>() {
            @Override
            public Boolean call() {
                return ((ImageView) main.findViewById(R.id.iv_head)).getDrawable() instanceof GlideDrawable;
            }
        });
        // awaitStart passes over starts of other classes, so each click below waits only for its
        // own screen.
        main.findViewById(R.id.main_my_uploads).performClick();
        MainUi.awaitStart(UploadActivity.class);
        main.findViewById(R.id.main_check_update).performClick();
        MainUi.awaitStart(UpdateActivity.class);
        main.findViewById(R.id.main_notify).performClick();
        MainUi.awaitStart(NotifyGroupActivity.class);
    }

    @Test
    public void changingThePasswordNeedsAPhoneAndTheServer() throws Exception {
        MainActivity main = MainUi.loginToMain("zhangsan", "Zs123456");
        main.findViewById(R.id.main_my_pass).performClick();
        MainUi.awaitStart(SmsForResetActivity.class);

        // Offline, the same click shows a toast instead of opening the reset screen.
        MainUi.setServerReachable(false);
        main.findViewById(R.id.main_my_pass).performClick();
        awaitToast("离线状态下不允许修改密码");

        // An account with no phone number gets a different toast.
        MainUi.loginToMain("wangwu", "Ww123456").findViewById(R.id.main_my_pass).performClick();
        awaitToast("您还没有设置手机号,无法修改密码");
    }

    @Test
    public void eachReLoginAnswersTheScreenThatAskedForIt() throws Exception {
        MainActivity main = MainUi.loginToMain("lisi", "Ls123456");
        MainUi.awaitApps(main);
        // Sessions are expired once before the refresh and again before the password click. Each
        // action thus meets an expired session and must still complete: the refresh ends and the
        // reset screen opens.
        Portal.expireSessions();
        final SwipeRefreshLayout refresh = MainUi.refresh(main);
        Portal.idleUntil(new Callable<Boolean>() {
            @Override
            public Boolean call() {
                return !refresh.isRefreshing();
            }
        });
        Portal.expireSessions();
        main.findViewById(R.id.main_my_pass).performClick();
        MainUi.awaitStart(SmsForResetActivity.class);
    }

    @Test
    public void weChatIsBoundAndUnboundOnTheServer() throws Exception {
        final MainActivity main = MainUi.loginToMain("zhangsan", "Zs123456");
        // The bind button shows first; a successful bind swaps it for the unbind button, and
        // unbinding swaps back.
        assertTrue(MainUi.shown(main, R.id.main_bind_wechat));
        main.findViewById(R.id.main_bind_wechat).performClick();
        awaitToast("绑定微信成功");
        assertTrue(MainUi.shown(main, R.id.main_unbind_wechat));
        assertFalse(MainUi.shown(main, R.id.main_bind_wechat));

        main.findViewById(R.id.main_unbind_wechat).performClick();
        AlertDialog dialog = (AlertDialog) MainUi.awaitDialog("解绑微信");
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        awaitToast("解绑成功!");
        assertTrue(MainUi.shown(main, R.id.main_bind_wechat));
        // nothing is left to unbind on the server
        assertEquals(404, RetrofitManager.getInstance().createReq(LoginApi.class).unbindWechatAccount().execute().code());
    }

    @Test
    public void logoutOpensTheLoginScreenAndEndsTheSession() throws Exception {
        MainActivity main = MainUi.loginToMain("zhangsan", "Zs123456");
        // The session cookie is read from the app client's cookie jar and sent by a separate
        // client, so the check does not rely on the app's own request handling.
        List<Cookie> cookies = RetrofitManager.getInstance().getClient().cookieJar()
                .loadForRequest(HttpUrl.parse("http://portal.example/handshake"));
        final Request check = new Request.Builder().url("http://portal.example/handshake")
                .header("Cookie", cookies.get(0).name() + "=" + cookies.get(0).value()).build();
        // The request answers 200 while the session lives; after logout it is polled until it
        // answers 417.
        assertEquals(200, new OkHttpClient().newCall(check).execute().code());

        main.findViewById(R.id.main_my_exit).performClick();
        AlertDialog dialog = (AlertDialog) MainUi.awaitDialog("退出登录");
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        MainUi.awaitStart(LoginActivity.class);
        // Logout must also clear the stored bind id and login id and leave the upload container
        // not running.
        assertNull(UserManager.getInstance().getBindId());
        assertNull(UserManager.getInstance().getUser().mLoginId);
        assertFalse(UploadTaskContainer.getInstance().isRunning());
        Portal.idleUntil(new Callable<Boolean>() {
            @Override
            public Boolean call() throws Exception {
                return new OkHttpClient().newCall(check).execute().code() == 417;
            }
        });
    }

    @Test
    public void anOfflineStartWithoutAReadableUserRecordStillShowsTheMyTab() throws Exception {
        // An online login first leaves saved data; the user is then cleared and the app started
        // offline, and the account field must fall back to empty text.
        MainUi.awaitApps(MainUi.loginToMain("lisi", "Ls123456"));
        UserManager.getInstance().clearUser();
        MainActivity main = MainUi.startOffline();
        assertEquals("", MainUi.text(main, R.id.tv_account));
    }
}
