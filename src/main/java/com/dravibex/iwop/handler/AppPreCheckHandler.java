/*
 * Finds the app entry with id "app-iworksite-mobile" for a tenant and reports it through a
 * callback. getMethodList fetches the app list from the server through LoginApi, saves the parsed
 * list with AppSettingManager, and hands it to checkMethodList. On a data error or a network
 * failure it hands over null instead. checkMethodList then falls back to the list cached for the
 * tenant's id, so every path ends in one onTargetChecked call, carrying the matching bean or null.
 */
package com.dravibex.iwop.handler;

import com.generallibrary.utils.Logger;
import com.dravibex.iwop.general.AppSettingManager;
import com.dravibex.iwop.models.AppsBean;
import com.dravibex.iwop.models.TenantBean;
import com.dravibex.iwop.net.ResponseCallback;
import com.dravibex.iwop.net.RetrofitManager;
import com.dravibex.iwop.net.api.LoginApi;
import com.dravibex.iwop.utils.JsonArrayParser;

import java.util.List;

import okhttp3.ResponseBody;

import org.json.JSONObject;

import retrofit2.Call;

public class AppPreCheckHandler {

    /**
     * Receives the matching AppsBean, or null when neither the fresh list nor the cached list
     * contains it.
     */
    public interface AppCheckCallback {
        void onTargetChecked(AppsBean appsBean);
    }

    public void getMethodList(final TenantBean tenantBean, final AppCheckCallback callback) {
        RetrofitManager.getInstance().createReq(LoginApi.class).getApps().enqueue(new ResponseCallback() {
            @Override
            public void onResponseToJSON(Call<ResponseBody> call, JSONObject response) {
                Logger.i(1, "response:" + response.toString());
                List<AppsBean> appsBeans = new JsonArrayParser<>(response.optJSONArray("data")).parseToObjects(new JsonArrayParser.JsonObjectParseIt<AppsBean>() {
                    @Override
                    public AppsBean parseJsonObject(JSONObject jb) {
                        return new AppsBean(jb);
                    }
                });
                AppSettingManager.getInstance().saveApps(appsBeans);
                checkMethodList(appsBeans, tenantBean, callback);
            }

            @Override
            public void onDataError(Call<ResponseBody> call, int errorCode, String errDescribe) {
                Logger.i(1, "dataError:" + errorCode + "," + errDescribe);
                // Passing null makes checkMethodList use the cached list rather than give up at
                // once; the failure path below does the same.
                checkMethodList(null, tenantBean, callback);
            }

            @Override
            public void onFailure(Call<ResponseBody> call, Throwable t) {
                checkMethodList(null, tenantBean, callback);
            }
        });
    }

    private void checkMethodList(List<AppsBean> appsBeans, TenantBean tenantBean, AppCheckCallback callback) {
        // A null list is the signal to read the cache for this tenant's id.
        if(appsBeans == null) {
            appsBeans = AppSettingManager.getInstance().getAppList(tenantBean.id);
        }
        // Still null means there is no cached list either, so no match is reported.
        if(appsBeans == null) {
            callback.onTargetChecked(null);
            return;
        }
        for(AppsBean bean : appsBeans) {
            // The first bean whose mId matches wins. mId must be non-null here, because equals is
            // called on it.
            if(bean.mId.equals("app-iworksite-mobile")) {
                callback.onTargetChecked(bean);
                return;
            }
        }
        callback.onTargetChecked(null);
    }
}
