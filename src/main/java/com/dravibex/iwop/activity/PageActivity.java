/*
 * Hosts a web page in an X5WebView and bridges its plugin calls to native features such as image
 * picking, uploads, downloads, storage and bundles. The launch helpers put url, appId, ssoUrl and
 * tenantId extras into the intent. initVar and initView read those extras, and loadData then
 * either asks to switch tenant or starts the URL check in PageCheckPresenter. The ViewCallback
 * check results move the progress view through its states and end in loadWeb. Results from
 * presenters, EventBus events and returned activities all reach triggerWeb, which passes a
 * callback id and result to the web view on the main thread. EventBus is registered only between
 * onStart and onStop.
 */
package com.dravibex.iwop.activity;

import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Environment;
import android.os.Message;
import android.support.v7.app.AlertDialog;
import android.text.TextUtils;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.PopupWindow;

import com.bilibili.boxing.model.entity.BaseMedia;
import com.generallibrary.utils.DifSystemUtils;
import com.generallibrary.utils.DifWorker;
import com.generallibrary.utils.Logger;
import com.dravibex.iwop.Camera.CameraActivity;
import com.dravibex.iwop.R;
import com.dravibex.iwop.activity.main.MainActivity;
import com.dravibex.iwop.general.AppSettingManager;
import com.dravibex.iwop.general.EventMsgSimple;
import com.dravibex.iwop.general.EventMsgWebGo;
import com.dravibex.iwop.general.EventProgress;
import com.dravibex.iwop.general.EventWebCall;
import com.dravibex.iwop.general.UploadHandler;
import com.dravibex.iwop.general.UserManager;
import com.dravibex.iwop.general.X5WebView;
import com.dravibex.iwop.handler.PageActivityResultHandler;
import com.dravibex.iwop.models.NotifyExtraBean;
import com.dravibex.iwop.models.WebCallbackBean;
import com.dravibex.iwop.plugins.Plugins;
import com.dravibex.iwop.presenter.HandShakeHandler;
import com.dravibex.iwop.presenter.PageCheckPresenter;
import com.dravibex.iwop.presenter.PagePresenter;
import com.dravibex.iwop.widget.ImgSelectorWindow;
import com.dravibex.iwop.widget.PageProgressManager;
import com.dravibex.iwop.widget.TitleSecondary;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.json.JSONArray;
import org.json.JSONObject;

public class PageActivity extends AppBaseActivity {


    static final public int REQUEST_CODE = 1024;
    /**
     * Request code that onActivityResult pairs with RESULT_CANCELED to fail the pending gallery
     * callback kept in mGalleryCallbackId.
     */
    final static public int COMPRESS_REQUEST_CODE = 2048;
    final static public int REQUEST_CODE_CAMERA = 221;
    final static public int RESULT_CODE_CANCEL = 4001;
    /**
     * Same value as Activity.RESULT_OK.
     */
    final static public int RESULT_CODE_OK = -1;
    final static public String KEY_PARAMS = "params";
    final static public String KEY_IS_ORIGINAL = "isOriginal";

    private X5WebView mWebView;
    private ImgSelectorWindow mImgSelectorWindow;
    private PagePresenter mPresenter;
    private PageCheckPresenter mPageCheckPresenter;
    private PageProgressManager mPm;
    private TitleSecondary mTitleBar;
    /**
     * Current page URL. It is replaced by onUrlValidate, onUrlCheckFailure and loadWeb, and the
     * error-click retry reuses it through loadData.
     */
    private String mUrl;
    private String mSSOUrl;
    /**
     * Tenant id from the intent, or -1 when the extra is absent. Any positive value that differs
     * from the logged-in user's tenant makes loadData show the switch dialog.
     */
    private int mTenantIdToChange;
    /**
     * Set in onStop. When true, the next onResume repeats the login handshake.
     */
    private boolean mIsInBackground;
    /**
     * Built once and shown again on later loadData calls, so retries do not stack new dialogs.
     */
    private AlertDialog mDialogTenant;
    /**
     * Callback id of the last gallery pick. It lets a cancelled COMPRESS_REQUEST_CODE result still
     * fail the right web callback.
     */
    private String mGalleryCallbackId;

    /**
     * 基础启动
     */
    public static void actionStart(Context context, String url, String appId, String ssoUrl, int tenantId) {
        // ssoUrl is added only when non-empty and tenantId only when above zero, so initVar's
        // default of -1 applies otherwise. url and appId are always put, even when null.
        Intent intent = new Intent(context, PageActivity.class);
        if (!TextUtils.isEmpty(ssoUrl)) {
            intent.putExtra("ssoUrl", ssoUrl);
        }
        if (tenantId > 0) {
            intent.putExtra("tenantId", tenantId);
        }
        intent.putExtra("url", url);
        intent.putExtra("appId", appId);
        context.startActivity(intent);
    }

    /**
     * 消息跳转启动
     */
    public static void actionStartNotify(Context context, NotifyExtraBean notifyExtraBean, int flags) {
        // Only tenantId and url are carried, with no appId, so initVar sets the current app to
        // null until onUrlValidate supplies one or falls back to "default". A flags value of 0
        // adds no intent flags.
        Intent intent = new Intent(context, PageActivity.class);
        if (flags != 0) {
            intent.addFlags(flags);
        }
        if (notifyExtraBean.mTenantId > 0) {
            intent.putExtra("tenantId", notifyExtraBean.mTenantId);
        }
        intent.putExtra("url", notifyExtraBean.mUrl);
        context.startActivity(intent);
    }

    public static void actionStartNotify(Context context, NotifyExtraBean notifyExtraBean) {
        // Passing 0 means no extra intent flags are set.
        actionStartNotify(context, notifyExtraBean, 0);
    }

    /**
     * 默认启动
     */
    public static void actionStart(Context context, String url, String appId, String ssoUrl) {
        // Same as the tenant variant but without tenantId, so loadData goes straight to checkUrl
        // under the current tenant.
        Intent intent = new Intent(context, PageActivity.class);
        if (!TextUtils.isEmpty(ssoUrl)) {
            intent.putExtra("ssoUrl", ssoUrl);
        }
        intent.putExtra("url", url);
        intent.putExtra("appId", appId);
        context.startActivity(intent);
    }

    @Override
    protected void onResume() {
        super.onResume();
        if (mWebView != null) {
            // Restarts the timers and page work that onPause stopped. The null check covers
            // lifecycle calls made before the view is bound.
            mWebView.resumeTimers();
            mWebView.onResume();
        }
        // Coming back after the whole app was in the background re-runs the login handshake, with
        // no callback.
        if (mIsInBackground) {
            HandShakeHandler.getInstance().handShakeWithLogin(null);
        }
    }

    @Override
    protected void onStart() {
        super.onStart();
        // Events posted while the activity is stopped are missed. The exception is a sticky
        // EventWebCall, which is delivered when the activity registers again here.
        EventBus.getDefault().register(this);
    }

    @Override
    protected void onPause() {
        super.onPause();
        if (mWebView != null) {
            mWebView.pauseTimers();
            mWebView.onPause();
        }
    }

    @Override
    protected void onStop() {
        super.onStop();
        EventBus.getDefault().unregister(this);
        // Records whether the app as a whole left the foreground; the next onResume reads it.
        mIsInBackground = !DifSystemUtils.isRunningForeground();
        Logger.i(1, "onActivityStop,background:" + mIsInBackground);
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        Logger.i(1, "onDestroy");
        // Clears the current app id that initVar or onUrlValidate set.
        AppSettingManager.getInstance().setCurrentApp(null);
        if (mWebView != null) {
            // Child views are removed and the web view is detached from its parent before destroy
            // is called.
            mWebView.removeAllViews();
            ((ViewGroup) mWebView.getParent()).removeView(mWebView);
            mWebView.destroy();
        }
    }

    @Subscribe
    public void onMsgEvent(EventMsgWebGo event) {
        Logger.i(1, "params get:" + event.toString());
    }

    @Subscribe
    public void onEvent(EventMsgSimple event) {
        // Only status 12 shows the need-login dialog; other statuses are ignored.
        if (event.status == 12) {
            showNeedLoginDialog();
        }
    }

    //脏粘性
    @Subscribe(sticky = true)
    public void onMsgEventWebCallSticky(EventWebCall event) {
        // Removing the sticky event first stops it from being delivered again on the next onStart
        // registration.
        EventBus.getDefault().removeStickyEvent(event);
        triggerWeb(event.callbackId, event.msg, event.isSuccess);
    }

    @Subscribe
    public void onMsgEventWebCall(EventWebCall event) {
        triggerWeb(event.callbackId, event.msg, event.isSuccess);
    }

    @Subscribe
    public void onMsgEventWebProgress(EventProgress event) {
        // Forwards upload or download progress to the page, unless the web view is not bound yet.
        if (mWebView != null) mWebView.triggerProgress(event.callbackId, event.progress, event.total);
    }

    @Override
    protected boolean isDispatchForInput() {
        return false;
    }

    @Override
    public void onBackPressed() {
        // Back first walks the web history. Only when there is no history left does the activity
        // handle back and close.
        if (mWebView != null && mWebView.canGoBack()) {
            mWebView.goBack();
            return;
        }
        super.onBackPressed();
    }

    @Override
    protected void onSlideBack() {
        // The slide-back gesture follows the same rule as onBackPressed.
        if (mWebView != null && mWebView.canGoBack()) {
            mWebView.goBack();
            return;
        }
        super.onSlideBack();
    }

    @Override
    protected void initVar() {
        // Each presenter gets its own ViewCallback. The callback class has no fields, so every
        // instance acts on this activity's state.
        mPresenter = PagePresenter.create(new ViewCallback());
        mPageCheckPresenter = PageCheckPresenter.create(new ViewCallback());
        String appId = getIntent().getStringExtra("appId");
        // The current app is set from the intent, possibly to null, before any check runs.
        AppSettingManager.getInstance().setCurrentApp(appId);
        // -1 means no tenant switch was requested.
        mTenantIdToChange = getIntent().getIntExtra("tenantId", -1);
    }

    @Override
    protected void initView() {
        Logger.i(1, "onCreate!");
        setContentView(R.layout.activity_general_page);
        mTitleBar = initTitleSecondary("");
        mTitleBar.setOnNavigationBtnClickListener(new TitleSecondary.OnNavigationBtnClickListener() {
            @Override
            public void onNavigationClick(View v) {
                // The title bar's navigation button behaves exactly like the back key, including
                // going back in web history.
                onBackPressed();
            }
        });
        mUrl = getIntent().getStringExtra("url");
        // Without a url extra, a local file URL under the external storage offline folder is used
        // instead.
        if (mUrl == null) {//测试
            String path = Environment.getExternalStorageDirectory().getPath();
            mUrl = "file://" + path + "/offline/pages.example/app-itask-offline/index.html";
            Logger.i(1, "url:" + mUrl);
        }
        mWebView = findViewById(R.id.forum_context);
        // Plugins passes web calls into PluginCallback below. Each call carries a callback id that
        // is later handed back through triggerWeb.
        mWebView.setPlugin(new Plugins(mContext, new PluginCallback()));
        // Cookies are synced for the starting URL. loadWeb syncs again for the URL finally loaded,
        // which onUrlValidate may have replaced.
        mPresenter.syncCookie(mContext, mUrl);
        Logger.i(1, "url:" + mUrl);
        mWebView.setPageChromeClient(new X5WebView.OnTitleGetListener() {
            @Override
            public void onTitleGet(String title) {
                // The page's own title replaces the empty title set in initTitleSecondary.
                mTitleBar.setTitle(title);
            }
        });
        mWebView.getView().setOverScrollMode(View.OVER_SCROLL_ALWAYS);

        FrameLayout root = findViewById(R.id.f_layout_progress_box);
        mPm = PageProgressManager.create(mContext, root)
                .setUp("评论");
        // A click on the error state reruns loadData, so both the tenant check and the URL check
        // start over.
        mPm.setErrorClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                loadData();
            }
        });
    }

    @Override
    protected void initListener() {

    }

    @Override
    protected void loadData() {
        // A switch is asked for only when a positive tenant id differs from the user's. For
        // example, tenant 5 while the user is on 3 shows the dialog, while tenant 3 or -1 goes
        // straight to checkUrl.
        if (mTenantIdToChange > 0 && mTenantIdToChange != UserManager.getInstance().getUser().mTenantId) {
            showDialogTenant();
        } else {
            mPageCheckPresenter.checkUrl(mContext, mUrl, mTenantIdToChange);
        }
    }

    private void showDialogTenant() {
        if (mDialogTenant != null) {
            mDialogTenant.show();
            return;
        }
        // The dialog cannot be cancelled, so the user must choose. Confirming runs checkoutTenant,
        // which leads to onTenantChecked; declining finishes the activity.
        mDialogTenant = new AlertDialog.Builder(mContext).setTitle("需要切换租户")
                .setMessage("需要切换租户")
                .setCancelable(false)
                .setPositiveButton("好的", new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        mPageCheckPresenter.checkoutTenant(mTenantIdToChange);
                    }
                })
                .setNegativeButton("取消", new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        finish();
                    }
                })
                .create();
        mDialogTenant.show();
    }

    private void loadWeb(String url) {
        // mUrl is updated so later retries and cookie syncs use the address actually loaded.
        mUrl = url;
        mPresenter.syncCookie(mContext, url);
        // These headers go with the first page request and mark it as a JSON request from the
        // mobile client.
        Map<String, String> map = new HashMap<>();
        map.put("content-type", "application/json");
        map.put("accept", "application/json");
        map.put("x-client-mobile", "true");
        mWebView.loadUrl(mUrl, map);
    }

    @Override
    public void handleMessage(Message msg) {

    }

    private void showWindow(final String callbackId, final String params) {
        Logger.i(1, "params:" + params);
        // One selector window is reused. Its listeners are set again on each call so they capture
        // the latest callback id and params.
        if (mImgSelectorWindow == null) {
            mImgSelectorWindow = new ImgSelectorWindow(mContext);
        }
        mImgSelectorWindow.setOnChannelListener(new ImgSelectorWindow.OnChannelSelectedListener() {
            @Override
            public void onTakePhotoGo() {
                // The camera result comes back through onActivityResult and
                // PageActivityResultHandler.
                CameraActivity.actionStart(PageActivity.this, callbackId, params);
            }

            @Override
            public void onGalleryGo() {
                // Kept so that a cancelled gallery result can still fail this callback.
                mGalleryCallbackId = callbackId;
                mPresenter.goBoxing(mContext, callbackId, params);
            }
        });
        mImgSelectorWindow.setOnDismissListener(new PopupWindow.OnDismissListener() {
            @Override
            public void onDismiss() {
                // Dismissing without choosing either channel fails the web callback. isGoNext is
                // then reset so the next show starts clean.
                if (!mImgSelectorWindow.isGoNext()) {
                    triggerWeb(callbackId, null, false);
                    Logger.i(1, "trigger failed!");
                }
                mImgSelectorWindow.resetNextState();
            }
        });
        mImgSelectorWindow.show();
    }

    /**
     * Error variant: sends errorCode and errorDetails along with the result, and is used for
     * upload and download failures. Calls from other threads are posted with runOnUiThread so the
     * web view is touched only on the main thread.
     */
    private void triggerWeb(final String id, final String res, final String errorCode, final String errorDetails, final boolean isSuccess) {
        if (mWebView != null) {
            if (DifWorker.isInMainThread()) {
                mWebView.trigger(id, res, errorCode, errorDetails, isSuccess);
            } else {
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        mWebView.trigger(id, res, errorCode, errorDetails, isSuccess);
                    }
                });
            }
        }
    }

    /**
     * Main path for answering the page, with a callback id, a message string and a success flag.
     * Nothing is sent while mWebView is null.
     */
    private void triggerWeb(final String id, final String msg, final boolean isSuccess) {
        if (mWebView != null) {
            if (DifWorker.isInMainThread()) {
                mWebView.trigger(id, msg, isSuccess);
            } else {
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        mWebView.trigger(id, msg, isSuccess);
                    }
                });
            }
        }
    }

    /**
     * Same thread handling as the other triggerWeb methods, but sends a structured
     * WebCallbackBean.
     */
    private void triggerWebBean(final String id, final WebCallbackBean bean, final boolean isSuccess) {
        if (mWebView != null) {
            if (DifWorker.isInMainThread()) {
                mWebView.trigger(id, bean, isSuccess);
            } else {
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        mWebView.trigger(id, bean, isSuccess);
                    }
                });

            }
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // the gallery gives no data when cancelled
        if (requestCode == COMPRESS_REQUEST_CODE && resultCode == RESULT_CANCELED) {
            // mGalleryCallbackId is set only by onGalleryGo, so it is null if the gallery was
            // never opened.
            triggerWeb(mGalleryCallbackId, null, false);
        }
        // PageActivityResultHandler decodes the result and calls one of these methods with the
        // callback id of the request.
        PageActivityResultHandler.result(requestCode, resultCode, data, new PageActivityResultHandler.PageResultCallback() {
            @Override
            public void onCancel(String id) {
                triggerWeb(id, null, false);
            }

            @Override
            public void onPreviewEnd(String id) {
                triggerWeb(id, null, true);
            }

            @Override
            public void onCameraTaken(String id, List<BaseMedia> medias) {
                // Captured media are turned into JSON and returned as a successful result.
                String mediaJson = mPresenter.mediasToJSON(medias);
                triggerWeb(id, mediaJson, true);
            }

            @Override
            public void onMediaSelected(String id, ArrayList<BaseMedia> medias, boolean isCompress) {
                // Selected media are compressed first, and the result comes back later through
                // onBoxingResultCompressed.
                mPresenter.compressBoxingResult(mContext, id, medias, false);
            }
        });
    }

    /**
     * ==================================
     * ==============回调类===============
     * ==================================
     */


    /**
     * 微件获取回调
     */
    private class PluginCallback implements Plugins.PluginCallback {

        @Override
        public void callbackFail(String id, String e) {
            // Errors raised in the plugin layer go back with the message e and success false.
            triggerWeb(id, e, false);
        }

        @Override
        public void testGo(String id, String params) {
            // Unbundles a fixed iwop temp zip into the "app" bundle; params is not used.
            mPresenter.getBundleManager().unBundleFile(id, "iwop://temp/itask.zip", "app");
        }

        @Override
        public void chooseImage(String id, String params) {
            // Opens the camera-or-gallery selector. The web callback is answered from the camera,
            // the gallery or the dismiss listener.
            showWindow(id, params);
        }

        @Override
        public void getImageInfo(String id, String src, int width, int height) {
            mPresenter.getImageInfo(id, src, width, height);
        }

        @Override
        public void previewImage(String id, List<String> urls, String current) {
            mPresenter.getPreview(mContext, id, urls, current);
        }

        @Override
        public void showHikVision(String id, String address, int port, String username, String password) {
            mPresenter.showHikVision(mContext, id, address, port, username, password);
        }

        @Override
        public void uploadFile(String id, JSONObject params) {
            // A fresh ViewCallback receives upload progress in inProgress and the outcome in
            // onUploadSuccess or onUploadFailed.
            mPresenter.upLoad(id, params, new ViewCallback());
        }

        @Override
        public void saveFile(String id, String path) {
            mPresenter.saveFile(id, path);
        }

        @Override
        public void downloadFile(String id, String url) {
            // Download progress and outcome arrive in inDownloadProgress, onDownloadSuccess and
            // onDownLoadFailed.
            mPresenter.download(mContext, id, url, new ViewCallback());
        }

        @Override
        public void getSavedFileList(String id) {
            mPresenter.getSavedFiles(id);
        }

        @Override
        public void removeSavedFile(String id, String url) {
            mPresenter.getBundleManager().removeSavedFile(id, url);
        }

        @Override
        public void unBundleFile(String id, String filePath, String bundleName) {
            // Bundle, saved-file and file-info calls, including the digest algorithm choice, are
            // handed to the presenter's bundle manager with the callback id.
            mPresenter.getBundleManager().unBundleFile(id, filePath, bundleName);
        }

        @Override
        public void getBundleList(String id) {
            mPresenter.getBundleManager().getBundleList(id);
        }

        @Override
        public void removeBundle(String id, String bundlePath) {
            mPresenter.getBundleManager().removeBundle(id, bundlePath);
        }

        @Override
        public void getFileInfo(String id, String filePath, String digestAlgorithm, boolean isReturnContent) {
            mPresenter.getBundleManager().getFileInfo(id, filePath, digestAlgorithm, isReturnContent);
        }

        @Override
        public void getFileInfoInBundle(String id, String bundlePath, String filePath, String digestAlgorithm, boolean isReturnContent) {
            mPresenter.getBundleManager().getFileInfoInBundle(id, bundlePath, filePath, digestAlgorithm, isReturnContent);
        }

        @Override
        public void openDocument(String id, String filePath) {
            mPresenter.openDocument(mContext, id, filePath);
        }

        @Override
        public void saveImageToPhotosAlbum(String id, JSONObject params) {
            // Only filePath is read from params; optString gives an empty string when the key is
            // missing.
            mPresenter.saveImageToPhotosAlbum(mContext, id, params.optString("filePath"));
        }

        @Override
        public void request(String id, String url, String method, JSONObject header, String data) {
            mPresenter.buildRequest(id, url, method, header, data);
        }

        @Override
        public void addUploadTask(String id, String url, String data, JSONArray attachments) {
            // Upload-task queue calls are passed to the presenter with the callback id and task
            // ids as received.
            mPresenter.addUploadTask(id, url, data, attachments);
        }

        @Override
        public void getUploadTaskList(String id, int[] taskIds) {
            mPresenter.getUploadTaskList(id, taskIds);
        }

        @Override
        public void removeUploadTask(String id, int taskId) {
            mPresenter.removeUploadTask(id, taskId);
        }

        @Override
        public void stopUploadTask(String id, int taskId) {
            mPresenter.stopUploadTask(id, taskId);
        }

        @Override
        public void clearUploadTaskList(String id) {
            mPresenter.clearUploadTask(id);
        }

        @Override
        public void setStorage(String id, String key, String data) {
            mPresenter.setStorage(id, key, data);
        }

        @Override
        public void getStorage(String id, String key) {
            // Reads, info, removal and clearing use the database storage the presenter returns for
            // this id, while setStorage goes through the presenter itself.
            mPresenter.getDBStorage(id).getDataByKey(id, key);
        }

        @Override
        public void getStorageInfo(String id) {
            mPresenter.getDBStorage(id).getStorageInfo(id);
        }

        @Override
        public void removeStorage(String id, String key) {
            mPresenter.getDBStorage(id).deleteByKey(id, key);
        }

        @Override
        public void clearStorage(String id) {
            mPresenter.getDBStorage(id).deleteAllInCurrentApp(id);
        }

        @Override
        public void checkSession(String id) {
            mPresenter.checkSession(id);
        }

        @Override
        public void getUserInfo(String id) {
            mPresenter.getUserInfo(id);
        }

        @Override
        public void setTitle(String id, final String title) {
            // The title is set on the UI thread because plugin calls may arrive on another thread.
            // The web callback is answered with success right away, not after the title changes.
            runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    mTitleBar.setTitle(title);
                }
            });
            triggerWeb(id, null, true);
        }

        @Override
        public void navigateToHome(String id) {
            // Opens the home screen and reports success without waiting for it to appear.
            MainActivity.actionStartSingleStateOld(mContext, false, null);
            triggerWeb(id, null, true);
        }
    }

    /**
     * presenter接口回调
     */
    private class ViewCallback implements PageCheckPresenter.PageCheckViewCallback, PagePresenter.PageViewCallback,
            UploadHandler.OnUploadListener, PagePresenter.DownloadListener {
        @Override
        public void onTenantChecked(boolean isSuccess, boolean isGetApps) {
            // Either failure stops here with a toast and leaves the page unloaded. On success,
            // checkUrl is repeated with the same tenant id.
            if (!isSuccess) {
                toastGo("切换租户失败,请稍后重试");
                return;
            }
            if (!isGetApps) {
                toastGo("获取应用信息失败,请稍后重试");
                return;
            }
            mPageCheckPresenter.checkUrl(mContext, mUrl, mTenantIdToChange);
        }

        @Override
        public void onWebCheckSuccess() {
            Logger.i(1, "webCheck success");
            if (mPm != null) {
                // Shows the content area, then loads mUrl, which onUrlValidate may have replaced.
                mPm.setPageState(PageProgressManager.PAGE_STATE_SHOW_CONTENT);
            }
            loadWeb(mUrl);
        }

        @Override
        public void onWebCheckFailed() {
            // Leaves the page in the session-failure state, where the error click reruns loadData.
            toastGo("没有访问该应用的权限");
            if (mPm != null) {
                mPm.setPageState(PageProgressManager.PAGE_STATE_SESSION_FAILURE);
            }
        }

        @Override
        public void onUrlValidate(String url, String appId, String ssoUrl) {
            Logger.i(1, "urlValidate", url, appId, ssoUrl);
            // The validated URL replaces mUrl. A non-null appId overrides the current app, and if
            // none is set, "default" is used.
            mUrl = url;
            if (appId != null) {
                AppSettingManager.getInstance().setCurrentApp(appId);
            }
            if (AppSettingManager.getInstance().getCurrentApp() == null) {
                AppSettingManager.getInstance().setCurrentApp("default");
            }
            // mSSOUrl changes only for a non-null ssoUrl, but checkWeb receives the argument as
            // given, even null.
            if (ssoUrl != null) {
                mSSOUrl = ssoUrl;
            }
            if (mPm != null) {
                mPm.setPageState(PageProgressManager.PAGE_STATE_LOADING);
            }
            mPageCheckPresenter.checkWeb(ssoUrl);
        }

        @Override
        public void onUrlCheckFailure(String url, String msg) {
            // The failing URL is kept so a retry from the error state checks it again.
            mUrl = url;
            if (mPm != null) {
                mPm.setPageState(PageProgressManager.PAGE_STATE_INVALIDATE_URL);
            }
            toastGo("URL验证失败," + msg);
        }

        @Override
        public void triggerResult(String id, String msg, boolean isSuccess) {
            triggerWeb(id, msg, isSuccess);
        }

        @Override
        public void triggerResultBean(final String id, final WebCallbackBean callbackBean, final boolean isSuccess) {
            triggerWebBean(id, callbackBean, isSuccess);
        }

        @Override
        public void onBoxingResultCompressed(String callbackId, List<BaseMedia> medias) {
            // Compressed gallery media are returned to the page as JSON, the same form as camera
            // results.
            triggerWeb(callbackId, mPresenter.mediasToJSON(medias), true);
        }

        /**
         * 上传成功
         */
        @Override
        public void onUploadSuccess(String callbackId, String savedKeyJSON) {
            triggerWeb(callbackId, savedKeyJSON, true);
        }

        @Override
        public void onDownloadSuccess(String id, String res) {
            triggerWeb(id, res, true);
        }

        @Override
        public void onDownLoadFailed(String id, String errorCode, String errorDetails) {
            // Download failures pass their error code and details to the page through the error
            // variant of triggerWeb.
            triggerWeb(id, null, errorCode, errorDetails, false);
        }

        @Override
        public void inDownloadProgress(String id, float progress, long total) {
            // Progress goes straight to the web view, without the main-thread switch that
            // triggerWeb does.
            mWebView.triggerProgress(id, progress, total);
        }

        @Override
        public void inProgress(String id, float progress, long total) {
            mWebView.triggerProgress(id, progress, total);
        }

        @Override
        public void onUploadFailed(String callbackId, String errorCode, String errorTail) {
            // Upload failures pass their error code and tail text to the page as errorDetails.
            triggerWeb(callbackId, null, errorCode, errorTail, false);
        }

    }
}
