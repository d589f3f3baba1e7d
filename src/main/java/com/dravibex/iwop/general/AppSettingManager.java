package com.dravibex.iwop.general;

import android.content.Context;
import android.content.SharedPreferences;

import com.generallibrary.utils.Logger;
import com.dravibex.iwop.ApplicationIWOP;
import com.dravibex.iwop.models.AppsBean;
import com.dravibex.iwop.models.TenantBean;
import com.dravibex.iwop.models.UrlBean;
import com.dravibex.iwop.net.RetrofitManager;

import java.util.ArrayList;
import java.util.List;

import org.greenrobot.eventbus.EventBus;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * The app-wide settings: the server addresses, the tenant list, the apps of each tenant, the app
 * open now, the time of the last update notice and the notification dot. Lists are kept as JSON
 * text in the same preferences file as the account (UserManager's).
 */
public class AppSettingManager {
    private static AppSettingManager mInstance;

    private static final String SP_ACCOUNT_INFO = "account_info";

    private static final String KEY_TENANT_LIST = "tenant_list";
    /**
     * A JSON object: tenant id to the array of that tenant's apps.
     */
    private static final String KEY_APP_LIST = "app_list";
    private static final String KEY_UPDATE_NOTICE_TIME = "update_notice_time";
    private static final String KEY_NOTIFY_DOT = "notify_dot_show";

    private SharedPreferences mSp;
    private UrlBean mUrlBean;
    private String mCurrentAppId;

    public static synchronized AppSettingManager getInstance() {
        if (mInstance == null) {
            mInstance = new AppSettingManager();
        }
        return mInstance;
    }

    private AppSettingManager() {
        mSp = ApplicationIWOP.getContext().getSharedPreferences(SP_ACCOUNT_INFO, Context.MODE_PRIVATE);
    }

    /**
     * Reads the addresses again from the global preference (private cloud or default server) and
     * points the requests at the new base url.
     */
    public void updateUrls() {
        mUrlBean = new UrlBean();
        mUrlBean.initUrl();
        Logger.i(1, "urls:" + mUrlBean.toString());
        RetrofitManager.getInstance().updateBaseUrl(mUrlBean.baseURL_SERPARATOR);
    }

    public UrlBean getUrlInfo() {
        if (mUrlBean == null) {
            mUrlBean = new UrlBean();
            mUrlBean.initUrl();
        }
        return mUrlBean;
    }

    /**
     * The base url without a trailing slash, e.g. "http://portal.example".
     */
    public String getValidUrlMain() {
        String url = getUrlInfo().baseURL;
        if (url.endsWith("/")) {
            url = url.substring(0, url.length() - 1);
        }
        return url;
    }

    // ================================ 租户 ================================

    /**
     * The saved tenants; an empty list when none are saved.
     */
    public List<TenantBean> getTenantList(Context context) {
        List<TenantBean> list = new ArrayList<>();
        String str = context.getSharedPreferences(SP_ACCOUNT_INFO, Context.MODE_PRIVATE).getString(KEY_TENANT_LIST, null);
        if (str == null) {
            return list;
        }
        try {
            JSONArray array = new JSONArray(str);
            for (int i = 0; i < array.length(); i++) {
                list.add(new TenantBean(array.getJSONObject(i)));
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }
        return list;
    }

    public void saveTenantList(List<TenantBean> list) {
        JSONArray array = new JSONArray();
        for (TenantBean tenant : list) {
            array.put(tenant.toJSONObject());
        }
        mSp.edit().putString(KEY_TENANT_LIST, array.toString()).apply();
    }

    // ================================ 应用 ================================

    /**
     * Saves the apps as those of the current user's tenant.
     */
    public void saveApps(List<AppsBean> apps) {
        int tenantId = UserManager.getInstance().getUser().mTenantId;
        JSONArray array = new JSONArray();
        for (AppsBean app : apps) {
            array.put(app.toJSONObject());
        }
        JSONObject all = loadAppMap();
        try {
            all.put(String.valueOf(tenantId), array);
        } catch (JSONException e) {
            e.printStackTrace();
        }
        mSp.edit().putString(KEY_APP_LIST, all.toString()).apply();
    }

    /**
     * The apps of the current user's tenant; null when none are saved for it.
     */
    public List<AppsBean> getAppList() {
        return getAppList(UserManager.getInstance().getUser().mTenantId);
    }

    /**
     * The apps saved for the tenant; null when none are saved for it.
     */
    public List<AppsBean> getAppList(int tenantId) {
        JSONArray array = loadAppMap().optJSONArray(String.valueOf(tenantId));
        if (array == null) {
            return null;
        }
        List<AppsBean> list = new ArrayList<>();
        for (int i = 0; i < array.length(); i++) {
            JSONObject jo = array.optJSONObject(i);
            if (jo != null) {
                list.add(new AppsBean(jo));
            }
        }
        return list;
    }

    public void clearApps() {
        mSp.edit().remove(KEY_APP_LIST).apply();
    }

    private JSONObject loadAppMap() {
        String str = mSp.getString(KEY_APP_LIST, null);
        if (str != null) {
            try {
                return new JSONObject(str);
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }
        return new JSONObject();
    }

    /**
     * Sets the id of the app open now; null when none is open.
     */
    public void setCurrentApp(String appId) {
        mCurrentAppId = appId;
    }

    public String getCurrentAppId() {
        return mCurrentAppId;
    }

    /**
     * The app open now, as saved for the current tenant. An id that is not among the saved apps
     * (such as "default") gives a bean holding only that id; no app open gives null.
     */
    public AppsBean getCurrentApp() {
        if (mCurrentAppId == null) {
            return null;
        }
        List<AppsBean> list = getAppList();
        if (list != null) {
            for (AppsBean app : list) {
                if (mCurrentAppId.equals(app.mId)) {
                    return app;
                }
            }
        }
        AppsBean app = new AppsBean();
        app.mId = mCurrentAppId;
        return app;
    }

    // ================================ 其他 ================================

    public void saveUpdateNoticeTime(long time) {
        mSp.edit().putLong(KEY_UPDATE_NOTICE_TIME, time).apply();
    }

    /**
     * 0 when no update notice was shown yet.
     */
    public long getLastUpdateNoticeTime() {
        return mSp.getLong(KEY_UPDATE_NOTICE_TIME, 0);
    }

    /**
     * Saves whether the notification dot shows, and asks the main screen to check its dot again
     * (event 13).
     */
    public void setNotifyDotShow(boolean isShow) {
        mSp.edit().putBoolean(KEY_NOTIFY_DOT, isShow).apply();
        EventBus.getDefault().post(new EventMsgSimple(13));
    }
}
