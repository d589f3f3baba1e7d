/*
 * Robolectric tests of the update screen and of the main screen's update offer, against the test
 * portal server, whose update entry advertises a newer build. One test downloads the package to
 * external storage and checks the intent that hands it to the installer. Others cover missing
 * storage, the web-download button, and a server build equal to the app's own. The last test moves
 * the saved notice time back to show that the main screen offers the update at most once every 12
 * hours.
 */
package com.dravibex.iwop.notify;

import android.app.Activity;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Environment;
import android.support.v7.app.AlertDialog;
import android.widget.ProgressBar;

import com.dravibex.iwop.Portal;
import com.dravibex.iwop.R;
import com.dravibex.iwop.activity.UpdateActivity;
import com.dravibex.iwop.activity.main.MainActivity;
import com.dravibex.iwop.general.AppSettingManager;
import com.dravibex.iwop.host.PortalServer;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.lang.reflect.Field;

import static com.dravibex.iwop.notify.Screens.next;
import static com.dravibex.iwop.notify.Screens.run;
import static com.dravibex.iwop.notify.Screens.texts;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

/** My → 检查更新, and the update check of the main screen. */
@RunWith(RobolectricTestRunner.class)
public class UpdateTest {
    /**
     * Kept so one test can edit the server's update data in place.
     */
    private PortalServer mServer;

    @Before
    public void setUp() throws Exception {
        mServer = Portal.server();
    }

    private static Activity updateScreen() throws Exception {
        // UpdateActivity checks for an update as it starts; 1000 ms lets the answer arrive.
        Activity screen = Robolectric.buildActivity(UpdateActivity.class).setup().get();
        run(1000);
        return screen;
    }

    @Test
    public void aNewerBuildIsShownDownloadedWithProgressAndHandedToTheInstaller() throws Exception {
        // The download needs mounted external storage; the next test leaves it out to reach the
        // failure path.
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        Activity screen = updateScreen();
        assertTrue(texts(screen.getWindow().getDecorView())
                .endsWith("发现新版本: 2.7.0|1.新增安全巡检模块\n2.修复若干问题|立即更新|从网页下载|"));

        screen.findViewById(R.id.btn_state_go).performClick();
        run(2000);
        // After 2000 ms the download has finished and the bar stands at 100.
        assertEquals(100, ((ProgressBar) screen.findViewById(R.id.progress)).getProgress());
        assertTrue(texts(screen.getWindow().getDecorView()).endsWith("|安装|从网页下载|"));
        Intent install = next();
        assertEquals(Intent.ACTION_VIEW, install.getAction());
        assertEquals("application/vnd.android.package-archive", install.getType());
        // The package is handed to the installer through the file provider's content uri, and the
        // read grant flag lets the installer open it.
        assertEquals("content://com.dravibex.iwop.file.provider/download/iwop.apk", install.getData().toString());
        assertTrue((install.getFlags() & Intent.FLAG_GRANT_READ_URI_PERMISSION) != 0);
        assertTrue(new File(Environment.getExternalStorageDirectory(), "iwop_download/iwop.apk").length() > 0);
    }

    @Test
    public void withoutStorageTheDownloadFailsAndCanBeTriedAgain() throws Exception {
        // No mounted state is set here, and the screen reports the SD card as missing or
        // read-only.
        Activity screen = updateScreen();
        screen.findViewById(R.id.btn_state_go).performClick();
        run(500);
        assertTrue(ShadowToast.showedToast("SD卡不存在或者写保护"));
        assertEquals("下载安装包失败,请重试", ShadowToast.getTextOfLatestToast());
        assertTrue(texts(screen.getWindow().getDecorView()).endsWith("|重新下载|从网页下载|"));
        // A failed download starts no installer.
        assertNull(next());
    }

    @Test
    public void theWebUpdateButtonOpensTheDownloadPageInTheBrowser() throws Exception {
        updateScreen().findViewById(R.id.btn_web_update).performClick();
        Intent browser = next();
        assertEquals(Intent.ACTION_VIEW, browser.getAction());
        assertEquals("http://portal.example/app/download", browser.getDataString());
    }

    @Test
    public void whenNothingIsNewerTheScreenSaysTheVersionIsTheLatest() throws Exception {
        // mData is private to PortalServer, so reflection reaches the update JSON, which is edited
        // in place.
        Field data = PortalServer.class.getDeclaredField("mData");
        data.setAccessible(true);
        JSONObject update = ((JSONObject) data.get(mServer)).getJSONObject("update");
        int build = update.getInt("build");
        update.put("build", 26);   // the app's own build
        try {
            assertTrue(texts(updateScreen().getWindow().getDecorView()).endsWith("|当前版本为最新||重新检查|从网页下载|"));
        } finally {
            // Restoring the build in finally puts the advertised build back even when the
            // assertion fails.
            update.put("build", build);
        }
    }

    @Test
    public void theMainScreenOffersTheUpdateAtMostEvery12Hours() throws Exception {
        Screens.logIn("zhangsan", "Zs123456");
        // Logging in opens the main screen, which offers the update in a dialog.
        AlertDialog offer = (AlertDialog) ShadowDialog.getLatestDialog();
        assertTrue(texts(offer.getWindow().getDecorView()).startsWith("发现新版本:2.7.0|1.新增安全巡检模块\n2.修复若干问题|"));
        offer.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        run(200);
        assertEquals(UpdateActivity.class.getName(), next().getComponent().getClassName());

        Robolectric.buildActivity(MainActivity.class).setup();
        run(1000);
        // A second main screen opened right away shows no new dialog; the latest dialog is still
        // the first offer.
        assertSame(offer, ShadowDialog.getLatestDialog());

        // 13 × 3600 × 1000 = 46,800,000 ms ago, one hour beyond the 12-hour window, so the next
        // main screen offers the update again.
        AppSettingManager.getInstance().saveUpdateNoticeTime(System.currentTimeMillis() - 13 * 3600 * 1000L);
        Robolectric.buildActivity(MainActivity.class).setup();
        run(1000);
        Dialog again = ShadowDialog.getLatestDialog();
        assertNotSame(offer, again);
        assertTrue(again.isShowing());
    }
}
