/*
 * Tests the page bridge's commands on a logged-in app page through PageHost: call sends a command
 * with JSON params and returns the script the bridge evaluates in answer, and value gives the data
 * the tests compare on success. Callback ids have the form command_n, where n counts calls made on
 * that page whatever the command, so the fifth call, a checkSession, is answered as
 * checkSession_5. Failures arrive as triggerFail with a code such as ERR_MSG_REQUEST, and HTTP
 * details are a JSON string nested inside the script, hence the escaped quotes in the expected
 * text.
 */
package com.dravibex.iwop.activity;

import android.webkit.WebSettings;
import android.widget.TextView;

import com.dravibex.iwop.R;
import com.dravibex.iwop.general.EventWebCall;
import com.dravibex.iwop.activity.main.MainActivity;
import com.dravibex.iwop.net.RetrofitManager;
import com.dravibex.iwop.net.api.LoginApi;

import org.greenrobot.eventbus.EventBus;
import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import static com.dravibex.iwop.activity.PageHost.value;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class PageBridgeTest {
    private PageHost mPage;

    @Before
    public void setUp() throws Exception {
        // Every test runs as zhangsan on the iworksite page opened with appId
        // app-iworksite-mobile.
        PageHost.login("zhangsan", "Zs123456");
        mPage = PageHost.open("apps/iworksite/index.html", "app-iworksite-mobile", 0);
        mPage.loaded();
    }

    @Test
    public void storageCommandsKeepValuesPerApp() throws Exception {
        value(mPage.call("setStorage", "{\"key\":\"draft\",\"data\":\"v1\"}"));
        // A second setStorage on the same key replaces v1 with v2.
        value(mPage.call("setStorage", "{\"key\":\"draft\",\"data\":\"v2\"}"));
        value(mPage.call("setStorage", "{\"key\":\"n\",\"data\":\"1\"}"));
        assertEquals("{\"data\":\"v2\"}", value(mPage.call("getStorage", "{\"key\":\"draft\"}")));
        // The keys are listed in the order they were first set.
        assertEquals("{\"keys\":[\"draft\",\"n\"]}", value(mPage.call("getStorageInfo", "{}")));
        value(mPage.call("removeStorage", "{\"key\":\"draft\"}"));
        // A removed key answers an empty object, not an error.
        assertEquals("{}", value(mPage.call("getStorage", "{\"key\":\"draft\"}")));

        PageHost other = PageHost.open("apps/docs/index.html", "app-web-docs", 0);
        other.loaded();
        // A page opened with another appId sees none of these keys, so storage is kept per app.
        assertEquals("{\"keys\":[]}", value(other.call("getStorageInfo", "{}")));
        value(mPage.call("clearStorage", "{}"));
        assertEquals("{\"keys\":[]}", value(mPage.call("getStorageInfo", "{}")));
    }

    @Test
    public void requestGetsWithQueryFromTheServerAsData() throws Exception {
        // With no method the request is a GET and an object in data becomes the query string; the
        // echoed user shows the login session travels with it.
        JSONObject echo = new JSONObject(value(mPage.call("request",
                "{\"url\":\"/echo\",\"data\":{\"page\":\"2\"}}"))).getJSONObject("data");
        assertEquals("GET", echo.getString("method"));
        assertEquals("2", echo.getJSONObject("query").getString("page"));
        assertEquals("zhangsan", echo.getString("user"));

        String answer = mPage.call("request", "{\"url\":\"/echo\",\"data\":[\"2\"]}");
        // Data given as an array is refused with ERR_MSG_REQUEST_METHOD; request_2 because it is
        // this page's second call.
        assertTrue(answer, answer.startsWith("window.iwop&&window.iwop.triggerFail(\"request_2\", \"ERR_MSG_REQUEST_METHOD\""));
    }

    @Test
    public void requestSendsEachMethodWithThePagesHeadersAndBody() throws Exception {
        for (String method : new String[]{"POST", "PUT", "PATCH", "DELETE"}) {
            JSONObject echo = new JSONObject(value(mPage.call("request", "{\"url\":\"http://portal.example/echo\",\"method\":\""
                    + method + "\",\"header\":{\"X-Form\":\"site\"},\"data\":{\"n\":1}}"))).getJSONObject("data");
            assertEquals(method, echo.getString("method"));
            // The header is sent as X-Form and looked up in the echo as X-form.
            assertEquals("site", echo.getJSONObject("headers").getString("X-form"));
            // Each method but DELETE carries the data as a JSON body.
            assertEquals(method.equals("DELETE") ? "" : "{\"n\":1}", echo.getString("body"));
        }
        // HEAD yields no body, so the success data is null.
        assertEquals("null", value(mPage.call("request", "{\"url\":\"/echo\",\"method\":\"HEAD\"}")));
        // A non-JSON answer, here a page's HTML, is handed back as a plain string in data.
        assertTrue(new JSONObject(value(mPage.call("request", "{\"url\":\"/apps/docs/index.html\"}")))
                .getString("data").contains("<h1>资料中心</h1>"));
    }

    @Test
    public void anHttpErrorAnswersErrMsgRequestWithStatusAndBody() throws Exception {
        String answer = mPage.call("request", "{\"url\":\"/status/404\",\"method\":\"POST\",\"data\":{}}");
        // The fail carries the status text as an array and then the details, with the status code
        // and the response body, which holds status_404.
        assertTrue(answer, answer.contains(".triggerFail(\"request_1\", \"ERR_MSG_REQUEST\", [\"Not Found\"], "));
        assertTrue(answer, answer.contains("\\\"statusCode\\\":404") && answer.contains("status_404"));
    }

    @Test
    public void ssoRefusalRenewsTheAppsSsoAndRetriesOnce() throws Exception {
        // A request under the page's own app path comes back with the echoed path.
        JSONObject echo = new JSONObject(value(mPage.call("request", "{\"url\":\"/apps/iworksite/api/tasks\"}")));
        assertEquals("/apps/iworksite/api/tasks", echo.getJSONObject("data").getString("path"));

        String answer = mPage.call("request", "{\"url\":\"/apps/unknown/api/tasks\"}");
        // Under an app the server does not know, the request fails with status 418.
        assertTrue(answer, answer.contains("\"ERR_MSG_REQUEST\"") && answer.contains("\\\"statusCode\\\":418"));
    }

    @Test
    public void aRefusalWithNoSsoToRenewIsAnsweredAsRefused() throws Exception {
        // Opened with no appId, so there is no app SSO to renew.
        PageHost plain = PageHost.open("apps/docs/index.html", null, 0);
        plain.loaded();
        String answer = plain.call("request", "{\"url\":\"/status/418\"}");
        assertTrue(answer, answer.contains(".triggerFail(\"request_1\", \"ERR_MSG_REQUEST\"")
                && answer.contains("\\\"statusCode\\\":418"));
    }

    @Test
    public void aPageOutsideTheAppsReachesNoCommandAndSecurePagesLoadNoPlainContent() throws Exception {
        String own = mPage.loaded();
        TextView title = (TextView) mPage.activity.findViewById(R.id.tv_title_bar_title);
        // Starting a page outside the apps, the bridge must stop taking commands.
        mPage.web.getWebViewClient().onPageStarted(mPage.view, "http://news.example/today.html", null);
        // send is used rather than call because no answer is expected; the title stays empty.
        mPage.send("setNavigationBarTitle", "{\"title\":\"今日新闻\"}");
        assertEquals("", title.getText().toString());

        // Returning to the page's own URL, as loaded returned it, gives the commands back.
        mPage.web.getWebViewClient().onPageStarted(mPage.view, own, null);
        value(mPage.call("setNavigationBarTitle", "{\"title\":\"巡检记录\"}"));
        assertEquals("巡检记录", title.getText().toString());
        // The page's WebView never loads plain-http content into a secure page.
        assertEquals(WebSettings.MIXED_CONTENT_NEVER_ALLOW, mPage.view.getSettings().getMixedContentMode());
    }

    @Test
    public void aResultInPlainTextReachesThePageWhole() throws Exception {
        // An EventWebCall on the EventBus reaches the page as triggerSuccess, its text quoted
        // whole, colon and spaces included.
        EventBus.getDefault().post(new EventWebCall("notice_1", "编号 0012: 已保存", true));
        assertEquals("window.iwop&&window.iwop.triggerSuccess(\"notice_1\", \"编号 0012: 已保存\")",
                mPage.web.getLastEvaluatedJavascript());
        EventBus.getDefault().post(new EventWebCall("notice_2", "0012", true));
        // "0012" stays a quoted string rather than becoming the number 12.
        assertEquals("window.iwop&&window.iwop.triggerSuccess(\"notice_2\", \"0012\")", mPage.web.getLastEvaluatedJavascript());
    }

    @Test
    public void sessionUserTitleAndHomeCommands() throws Exception {
        // checkSession answers null while the session is alive.
        assertEquals("null", value(mPage.call("checkSession", "{}")));
        assertEquals("{\"userId\":\"u1001\",\"userName\":\"张三\",\"userPhone\":\"13800138001\",\"currentTenantId\":1001,"
                + "\"currentTenantName\":\"示范建设集团\"}", value(mPage.call("getUserInfo", "{}")));

        value(mPage.call("setNavigationBarTitle", "{\"title\":\"巡检记录\"}"));
        assertEquals("巡检记录", ((TextView) mPage.activity.findViewById(R.id.tv_title_bar_title)).getText().toString());
        value(mPage.call("navigateToHome", "{}"));
        assertEquals(MainActivity.class.getName(),
                shadowOf(mPage.activity).getNextStartedActivity().getComponent().getClassName());

        // Logging out through the app's own Retrofit client ends the session the page uses, so the
        // fifth call fails.
        RetrofitManager.getInstance().createReq(LoginApi.class).logout().execute();
        assertTrue(mPage.call("checkSession", "{}").contains(".triggerFail(\"checkSession_5\", \"session not authenticated\")"));
    }

    @Test
    public void aCommandJavaCannotRunAnswersTheCallerWithTheCause() throws Exception {
        String answer = mPage.call("shareToMoments", "{}");
        // An unknown command fails with NoSuchMethodException as its cause.
        assertTrue(answer, answer.startsWith("window.iwop&&window.iwop.triggerFail(\"shareToMoments_1\", \"java.lang.NoSuchMethodException"));
        answer = mPage.call("setStorage", "{\"data\":\"v\"}");
        // setStorage without a key fails with the JSONException from reading params.
        assertTrue(answer, answer.contains("triggerFail(\"setStorage_2\", \"java has caused a exception:org.json.JSONException"));
    }
}
