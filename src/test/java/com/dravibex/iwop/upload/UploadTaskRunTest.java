/*
 * Runs upload tasks straight through UploadTaskContainer, with no page or screen. setUp starts
 * Portal.server, logs in with the tenant's apps saved, and makes app-iworksite-mobile current, so
 * every task added here belongs to that app. Tests either turn on automatic upload or call
 * startOrPause, then wait in Uploads.awaitEnd for a task to leave state 0: state 1 means done with
 * a result, state 2 means stopped with lastError. The network type set through Uploads.network
 * decides whether automatic runs go ahead on mobile data.
 */
package com.dravibex.iwop.upload;

import android.content.Intent;
import android.net.ConnectivityManager;

import com.dravibex.iwop.ApplicationIWOP;
import com.dravibex.iwop.Portal;
import com.dravibex.iwop.general.AppSettingManager;
import com.dravibex.iwop.general.UserManager;
import com.dravibex.iwop.general.UserSetting;
import com.dravibex.iwop.handler.BlockTaskCallback;
import com.dravibex.iwop.handler.PageTaskHandler;
import com.dravibex.iwop.handler.UploadTaskContainer;
import com.dravibex.iwop.net.RetrofitManager;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLooper;

import java.util.HashSet;
import java.util.Set;

import okhttp3.Request;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

/** Upload tasks running: attachments, then the data, automatic starts and pauses. */
@RunWith(RobolectricTestRunner.class)
public class UploadTaskRunTest {
    /**
     * The shared singleton, so the tasks added here are the ones Uploads.task and awaitEnd read.
     */
    private UploadTaskContainer mTasks;

    @Before
    public void setUp() throws Exception {
        Portal.server();
        Uploads.login("zhangsan", "Zs123456", true);
        AppSettingManager.getInstance().setCurrentApp("app-iworksite-mobile");
        mTasks = UploadTaskContainer.getInstance();
    }

    /** Turns auto upload on, as the upload screen's switch does. */
    private void autoUpload() {
        UserSetting setting = UserManager.getInstance().getSetting();
        setting.isAutoUpload = true;
        UserManager.getInstance().updateSetting(setting);
        // The container flag is what starts tasks added afterwards on their own; the logout test
        // skips autoUpload and starts its task by hand with startOrPause.
        mTasks.setIsAuto(true);
    }

    private static JSONArray attachment(String path) throws Exception {
        return new JSONArray().put(new JSONObject().put("filePath", path));
    }

    private static void waitAWhile() throws Exception {
        // About 300 ms of idling the main looper with real sleeps, used to show that a task stayed
        // at state 0.
        for (int i = 0; i < 30; i++) {
            ShadowLooper.idleMainLooper();
            Thread.sleep(10);
        }
    }

    @Test
    public void aTaskUploadsEachOfItsAttachmentsThenPostsItsDataRenewingTheAppsSignOn() throws Exception {
        Uploads.network(ConnectivityManager.TYPE_WIFI);
        autoUpload();
        JSONArray photos = new JSONArray();
        Set<String> written = new HashSet<>();
        // Six files with distinct contents, so comparing the set written with the set fetched back
        // shows that each file's bytes were stored.
        for (int i = 1; i <= 6; i++) {
            Uploads.file("temp/p" + i + ".jpg", "jpeg bytes " + i);
            photos.put(new JSONObject().put("filePath", "iwop://temp/p" + i + ".jpg"));
            written.add("jpeg bytes " + i);
        }

        // The url lies under /apps/iworksite, and the ssoUrl assertion checks that the post
        // renewed that app's sign-on at /sso/app-iworksite-mobile.
        int id = mTasks.addTask("/apps/iworksite/records/daily", "{\"weather\":\"晴\"}", photos);
        JSONObject task = Uploads.awaitEnd(id);

        assertEquals(task.toString(), 1, task.getInt("state"));
        assertEquals("/sso/app-iworksite-mobile", task.getString("ssoUrl"));
        // result holds the server's answer as a string; its record echoes the posted data plus one
        // stored key per attachment.
        JSONObject record = new JSONObject(task.getString("result")).getJSONObject("record");
        assertEquals("晴", record.getString("weather"));
        Set<String> stored = new HashSet<>();
        for (int i = 0; i < record.getJSONArray("attachments").length(); i++) {
            String key = record.getJSONArray("attachments").getJSONObject(i).getString("key");
            stored.add(RetrofitManager.getInstance().getClient().newCall(new Request.Builder()
                    .url("http://portal.example/fs/objects/" + key).build()).execute().body().string());
        }
        assertEquals(written, stored);

        // removeTask hands the removed task to the callback, and getTaskStr then returns it with
        // its stored result.
        BlockTaskCallback removed = new BlockTaskCallback() {
            @Override public void onBlocked(boolean iSBlocked, String msg, boolean isDataUploaded) { }
        };
        mTasks.removeTask(id, removed);
        assertEquals(task.getString("result"),
                new JSONObject(removed.getTaskStr()).getJSONObject("task").getString("result"));
    }

    @Test
    public void aRefusedPostOrAMissingAttachmentStopsTheTaskWithItsError() throws Exception {
        Uploads.network(ConnectivityManager.TYPE_WIFI);
        autoUpload();

        // Four tasks are queued at once; the last one still ends in state 1, so one task's failure
        // does not stop the others.
        int refused = mTasks.addTask("/status/500", "{}", new JSONArray());
        // An /apps/docs url has no sign-on for this app, and the expected error carries status
        // 418.
        int noSignOn = mTasks.addTask("/apps/docs/records/daily", "{}", new JSONArray());
        int noFile = mTasks.addTask("/records/daily", "{}", attachment("iwop://temp/none.jpg"));
        int fine = mTasks.addTask("/records/daily", "{}", new JSONArray());

        // lastError joins the code, the HTTP status and the server's message with colons.
        assertEquals("ERR_MSG_UPLOADDATA:500:状态码 500", Uploads.awaitEnd(refused).getString("lastError"));
        assertEquals("ERR_MSG_UPLOADDATA:418:应用登录已失效", Uploads.awaitEnd(noSignOn).getString("lastError"));
        JSONObject missing = Uploads.awaitEnd(noFile);
        assertEquals(2, missing.getInt("state"));
        assertTrue(missing.getString("lastError"), missing.getString("lastError").startsWith("ERR_MSG_UPLOAD_NOFILE"));
        assertEquals(1, Uploads.awaitEnd(fine).getInt("state"));
    }

    @Test
    public void onMobileDataTasksWaitUntilWifiWithAGoodSessionCheckOrUntilMobileUploadIsAllowed() throws Exception {
        Uploads.network(ConnectivityManager.TYPE_MOBILE);
        autoUpload();
        // Registered so that the connectivity broadcast below reaches the app and restarts waiting
        // tasks.
        ApplicationIWOP.getInstance().registerNetWorkReceiver();

        int first = mTasks.addTask("/records/mobile", "{}", new JSONArray());
        // On mobile data, without mobile upload allowed, the task is still waiting after the idle.
        waitAWhile();
        assertEquals(0, Uploads.task(first).getInt("state"));

        Uploads.network(ConnectivityManager.TYPE_WIFI);
        // Changing the shadow network alone goes unnoticed; the broadcast is what tells the
        // receiver.
        ApplicationIWOP.getContext().sendBroadcast(new Intent(ConnectivityManager.CONNECTIVITY_ACTION));
        assertEquals(1, Uploads.awaitEnd(first).getInt("state"));

        Uploads.network(ConnectivityManager.TYPE_MOBILE);
        int second = mTasks.addTask("/records/mobile", "{}", new JSONArray());
        waitAWhile();
        assertEquals(0, Uploads.task(second).getInt("state"));
        // Allowing mobile upload starts the waiting task without any change of network.
        mTasks.setIsUpOn3G(true);
        assertEquals(1, Uploads.awaitEnd(second).getInt("state"));
    }

    @Test
    public void logoutPausesTheRunningTask() throws Exception {
        Uploads.network(ConnectivityManager.TYPE_WIFI);
        Uploads.file("temp/photo.jpg", "jpeg bytes");
        int id = mTasks.addTask("/records/paused", "{}", attachment("iwop://temp/photo.jpg"));
        // Auto upload is off here, so the run is started by hand.
        mTasks.startOrPause();
        Thread.sleep(500); // the task now waits for its attachment's answer on the main thread

        // Logging out while the attachment answer is pending must pause the task rather than fail
        // it.
        PageTaskHandler.getInstance().logOut(ApplicationIWOP.getContext(), false);
        waitAWhile();

        assertFalse(mTasks.isRunning());
        // Logging back in and making the app current again are needed before the task can be
        // listed, because listing filters by the current app.
        Uploads.login("zhangsan", "Zs123456", true);
        AppSettingManager.getInstance().setCurrentApp("app-iworksite-mobile");
        JSONObject task = Uploads.task(id);
        // The paused task is back to waiting, with no error or result recorded.
        assertEquals(0, task.getInt("state"));
        assertFalse(task.toString(), task.has("lastError") || task.has("result"));
    }
}
