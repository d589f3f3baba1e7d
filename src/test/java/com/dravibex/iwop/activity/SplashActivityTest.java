/*
 * Tests where app launch and link entry lead, starting from a saved user in different states. The
 * states are a saved tenant, an unreachable private-cloud address, a launch param carrying a code,
 * and an sso link with a good or bad ticket. The first two tests use StartApp.launch and read its
 * list by position: index 0 shows the loading text, 1 is the main screen and 2 the page. The last
 * two open one screen with Screens and check the next started intent and the logged-in user.
 */
package com.dravibex.iwop.activity;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.widget.TextView;

import com.dravibex.iwop.Portal;
import com.dravibex.iwop.R;
import com.dravibex.iwop.Screens;
import com.dravibex.iwop.activity.main.MainActivity;
import com.dravibex.iwop.general.UserManager;
import com.dravibex.iwop.host.StartApp;
import com.dravibex.iwop.utils.CommonUtils;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.List;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

@RunWith(RobolectricTestRunner.class)
public class SplashActivityTest {

    @Before
    public void setUp() throws Exception {
        // Every test starts with a server, even those that restart it after changing saved state.
        Portal.server();
    }

    @Test
    public void savedBindIdLogsInOnTheUsersTenantWithTheSitePageOnTop() throws Exception {
        Screens.login("zhangsan", "Zs123456");
        // Tenant 1002 is saved and the server started again, so launch begins from that saved
        // state.
        UserManager.getInstance().update().tenantId(1002).apply();
        Portal.server();

        List<Activity> reached = StartApp.launch(20000);

        assertEquals(MainActivity.class, reached.get(1).getClass());
        assertEquals("城建项目公司", reached.get(1).getIntent().getStringExtra("tenantName"));
        assertEquals(PageActivity.class, reached.get(2).getClass());
        // The saved tenant is still 1002 after launch.
        assertEquals(1002, UserManager.getInstance().getUser().mTenantId);
    }

    @Test
    public void unreachableServerEntersOfflineOnTheSavedTenant() throws Exception {
        Screens.login("zhangsan", "Zs123456");
        // Tenant 0 is saved and private cloud is pointed at port 1 on loopback, an address the
        // client can't reach.
        UserManager.getInstance().update().tenantId(0).apply();
        CommonUtils.getGlobalPreference().isPrivateCloud = true;
        CommonUtils.getGlobalPreference().privateCloudAddress = "127.0.0.1:1";
        CommonUtils.saveGlobalPreference();
        Portal.server();

        List<Activity> reached = StartApp.launch(20000);

        assertEquals("以离线模式进入...", ((TextView) reached.get(0).findViewById(R.id.tv_loading)).getText().toString());
        assertEquals(MainActivity.class, reached.get(1).getClass());
        assertTrue(reached.get(1).getIntent().getBooleanExtra("isOffLine", false));
        assertEquals("示范建设集团", reached.get(1).getIntent().getStringExtra("tenantName"));
        // Entering offline leaves the user on tenant 1001, not the saved 0.
        assertEquals(1001, UserManager.getInstance().getUser().mTenantId);
    }

    @Test
    public void weChatWebLaunchLogsInWithTheCodeOfItsLaunchParam() throws Exception {
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), SplashActivity.class)
                .putExtra("launchParam", "code=wxcode-lisi&state=iwop");
        Screens.open(SplashActivity.class, intent);

        Intent main = Screens.nextStarted();
        assertEquals(MainActivity.class.getName(), main.getComponent().getClassName());
        assertEquals("lisi", UserManager.getInstance().getUser().mLoginId);
    }

    @Test
    public void ssoLinkOpensItsScreenAndLogsInWhileABadTicketClosesIt() throws Exception {
        Intent link = new Intent(Intent.ACTION_VIEW, Uri.parse("iwop://sso?ticket=ST-crtg-lisi"));
        String screen = RuntimeEnvironment.getApplication().getPackageManager().resolveActivity(link, 0).activityInfo.name;
        assertEquals(SSOLinkActivity.class.getName(), screen);
        Screens.open(SSOLinkActivity.class, link.setClassName(RuntimeEnvironment.getApplication(), screen));
        assertEquals(MainActivity.class.getName(), Screens.nextStarted().getComponent().getClassName());
        assertEquals("lisi", UserManager.getInstance().getUser().mLoginId);

        // A bad ticket shows the failure toast and finishes the link screen.
        Activity bad = Screens.open(SSOLinkActivity.class, new Intent(Intent.ACTION_VIEW, Uri.parse("iwop://sso?ticket=ST-bad")));
        Screens.toast("登录失败:单点登录票据无效");
        assertTrue(bad.isFinishing());
    }
}
