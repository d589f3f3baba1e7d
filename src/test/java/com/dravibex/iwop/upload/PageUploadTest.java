/*
 * Drives the page bridge's upload commands end to end under Robolectric. Each test sends a command
 * through Uploads.Page, which posts it to the WebView's command interface and waits for the
 * triggerSuccess or triggerFail script that names the callback id. setUp runs Portal.server, logs
 * in without saving the tenant's apps, and then opens the page for app-iworksite-mobile, in that
 * order, so every command comes from a logged-in page. uploadFile is checked by fetching the saved
 * object back from the server, and the task commands are checked by reading tasks back through
 * getUploadTaskList, whose id assertions expect ids to start at 1 in each test.
 */
package com.dravibex.iwop.upload;

import com.dravibex.iwop.ApplicationIWOP;
import com.dravibex.iwop.Portal;
import com.dravibex.iwop.general.AppSettingManager;
import com.dravibex.iwop.handler.UploadTaskContainer;
import com.dravibex.iwop.net.RetrofitManager;
import com.dravibex.iwop.net.api.LoginApi;
import com.dravibex.iwop.utils.FileHandler;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.File;

import okhttp3.Request;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

/** The page's upload commands: uploadFile and the upload task commands. */
@RunWith(RobolectricTestRunner.class)
public class PageUploadTest {
    /**
     * Opened fresh in setUp; its evaluated list collects every new script the WebView ran, which
     * the progress assertion searches.
     */
    private Uploads.Page mPage;

    @Before
    public void setUp() throws Exception {
        Portal.server();
        // false skips fetching and saving the tenant's apps; these tests need only the session.
        Uploads.login("zhangsan", "Zs123456", false);
        // The appId makes tasks added through this page belong to app-iworksite-mobile, the app
        // that getUploadTaskList filters on in the listing test.
        mPage = new Uploads.Page("http://portal.example/apps/iworksite/index.html", "app-iworksite-mobile");
    }

    @Test
    public void uploadFileSendsTheFileReportsProgressAndAnswersItsSavedKey() throws Exception {
        Uploads.file("temp/note.txt", "现场记录");

        // result fails the test unless the answer is triggerSuccess, and parses the JSON object
        // between the first '{' and the last ')'.
        JSONObject answer = mPage.result("u1", "uploadFile", "{\"filePath\":\"iwop://temp/note.txt\"}");

        // The first saved key names the stored object; fetching it back with the same client shows
        // the text reached the server unchanged.
        String key = answer.getJSONArray("savedKeys").getString(0);
        String saved = RetrofitManager.getInstance().getClient().newCall(new Request.Builder()
                .url("http://portal.example/fs/objects/" + key).build()).execute().body().string();
        assertEquals("现场记录", saved);
        // The written text is 12 bytes in UTF-8 (four characters of three bytes each), which
        // matches the 12 and 12.0 in the expected progress call.
        assertTrue(mPage.evaluated.toString(), mPage.evaluated.contains(
                "window.iwop&&window.iwop.triggerProgress(\"u1\",1.0,12,12.0)"));
    }

    @Test
    public void uploadFileOfAMissingFileOrARefusedUploadAnswersTheFailureCode() throws Exception {
        // call rather than result, so the failure script itself comes back; nothing was written at
        // temp/none.txt.
        String missing = mPage.call("u1", "uploadFile", "{\"filePath\":\"iwop://temp/none.txt\"}");
        assertTrue(missing, missing.startsWith("window.iwop&&window.iwop.triggerFail(\"u1\", \"ERR_MSG_UPLOAD_NOFILE\""));

        Uploads.file("temp/note.txt", "现场记录");
        // Logging out through the API with the same client ends the session, so the next upload is
        // refused and answers with the server's 417 status and message.
        RetrofitManager.getInstance().createReq(LoginApi.class).logout().execute();
        String refused = mPage.call("u2", "uploadFile", "{\"filePath\":\"iwop://temp/note.txt\"}");
        assertEquals("window.iwop&&window.iwop.triggerFail(\"u2\", \"ERR_MSG_UPLOAD\", [\"417:会话已失效,请重新登录\"])", refused);
    }

    @Test
    public void addUploadTaskCopiesTheAttachmentsStoresTheTaskAndAnswersItsId() throws Exception {
        Uploads.file("temp/photo.jpg", "jpeg");

        // data is itself a JSON string, hence the double escaping; the attachment points at the
        // file just written.
        JSONObject added = mPage.result("t1", "addUploadTask", "{\"url\":\"/records/daily\",\"data\":\"{\\\"weather\\\":\\\"晴\\\"}\","
                + "\"attachments\":[{\"filePath\":\"iwop://temp/photo.jpg\"}]}");

        JSONObject task = mPage.result("t2", "getUploadTaskList", "{}").getJSONArray("tasks").getJSONObject(0);
        assertEquals(added.getInt("taskId"), task.getInt("taskId"));
        // The relative url is listed joined to the portal host.
        assertEquals("http://portal.example/records/daily", task.getString("url"));
        assertEquals("{\"weather\":\"晴\"}", task.getString("data"));
        // State 0 is the waiting state, the one Uploads.awaitEnd waits to leave.
        assertEquals(0, task.getInt("state"));
        String copy = new JSONArray(task.getString("attachments")).getJSONObject(0).getString("uploadPath");
        assertTrue(copy, copy.startsWith("iwop://upload/"));
        assertTrue(new File(FileHandler.fixUrlToPath(copy)).isFile());
    }

    @Test
    public void getUploadTaskListListsThisAppsTasksOrTheGivenOnes() throws Exception {
        String add = "{\"url\":\"/records/daily\",\"data\":\"{}\",\"attachments\":[]}";
        mPage.result("t1", "addUploadTask", add);
        mPage.result("t2", "addUploadTask", add);
        // A task added while app-web-docs is current belongs to that app, so the unfiltered list
        // shows only this page's two tasks; the current app is restored before the page is asked.
        AppSettingManager.getInstance().setCurrentApp("app-web-docs");
        UploadTaskContainer.getInstance().addTask("/records/docs", "{}", new JSONArray());
        AppSettingManager.getInstance().setCurrentApp("app-iworksite-mobile");

        JSONArray all = mPage.result("l1", "getUploadTaskList", "{}").getJSONArray("tasks");
        // Ids 2 and 3 both exist, but 3 belongs to the other app, so only 2 comes back: the app
        // filter holds even for ids that are asked for.
        JSONArray given = mPage.result("l2", "getUploadTaskList", "{\"taskIds\":[2,3]}").getJSONArray("tasks");

        assertEquals(2, all.length());
        assertEquals(1, given.length());
        assertEquals(2, given.getJSONObject(0).getInt("taskId"));
    }

    @Test
    public void stopRemoveAndClearDoWhatTheySayAndAMissingTaskIsNotFound() throws Exception {
        String add = "{\"url\":\"/records/daily\",\"data\":\"{}\",\"attachments\":[]}";
        for (int i = 1; i <= 3; i++) {
            mPage.result("t" + i, "addUploadTask", add);
        }

        // Stopping leaves task 1 listed with state 2, the same state a failed task ends in.
        JSONObject stopped = mPage.result("s1", "stopUploadTask", "{\"taskId\":1}");
        JSONObject removed = mPage.result("r2", "removeUploadTask", "{\"taskId\":2}");
        // After the removal, tasks 1 and 3 remain, listed in id order.
        JSONArray left = mPage.result("l1", "getUploadTaskList", "{}").getJSONArray("tasks");

        assertEquals(2, stopped.getJSONObject("task").getInt("state"));
        assertEquals(2, removed.getJSONObject("task").getInt("taskId"));
        assertEquals(2, left.length());
        assertEquals(2, left.getJSONObject(0).getInt("state"));
        assertEquals(3, left.getJSONObject(1).getInt("taskId"));

        // clearUploadTask answers success with null and empties this app's list.
        assertEquals("window.iwop&&window.iwop.triggerSuccess(\"c1\", null)", mPage.call("c1", "clearUploadTask", "{}"));
        assertEquals(0, mPage.result("l2", "getUploadTaskList", "{}").getJSONArray("tasks").length());
        // After the clear, stopping or removing a vanished id answers the same
        // STOPUPLOADTASK_NOTFOUND code.
        assertEquals("window.iwop&&window.iwop.triggerFail(\"s9\", \"ERR_MSG_STOPUPLOADTASK_NOTFOUND\")",
                mPage.call("s9", "stopUploadTask", "{\"taskId\":1}"));
        assertEquals("window.iwop&&window.iwop.triggerFail(\"r9\", \"ERR_MSG_STOPUPLOADTASK_NOTFOUND\")",
                mPage.call("r9", "removeUploadTask", "{\"taskId\":3}"));
    }
}
