package com.dravibex.iwop.presenter;

import android.content.Context;
import android.text.TextUtils;

import com.generallibrary.okhttp.OkHttpUtils;
import com.generallibrary.okhttp.callback.FileCallBack;
import com.generallibrary.utils.Logger;
import com.dravibex.iwop.ApplicationIWOP;
import com.dravibex.iwop.db.SimpleResultBeanCallback;
import com.dravibex.iwop.general.AppSettingManager;
import com.dravibex.iwop.general.UserManager;
import com.dravibex.iwop.handler.AppPreCheckHandler;
import com.dravibex.iwop.handler.BundleManager;
import com.dravibex.iwop.handler.ResponseHandler;
import com.dravibex.iwop.models.AppsBean;
import com.dravibex.iwop.models.TenantBean;
import com.dravibex.iwop.models.WebCallbackBean;
import com.dravibex.iwop.net.ResponseCallback;
import com.dravibex.iwop.net.RetrofitManager;
import com.dravibex.iwop.net.api.LoginApi;
import com.dravibex.iwop.utils.CommonUtils;
import com.dravibex.iwop.utils.FileHandler;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;

import okhttp3.Call;
import okhttp3.ResponseBody;

import org.json.JSONObject;

/**
 * Home screen: the current tenant's app list, the notice, switching tenant, installing module
 * apps and checking an app before it opens. Tenant switching, the app list and the page checks
 * are handed to TenantSelectPresenter, AppPreCheckHandler and PageCheckPresenter.
 */
public class MainHomePresenter {

    private MainHomeViewCallback mViewCallback;
    private TenantSelectPresenter mTenantPresenter;
    /**
     * Module apps whose package is being downloaded, so a refresh does not start a second
     * download of the same app.
     */
    private Set<String> mDownloading = new HashSet<>();

    public MainHomePresenter(MainHomeViewCallback viewCallback) {
        mViewCallback = viewCallback;
        mTenantPresenter = TenantSelectPresenter.create(new TenantSelectPresenter.TenantViewCallback() {
            @Override
            public void onTenantListGet(List<TenantBean> list) {
            }

            @Override
            public void onTenantListGetFailed(String msg) {
            }

            @Override
            public void onTenantChanged(String name) {
                mViewCallback.onTenantChanged(name);
            }

            @Override
            public void onTenantChangeFailed(int code, String msg) {
                mViewCallback.onTenantChangeFailed(code, msg);
            }
        });
    }

    public void changeTenant(TenantBean tenantBean) {
        mTenantPresenter.changeTenant(tenantBean);
    }

    /**
     * Loads the current tenant's apps. When the server cannot give them, the list saved for the
     * tenant is shown instead.
     */
    public void getMethodList() {
        TenantBean tenant = getCurrentTenant();
        if (tenant == null) {
            mViewCallback.onDataFaile("当前没有租户");
            return;
        }
        new AppPreCheckHandler().getMethodList(tenant, new AppPreCheckHandler.AppCheckCallback() {
            @Override
            public void onTargetChecked(AppsBean appsBean) {
                List<AppsBean> list = AppSettingManager.getInstance().getAppList();
                if (list == null) {
                    mViewCallback.onDataFaile("获取应用列表失败");
                    return;
                }
                mViewCallback.onDataGet(list);
            }
        });
    }

    /**
     * Checks the session first (logging in again when it expired), then loads the apps. A tenant
     * picked by that login is reported through onReLogin.
     */
    public void getMethodListShake() {
        final int oldTenantId = UserManager.getInstance().getUser().mTenantId;
        HandShakeHandler.getInstance().handShakeWithLogin(new HandShakeHandler.shakeResultCallback() {
            @Override
            protected void onSuccess() {
                mViewCallback.onNetConnected();
                if (oldTenantId != UserManager.getInstance().getUser().mTenantId) {
                    TenantBean tenant = getCurrentTenant();
                    mViewCallback.onReLogin(tenant == null ? null : tenant.name);
                }
                getMethodList();
            }

            @Override
            protected void onCheckFailed(boolean isOffLine, boolean isNeedLogin) {
                if (isOffLine) {
                    mViewCallback.onOffline();
                } else if (isNeedLogin) {
                    mViewCallback.onSessionCheckFailed();
                } else {
                    mViewCallback.onDataFaile("获取应用列表失败");
                }
            }
        });
    }

    /**
     * The notice is {"title": .., "content": ..}; no title (or no answer) hides it.
     */
    public void getNotice() {
        RetrofitManager.getInstance().createReq(LoginApi.class)
                .getMaintenance()
                .enqueue(new ResponseCallback() {
                    @Override
                    public void onResponseToJSON(retrofit2.Call<ResponseBody> call, JSONObject bodyJo) {
                        String title = bodyJo.optString("title");
                        if (TextUtils.isEmpty(title)) {
                            mViewCallback.onNoticeGet(null, null);
                            return;
                        }
                        mViewCallback.onNoticeGet(title, bodyJo.optString("content"));
                    }

                    @Override
                    public void onDataError(retrofit2.Call<ResponseBody> call, int code, String body) {
                        Logger.i(1, "notice error:" + code);
                        mViewCallback.onNoticeGet(null, null);
                    }

                    @Override
                    public void onFailure(retrofit2.Call<ResponseBody> call, Throwable t) {
                        mViewCallback.onNoticeGet(null, null);
                    }
                });
    }

    /**
     * Installs the module app's package when the installed version is older than the bean's (or
     * the app is not installed): download, unzip into the app's folder, write its version file.
     */
    public void checkAppVersion(final AppsBean bean) {
        if (CommonUtils.checkVersionName(bean.mId, bean.mVersion) != -1) {
            return;
        }
        if (TextUtils.isEmpty(bean.mPackageUrl) || mDownloading.contains(bean.mId)) {
            return;
        }
        mDownloading.add(bean.mId);

        String url = bean.mPackageUrl;
        if (!url.startsWith("http")) {
            url = ApplicationIWOP.getInstance().getUrlBean().baseURL + url;
        }
        String path = FileHandler.getTempDownloadPath(ApplicationIWOP.getContext());
        OkHttpUtils.get()
                .url(url)
                .build()
                .execute(new FileCallBack(path, bean.mId + ".zip") {
                    /**
                     * Progress arrives on the main thread once the row is in the list.
                     */
                    @Override
                    public void inProgress(float progress, long total, int id) {
                        mViewCallback.onAppDownloadStart(bean.mId);
                    }

                    @Override
                    public void onError(Call call, Exception e, int id) {
                        Logger.i(1, "app download error:" + e.toString());
                        mDownloading.remove(bean.mId);
                        mViewCallback.onAppDownloadError(bean.mId, "下载应用失败");
                    }

                    @Override
                    public void onResponse(File response, int id) {
                        installApp(bean, response);
                    }
                });
    }

    private void installApp(final AppsBean bean, final File zipFile) {
        new BundleManager(new SimpleResultBeanCallback() {
            @Override
            public void onResult(String callbackId, WebCallbackBean result, boolean isSuccess) {
                mDownloading.remove(bean.mId);
                zipFile.delete();
                if (!isSuccess || !saveVersion(bean.mId, bean.mVersion)) {
                    mViewCallback.onAppDownloadError(bean.mId, "安装应用失败");
                    return;
                }
                mViewCallback.onAppDownloaded(bean.mId, "ver: " + bean.mVersion);
            }
        }).unBundleApp(FileHandler.fixPathToUrl(zipFile.getAbsolutePath()), bean.mId);
    }

    /**
     * Writes the version file that CommonUtils.getVersionName reads.
     */
    private boolean saveVersion(String appId, String version) {
        File file = new File(FileHandler.getAppsPath(ApplicationIWOP.getContext(), appId), "version");
        try (FileOutputStream out = new FileOutputStream(file)) {
            out.write(version.getBytes("UTF-8"));
            return true;
        } catch (IOException e) {
            e.printStackTrace();
            return false;
        }
    }

    /**
     * Before an app opens. A stand-alone app gets its launch parameters from the server
     * (onStandAloneAppGo). Any other app needs a live session (offline is let through for
     * installed apps), a valid address and its single sign-on (onNormalAppGo); a failure that
     * needs a login passes a null message, since the login prompt follows by event.
     */
    public void checkApp(final Context context, final AppsBean bean) {
        if ("standalone".equals(bean.mRunMode)) {
            getStandaloneData(bean);
            return;
        }
        HandShakeHandler.getInstance().handShakeWithLogin(new HandShakeHandler.shakeResultCallback() {
            @Override
            protected void onSuccess() {
                checkPage(context, bean);
            }

            @Override
            protected void onCheckFailed(boolean isOffLine, boolean isNeedLogin) {
                if (isNeedLogin) {
                    mViewCallback.onNormalAppGoFail(bean, null);
                } else if (isOffLine) {
                    checkPage(context, bean);
                } else {
                    mViewCallback.onNormalAppGoFail(bean, "打开应用失败,请稍后重试");
                }
            }
        });
    }

    /**
     * A module app's url is a path inside its package, so it is opened as "appId://path", which
     * PageCheckPresenter resolves to the installed files.
     */
    private void checkPage(Context context, final AppsBean bean) {
        String url = bean.url;
        if ("module".equals(bean.mRunMode) && !url.contains("://")) {
            url = bean.mId + "://" + url;
        }
        final String appUrl = url;
        final PageCheckPresenter[] holder = new PageCheckPresenter[1];
        holder[0] = PageCheckPresenter.create(new PageCheckPresenter.PageCheckViewCallback() {
            @Override
            public void onWebCheckSuccess() {
                mViewCallback.onNormalAppGo(bean, appUrl);
            }

            @Override
            public void onWebCheckFailed() {
                mViewCallback.onNormalAppGoFail(bean, "没有访问该应用的权限");
            }

            @Override
            public void onTenantChecked(boolean isSuccess, boolean isAppExist) {
            }

            @Override
            public void onUrlValidate(String url, String appId, String ssoUrl) {
                holder[0].checkWeb(ssoUrl != null ? ssoUrl : bean.mSsoUrl);
            }

            @Override
            public void onUrlCheckFailure(String url, String errMsg) {
                mViewCallback.onNormalAppGoFail(bean, errMsg);
            }
        });
        holder[0].checkUrl(context, appUrl, -1);
    }

    /**
     * The answer is a JSON object whose entries become the launch query.
     */
    private void getStandaloneData(final AppsBean bean) {
        RetrofitManager.getInstance().createReq(LoginApi.class)
                .getStandaloneData(bean.mId)
                .enqueue(new ResponseCallback() {
                    @Override
                    public void onResponseToJSON(retrofit2.Call<ResponseBody> call, JSONObject bodyJo) {
                        Map<String, String> query = new HashMap<>();
                        Iterator<String> keys = bodyJo.keys();
                        while (keys.hasNext()) {
                            String key = keys.next();
                            query.put(key, bodyJo.optString(key));
                        }
                        mViewCallback.onStandAloneAppGo(bean, query);
                    }

                    @Override
                    public void onDataError(retrofit2.Call<ResponseBody> call, int code, String body) {
                        String msg = ResponseHandler.getErrorDescription(body);
                        mViewCallback.onAppQueryFailed(msg == null ? "获取应用信息失败" : msg);
                    }

                    @Override
                    public void onFailure(retrofit2.Call<ResponseBody> call, Throwable t) {
                        mViewCallback.onAppQueryFailed("网络不畅,请稍后重试");
                    }
                });
    }

    /**
     * The user's tenant in the saved tenant list, or null.
     */
    private TenantBean getCurrentTenant() {
        int tenantId = UserManager.getInstance().getUser().mTenantId;
        for (TenantBean tenant : AppSettingManager.getInstance().getTenantList(ApplicationIWOP.getContext())) {
            if (tenant.id == tenantId) {
                return tenant;
            }
        }
        return null;
    }

    public interface MainHomeViewCallback {
        void onDataGet(List<AppsBean> list);

        void onDataFaile(String msg);

        /**
         * The session check of a refresh succeeded.
         */
        void onNetConnected();

        /**
         * The server could not be reached; the saved app list is shown.
         */
        void onOffline();

        /**
         * The session expired and could not be renewed.
         */
        void onSessionCheckFailed();

        /**
         * The login that renewed the session picked another tenant.
         */
        void onReLogin(String tenantName);

        void onAppDownloadStart(String appId);

        void onAppDownloadError(String appId, String msg);

        /**
         * version is the text for the app's version line.
         */
        void onAppDownloaded(String appId, String version);

        void onAppQueryFailed(String msg);

        void onStandAloneAppGo(AppsBean appsBean, Map<String, String> query);

        void onNormalAppGo(AppsBean bean, String url);

        void onNormalAppGoFail(AppsBean bean, String msg);

        /**
         * A null title means there is no notice.
         */
        void onNoticeGet(String title, String content);

        void onTenantChanged(String name);

        void onTenantChangeFailed(int status, String msg);
    }
}
