/*
 * Exercises UploadActivity under Robolectric. Tasks are added straight to UploadTaskContainer, and
 * the screen is either built directly or opened from MainActivity. Assertions read its three
 * counts and the start/pause label as one comma-joined string. setUp starts Portal.server, logs in
 * with the tenant's apps saved, and sets mobile data as the active network. Uploads finish
 * asynchronously, so the tests poll the shown string through awaitShown instead of checking it at
 * once.
 */
package com.dravibex.iwop.upload;

import android.content.Intent;
import android.net.ConnectivityManager;
import android.view.View;
import android.widget.CompoundButton;
import android.widget.TextView;

import com.dravibex.iwop.Portal;
import com.dravibex.iwop.R;
import com.dravibex.iwop.activity.UploadActivity;
import com.dravibex.iwop.activity.main.MainActivity;
import com.dravibex.iwop.general.AppSettingManager;
import com.dravibex.iwop.general.UserSetting;
import com.dravibex.iwop.general.UserManager;
import com.dravibex.iwop.handler.UploadTaskContainer;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.Shadows;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowToast;

import java.util.concurrent.Callable;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

/** The upload screen: counts, start and pause, the switches. */
@RunWith(RobolectricTestRunner.class)
public class UploadActivityTest {
    /**
     * Set by each test before shown or text is called, since both read views from it.
     */
    private UploadActivity mScreen;

    @Before
    public void setUp() throws Exception {
        Portal.server();
        // true also fetches and saves the tenant's apps before any screen is built.
        Uploads.login("zhangsan", "Zs123456", true);
        // Mobile data is active, so starting an upload passes the network check; the last test
        // replaces it with no network.
        Uploads.network(ConnectivityManager.TYPE_MOBILE);
    }

    /**
     * Tasks belong to the current app, so app-iworksite-mobile is made current only for the add
     * and then cleared, leaving no current app while the screen runs.
     */
    private void addTask(JSONArray attachments) {
        AppSettingManager.getInstance().setCurrentApp("app-iworksite-mobile");
        UploadTaskContainer.getInstance().addTask("/records/screen", "{}", attachments);
        AppSettingManager.getInstance().setCurrentApp(null);
    }

    private String text(int id) {
        return ((TextView) mScreen.findViewById(id)).getText().toString();
    }

    /** Waiting, uploaded and stopped counts and the button's label. */
    private String shown() {
        // Joined as waiting, uploaded, stopped, label; for example, two waiting tasks on an idle
        // screen give "2,0,0,开始上传".
        return text(R.id.tv_to_up_count) + "," + text(R.id.tv_has_up_count) + "," + text(R.id.tv_end_up_count)
                + "," + text(R.id.btn_start_or_pause_update);
    }

    private void awaitShown(final String expected) throws Exception {
        // The condition is re-evaluated on each poll, so background uploads have time to finish
        // and refresh the screen.
        Portal.idleUntil(new Callable<Boolean>() {
            @Override public Boolean call() { return shown().equals(expected); }
        });
    }

    @Test
    public void myUploadsShowsTheCountsAndStartUploadsTheTasks() throws Exception {
        addTask(new JSONArray());
        addTask(new JSONArray());
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        ShadowLooper.idleMainLooper();

        main.findViewById(R.id.main_my_uploads).performClick();
        // The click only records an Intent to start an activity; that Intent is used to build the
        // real screen.
        Intent opened = Shadows.shadowOf(main).getNextStartedActivity();
        mScreen = Robolectric.buildActivity(UploadActivity.class, opened).setup().get();
        assertEquals("2,0,0,开始上传", shown());

        // The label changes as soon as the click is handled; both tasks have no attachments, so
        // once their data posts they count as uploaded and the label returns.
        mScreen.findViewById(R.id.btn_start_or_pause_update).performClick();
        assertEquals("暂停上传", text(R.id.btn_start_or_pause_update));
        awaitShown("0,2,0,开始上传");
    }

    @Test
    public void pauseStopsTheUploadRunningNow() throws Exception {
        Uploads.file("temp/photo.jpg", "jpeg bytes");
        addTask(new JSONArray().put(new JSONObject().put("filePath", "iwop://temp/photo.jpg")));
        mScreen = Robolectric.buildActivity(UploadActivity.class).setup().get();
        View button = mScreen.findViewById(R.id.btn_start_or_pause_update);

        button.performClick();
        Thread.sleep(500); // the task now waits for its attachment's answer on the main thread
        // The second click pauses while the attachment upload is still in flight.
        button.performClick();

        awaitShown("1,0,0,开始上传");
        // Keeps the main looper running for about 300 ms, so a late answer from the paused upload
        // would have had time to change the counts.
        for (int i = 0; i < 30; i++) {
            ShadowLooper.idleMainLooper();
            Thread.sleep(10);
        }
        assertEquals("1,0,0,开始上传", shown());
    }

    @Test
    public void theSwitchesAreKeptInTheUsersSettings() throws Exception {
        mScreen = Robolectric.buildActivity(UploadActivity.class).setup().get();
        CompoundButton auto = (CompoundButton) mScreen.findViewById(R.id.switch_is_auto);
        CompoundButton mobile = (CompoundButton) mScreen.findViewById(R.id.switch_is_3G);
        // The mobile-data switch stays hidden until auto upload is turned on.
        assertEquals(View.GONE, mobile.getVisibility());

        auto.performClick();
        assertEquals(View.VISIBLE, mobile.getVisibility());
        mobile.performClick();

        Portal.server(); // a new process reads the settings back
        // The setting, read again after the restart, must hold both switches as on.
        UserSetting setting = UserManager.getInstance().getSetting();
        assertTrue(setting.isAutoUpload && setting.isUploadOn3G);
        mScreen = Robolectric.buildActivity(UploadActivity.class).setup().get();
        assertTrue(((CompoundButton) mScreen.findViewById(R.id.switch_is_3G)).isChecked());
    }

    @Test
    public void withoutANetworkStartOnlyToasts() throws Exception {
        addTask(new JSONArray());
        // -1 leaves no active network.
        Uploads.network(-1);
        mScreen = Robolectric.buildActivity(UploadActivity.class).setup().get();

        mScreen.findViewById(R.id.btn_start_or_pause_update).performClick();

        assertEquals("检测到未连接网络,请联网后重试", ShadowToast.getTextOfLatestToast());
        // The task stays waiting and the button keeps its start label.
        assertEquals("1,0,0,开始上传", shown());
    }
}
