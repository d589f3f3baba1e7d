/*
 * Logs in through LoginPresenter, opens TestActivity and taps its rows by their text. One row
 * changes the tenant and one clears the session, after which unbinding fails with a session error.
 * Another row opens a page with the example asset url, and another opens the bind screen, which
 * binds after an account login.
 */
package com.dravibex.iwop.activity;

import android.app.Activity;
import android.content.Intent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.TextView;

import com.dravibex.iwop.ApplicationIWOP;
import com.dravibex.iwop.BindAccountActivity;
import com.dravibex.iwop.Portal;
import com.dravibex.iwop.R;
import com.dravibex.iwop.general.UserManager;
import com.dravibex.iwop.general.X5WebView;
import com.dravibex.iwop.net.RetrofitManager;
import com.dravibex.iwop.presenter.LoginPresenter;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

import java.lang.reflect.InvocationHandler;
import java.lang.reflect.Method;
import java.lang.reflect.Proxy;
import java.util.concurrent.Callable;

import okhttp3.Dispatcher;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class TestActivityTest {
    private TestActivity mActivity;

    @Before
    public void setUp() throws Exception {
        Portal.server();
        ApplicationIWOP.getInstance().updateUrls();
        final boolean[] loggedIn = {false};
        // A dynamic proxy implements every callback as a no-op returning null and only records
        // whether onTenantChanged was called, which marks the end of login.
        LoginPresenter.create((LoginPresenter.LoginViewCallback) Proxy.newProxyInstance(getClass().getClassLoader(),
                new Class[]{LoginPresenter.LoginViewCallback.class}, new InvocationHandler() {
                    @Override
                    public Object invoke(Object proxy, Method method, Object[] args) {
                        // The OR keeps the flag set once it has been seen, whatever callbacks
                        // follow.
                        loggedIn[0] |= method.getName().equals("onTenantChanged");
                        return null;
                    }
                })).login("zhangsan", "Zs123456");
        Portal.idleUntil(new Callable<Boolean>() {
            @Override
            public Boolean call() {
                return loggedIn[0];
            }
        });
        mActivity = Robolectric.buildActivity(TestActivity.class).setup().get();
    }

    private void click(String row) {
        // Rows are searched only under l_layout_btn_box.
        click(mActivity.findViewById(R.id.l_layout_btn_box), row);
    }

    /**
     * Depth-first search: the first TextView with a non-null tag and exactly this text is clicked
     * and true stops the search. Untagged views with the same text are skipped, and false means no
     * match.
     */
    private boolean click(View v, String row) {
        if (v instanceof TextView && v.getTag() != null && ((TextView) v).getText().toString().equals(row)) {
            return v.performClick();
        }
        for (int i = 0; v instanceof ViewGroup && i < ((ViewGroup) v).getChildCount(); i++) {
            if (click(((ViewGroup) v).getChildAt(i), row)) {
                return true;
            }
        }
        return false;
    }

    private void idleUntilToast() throws Exception {
        Portal.idleUntil(new Callable<Boolean>() {
            @Override
            public Boolean call() {
                // Waits for any toast; its text is checked by the caller afterwards.
                return ShadowToast.getTextOfLatestToast() != null;
            }
        });
    }

    @Test
    public void rowsChangeTheTenantClearTheSessionAndOpenTheExamplePage() throws Exception {
        click("更改租户");
        Portal.idleUntil(new Callable<Boolean>() {
            @Override
            public Boolean call() {
                // The row's effect is seen when the saved user's tenant becomes 1002.
                return UserManager.getInstance().getUser().mTenantId == 1002;
            }
        });

        click("清除session");
        // Waiting until the OkHttp dispatcher has no running or queued calls lets the session
        // clearing finish before unbind is tapped.
        final Dispatcher dispatcher = RetrofitManager.getInstance().getClient().dispatcher();
        Portal.idleUntil(new Callable<Boolean>() {
            @Override
            public Boolean call() {
                return dispatcher.runningCallsCount() + dispatcher.queuedCallsCount() == 0;
            }
        });
        click("取消绑定");
        idleUntilToast();
        assertEquals("解绑失败:会话已失效,请重新登录", ShadowToast.getTextOfLatestToast());

        click("web页");
        // The page is built from the intent the row started, so its url extra reaches it.
        Activity page = Robolectric.buildActivity(PageActivity.class,
                shadowOf(mActivity).getNextStartedActivity()).setup().get();
        X5WebView webView = (X5WebView) page.findViewById(R.id.forum_context);
        // The web view must load the bundled example page from the app's assets.
        assertEquals("file:///android_asset/www/IWOP/example/index.html",
                shadowOf((android.webkit.WebView) webView.getView()).getLastLoadedUrl());
    }

    @Test
    public void theBindScreenOpenedHereBindsTheWechatAccountAfterLogin() throws Exception {
        click("账号绑定页");
        Intent intent = shadowOf(mActivity).getNextStartedActivity();
        Activity bind = Robolectric.buildActivity(BindAccountActivity.class, intent).setup().get();
        ((EditText) bind.findViewById(R.id.edt_user_name)).setText("zhangsan");
        ((EditText) bind.findViewById(R.id.edt_user_pwd)).setText("Zs123456");
        // Logging in on the bind screen performs the binding; the result is shown only as a toast.
        bind.findViewById(R.id.btn_account_login).performClick();
        idleUntilToast();

        assertEquals("绑定成功", ShadowToast.getTextOfLatestToast());
    }
}
