/*
 * Static helpers the upload tests share under Robolectric. login drives LoginPresenter the way the
 * app does, file writes text under the app's iwop folder, network sets the shadow
 * ConnectivityManager's active network, and task and awaitEnd read a task as the page lists it.
 * Page opens a PageActivity and reaches its WebView's "command" JavaScript interface by
 * reflection, then runs the main looper until the answer script appears. Each wait goes through
 * Portal.idleUntil or a 15-second deadline, and a failure surfaces as an AssertionError.
 */
package com.dravibex.iwop.upload;

import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.webkit.WebView;

import com.dravibex.iwop.ApplicationIWOP;
import com.dravibex.iwop.Portal;
import com.dravibex.iwop.R;
import com.dravibex.iwop.activity.PageActivity;
import com.dravibex.iwop.general.X5WebView;
import com.dravibex.iwop.handler.AppPreCheckHandler;
import com.dravibex.iwop.handler.UploadTaskContainer;
import com.dravibex.iwop.models.AppsBean;
import com.dravibex.iwop.models.TenantBean;
import com.dravibex.iwop.models.UserBean;
import com.dravibex.iwop.presenter.LoginPresenter;

import org.json.JSONObject;
import org.robolectric.Robolectric;
import org.robolectric.Shadows;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowNetworkInfo;
import org.robolectric.shadows.ShadowWebView;

import java.io.File;
import java.io.FileOutputStream;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.Callable;

/**
 * Test support for uploads: a logged-in user, files, the network, and a page whose commands are
 * sent through the WebView's "command" interface.
 */
final class Uploads {
    private Uploads() {
    }

    /** Logs in as the app does; with saveApps the tenant's apps are fetched and saved too. */
    static void login(String user, String password, final boolean saveApps) throws Exception {
        ApplicationIWOP.getInstance().updateUrls();
        // A one-slot array so the anonymous callbacks can write to it: null while waiting, "ok" on
        // success, or the failure message.
        final String[] done = new String[1];
        LoginPresenter.create(new LoginPresenter.LoginViewCallback() {
            @Override public void onShouldLogin() { }
            @Override public void onAutoLogin() { }
            @Override public void onOffLine(String msg) { }
            // Only a login failure and the tenant callback fill the slot; every other callback
            // leaves it null and the wait continues.
            @Override public void onLoginFailed(int errorStatus, String errorMsg) { done[0] = errorMsg; }
            @Override public void onUserInfoGet(UserBean oldUser, UserBean newUser) { }
            @Override public void onVerificationGot() { }
            @Override public void onVerificationGotFailed(String errorMsg) { }
            @Override public void onVerificationCheckFail(String errorMsg) { }
            @Override public void onGetAuthFailed(String errorMsg) { }
            @Override public void onAuthWxNeedBind(String wxData) { }
            @Override public void onTenantChanged(String tenantName, TenantBean tenant) {
                // Without saveApps, the tenant change alone ends the wait.
                if (!saveApps) {
                    done[0] = "ok";
                    return;
                }
                // With saveApps, the wait ends only once the tenant's apps have been checked.
                new AppPreCheckHandler().getMethodList(tenant, new AppPreCheckHandler.AppCheckCallback() {
                    @Override public void onTargetChecked(AppsBean appsBean) { done[0] = "ok"; }
                });
            }
        }).login(user, password);
        Portal.idleUntil(new Callable<Boolean>() {
            @Override public Boolean call() { return done[0] != null; }
        });
        // Any value other than "ok" is a failure message and fails the test with it.
        if (!"ok".equals(done[0])) {
            throw new AssertionError(done[0]);
        }
    }

    /** Writes text into the app's folders at the iwop:// url given (e.g. "temp/a.txt"). */
    static File file(String path, String text) throws Exception {
        File f = new File(ApplicationIWOP.getContext().getFilesDir(), "iwop/" + path);
        // Creates the parent folders so nested paths such as temp/ exist before writing.
        f.getParentFile().mkdirs();
        FileOutputStream out = new FileOutputStream(f);
        // Written as UTF-8, so each Chinese character takes three bytes in the file size.
        out.write(text.getBytes("UTF-8"));
        out.close();
        return f;
    }

    /** The active network: a ConnectivityManager.TYPE_*, or -1 for none. */
    static void network(int type) {
        ConnectivityManager cm = (ConnectivityManager) ApplicationIWOP.getContext()
                .getSystemService(Context.CONNECTIVITY_SERVICE);
        // null network info means no connection; otherwise the active network is a connected one
        // of the given type.
        Shadows.shadowOf(cm).setActiveNetworkInfo(type < 0 ? null : ShadowNetworkInfo.newInstance(
                NetworkInfo.DetailedState.CONNECTED, type, 0, true, NetworkInfo.State.CONNECTED));
    }

    /** The task as the page lists it. */
    static JSONObject task(int taskId) {
        // optJSONObject(0) gives null when the task is not listed.
        return UploadTaskContainer.getInstance().getTasksJSON(new int[]{taskId}).optJSONArray("tasks").optJSONObject(0);
    }

    /** Waits until the task has left the waiting state (0). */
    static JSONObject awaitEnd(final int taskId) throws Exception {
        Portal.idleUntil(new Callable<Boolean>() {
            // optInt returns 0 when state is absent, so the wait goes on until a real non-zero
            // state appears.
            @Override public Boolean call() { return task(taskId).optInt("state") != 0; }
        });
        // Read again after the wait so the returned copy is the latest.
        return task(taskId);
    }

    /** A page of the app opened in PageActivity, talking through the bridge. */
    static class Page {
        final PageActivity activity;
        final ShadowWebView web;
        /**
         * Every distinct script the WebView evaluated, in order, across all calls; tests search it
         * for progress scripts.
         */
        final List<String> evaluated = new ArrayList<>();
        /**
         * The bridge object registered under "command"; its class is not named here, so
         * postMessage is reached by reflection.
         */
        private final Object mCommand;
        private final Method mPost;

        Page(String url, String appId) throws Exception {
            Intent intent = new Intent(ApplicationIWOP.getContext(), PageActivity.class)
                    .putExtra("url", url).putExtra("appId", appId);
            activity = Robolectric.buildActivity(PageActivity.class, intent).setup().get();
            // X5WebView wraps a platform WebView; that WebView's shadow records loaded urls,
            // JavaScript interfaces and evaluated scripts.
            web = Shadows.shadowOf((WebView) ((X5WebView) activity.findViewById(R.id.forum_context)).getView());
            // The interface is read only after a url has loaded.
            Portal.idleUntil(new Callable<Boolean>() {
                @Override public Boolean call() { return web.getLastLoadedUrl() != null; }
            });
            mCommand = web.getJavascriptInterface("command");
            mPost = mCommand.getClass().getMethod("postMessage", String.class);
            mPost.setAccessible(true);
        }

        /** Sends the command as iwop.js does and returns the app's answer: the triggerSuccess or triggerFail call. */
        String call(String id, String command, String params) throws Exception {
            // The message carries callbackId, command and params; params is parsed first, so a
            // malformed string fails here rather than in the app.
            mPost.invoke(mCommand, new JSONObject().put("callbackId", id).put("command", command)
                    .put("params", new JSONObject(params)).toString());
            long end = System.currentTimeMillis() + 15000;
            while (System.currentTimeMillis() < end) {
                ShadowLooper main = ShadowLooper.shadowMainLooper();
                // Sleeps while idle so background work can post to the main looper; otherwise runs
                // one task at a time, so each evaluated script can be caught before the next
                // replaces it.
                if (main.isIdle()) {
                    Thread.sleep(10);
                } else {
                    main.runOneTask();
                }
                String js = web.getLastEvaluatedJavascript();
                // Only the last evaluated script can be read, so a new one is noticed when it
                // differs from the last one recorded; two identical scripts in a row count once.
                if (js != null && (evaluated.isEmpty() || !js.equals(evaluated.get(evaluated.size() - 1)))) {
                    evaluated.add(js);
                    // Other scripts, such as progress, are kept but do not end the wait; only
                    // triggerSuccess or triggerFail for this id does.
                    if (js.contains("triggerSuccess(\"" + id + "\"") || js.contains("triggerFail(\"" + id + "\"")) {
                        return js;
                    }
                }
            }
            throw new AssertionError("no answer to " + command);
        }

        /** The object a successful answer carries. */
        JSONObject result(String id, String command, String params) throws Exception {
            String js = call(id, command, params);
            if (!js.contains("triggerSuccess")) {
                throw new AssertionError(js);
            }
            // Cuts from the first '{' up to the last ')'; for example, triggerSuccess("u1",
            // {"taskId":1}) yields {"taskId":1}.
            return new JSONObject(js.substring(js.indexOf('{'), js.lastIndexOf(')')));
        }
    }
}
