package com.dravibex.iwop.presenter;

import android.content.Context;

import com.generallibrary.utils.Logger;
import com.dravibex.iwop.ApplicationIWOP;
import com.dravibex.iwop.general.AppSettingManager;
import com.dravibex.iwop.general.UserManager;
import com.dravibex.iwop.handler.ResponseHandler;
import com.dravibex.iwop.handler.error.SsoException;
import com.dravibex.iwop.handler.rxJava.RxSchedulersHelper;
import com.dravibex.iwop.models.AppsBean;
import com.dravibex.iwop.net.ResHelper;
import com.dravibex.iwop.net.RetrofitManager;
import com.dravibex.iwop.net.SimpleWebObserver;
import com.dravibex.iwop.net.api.LoginApiObser;
import com.dravibex.iwop.utils.FileHandler;
import com.dravibex.iwop.utils.JsonArrayParser;

import io.reactivex.Observable;
import io.reactivex.ObservableSource;
import io.reactivex.functions.Function;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

import okhttp3.RequestBody;
import okhttp3.ResponseBody;

import org.json.JSONObject;

public class PageCheckPresenter {

    public static PageCheckPresenter create(PageCheckViewCallback viewCallback) {
        return new PageCheckPresenter(viewCallback);
    }

    public interface PageCheckViewCallback {
        void onWebCheckSuccess();

        void onWebCheckFailed();

        void onTenantChecked(boolean isSuccess, boolean isAppExist);

        void onUrlValidate(String url, String appId, String ssoUrl);

        void onUrlCheckFailure(String url, String errMsg);
    }

    private PageCheckViewCallback mViewCallback;

    private PageCheckPresenter(PageCheckViewCallback viewCallback) {
        mViewCallback = viewCallback;
    }

    /**
     * Any emitted value counts as success; the error handler decides the rest.
     */
    public void checkWeb(String url) {
        HandShakeHandler.getInstance().getSSOOb(url)
                .subscribe(new SimpleWebObserver<Object>() {
                    @Override
                    public void onNext(Object result) {
                        mViewCallback.onWebCheckSuccess();
                    }

                    @Override
                    public void onError(int code, String errorBody, Throwable e) {
                        Logger.i(1, "error", code, errorBody);
                        // An SsoException marked offline is still reported as success, so being
                        // offline does not block the page; any other error fails the check.
                        if (e instanceof SsoException) {
                            boolean isNetError = ((SsoException) e).isOffLine;
                            if (!isNetError) {
                                mViewCallback.onWebCheckFailed();
                                return;
                            } else {
                                mViewCallback.onWebCheckSuccess();
                                return;
                            }
                        }
                        mViewCallback.onWebCheckFailed();
                    }

                    // Left empty, so this path sends no callback to the view.
                    @Override
                    protected void onNetError(int code, Throwable throwable) {

                    }
                });
    }

    /**
     * True only for a non-negative id that differs from the current user's, e.g. current 5 and id
     * 7 give true, while id -1 or 5 give false.
     */
    private boolean isNeedCheckoutTenant(int tenantId) {
        if (tenantId < 0 || tenantId == UserManager.getInstance().getUser().mTenantId) {
            return false;
        } else {
            return true;
        }
    }

    /**
     * Builds a body of {"tenantId": id} and returns the switch request unsubscribed; nothing is
     * sent until the caller subscribes.
     */
    public Observable<ResponseBody> checkoutTenantOb(int tenantId) {
        RequestBody body = ResHelper.create().put("tenantId", tenantId).requestBody();
        return RetrofitManager.getInstance()
                .createReq(LoginApiObser.class)
                .changeTenants2(body)
                .compose(RxSchedulersHelper.responseThread());
    }

    public void checkoutTenant(final int tenantId) {
        // 握手后切换租户，再重新获取应用列表
        HandShakeHandler.getInstance()
                .handObMap()
                .compose(RxSchedulersHelper.io_main())
                .map(new Function<HandShakeHandler.ResultHolder, Object>() {
                    @Override
                    public Object apply(HandShakeHandler.ResultHolder resultHolder) throws Exception {
                        Logger.i(1, "cc hand", resultHolder.isOffLine, resultHolder.isNeedLogin);
                        // A handshake that needs login ends the chain with an error here, so the
                        // tenant switch and app fetch are never sent.
                        if (resultHolder.isNeedLogin) {
                            resultHolder.throwError();
                        }
                        return resultHolder;
                    }
                })
                .flatMap(new Function<Object, ObservableSource<ResponseBody>>() {
                    @Override
                    public ObservableSource<ResponseBody> apply(Object o) throws Exception {
                        Logger.i(1, "cc tenant");
                        RequestBody body = ResHelper.create().put("tenantId", tenantId).requestBody();
                        return RetrofitManager.getInstance()
                                .createReq(LoginApiObser.class)
                                .changeTenants2(body)
                                .compose(RxSchedulersHelper.responseThread());
                    }
                })
                .map(new Function<ResponseBody, Boolean>() {
                    @Override
                    public Boolean apply(ResponseBody responseBody) throws Exception {
                        Logger.i(1, "cc tenant true");
                        return true;
                    }
                })
                .flatMap(new Function<Boolean, ObservableSource<ResponseBody>>() {
                    @Override
                    public ObservableSource<ResponseBody> apply(Boolean o) throws Exception {
                        Logger.i(1, "cc flat apps ");
                        return RetrofitManager.getInstance()
                                .createReq(LoginApiObser.class)
                                .getApps()
                                .compose(RxSchedulersHelper.responseThread());
                    }
                })
                .map(new Function<ResponseBody, List<AppsBean>>() {
                    @Override
                    public List<AppsBean> apply(ResponseBody responseBody) throws Exception {
                        JSONObject j = ResponseHandler.getResponseJSON(responseBody);
                        List<AppsBean> list = new JsonArrayParser<AppsBean>(j.optJSONArray("data"))
                                .parseToObjects(new JsonArrayParser.JsonObjectParseIt<AppsBean>() {
                                    @Override
                                    public AppsBean parseJsonObject(JSONObject jb) {
                                        return new AppsBean(jb);
                                    }
                                });
                        // An empty or missing server list falls back to the saved apps, and then
                        // to an empty list, so onNext never gets null.
                        if (list == null || list.isEmpty()) {
                            list = AppSettingManager.getInstance().getAppList();
                        }
                        if (list == null) {
                            list = new ArrayList<>();
                        }
                        Logger.i(1, "cc apps:" + j.toString());
                        return list;
                    }
                })
                .subscribe(new SimpleWebObserver<List<AppsBean>>() {
                    @Override
                    public void onNext(List<AppsBean> t) {
                        Logger.i(1, "cc next", t.toString());
                        // The tenant id is stored only once the app list has arrived, together
                        // with that list.
                        UserManager.getInstance().update().tenantId(tenantId).apply();
                        AppSettingManager.getInstance().saveApps(t);
                        mViewCallback.onTenantChecked(true, !t.isEmpty());
                    }

                    @Override
                    public void onError(int code, String errorBody, Throwable e) {
                        Logger.i(1, "cc error", code, errorBody, e.toString());
                        mViewCallback.onTenantChecked(false, false);
                    }

                    @Override
                    protected void onNetError(int code, Throwable throwable) {
                        Logger.i(1, "cc onNetError");
                        // On a network failure the tenant id is still stored and success reported,
                        // with app presence judged from the saved list alone.
                        UserManager.getInstance().update().tenantId(tenantId).apply();
                        List<AppsBean> list = AppSettingManager.getInstance().getAppList();
                        boolean isAppListExist = false;
                        if (list != null && !list.isEmpty()) {
                            isAppListExist = true;
                        }
                        mViewCallback.onTenantChecked(true, isAppListExist);
                    }
                });
    }

    /**
     * 解析待加载的URL是否可加载以及加载方法
     *
     * @param context  用于获取文件加载的地址
     * @param coreUrl  待处理的链接地址
     * @param tenantId 租户ID，小于等于0时取当前用户的租户
     */
    public void checkUrl(Context context, String coreUrl, int tenantId) {
        // These are plain prefix tests: "https" matches "http", and any string starting with
        // "file" is passed on unchanged with no app id or SSO URL.
        if (coreUrl.startsWith("file")) {
            mViewCallback.onUrlValidate(coreUrl, null, null);
            return;
        }
        if (coreUrl.startsWith("http")) {
            mViewCallback.onUrlValidate(coreUrl, null, null);
            return;
        }

        /**
         * 都不含://说明不是本地文件，也不是应用地址
         * 此时认为是iWOP内部地址
         */
        if (!coreUrl.contains("://")) {
            // Without "://" the value is a path on the base server, e.g. "news/list" becomes
            // baseURL + "/news/list".
            String url = coreUrl;
            if (!coreUrl.startsWith("/")) {
                url = "/" + url;
            }
            url = ApplicationIWOP.getInstance().getUrlBean().baseURL + url;
            mViewCallback.onUrlValidate(url, null, null);
            return;
        }
        int i = coreUrl.indexOf("://");
        String appId = coreUrl.substring(0, i);

        String path = coreUrl.substring(i + 3, coreUrl.length());

        if (tenantId <= 0) {
            tenantId = UserManager.getInstance().getUser().mTenantId;
        }
        AppsBean apps = null;
        // Looks up the app by id in the saved list and takes the first match; no saved list or no
        // match means the user cannot open it.
        List<AppsBean> appList = AppSettingManager.getInstance().getAppList();
        if (appList != null) {
            for (AppsBean bean : appList) {
                if (appId.equals(bean.mId)) {
                    apps = bean;
                    break;
                }
            }
        }
        if (apps == null) {
            mViewCallback.onUrlCheckFailure(coreUrl, "对不起,您没有此应用权限");
            return;
        }
        // Apps not in "module" mode load from the server with the path appended as is, query and
        // fragment kept.
        if (!apps.mRunMode.equals("module")) {
            String url = ApplicationIWOP.getInstance().getUrlBean().baseURL_SERPARATOR + path;
            mViewCallback.onUrlValidate(url, appId, apps.mSsoUrl);
        } else {
            String mainPath = FileHandler.getAppsPath(context, appId);
            if (path.contains("#")) {
                path = path.substring(0, path.indexOf("#"));
            }
            if (path.contains("?")) {
                path = path.substring(0, path.indexOf("?"));
            }
            String preFix = "file://";
            String prePath = preFix + mainPath + File.separator + path;
            Logger.i(1, "prePath:" + prePath);
            // Only the app folder is checked for existence, not the target file, so a missing page
            // inside a downloaded app still validates.
            File file = new File(mainPath);
            if (file.exists()) {
                mViewCallback.onUrlValidate(prePath, appId, apps.mSsoUrl);
            } else {
                mViewCallback.onUrlCheckFailure(prePath, "应用没有下载");
            }
        }
    }

}
