package com.dravibex.iwop.activity;

import android.content.Intent;
import android.os.Looper;
import android.support.v4.content.FileProvider;
import android.webkit.WebView;

import com.dravibex.iwop.ApplicationIWOP;
import com.dravibex.iwop.Portal;
import com.dravibex.iwop.R;
import com.dravibex.iwop.general.X5WebView;
import com.dravibex.iwop.handler.AppPreCheckHandler;
import com.dravibex.iwop.models.AppsBean;
import com.dravibex.iwop.models.TenantBean;
import com.dravibex.iwop.models.UserBean;
import com.dravibex.iwop.presenter.LoginPresenter;

import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.ShadowWebView;

import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.Callable;

import static org.robolectric.Shadows.shadowOf;

/** Test support: a logged-in user, PageActivity opened on a url, its bridge used as iwop.js does. */
final class PageHost {
    PageActivity activity;
    WebView view;
    ShadowWebView web;
    /** The scripts the app evaluated in the page, in order, seen while answers were awaited. */
    final List<String> js = new ArrayList<>();
    private String mLastSeen;
    private int mSeq;

    /** Starts the server, logs the user in and saves the apps of the user's tenant. */
    static void login(String user, String password) throws Exception {
        Portal.server();
        Field paths = FileProvider.class.getDeclaredField("sCache"); // a new process knows no data folder yet
        paths.setAccessible(true);
        ((Map<?, ?>) paths.get(null)).clear();
        ApplicationIWOP.getInstance().updateUrls();
        final boolean[] done = {false};
        LoginPresenter.create(new LoginPresenter.LoginViewCallback() {
            @Override public void onShouldLogin() { }
            @Override public void onAutoLogin() { }
            @Override public void onOffLine(String tag) { }
            @Override public void onLoginFailed(int status, String msg) { }
            @Override public void onUserInfoGet(UserBean oldUser, UserBean newUser) { }
            @Override public void onVerificationGot() { }
            @Override public void onVerificationGotFailed(String msg) { }
            @Override public void onVerificationCheckFail(String msg) { }
            @Override public void onGetAuthFailed(String msg) { }
            @Override public void onAuthWxNeedBind(String wxData) { }
            @Override public void onTenantChanged(String name, TenantBean tenant) {
                new AppPreCheckHandler().getMethodList(tenant, new AppPreCheckHandler.AppCheckCallback() {
                    @Override public void onTargetChecked(AppsBean bean) { done[0] = true; }
                });
            }
        }).login(user, password);
        Portal.idleUntil(new Callable<Boolean>() {
            @Override public Boolean call() { return done[0]; }
        });
    }

    static void waitToast(final String text) throws Exception {
        Portal.idleUntil(new Callable<Boolean>() {
            @Override public Boolean call() { return text.equals(ShadowToast.getTextOfLatestToast()); }
        });
    }

    /** Opens the page as PageActivity.actionStart does; tenantId 0 for none. */
    static PageHost open(String url, String appId, int tenantId) {
        Intent intent = new Intent(ApplicationIWOP.getContext(), PageActivity.class);
        intent.putExtra("url", url);
        intent.putExtra("appId", appId);
        if (tenantId > 0) {
            intent.putExtra("tenantId", tenantId);
        }
        PageHost host = new PageHost();
        host.activity = Robolectric.buildActivity(PageActivity.class, intent).setup().get();
        X5WebView x5 = (X5WebView) host.activity.findViewById(R.id.forum_context);
        host.view = (WebView) x5.getView();
        host.web = shadowOf(host.view);
        return host;
    }

    /** Waits until the page is loaded into the web view; returns its url. */
    String loaded() throws Exception {
        Portal.idleUntil(new Callable<Boolean>() {
            @Override public Boolean call() { return web.getLastLoadedUrl() != null; }
        });
        return web.getLastLoadedUrl();
    }

    /** Sends a command through the `command` interface as iwop.js does; returns its callbackId. */
    String send(String command, String params) throws Exception {
        String id = command + "_" + (++mSeq);
        Object bridge = web.getJavascriptInterface("command");
        Method post = bridge.getClass().getMethod("postMessage", String.class);
        post.setAccessible(true);
        post.invoke(bridge, "{\"callbackId\":\"" + id + "\",\"command\":\"" + command + "\",\"params\":" + params + "}");
        return id;
    }

    /** Runs the main looper a task at a time until the page is answered for id; returns the answer. */
    String answer(final String id) throws Exception {
        final String[] found = {null};
        Portal.idleUntil(new Callable<Boolean>() {
            @Override public Boolean call() {
                for (int i = 0; i < 1000 && found[0] == null; i++) {
                    String last = web.getLastEvaluatedJavascript();
                    if (last != null && last != mLastSeen) {
                        js.add(last);
                        mLastSeen = last;
                        if (last.contains("Success(\"" + id + "\"") || last.contains("Fail(\"" + id + "\"")) {
                            found[0] = last;
                        }
                    }
                    if (shadowOf(Looper.getMainLooper()).isIdle()) {
                        break;
                    }
                    shadowOf(Looper.getMainLooper()).runOneTask();
                }
                return found[0] != null;
            }
        });
        return found[0];
    }

    /** The value a success answer hands the page, as JSON text. */
    static String value(String answer) {
        if (!answer.contains(".triggerSuccess(")) {
            throw new AssertionError(answer);
        }
        return answer.substring(answer.indexOf(", ") + 2, answer.length() - 1);
    }

    String call(String command, String params) throws Exception {
        return answer(send(command, params));
    }
}
