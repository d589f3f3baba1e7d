/*
 * Robolectric tests of the main screen's home tab, driven end to end through MainUi. Each test
 * logs in on the login screen and waits for the home list to fill. It then acts on rows found by
 * their app-id tag and checks the screens started, the dialogs shown and the files written.
 * Waiting is done with Portal.idleUntil polling a Callable, so each assertion runs only after the
 * asynchronous load it depends on has landed. The class keeps no fields, but several tests change
 * app-wide state: server reachability, files in the apps and download folders, and the package
 * manager's activities.
 */
package com.dravibex.iwop.activity.main;

import android.app.Activity;
import android.content.ComponentName;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Looper;
import android.support.v4.widget.SwipeRefreshLayout;
import android.support.v7.app.AlertDialog;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

import com.bumptech.glide.load.resource.drawable.GlideDrawable;
import com.dravibex.iwop.Portal;
import com.dravibex.iwop.R;
import com.dravibex.iwop.activity.NoticeDetailsActivity;
import com.dravibex.iwop.activity.PageActivity;
import com.dravibex.iwop.models.TenantBean;
import com.dravibex.iwop.presenter.TenantSelectPresenter;
import com.dravibex.iwop.utils.CommonUtils;
import com.dravibex.iwop.utils.FileHandler;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.io.FileOutputStream;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.Callable;
import java.util.concurrent.TimeUnit;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class MainHomeTest {

    /**
     * Runs before each test; loginToMain also calls Portal.server() first, so a test that logs in
     * several times runs it once per login as well.
     */
    @Before
    public void setUp() throws Exception {
        Portal.server();
    }

    @Test
    public void homeListsTheTenantsAppsWithIconsAndModuleVersions() throws Exception {
        final MainActivity main = MainUi.loginToMain("zhangsan", "Zs123456");
        // awaitApps returns only once the app box has at least one child, so the count check below
        // sees the loaded list rather than an empty box.
        ViewGroup box = MainUi.awaitApps(main);
        assertEquals("示范建设集团", MainUi.text(main, R.id.main_home_tenant));
        assertEquals(4, box.getChildCount());
        assertEquals("资料中心", MainUi.text(MainUi.row(main, "app-web-docs"), R.id.tv_app_title));
        // A web app row shows an empty version text, while a module app row's version starts with
        // the "ver: " prefix.
        assertEquals("", MainUi.text(MainUi.row(main, "app-web-docs"), R.id.tv_version));
        assertTrue(MainUi.text(MainUi.row(main, "app-module-inspect"), R.id.tv_version).startsWith("ver: "));
        // The icon loads asynchronously, so the check polls until the ImageView holds a Glide
        // drawable instead of asserting once.
        Portal.idleUntil(new Callable<Boolean>() {
            @Override
            public Boolean call() {
                // app icons are served to the session only
                ImageView icon = MainUi.row(main, "app-web-docs").findViewById(R.id.iv_icon);
                return icon.getDrawable() instanceof GlideDrawable;
            }
        });
    }

    @Test
    public void pullToRefreshReloadsTheList() throws Exception {
        final MainActivity main = MainUi.loginToMain("zhangsan", "Zs123456");
        // The first row is kept so the identity check below can tell a rebuilt list from the same
        // views left in place.
        final View before = MainUi.awaitApps(main).getChildAt(0);
        // MainUi.refresh turns the spinner on and calls the layout's listener directly; the wait
        // ends once the reload turns the spinner off.
        final SwipeRefreshLayout refresh = MainUi.refresh(main);
        Portal.idleUntil(new Callable<Boolean>() {
            @Override
            public Boolean call() {
                return !refresh.isRefreshing();
            }
        });
        assertEquals(4, MainUi.appBox(main).getChildCount());
        // assertNotSame compares references: the count alone would also pass if the reload did
        // nothing, so a new view at index 0 shows the rows were recreated.
        assertNotSame(before, MainUi.appBox(main).getChildAt(0));
    }

    @Test
    public void aWebAppOpensThePageScreenOnItsUrl() throws Exception {
        MainActivity main = MainUi.loginToMain("zhangsan", "Zs123456");
        // Rows are found by tag, the app id, not by position, so the order of the list does not
        // matter here.
        MainUi.awaitApps(main).findViewWithTag("app-web-docs").performClick();
        Intent page = MainUi.awaitStart(PageActivity.class);
        assertEquals("/apps/docs/index.html", page.getStringExtra("url"));
    }

    @Test
    public void aStandaloneAppStartsWithItsStartDataOrOffersToInstall() throws Exception {
        MainActivity main = MainUi.loginToMain("zhangsan", "Zs123456");
        // With no matching activity known to the package manager, clicking the row shows the
        // not-installed dialog, and its positive button starts a VIEW intent on the package's
        // download address.
        MainUi.awaitApps(main).findViewWithTag("app-standalone-video").performClick();
        AlertDialog dialog = (AlertDialog) MainUi.awaitDialog("应用未安装");
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        // Idling the main looper lets the click handler's start run before the started activity is
        // read.
        ShadowLooper.idleMainLooper();
        Intent install = shadowOf(main).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, install.getAction());
        assertEquals("http://portal.example/app/download/video-viewer.apk", install.getDataString());

        // Registering an activity with a filter for this action, the default category and the
        // custom scheme gives the app a handler to start, so the second click is expected to start
        // it instead of offering installation.
        ComponentName viewer = new ComponentName("com.dravibex.videoviewer", "com.dravibex.videoviewer.Main");
        IntentFilter filter = new IntentFilter("i.dravibex.vip");
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        filter.addDataScheme("iwopvideo");
        shadowOf(main.getPackageManager()).addActivityIfNotPresent(viewer);
        shadowOf(main.getPackageManager()).addIntentFilterForActivity(viewer, filter);
        MainUi.row(main, "app-standalone-video").performClick();
        Intent start = null;
        // The start may be posted later, so the loop idles the main looper until a started intent
        // appears.
        while (start == null) {
            ShadowLooper.idleMainLooper();
            start = shadowOf(main).getNextStartedActivity();
        }
        assertEquals("i.dravibex.vip", start.getAction());
        // The start data is a URI whose query parameters carry the channel and user id, checked by
        // name.
        assertEquals("site-1", start.getData().getQueryParameter("channel"));
        assertEquals("u1001", start.getData().getQueryParameter("userId"));
    }

    @Test
    public void aModuleAppIsDownloadedUnpackedAndOpenedFromItsFolder() throws Exception {
        final MainActivity main = MainUi.loginToMain("zhangsan", "Zs123456");
        // The version text shows the full value only after the module is downloaded and unpacked,
        // so this wait also waits for the folder's files.
        Portal.idleUntil(new Callable<Boolean>() {
            @Override
            public Boolean call() {
                View row = MainUi.row(main, "app-module-inspect");
                return row != null && "ver: 1.2.0".equals(MainUi.text(row, R.id.tv_version));
            }
        });
        // The unpacked module lives in the folder FileHandler.getAppsPath gives for the app id,
        // with index.html at its root.
        File folder = new File(FileHandler.getAppsPath(main, "app-module-inspect"));
        assertTrue(new File(folder, "index.html").isFile());
        MainUi.row(main, "app-module-inspect").performClick();
        // A module app opens on a URL whose scheme is its app id and whose path is index.html.
        assertEquals("app-module-inspect://index.html", MainUi.awaitStart(PageActivity.class).getStringExtra("url"));

        // an older copy installed: a refresh brings the newer one, the row showing progress meanwhile
        FileOutputStream out = new FileOutputStream(new File(folder, "version"));
        // Writing an older number into the folder's version file makes the installed copy look
        // outdated, so the refresh below is expected to fetch the newer one.
        out.write("1.1.0".getBytes("UTF-8"));
        out.close();
        // The current row is kept so the loop can tell a rebuilt row from the old one; progress
        // counts only when seen on a new row.
        View old = MainUi.row(main, "app-module-inspect");
        MainUi.refresh(main);
        boolean progressShown = false;
        View row = old;
        // The loop runs the main looper one task at a time, so a progress bar shown only briefly
        // between tasks is still caught. It stops once a new row shows "ver: 1.2.0", or after 15
        // seconds.
        long end = System.currentTimeMillis() + 15000;
        while ((row == old || !"ver: 1.2.0".equals(MainUi.text(row, R.id.tv_version)))
                && System.currentTimeMillis() < end) {
            row = MainUi.row(main, "app-module-inspect");
            progressShown |= row != old && MainUi.shown(row, R.id.prg);
            // With no task queued, a short sleep gives background download work time to post its
            // results instead of spinning.
            if (shadowOf(Looper.getMainLooper()).isIdle()) {
                Thread.sleep(5);
            } else {
                shadowOf(Looper.getMainLooper()).runOneTask();
            }
        }
        // The progress bar must have shown at some point on a new row, and must be hidden on the
        // final one.
        assertTrue(progressShown);
        assertFalse(MainUi.shown(row, R.id.prg));
        // CommonUtils.getVersionName reads the installed version back, so the newer package must
        // really be in place, not only shown in the row.
        assertEquals("1.2.0", CommonUtils.getVersionName("app-module-inspect"));
    }

    @Test
    public void aFailedModuleDownloadShowsTheErrorMark() throws Exception {
        // A plain file is put at the temporary download path so saving the package fails. The
        // delete first removes any earlier file, so createNewFile can return true.
        File temp = new File(FileHandler.getTempDownloadPath(RuntimeEnvironment.getApplication()));
        temp.delete();
        assertTrue(temp.createNewFile()); // no room to save the package
        final MainActivity main = MainUi.loginToMain("zhangsan", "Zs123456");
        MainUi.awaitApps(main);
        Portal.idleUntil(new Callable<Boolean>() {
            @Override
            public Boolean call() {
                // The wait ends when the row's error mark is visible; the progress bar must then
                // be hidden too.
                return MainUi.shown(MainUi.row(main, "app-module-inspect"), R.id.iv_err);
            }
        });
        assertFalse(MainUi.shown(MainUi.row(main, "app-module-inspect"), R.id.prg));
    }

    @Test
    public void switchingTenantReloadsThatTenantsApps() throws Exception {
        final MainActivity main = MainUi.loginToMain("zhangsan", "Zs123456");
        MainUi.awaitApps(main);
        // Clicking the tenant box opens the tenant choice dialog, found by its title text.
        main.findViewById(R.id.f_layout_tenant_box).performClick();
        AlertDialog dialog = (AlertDialog) MainUi.awaitDialog("选择租户");
        // Position 1 picks the second tenant in the list.
        dialog.getListView().performItemClick(null, 1, 1);
        // Advancing the clock 500 ms lets delayed work after the choice run before the wait polls
        // for the other tenant's row.
        ShadowLooper.idleMainLooper(500, TimeUnit.MILLISECONDS);
        Portal.idleUntil(new Callable<Boolean>() {
            @Override
            public Boolean call() {
                // This app belongs only to the second tenant, so its row appearing marks the
                // reload as done.
                return MainUi.row(main, "app-web-report") != null;
            }
        });
        assertEquals("切换租户成功", ShadowToast.getTextOfLatestToast());
        assertEquals("城建项目公司", MainUi.text(main, R.id.main_home_tenant));
        assertEquals(2, MainUi.appBox(main).getChildCount());
        assertFalse(dialog.isShowing());
    }

    @Test
    public void oneTenantGivesNoListAndNoneSaysSo() throws Exception {
        // An account with a single tenant: clicking the tenant box shows no choice dialog.
        MainActivity lisi = MainUi.loginToMain("lisi", "Ls123456");
        lisi.findViewById(R.id.f_layout_tenant_box).performClick();
        ShadowLooper.idleMainLooper();
        assertFalse(MainUi.dialogShows("选择租户"));

        // An account with no tenant gets a dialog saying so instead.
        MainActivity none = MainUi.loginToMain("sunqi", "Sq123456");
        none.findViewById(R.id.f_layout_tenant_box).performClick();
        MainUi.awaitDialog("没有租户");
    }

    @Test
    public void theNoticeShowsAsABannerThatOpensItsDetails() throws Exception {
        final MainActivity main = MainUi.loginToMain("zhangsan", "Zs123456");
        // The notice arrives asynchronously, so the wait polls the banner text.
        Portal.idleUntil(new Callable<Boolean>() {
            @Override
            public Boolean call() {
                return "系统维护通知".equals(MainUi.text(main, R.id.tv_notice));
            }
        });
        main.findViewById(R.id.f_layout_notice).performClick();
        Intent details = MainUi.awaitStart(NoticeDetailsActivity.class);
        // The details screen is built directly from the started intent, so the checks below show
        // that what the intent carries reaches that screen.
        Activity screen = Robolectric.buildActivity(NoticeDetailsActivity.class, details).setup().get();
        assertEquals("系统维护通知", MainUi.text(screen, R.id.tv_title));
        assertTrue(MainUi.text(screen, R.id.tv_content).startsWith("平台将于本周六"));
    }

    @Test
    public void aTenantListTheServerRefusesOrCannotGiveIsReportedAsFailed() throws Exception {
        // Failures go into a list so the Callable can wait for exactly one. The first is removed
        // after its check, so the second wait needs a new failure.
        final List<String> failures = new ArrayList<>();
        // The presenter is made with a bare callback and no screen; only the list-failure path
        // records anything.
        TenantSelectPresenter presenter = TenantSelectPresenter.create(new TenantSelectPresenter.TenantViewCallback() {
            @Override public void onTenantListGet(List<TenantBean> list) { }
            @Override public void onTenantListGetFailed(String msg) { failures.add(msg); }
            @Override public void onTenantChanged(String name) { }
            @Override public void onTenantChangeFailed(int code, String msg) { }
        });
        Callable<Boolean> answered = new Callable<Boolean>() {
            @Override
            public Boolean call() {
                return failures.size() == 1;
            }
        };
        // Called before any login, so the request has no session and the failure message is the
        // session-expired text.
        presenter.getTenantsList(); // no session yet
        Portal.idleUntil(answered);
        assertEquals("会话已失效,请重新登录", failures.remove(0));

        // With the server unreachable, the second call must also fail; the wait for one new
        // failure is the check here.
        MainUi.setServerReachable(false);
        presenter.getTenantsList();
        Portal.idleUntil(answered);
    }
}
