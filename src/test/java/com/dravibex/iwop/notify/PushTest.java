/*
 * Robolectric tests of push messages and of the unread dot on the My tab, using the notify Screens
 * helpers. push builds the JSON the push service sends. It is either handed to
 * PushAgent.deliverMessage as if it had just arrived, or wrapped by tapped into the intent a
 * tapped notification opens. The tests check the posted notification, the screens started, tenant
 * switching, and the server's unread counts. The last test checks the alert that sends an expired
 * session to the login screen.
 */
package com.dravibex.iwop.notify;

import android.app.Activity;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.support.design.widget.BottomNavigationView;
import android.support.v7.app.AlertDialog;
import android.view.View;
import android.webkit.WebView;

import com.dravibex.iwop.Portal;
import com.dravibex.iwop.R;
import com.dravibex.iwop.activity.AlertActivity;
import com.dravibex.iwop.activity.NoticeDetailsActivity;
import com.dravibex.iwop.activity.NotifyListActivity;
import com.dravibex.iwop.activity.login.LoginActivity;
import com.dravibex.iwop.activity.main.MainActivity;
import com.dravibex.iwop.general.UserManager;
import com.dravibex.iwop.general.X5WebView;
import com.umeng.message.PushAgent;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.util.List;

import static com.dravibex.iwop.notify.Screens.app;
import static com.dravibex.iwop.notify.Screens.logIn;
import static com.dravibex.iwop.notify.Screens.newMessage;
import static com.dravibex.iwop.notify.Screens.next;
import static com.dravibex.iwop.notify.Screens.open;
import static com.dravibex.iwop.notify.Screens.push;
import static com.dravibex.iwop.notify.Screens.run;
import static com.dravibex.iwop.notify.Screens.tapped;
import static com.dravibex.iwop.notify.Screens.texts;
import static com.dravibex.iwop.notify.Screens.unread;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** The unread dot on My, push messages arriving and tapped, and the log-in alert. */
@RunWith(RobolectricTestRunner.class)
public class PushTest {

    @Before
    public void setUp() throws Exception {
        // The returned server is not kept; the helpers reach it through the app's RetrofitManager.
        Portal.server();
    }

    private static List<Notification> notifications() {
        // Every notification posted so far, as recorded by Robolectric's shadow
        // NotificationManager.
        return shadowOf((NotificationManager) app().getSystemService(Context.NOTIFICATION_SERVICE)).getAllNotifications();
    }

    /** The user reads a group: its list screen asks the server for the latest messages. */
    private static void read(int group, String groupType) throws Exception {
        // Opening a group's list screen counts as reading it; 1000 ms lets its request finish.
        open(new Intent(app(), NotifyListActivity.class)
                .putExtra("group", group).putExtra("groupType", groupType));
        run(1000);
    }

    @Test
    public void myDotShowsWhileAnyGroupHasUnreadAndAnArrivingPushRefreshesIt() throws Exception {
        ActivityController<MainActivity> main = logIn("zhangsan", "Zs123456");
        newMessage(1, "system");
        ((BottomNavigationView) main.get().findViewById(R.id.sections_main_navigation)).setSelectedItemId(R.id.navigation_my);
        // Pausing and resuming the main screen reruns its resume work, which rechecks the unread
        // state shown on My.
        main.pause().resume();
        run(1000);
        View dot = main.get().findViewById(R.id.view_notify_dot);
        assertEquals(View.VISIBLE, dot.getVisibility());

        read(1, "system");
        read(2, "approval");
        main.pause().resume();
        run(1000);
        // Once every group with unread messages has been read, the dot becomes INVISIBLE, not
        // GONE.
        assertEquals(View.INVISIBLE, dot.getVisibility());

        newMessage(2, "approval");
        // A push that arrives while the main screen is open refreshes the dot without any resume
        // and posts exactly one notification.
        PushAgent.getInstance(app()).deliverMessage(push("202402010003", 1001, 2, "approval", ""));
        run(1000);
        assertEquals(View.VISIBLE, dot.getVisibility());
        assertEquals(1, notifications().size());
    }

    @Test
    public void aTappedPushWhileTheAppRunsOpensItsNoticeAndTellsTheServerItWasRead() throws Exception {
        logIn("zhangsan", "Zs123456");
        // Makes ActivityManager report MainActivity as the top and base of the only running task,
        // so the app behaves as already running.
        Screens.mainRunning();
        newMessage(1, "system");
        // The count before the tap, which must drop by one once the message is opened.
        int unread = unread(1);
        PushAgent.getInstance(app()).deliverMessage(push("202401010044", 1001, 1, "system", ""));
        run(500);
        // getSavedIntent yields the intent the notification's PendingIntent would start when
        // tapped.
        open(shadowOf(notifications().get(0).contentIntent).getSavedIntent());
        run(500);
        Activity details = open(next()).get();
        run(1000);
        assertEquals(NoticeDetailsActivity.class, details.getClass());
        assertTrue(texts(details.getWindow().getDecorView()).endsWith("系统通知第44条|这是第44条系统通知的内容。|"));
        assertEquals(unread - 1, unread(1));
    }

    @Test
    public void aTappedPushForAnotherOfTheUsersTenantsSwitchesToItAndOpensThePage() throws Exception {
        logIn("zhangsan", "Zs123456");
        Screens.mainRunning();
        open(tapped(push("202403010003", 1002, 3, "notice", "/apps/report/index.html")));
        run(500);
        Activity page = open(next()).get();
        run(500);
        // The push targets tenant 1002 while the user is in 1001, so the page first asks whether
        // to switch tenants.
        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        assertTrue(texts(dialog.getWindow().getDecorView()).startsWith("需要切换租户|"));
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        run(2000);
        assertEquals(1002, UserManager.getInstance().getUser().mTenantId);
        WebView web = (WebView) ((X5WebView) page.findViewById(R.id.forum_context)).getView();
        // After the switch, the page loads the push's path against the portal host.
        assertEquals("http://portal.example/apps/report/index.html", shadowOf(web).getLastLoadedUrl());
    }

    @Test
    public void aTappedPushForATenantTheUserLacksIsRefused() throws Exception {
        // lisi lacks tenant 1002, so the tapped push shows a no-permission toast and starts no
        // screen.
        logIn("lisi", "Ls123456");
        Screens.mainRunning();
        open(tapped(push("202403010003", 1002, 3, "notice", "/apps/report/index.html")));
        run(500);
        assertEquals("打开消息失败:没有权限", ShadowToast.getTextOfLatestToast());
        assertNull(next());
    }

    @Test
    public void aTappedPushWhenTheAppIsNotRunningStartsItAndOpensTheNoticeAfterLogin() throws Exception {
        // Neither logIn nor mainRunning is called, so the push screen has to start the app and go
        // through the login screen first.
        Activity push = open(tapped(push("202401010044", 1001, 1, "system", ""))).get();
        Activity login = Screens.follow(push, LoginActivity.class).get();
        Screens.logIn(login, "zhangsan", "Zs123456");
        Activity details = Screens.follow(login, NoticeDetailsActivity.class).get();
        run(1000);
        assertTrue(texts(details.getWindow().getDecorView()).endsWith("系统通知第44条|这是第44条系统通知的内容。|"));
    }

    @Test
    public void theLoginAlertLeadsToTheLoginScreen() throws Exception {
        AlertActivity alert = Robolectric.buildActivity(AlertActivity.class).setup().get();
        assertTrue(texts(alert.getWindow().getDecorView()).contains("登录信息已失效,请重新登录|重新登录|"));
        alert.findViewById(R.id.btn_go_login).performClick();
        Intent login = next();
        assertEquals(LoginActivity.class.getName(), login.getComponent().getClassName());
        // FLAG_ACTIVITY_CLEAR_TASK replaces the whole task, so back cannot return to screens of
        // the expired session.
        assertTrue((login.getFlags() & Intent.FLAG_ACTIVITY_CLEAR_TASK) != 0);
        assertTrue(alert.isFinishing());

        alert = Robolectric.buildActivity(AlertActivity.class).setup().get();
        // Back also leads to the login screen rather than simply closing the alert.
        alert.onBackPressed();
        assertEquals(LoginActivity.class.getName(), next().getComponent().getClassName());
    }
}
