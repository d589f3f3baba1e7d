/*
 * Hosts the app's web pages on the Tencent X5 engine and bridges them to native plugins. Pages
 * send JSON commands through the "command" JavaScript object, and postMessage hands them to
 * Plugins only while the current page URL, recorded by loadUrl and onPageStarted, is a local file
 * or lies under the configured base URL. After each page finishes, the client checks for
 * window.iwop and, when it is absent, evaluates the bundled iwop.js asset and then calls
 * window.iwopOnReady. Native code answers through the trigger methods, which build calls to
 * window.iwop.triggerSuccess or triggerFail and turn message text into JSON literals with
 * jsonValue. Of the two constructors, only the one taking an AttributeSet installs the page
 * client, the settings and the bridge.
 */
package com.dravibex.iwop.general;

import android.annotation.SuppressLint;
import android.content.Context;
import android.graphics.Bitmap;
import android.util.AttributeSet;
import android.webkit.JavascriptInterface;

import com.generallibrary.utils.Logger;
import com.google.gson.stream.JsonReader;
import com.dravibex.iwop.R;
import com.dravibex.iwop.handler.TextHoldHandler;
import com.dravibex.iwop.models.WebCallbackBean;
import com.dravibex.iwop.plugins.Plugins;
import com.tencent.smtt.export.external.interfaces.SslError;
import com.tencent.smtt.export.external.interfaces.SslErrorHandler;
import com.tencent.smtt.export.external.interfaces.WebResourceError;
import com.tencent.smtt.export.external.interfaces.WebResourceRequest;
import com.tencent.smtt.export.external.interfaces.WebResourceResponse;
import com.tencent.smtt.sdk.ValueCallback;
import com.tencent.smtt.sdk.WebChromeClient;
import com.tencent.smtt.sdk.WebSettings;
import com.tencent.smtt.sdk.WebView;
import com.tencent.smtt.sdk.WebViewClient;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import org.json.JSONTokener;

import java.io.IOException;
import java.io.StringReader;
import java.util.Map;

public class X5WebView extends WebView {

    /**
     * Shared no-op receiver for the results of scripts the trigger methods evaluate; nothing reads
     * those results.
     */
    ValueCallback<String> mValueCallback = new ValueCallback<String>() {
        @Override
        public void onReceiveValue(String s) {

        }
    };
    private OnTitleGetListener mTitleListener;
    private Plugins mPlugins;
    /**
     * The page now in the view, set as the app loads it and as each page starts; the bridge answers
     * only the app's own pages: the server's (the tenant's apps) and local files (the unpacked bundles).
     */
    private volatile String mPageUrl;

    public X5WebView(Context context) {
        super(context);
        // This constructor only sets a background color; no page client, settings or bridge are
        // installed, so pages loaded through it get no plugin access and no iwop injection.
        this.setBackgroundColor(85621);
    }

    @SuppressLint("SetJavaScriptEnabled")
    public X5WebView(Context context, AttributeSet attrs) {
        super(context, attrs);
        this.setWebViewClient(new X5Client());
        initWebViewSettings();
        // Clearing cache, form data and history on each construction starts every view with no
        // cached content or back history.
        clearCache(true);
        clearFormData();
        clearHistory();

        getView().setClickable(true);
        addJavascriptInterface(new Object() {

            @JavascriptInterface
            public void postMessage(String s) {
                try {
                    JSONObject jsonObject = new JSONObject(s);
                    // Valid JSON is still dropped silently when no plugins are set or the current
                    // page is not one of the app's own; malformed JSON ends in the catch and is
                    // only logged.
                    if (mPlugins != null && isOwnPage(mPageUrl)) {
                        mPlugins.exec(jsonObject);
                    }
                } catch (JSONException e) {
                    Logger.e(1, "X5WebView: postMessage:" + s);
                    e.printStackTrace();
                }
            }

            @JavascriptInterface
            @Override
            public String toString() {
                return "[object Command]";
            }

            @JavascriptInterface
            public void inject() {

                Logger.i(1, "inject");
                // The asset is read on the calling thread, then post hands the evaluation to the
                // view's UI thread, where script calls on the view belong.
                final String js = new TextHoldHandler(getContext()).getStringFromAssets("www/IWOP/iwop.js");
                post(new Runnable() {
                    @Override
                    public void run() {
                        evaluateJavascript("console.log(\"3119\")", null);
                        evaluateJavascript(js, new ValueCallback<String>() {
                            @Override
                            public void onReceiveValue(String s) {
                                Logger.i(1, "onrec:" + s);
                            }
                        });
                    }
                });
            }
        }, "command");
        Logger.i(1, "init end");
    }

    public void setPlugin(Plugins plugin) {
        mPlugins = plugin;
    }

    @Override
    public void loadUrl(String url, Map<String, String> headers) {
        // Recording the URL before loading makes the bridge gate reflect it before the first page
        // starts; only this two-argument overload is overridden here.
        mPageUrl = url;
        super.loadUrl(url, headers);
    }

    private static boolean isOwnPage(String url) {
        return url != null && (url.startsWith("file://")
                || url.startsWith(AppSettingManager.getInstance().getUrlInfo().baseURL_SERPARATOR));
    }

    private void initWebViewSettings() {
        this.getX5WebViewExtension();
        WebSettings webSetting = this.getSettings();
        webSetting.setJavaScriptEnabled(true);
        webSetting.setJavaScriptCanOpenWindowsAutomatically(true);
        webSetting.setAllowFileAccess(true);
        webSetting.setLayoutAlgorithm(WebSettings.LayoutAlgorithm.NARROW_COLUMNS);
        webSetting.setSupportZoom(true);
        webSetting.setBuiltInZoomControls(true);
        webSetting.setUseWideViewPort(true);
        webSetting.setSupportMultipleWindows(true);
        webSetting.setAppCacheEnabled(true);
        webSetting.setDomStorageEnabled(true);
        webSetting.setGeolocationEnabled(true);
        webSetting.setAppCacheMaxSize(Long.MAX_VALUE);
        // An HTTPS page may not load HTTP subresources under this mode.
        webSetting.setMixedContentMode(android.webkit.WebSettings.MIXED_CONTENT_NEVER_ALLOW);
        webSetting.setPluginState(WebSettings.PluginState.ON_DEMAND);
        webSetting.setCacheMode(WebSettings.LOAD_DEFAULT);
    }

    @Override
    protected void onDetachedFromWindow() {
        super.onDetachedFromWindow();
    }

    /**
     * Each call installs a new chrome client, but the listener is read only when a title arrives,
     * so replacing it later redirects titles without another client.
     */
    public void setPageChromeClient(OnTitleGetListener listener) {
        mTitleListener = listener;
        this.setWebChromeClient(new PageChromeClient());
    }

    /**
     * The ready hook runs inside the evaluation callback, so it fires only after iwop.js has been
     * evaluated, and its guard skips pages that define no hook.
     */
    private void injectJS(WebView webView) {
        final String js = new TextHoldHandler(webView.getContext()).getStringFromAssets("www/IWOP/iwop.js");
        webView.evaluateJavascript(js, new ValueCallback<String>() {
            @Override
            public void onReceiveValue(String s) {
                webView.evaluateJavascript("window.iwopOnReady && window.iwopOnReady.call(window)", null);
            }
        });
        webView.evaluateJavascript("console.log(\"JS injected by Android,viva la vida\")", null);
    }

    public class PageChromeClient extends WebChromeClient {
        @Override
        public void onReceivedTitle(WebView webView, String title) {
            super.onReceivedTitle(webView, title);
            if (mTitleListener != null) {
                mTitleListener.onTitleGet(title);
            }
        }
    }

    private class X5Client extends WebViewClient {
        /**
         * True from the moment a check is sent until its result returns; a page finishing during
         * that gap gets no check of its own.
         */
        private boolean mIsIwopChecking = false;

        @Override
        public boolean shouldOverrideUrlLoading(WebView webView, String url) {
            Logger.i(1, "shouldOverrideUrlLoading:" + url);
            // Returning false lets the view load every link itself, so each navigation passes
            // through onPageStarted and moves the bridge gate.
            return false;
        }

        @Override
        public void onReceivedError(WebView webView, int errorCode, String description, String failingUrl) {
            super.onReceivedError(webView, errorCode, description, failingUrl);
            Logger.i(1, "receivedError:", errorCode, description, failingUrl);
        }

        @Override
        public void onReceivedError(WebView webView, WebResourceRequest webResourceRequest, WebResourceError webResourceError) {
            super.onReceivedError(webView, webResourceRequest, webResourceError);
            Logger.i(1, "onReceivedError", webResourceError.getDescription());
        }

        @Override
        public void onReceivedHttpError(WebView webView, WebResourceRequest webResourceRequest, WebResourceResponse webResourceResponse) {
            super.onReceivedHttpError(webView, webResourceRequest, webResourceResponse);
        }

        @Override
        public void onReceivedSslError(WebView webView, SslErrorHandler sslErrorHandler, SslError sslError) {
            Logger.i(1, "error:");
            sslErrorHandler.cancel();
        }

        @Override
        public void onPageStarted(WebView webView, String url, Bitmap favicon) {
            Logger.i(1, "onPageStarted:" + url);
            // Updating here makes the gate follow link clicks and redirects that never pass
            // through loadUrl.
            mPageUrl = url;
            super.onPageStarted(webView, url, favicon);
        }

        @Override
        public void onPageFinished(final WebView webView, final String url) {
            super.onPageFinished(webView, url);
            Logger.i(1, "pageFinished:" + url);
            /*skip while a previous check is still pending*/
            if (!mIsIwopChecking) {
                mIsIwopChecking = true;
                Logger.i(33, "check iwop");
                // The expression yields "true" only when window.iwop is missing or falsy, so a
                // page that already loaded the script itself is not injected twice.
                webView.evaluateJavascript("!(window.iwop)", new ValueCallback<String>() {
                    @Override
                    public void onReceiveValue(String s) {
                        mIsIwopChecking = false;
                        if (s.equals("true")) {
                            Logger.i(1, "no iwop on finished,so inject JS:" + url);
                            injectJS(webView);
                        } else {
                            Logger.i(33, "check iwop on finished,not null");
                        }
                    }
                });
            }
        }
    }

    public void triggerProgress(String action, float progress, long countLength) {

        // Example: countLength 1000 and progress 0.25 send the total as "1000" and the done amount
        // as String.valueOf(250.0f), that is "250.0"; the script's layout comes from the
        // js_progress resource.
        String pro = String.format(getContext().getString(R.string.js_progress),
                action, progress, String.valueOf(countLength), String.valueOf(countLength * progress));
        Logger.i(1, "trigger progress:" + action + "-->" + pro);
        evaluateJavascript(pro, mValueCallback);
    }

    public void trigger(String action, WebCallbackBean bean, boolean ok) {
        // A null bean becomes an empty one so its getters can still be read for the reply.
        if (bean == null) {
            bean = new WebCallbackBean();
        }

        if (ok) {
            triggerSuccess(action, bean.getRes());
        } else {
            triggerFail(action, bean.getRes(), bean.getErrorCode(), bean.getErrorDetails());
        }
    }

    public void trigger(String action, String res, String errorCode, String errorTail, boolean ok) {
        if (ok) {
            triggerSuccess(action, res);
        } else {
            triggerFail(action, res, errorCode, errorTail);
        }
    }

    public void trigger(String action, String msg, boolean ok) {
        if (ok) {
            triggerSuccess(action, msg);
        } else {
            triggerFail(action, msg);
        }
    }

    public interface OnTitleGetListener {
        void onTitleGet(String title);
    }

    private void triggerSuccess(String action, String msg) {
        // A null msg sends a JavaScript null; otherwise jsonValue decides, so "{\"id\":3}" goes as
        // an object and "done" as the string literal "\"done\"". action always passes through
        // JSONObject.quote and lands as a string literal.
        if (msg == null) {
            triggerSuccess(action);
            return;
        }
        String js = String.format("window.iwop&&window.iwop.triggerSuccess(%s, %s)", JSONObject.quote(action), jsonValue(msg));
        Logger.i(1, "trigger success:" + action + "-->" + js);
        evaluateJavascript(js, mValueCallback);
    }

    private void triggerSuccess(String action) {
        String js = String.format("window.iwop&&window.iwop.triggerSuccess(%s, null)", JSONObject.quote(action));
        Logger.i(1, "trigger success:" + action + "-->" + js);
        evaluateJavascript(js, mValueCallback);
    }

    private void triggerSuccess(String action, int value) {
        String js = String.format("window.iwop&&window.iwop.triggerSuccess(%s, %d)", JSONObject.quote(action), value);
        evaluateJavascript(js, mValueCallback);
    }

    private void triggerSuccess(String action, boolean value) {
        String js = String.format("window.iwop&&window.iwop.triggerSuccess(%s, %b)", JSONObject.quote(action), value);
        evaluateJavascript(js, mValueCallback);
    }

    private void triggerFail(String action, String msg, String errorCode, String errorDetails) {

        // Fallbacks run in order: with no errorCode only the action is sent, with no msg the
        // three-argument form takes over, and otherwise msg becomes the fourth JavaScript argument
        // after action, code and details.
        if (errorCode == null) {
            triggerFail(action);
            return;
        }

        if (msg == null) {
            triggerFail(action, errorCode, errorDetails);
            return;
        }

        // Details not starting with "[" become a one-element array, so "timeout" is sent as
        // ["timeout"]; text starting with "[" goes through jsonValue, which keeps a valid array as
        // JSON and quotes anything else. Null details format as the literal null.
        if (errorDetails != null && !errorDetails.startsWith("[")) {
            JSONArray jsonArray = new JSONArray();
            jsonArray.put(errorDetails);
            errorDetails = jsonArray.toString();
        } else if (errorDetails != null) {
            errorDetails = jsonValue(errorDetails);
        }
        String js = String.format("window.iwop&&window.iwop.triggerFail(%s, %s, %s, %s)", JSONObject.quote(action), JSONObject.quote(errorCode), errorDetails, JSONObject.quote(msg));
        Logger.i(1, "trigger fail:" + action + "-->" + js);
        evaluateJavascript(js, mValueCallback);
    }

    private void triggerFail(String action, String errorCode, String errorDetails) {
        if (errorCode == null) {
            triggerFail(action);
            return;
        }
        if (errorDetails == null) {
            // With no details the code goes through the two-argument form, so it arrives as that
            // call's second argument, a quoted string.
            triggerFail(action, errorCode);
            return;
        }
        if (!errorDetails.startsWith("[")) {
            JSONArray jsonArray = new JSONArray();
            jsonArray.put(errorDetails);
            errorDetails = jsonArray.toString();
        } else {
            errorDetails = jsonValue(errorDetails);
        }
        String js = String.format("window.iwop&&window.iwop.triggerFail(%s, %s, %s)", JSONObject.quote(action), JSONObject.quote(errorCode), errorDetails);
        Logger.i(1, "trigger fail:" + action + "-->" + js);
        evaluateJavascript(js, mValueCallback);

    }

    private void triggerFail(String action, String msg) {
        if (msg == null) {
            triggerFail(action);
            return;
        }
        String js = String.format("window.iwop&&window.iwop.triggerFail(%s, %s)", JSONObject.quote(action), JSONObject.quote(msg));
        Logger.i(1, "trigger fail:" + action + "-->" + js);
        evaluateJavascript(js, mValueCallback);

    }

    private void triggerFail(String action) {
        String js = String.format("window.iwop&&window.iwop.triggerFail(%s, null)", JSONObject.quote(action));
        Logger.i(1, "trigger fail:" + action + "-->" + js);
        evaluateJavascript(js, mValueCallback);
    }

    private static String jsonValue(String raw) {
        try {
            // only text that is one whole, strict JSON value goes as JSON; any other text goes as a string
            JsonReader strict = new JsonReader(new StringReader(raw));
            strict.skipValue();
            strict.peek();
            Object value = new JSONTokener(raw).nextValue();
            // Wrapping in an array and cutting off the brackets turns any parsed value, even a
            // bare string or number, back into JSON text: "[1, 2]" becomes "[[1,2]]" and then
            // "[1,2]".
            String wrapped = new JSONArray().put(value).toString();
            return wrapped.substring(1, wrapped.length() - 1);
        } catch (JSONException | IOException e) {
            return JSONObject.quote(raw);
        }
    }
}
