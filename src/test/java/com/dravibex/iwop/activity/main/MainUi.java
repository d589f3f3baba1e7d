package com.dravibex.iwop.activity.main;

import android.app.Activity;
import android.app.Application;
import android.app.Dialog;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.support.v4.widget.SwipeRefreshLayout;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.TextView;

import com.dravibex.iwop.ApplicationIWOP;
import com.dravibex.iwop.Portal;
import com.dravibex.iwop.R;
import com.dravibex.iwop.activity.SplashActivity;
import com.dravibex.iwop.activity.login.LoginActivity;
import com.dravibex.iwop.utils.CommonUtils;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;

import java.lang.reflect.Field;
import java.util.concurrent.Callable;
import java.util.concurrent.TimeUnit;

import static org.robolectric.Shadows.shadowOf;

/** Test support for the main screen: logs in through the login screen, finds views, waits. */
final class MainUi {
    private MainUi() {
    }

    /** Logs in on the login screen and opens the main screen it starts. */
    static MainActivity loginToMain(String user, String pwd) throws Exception {
        Portal.server();
        Activity login = Robolectric.buildActivity(LoginActivity.class).setup().get();
        ((EditText) login.findViewById(R.id.edt_user_name)).setText(user);
        ((EditText) login.findViewById(R.id.edt_user_pwd)).setText(pwd);
        login.findViewById(R.id.btn_account_login).performClick();
        return open(awaitStart(MainActivity.class));
    }

    /** A new process started while the server cannot be reached: the splash screen leads to the main screen. */
    static MainActivity startOffline() throws Exception {
        Portal.server();
        setServerReachable(false);
        Application app = RuntimeEnvironment.getApplication();
        shadowOf(app).grantPermissions(app.getPackageManager()
                .getPackageInfo(app.getPackageName(), PackageManager.GET_PERMISSIONS).requestedPermissions);
        Robolectric.buildActivity(SplashActivity.class).setup();
        return open(awaitStart(MainActivity.class));
    }

    /** The main screen last opened, to take it through leaving and coming back. */
    static ActivityController<MainActivity> sMain;

    private static MainActivity open(Intent intent) {
        sMain = Robolectric.buildActivity(MainActivity.class, intent).setup();
        MainActivity activity = sMain.get();
        while (shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity() != null) {
            // the target app's page, opened on entering, is not part of these tests
        }
        return activity;
    }

    /** Waits (the clock running) until the app starts an activity of this class; earlier starts are passed over. */
    static Intent awaitStart(final Class<?> cls) throws Exception {
        final Intent[] found = new Intent[1];
        Portal.idleUntil(new Callable<Boolean>() {
            @Override
            public Boolean call() {
                ShadowLooper.idleMainLooper(100, TimeUnit.MILLISECONDS);
                Intent next = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
                if (next != null && next.getComponent() != null
                        && cls.getName().equals(next.getComponent().getClassName())) {
                    found[0] = next;
                }
                return found[0] != null;
            }
        });
        return found[0];
    }

    /** The server unreachable (a private cloud address nobody answers on) or back. */
    static void setServerReachable(boolean reachable) {
        CommonUtils.getGlobalPreference().isPrivateCloud = !reachable;
        CommonUtils.getGlobalPreference().privateCloudAddress = "127.0.0.1:1";
        ApplicationIWOP.getInstance().updateUrls();
    }

    static String title(Activity main) {
        return ((TextView) ((ViewGroup) main.findViewById(R.id.title_primary)).getChildAt(0)).getText().toString();
    }

    /** The main screen's own offline banner (the home page has one with the same id). */
    static View banner(Activity main) {
        return ((ViewGroup) main.findViewById(R.id.sections_main_viewpager).getParent()).getChildAt(1);
    }

    /** The home page's offline banner. */
    static View homeBanner(Activity main) {
        return main.findViewById(R.id.sections_main_viewpager).findViewById(R.id.tv_offline);
    }

    /** Pulls the home list down: the layout shows its spinner and tells its listener. */
    static SwipeRefreshLayout refresh(Activity main) throws Exception {
        SwipeRefreshLayout refresh = main.findViewById(R.id.refresh_layout);
        Field listener = SwipeRefreshLayout.class.getDeclaredField("mListener");
        listener.setAccessible(true);
        refresh.setRefreshing(true);
        ((SwipeRefreshLayout.OnRefreshListener) listener.get(refresh)).onRefresh();
        return refresh;
    }

    static ViewGroup appBox(Activity main) {
        return (ViewGroup) main.findViewById(R.id.l_layout_app_box);
    }

    /** Waits until the home list shows rows. */
    static ViewGroup awaitApps(final Activity main) throws Exception {
        Portal.idleUntil(new Callable<Boolean>() {
            @Override
            public Boolean call() {
                return appBox(main).getChildCount() > 0;
            }
        });
        return appBox(main);
    }

    static View row(Activity main, String appId) {
        return appBox(main).findViewWithTag(appId);
    }

    static String text(Activity activity, int id) {
        return text(activity.getWindow().getDecorView(), id);
    }

    static boolean shown(Activity activity, int id) {
        return shown(activity.getWindow().getDecorView(), id);
    }

    static String text(View root, int id) {
        return String.valueOf(((TextView) root.findViewById(id)).getText());
    }

    static boolean shown(View root, int id) {
        return root.findViewById(id).getVisibility() == View.VISIBLE;
    }

    /** Whether the latest dialog shows with this text in it. */
    static boolean dialogShows(String text) {
        Dialog d = ShadowDialog.getLatestDialog();
        return d != null && d.isShowing() && contains(d.getWindow().getDecorView(), text);
    }

    static Dialog awaitDialog(final String text) throws Exception {
        Portal.idleUntil(new Callable<Boolean>() {
            @Override
            public Boolean call() {
                return dialogShows(text);
            }
        });
        return ShadowDialog.getLatestDialog();
    }

    static boolean contains(View view, String text) {
        if (view instanceof TextView && text.equals(String.valueOf(((TextView) view).getText()))) {
            return true;
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                if (contains(((ViewGroup) view).getChildAt(i), text)) {
                    return true;
                }
            }
        }
        return false;
    }
}
