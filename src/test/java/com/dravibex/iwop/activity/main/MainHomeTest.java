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
import com.dravibex.iwop.R;
import com.dravibex.iwop.activity.NoticeDetailsActivity;
import com.dravibex.iwop.activity.PageActivity;
import com.dravibex.iwop.utils.CommonUtils;
import com.dravibex.iwop.utils.FileHandler;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.io.FileOutputStream;
import java.util.concurrent.Callable;
import java.util.concurrent.TimeUnit;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class MainHomeTest {

    @Test
    public void homeListsTheTenantsAppsWithIconsAndModuleVersions() throws Exception {
        final MainActivity main = MainTests.loginToMain("zhangsan", "Zs123456");
        ViewGroup box = MainTests.awaitApps(main);
        assertEquals("示范建设集团", MainTests.text(main.getWindow().getDecorView(), R.id.main_home_tenant));
        assertEquals(4, box.getChildCount());
        assertEquals("资料中心", MainTests.text(MainTests.row(main, "app-web-docs"), R.id.tv_app_title));
        assertEquals("", MainTests.text(MainTests.row(main, "app-web-docs"), R.id.tv_version));
        MainTests.await(new Callable<Boolean>() {
            @Override
            public Boolean call() {
                // app icons are served to the session only
                ImageView icon = MainTests.row(main, "app-web-docs").findViewById(R.id.iv_icon);
                return icon.getDrawable() instanceof GlideDrawable
                        && "ver: 1.2.0".equals(MainTests.text(MainTests.row(main, "app-module-inspect"), R.id.tv_version));
            }
        });
    }

    @Test
    public void pullToRefreshReloadsTheList() throws Exception {
        final MainActivity main = MainTests.loginToMain("zhangsan", "Zs123456");
        final View before = MainTests.awaitApps(main).getChildAt(0);
        final SwipeRefreshLayout refresh = MainTests.refresh(main);
        MainTests.await(new Callable<Boolean>() {
            @Override
            public Boolean call() {
                return !refresh.isRefreshing();
            }
        });
        assertEquals(4, MainTests.appBox(main).getChildCount());
        assertNotSame(before, MainTests.appBox(main).getChildAt(0));
    }

    @Test
    public void aWebAppOpensThePageScreenOnItsUrl() throws Exception {
        MainActivity main = MainTests.loginToMain("zhangsan", "Zs123456");
        MainTests.awaitApps(main).findViewWithTag("app-web-docs").performClick();
        Intent page = MainTests.awaitStart(PageActivity.class);
        assertEquals("/apps/docs/index.html", page.getStringExtra("url"));
    }

    @Test
    public void aStandaloneAppStartsWithItsStartDataOrOffersToInstall() throws Exception {
        MainActivity main = MainTests.loginToMain("zhangsan", "Zs123456");
        MainTests.awaitApps(main).findViewWithTag("app-standalone-video").performClick();
        AlertDialog dialog = (AlertDialog) MainTests.awaitDialog("应用未安装");
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        ShadowLooper.idleMainLooper();
        Intent install = shadowOf(main).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, install.getAction());
        assertEquals("http://portal.example/app/download/video-viewer.apk", install.getDataString());

        ComponentName viewer = new ComponentName("com.dravibex.videoviewer", "com.dravibex.videoviewer.Main");
        IntentFilter filter = new IntentFilter("i.dravibex.vip");
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        filter.addDataScheme("iwopvideo");
        shadowOf(main.getPackageManager()).addActivityIfNotPresent(viewer);
        shadowOf(main.getPackageManager()).addIntentFilterForActivity(viewer, filter);
        MainTests.row(main, "app-standalone-video").performClick();
        Intent start = null;
        while (start == null) {
            ShadowLooper.idleMainLooper();
            start = shadowOf(main).getNextStartedActivity();
        }
        assertEquals("i.dravibex.vip", start.getAction());
        assertEquals("site-1", start.getData().getQueryParameter("channel"));
        assertEquals("u1001", start.getData().getQueryParameter("userId"));
    }

    @Test
    public void aModuleAppIsDownloadedUnpackedAndOpenedFromItsFolder() throws Exception {
        final MainActivity main = MainTests.loginToMain("zhangsan", "Zs123456");
        MainTests.await(new Callable<Boolean>() {
            @Override
            public Boolean call() {
                View row = MainTests.row(main, "app-module-inspect");
                return row != null && "ver: 1.2.0".equals(MainTests.text(row, R.id.tv_version));
            }
        });
        File folder = new File(FileHandler.getAppsPath(main, "app-module-inspect"));
        assertTrue(new File(folder, "index.html").isFile());
        MainTests.row(main, "app-module-inspect").performClick();
        assertEquals("app-module-inspect://index.html", MainTests.awaitStart(PageActivity.class).getStringExtra("url"));

        // an older copy installed: a refresh brings the newer one, the row showing progress meanwhile
        FileOutputStream out = new FileOutputStream(new File(folder, "version"));
        out.write("1.1.0".getBytes("UTF-8"));
        out.close();
        View old = MainTests.row(main, "app-module-inspect");
        MainTests.refresh(main);
        boolean progressShown = false;
        View row = old;
        long end = System.currentTimeMillis() + 15000;
        while ((row == old || !"ver: 1.2.0".equals(MainTests.text(row, R.id.tv_version)))
                && System.currentTimeMillis() < end) {
            row = MainTests.row(main, "app-module-inspect");
            progressShown |= row != old && MainTests.shown(row, R.id.prg);
            if (shadowOf(Looper.getMainLooper()).isIdle()) {
                Thread.sleep(5);
            } else {
                shadowOf(Looper.getMainLooper()).runOneTask();
            }
        }
        assertTrue(progressShown);
        assertFalse(MainTests.shown(row, R.id.prg));
        assertEquals("1.2.0", CommonUtils.getVersionName("app-module-inspect"));
    }

    @Test
    public void aFailedModuleDownloadShowsTheErrorMark() throws Exception {
        com.dravibex.iwop.Portal.server();
        File temp = new File(FileHandler.getTempDownloadPath(RuntimeEnvironment.getApplication()));
        temp.delete();
        assertTrue(temp.createNewFile()); // no room to save the package
        final MainActivity main = MainTests.loginToMain("zhangsan", "Zs123456");
        MainTests.awaitApps(main);
        MainTests.await(new Callable<Boolean>() {
            @Override
            public Boolean call() {
                return MainTests.shown(MainTests.row(main, "app-module-inspect"), R.id.iv_err);
            }
        });
        assertFalse(MainTests.shown(MainTests.row(main, "app-module-inspect"), R.id.prg));
    }

    @Test
    public void switchingTenantReloadsThatTenantsApps() throws Exception {
        final MainActivity main = MainTests.loginToMain("zhangsan", "Zs123456");
        MainTests.awaitApps(main);
        main.findViewById(R.id.f_layout_tenant_box).performClick();
        AlertDialog dialog = (AlertDialog) MainTests.awaitDialog("选择租户");
        dialog.getListView().performItemClick(null, 1, 1);
        ShadowLooper.idleMainLooper(500, TimeUnit.MILLISECONDS);
        MainTests.await(new Callable<Boolean>() {
            @Override
            public Boolean call() {
                return MainTests.row(main, "app-web-report") != null;
            }
        });
        assertEquals("切换租户成功", ShadowToast.getTextOfLatestToast());
        assertEquals("城建项目公司", MainTests.text(main.getWindow().getDecorView(), R.id.main_home_tenant));
        assertEquals(2, MainTests.appBox(main).getChildCount());
        assertFalse(dialog.isShowing());
    }

    @Test
    public void oneTenantGivesNoListAndNoneSaysSo() throws Exception {
        MainActivity lisi = MainTests.loginToMain("lisi", "Ls123456");
        lisi.findViewById(R.id.f_layout_tenant_box).performClick();
        ShadowLooper.idleMainLooper();
        assertFalse(MainTests.contains(org.robolectric.shadows.ShadowDialog.getLatestDialog().getWindow().getDecorView(), "选择租户"));

        MainActivity none = MainTests.loginToMain("sunqi", "Sq123456");
        none.findViewById(R.id.f_layout_tenant_box).performClick();
        MainTests.awaitDialog("没有租户");
    }

    @Test
    public void theNoticeShowsAsABannerThatOpensItsDetails() throws Exception {
        final MainActivity main = MainTests.loginToMain("zhangsan", "Zs123456");
        MainTests.await(new Callable<Boolean>() {
            @Override
            public Boolean call() {
                return "系统维护通知".equals(MainTests.text(main.getWindow().getDecorView(), R.id.tv_notice));
            }
        });
        main.findViewById(R.id.f_layout_notice).performClick();
        Intent details = MainTests.awaitStart(NoticeDetailsActivity.class);
        Activity screen = Robolectric.buildActivity(NoticeDetailsActivity.class, details).setup().get();
        assertEquals("系统维护通知", MainTests.text(screen.getWindow().getDecorView(), R.id.tv_title));
        assertTrue(MainTests.text(screen.getWindow().getDecorView(), R.id.tv_content).startsWith("平台将于本周六"));
    }
}
