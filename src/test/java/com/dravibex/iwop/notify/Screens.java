package com.dravibex.iwop.notify;

import android.app.Activity;
import android.app.ActivityManager;
import android.app.Application;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.TextView;

import com.dravibex.iwop.R;
import com.dravibex.iwop.activity.MiPushReceiveActivity;
import com.dravibex.iwop.activity.login.LoginActivity;
import com.dravibex.iwop.activity.main.MainActivity;
import com.dravibex.iwop.net.RetrofitManager;
import com.dravibex.iwop.net.api.LoginApi;

import org.json.JSONArray;
import org.json.JSONObject;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;

import java.time.Duration;
import java.util.Collections;

import okhttp3.MediaType;
import okhttp3.RequestBody;

import static org.robolectric.Shadows.shadowOf;

/**
 * Test support: logging in through the login screen, opening the screens the app starts as Android
 * does, letting the main looper and its clock run, and reading what a screen shows.
 */
final class Screens {
    private Screens() {
    }

    static Application app() {
        return RuntimeEnvironment.getApplication();
    }

    /** Runs the main looper and its clock for ms milliseconds, letting HTTP answers come in. */
    static void run(long ms) throws InterruptedException {
        for (long t = 0; t < ms; t += 50) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50));
            Thread.sleep(10);
        }
    }

    static ActivityController<? extends Activity> open(Intent intent) throws Exception {
        return Robolectric.buildActivity(Class.forName(intent.getComponent().getClassName())
                .asSubclass(Activity.class), intent).setup();
    }

    /** The next screen the app started, or null. */
    static Intent next() {
        return shadowOf(app()).getNextStartedActivity();
    }

    /**
     * Opens each screen the app starts, answering permission requests as granted, until a target
     * screen opens (15 s at most).
     */
    @SuppressWarnings("unchecked")
    static <T extends Activity> ActivityController<T> follow(Activity from, Class<T> target) throws Exception {
        long end = System.currentTimeMillis() + 15000;
        Activity current = from;
        ShadowActivity.PermissionsRequest answered = null;
        while (System.currentTimeMillis() < end) {
            ShadowActivity.PermissionsRequest request = shadowOf(current).getLastRequestedPermission();
            if (request != null && request != answered) {
                answered = request;
                shadowOf(app()).grantPermissions(request.requestedPermissions);
                current.onRequestPermissionsResult(request.requestCode, request.requestedPermissions,
                        new int[request.requestedPermissions.length]);
            }
            run(50);
            Intent intent = next();
            if (intent != null && intent.getComponent() != null) {
                ActivityController<? extends Activity> controller = open(intent);
                current = controller.get();
                if (target.isInstance(current)) {
                    return (ActivityController<T>) controller;
                }
            }
        }
        throw new AssertionError(target.getSimpleName() + " never opened");
    }

    static void logIn(Activity login, String user, String password) {
        ((EditText) login.findViewById(R.id.edt_user_name)).setText(user);
        ((EditText) login.findViewById(R.id.edt_user_pwd)).setText(password);
        login.findViewById(R.id.btn_account_login).performClick();
    }

    /** Logs in from the login screen and returns the main screen it leads to. */
    static ActivityController<MainActivity> logIn(String user, String password) throws Exception {
        Activity login = Robolectric.buildActivity(LoginActivity.class).setup().get();
        logIn(login, user, password);
        ActivityController<MainActivity> main = follow(login, MainActivity.class);
        run(1000);
        shadowOf(app()).clearNextStartedActivities();
        return main;
    }

    /** Android's running tasks while the main screen is open. */
    static void mainRunning() {
        ActivityManager.RunningTaskInfo task = new ActivityManager.RunningTaskInfo();
        task.topActivity = new ComponentName(app(), MainActivity.class);
        task.baseActivity = task.topActivity;
        shadowOf((ActivityManager) app().getSystemService(Context.ACTIVITY_SERVICE))
                .setTasks(Collections.singletonList(task));
    }

    /** A push message as the push service sends it. */
    static String push(String msgId, int tenantId, int group, String groupType, String url) throws Exception {
        JSONObject custom = new JSONObject().put("msgId", msgId).put("tenantId", tenantId)
                .put("group", group).put("groupType", groupType).put("url", url);
        return new JSONObject().put("msg_id", "um-" + msgId)
                .put("body", new JSONObject().put("title", "新消息").put("text", msgId).put("custom", custom)).toString();
    }

    /** The screen a tapped push notification opens. */
    static Intent tapped(String push) {
        return new Intent(app(), MiPushReceiveActivity.class).putExtra("body", push)
                .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
    }

    /** The server's unread count of a group for the logged-in user. */
    static int unread(int group) throws Exception {
        JSONArray groups = new JSONArray(RetrofitManager.getInstance().createReq(LoginApi.class)
                .getHistoryMsgGroup().execute().body().string());
        for (int i = 0; i < groups.length(); i++) {
            if (groups.getJSONObject(i).getInt("group") == group) {
                return groups.getJSONObject(i).getInt("unreadCount");
            }
        }
        throw new AssertionError("no group " + group);
    }

    /** A new message of the group comes to the user: the server counts one more unread. */
    static void newMessage(int group, String groupType) throws Exception {
        String body = new JSONObject().put("group", group).put("groupType", groupType).put("num", 1).toString();
        RetrofitManager.getInstance().createReq(LoginApi.class).updateHistoryMsgUnreadCount(
                RequestBody.create(MediaType.parse("application/json"), body)).execute();
    }

    /** The texts shown in the view and its children, joined by "|". */
    static String texts(View view) {
        StringBuilder out = new StringBuilder();
        collect(view, out);
        return out.toString();
    }

    private static void collect(View view, StringBuilder out) {
        if (view.getVisibility() != View.VISIBLE) {
            return;
        }
        if (view instanceof TextView) {
            out.append(((TextView) view).getText()).append('|');
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                collect(((ViewGroup) view).getChildAt(i), out);
            }
        }
    }
}
