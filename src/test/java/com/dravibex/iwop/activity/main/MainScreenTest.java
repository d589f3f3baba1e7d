/*
 * Robolectric tests of the main screen's own behaviour: tab switching with titles, the back-twice
 * exit, the offline banners, session loss, the default-password prompt, the edge swipe back and
 * the kept slider style. drag builds a swipe from MotionEvents dispatched straight to an activity,
 * and serves both the notice details screen and the main screen. The tests use MainUi for login,
 * offline start and view lookups, and MainUi.sMain to take the main screen through lifecycle
 * steps.
 */
package com.dravibex.iwop.activity.main;

import android.app.Activity;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.SystemClock;
import android.support.v4.view.ViewPager;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.SwitchCompat;
import android.view.MotionEvent;

import com.dravibex.iwop.Portal;
import com.dravibex.iwop.R;
import com.dravibex.iwop.activity.NoticeDetailsActivity;
import com.dravibex.iwop.activity.login.LoginActivity;
import com.dravibex.iwop.activity.phone.SmsForResetActivity;
import com.dravibex.iwop.net.RetrofitManager;
import com.dravibex.iwop.net.api.LoginApi;
import com.dravibex.iwop.widget.slide.SliderConfigManager;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowToast;

import java.util.concurrent.Callable;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

@RunWith(RobolectricTestRunner.class)
public class MainScreenTest {

    @Before
    public void setUp() throws Exception {
        Portal.server();
    }

    @Test
    public void tabsSwitchWithTheTitleAndBackTwiceLeaves() throws Exception {
        MainActivity main = MainUi.loginToMain("zhangsan", "Zs123456");
        ViewPager pager = main.findViewById(R.id.sections_main_viewpager);
        assertEquals("首页", MainUi.title(main));

        // The tab buttons move the ViewPager, index 1 for the account tab and 0 for home, and the
        // title follows.
        main.findViewById(R.id.navigation_my).performClick();
        assertEquals(1, pager.getCurrentItem());
        assertEquals("我的", MainUi.title(main));
        main.findViewById(R.id.navigation_home).performClick();
        assertEquals(0, pager.getCurrentItem());
        assertEquals("首页", MainUi.title(main));

        // The first back press only shows a toast; a second one finishes the activity.
        main.onBackPressed();
        assertEquals("再按一次退出程序", ShadowToast.getTextOfLatestToast());
        assertFalse(main.isFinishing());
        main.onBackPressed();
        assertTrue(main.isFinishing());
    }

    @Test
    public void offlineStartShowsTheSavedAppsAndTheBannersUntilTheServerAnswers() throws Exception {
        // A first online login saves the app list, so the offline start can show those four rows
        // from what was saved.
        MainUi.awaitApps(MainUi.loginToMain("zhangsan", "Zs123456"));
        final MainActivity main = MainUi.startOffline();
        assertTrue(MainUi.banner(main).isShown());
        assertEquals(4, MainUi.awaitApps(main).getChildCount());
        // Offline, the notice frame is polled until it is hidden.
        Portal.idleUntil(new Callable<Boolean>() {
            @Override
            public Boolean call() {
                return !main.findViewById(R.id.f_layout_notice).isShown();
            }
        });

        // With the server reachable again, clicking the banner is expected to bring the screen
        // back online, which hides both banners.
        MainUi.setServerReachable(true);
        MainUi.banner(main).performClick();
        Portal.idleUntil(new Callable<Boolean>() {
            @Override
            public Boolean call() {
                return !MainUi.banner(main).isShown() && !MainUi.homeBanner(main).isShown();
            }
        });
        // back online stays online when the user leaves the app and comes back
        MainUi.sMain.pause().stop().restart().resume();
        assertFalse(MainUi.homeBanner(main).isShown());
        assertFalse(MainUi.banner(main).isShown());
    }

    @Test
    public void aSessionThatCannotBeRenewedLeadsToTheLoginScreen() throws Exception {
        MainActivity main = MainUi.loginToMain("lisi", "Ls123456");
        MainUi.awaitApps(main);
        // Logging out through the API directly ends the session outside the app, so the next row
        // click cannot renew it and shows the expired-login dialog.
        RetrofitManager.getInstance().createReq(LoginApi.class).logout().execute();

        MainUi.row(main, "app-web-docs").performClick();
        AlertDialog dialog = (AlertDialog) MainUi.awaitDialog("登录已失效");
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        MainUi.awaitStart(LoginActivity.class);
    }

    @Test
    public void onlyAUserWithAPhoneIsAskedToResetTheDefaultPassword() throws Exception {
        // An account without a phone gets no reset prompt; one with a phone does, and confirming
        // opens the SMS reset screen.
        MainUi.loginToMain("wangwu", "Ww123456");
        ShadowLooper.idleMainLooper();
        assertFalse(MainUi.dialogShows("请重置密码"));

        MainUi.loginToMain("zhaoliu", "Zl123456");
        AlertDialog dialog = (AlertDialog) MainUi.awaitDialog("请重置密码");
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        MainUi.awaitStart(SmsForResetActivity.class);
    }

    /** Drags from the left edge by distance px, in 5 px steps. */
    private static void drag(Activity activity, int distance) {
        // All events share down time t, and each move's event time is t plus its x, so the move at
        // x=7 is at t+7 and the up comes at t+500.
        long t = SystemClock.uptimeMillis();
        activity.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, 2, 300, 0));
        // Moves start at x=7 and step by 5 up to distance+2: for 40 px the last is at 42, and for
        // 100 px at 102. The up event lands at the same x.
        for (int x = 7; x <= distance + 2; x += 5) {
            activity.dispatchTouchEvent(MotionEvent.obtain(t, t + x, MotionEvent.ACTION_MOVE, x, 300, 0));
        }
        activity.dispatchTouchEvent(MotionEvent.obtain(t, t + 500, MotionEvent.ACTION_UP, distance + 2, 300, 0));
        ShadowLooper.idleMainLooper();
    }

    @Test
    public void aDragFromTheLeftEdgePastTheMarkGoesBack() throws Exception {
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), NoticeDetailsActivity.class)
                .putExtra("title", "t").putExtra("content", "c");
        Activity screen = Robolectric.buildActivity(NoticeDetailsActivity.class, intent).setup().get();
        // A 40 px drag stays short of the mark and leaves the screen open, while 100 px finishes
        // it.
        drag(screen, 40);
        assertFalse(screen.isFinishing());
        drag(screen, 100);
        assertTrue(screen.isFinishing());

        MainActivity main = MainUi.loginToMain("zhangsan", "Zs123456");
        // On the main screen the first full drag only shows a toast, like the back press, and the
        // second one finishes.
        drag(main, 100);
        assertEquals("再次滑动退出程序", ShadowToast.getTextOfLatestToast());
        assertFalse(main.isFinishing());
        drag(main, 100);
        assertTrue(main.isFinishing());
    }

    @Test
    public void theSliderStyleSwitchIsKeptAcrossScreensAndRestarts() throws Exception {
        MainActivity main = MainUi.loginToMain("zhangsan", "Zs123456");
        SwitchCompat white = main.findViewById(R.id.switch_white_slider);
        // The switch starts off, and turning it on sets the slider config's background to
        // 0xFFF9F9F9.
        assertFalse(white.isChecked());
        white.performClick();
        assertEquals(0xFFF9F9F9, SliderConfigManager.getInstance().getConfig(main).mColorBg);

        // Portal.server() runs again and a new MainActivity is built with no intent, so the
        // checked state and colour must come from what was kept, not from the first screen.
        Portal.server();
        MainActivity again = Robolectric.buildActivity(MainActivity.class).setup().get();
        assertTrue(((SwitchCompat) again.findViewById(R.id.switch_white_slider)).isChecked());
        assertEquals(0xFFF9F9F9, SliderConfigManager.getInstance().getConfig(again).mColorBg);
    }
}
