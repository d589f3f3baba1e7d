/*
 * Loads the tenants a user can switch to, and switches the active tenant. Every outcome is
 * reported through TenantViewCallback. The list comes either from the tenant list stored in
 * AppSettingManager or from the server through LoginApi; in the server case, the "data" array of
 * the JSON reply is turned into TenantBean objects. A switch posts the tenant id, the tenant name
 * and the first product id. The stored user's tenant id is updated in the success callback, before
 * the view is told. Server calls use Retrofit's enqueue, so their results arrive after the calling
 * method has returned.
 */
package com.dravibex.iwop.presenter;

import android.content.Context;

import com.generallibrary.utils.Logger;
import com.dravibex.iwop.general.AppSettingManager;
import com.dravibex.iwop.general.UserManager;
import com.dravibex.iwop.handler.ResponseHandler;
import com.dravibex.iwop.models.TenantBean;
import com.dravibex.iwop.net.ResHelper;
import com.dravibex.iwop.net.ResponseCallback;
import com.dravibex.iwop.net.RetrofitManager;
import com.dravibex.iwop.net.StatusCallback;
import com.dravibex.iwop.net.api.LoginApi;
import com.dravibex.iwop.utils.JsonArrayParser;

import java.util.ArrayList;
import java.util.List;

import okhttp3.Cookie;
import okhttp3.RequestBody;
import okhttp3.ResponseBody;

import org.json.JSONArray;
import org.json.JSONObject;

import retrofit2.Call;
import retrofit2.Response;

public class TenantSelectPresenter {

    /**
     * Receives every result. It is set once in the constructor and is never checked for null, so a
     * null callback fails when the first result is delivered.
     */
    private TenantViewCallback mViewCallback;

    /**
     * The list methods report through the first two methods and changeTenant reports through the
     * last two.
     */
    public interface TenantViewCallback{
        void onTenantListGet(List<TenantBean> list);

        void onTenantListGetFailed(String msg);

        void onTenantChanged(String name);

        void onTenantChangeFailed(int code,String msg);

    }
    public TenantSelectPresenter(TenantViewCallback viewCallback) {
        mViewCallback = viewCallback;
    }

    public static TenantSelectPresenter create(TenantViewCallback callback) {
        return new TenantSelectPresenter(callback);
    }

    /**
     * Synchronous local variant: the callback fires before this method returns. Its entries are
     * copied into a new list, so the view gets a separate list, although the TenantBean objects
     * themselves are shared.
     */
    public void getTenantsList(Context context){
        List<TenantBean> destList = new ArrayList<>();
        List<TenantBean> tenantList = AppSettingManager.getInstance().getTenantList(context);
        for (TenantBean bean : tenantList) {
            destList.add(bean);
        }
        mViewCallback.onTenantListGet(destList);
    }

    /**
     * Remote variant of the list request; the result arrives later, on Retrofit's callback.
     */
    public void getTenantsList(){
        RetrofitManager.getInstance().createReq(LoginApi.class)
                .getTenants()
                .enqueue(new ResponseCallback() {
                    @Override
                    public void onResponseToJSON(Call<ResponseBody> call, JSONObject response) {

                        Logger.i(1,"onRes:"+response.toString());
                        // Tenants are read from the "data" array of the reply, and each element is
                        // wrapped by TenantBean's JSONObject constructor.
                        JSONArray jsonArray = response.optJSONArray("data");
                        List<TenantBean> list = new JsonArrayParser<TenantBean>(jsonArray).parseToObjects(new JsonArrayParser.JsonObjectParseIt<TenantBean>() {
                            @Override
                            public TenantBean parseJsonObject(JSONObject jb) {
                                return new TenantBean(jb);
                            }
                        });
                        mViewCallback.onTenantListGet(list);
                    }

                    @Override
                    public void onDataError(Call<ResponseBody> call, int backCode, String msg) {
                        // Errors reported by the server are turned into readable text by
                        // ResponseHandler. Transport failures below pass an empty string instead,
                        // so the view must supply its own text in that case.
                        mViewCallback.onTenantListGetFailed(ResponseHandler.getErrorDescription(msg));
                    }

                    @Override
                    public void onFailure(Call<ResponseBody> call, Throwable t) {
                        Logger.i(1,"onFailure");
                        mViewCallback.onTenantListGetFailed("");
                    }
                });
    }

    /**
     * Precondition: tenantBean.products must hold at least one entry, because the first product's
     * id is sent. An empty list throws IndexOutOfBoundsException before any request is made. The
     * parameter is final so that the anonymous callback can read it.
     */
    public void changeTenant(final TenantBean tenantBean){
        Logger.i(1,"tenant:"+tenantBean.toString());

        RequestBody body = ResHelper.create()
                .put("tenantId", tenantBean.id)
                .put("tenantName", tenantBean.name)
                .put("productId", tenantBean.products.get(0).productId)
                .requestBody();
        RetrofitManager.getInstance().createReq(LoginApi.class)
                .changeTenants2(body)
                .enqueue(new StatusCallback() {
                    @Override
                    public void onResponseStatus200(Call<ResponseBody> call, retrofit2.Response<ResponseBody> response) {
                        Logger.i(1,"更改成功");
                        // The local user record is changed only in the success callback, so a
                        // failed switch leaves the stored tenant id as it was.
                        UserManager.getInstance().update()
                                .tenantId(tenantBean.id)
                                .apply();

                        // The Set-Cookie headers of the reply are parsed against the request URL
                        // and logged.
                        List<Cookie> cookies = Cookie.parseAll(call.request().url(), response.headers());
                        Logger.i(1,"coo:"+cookies.toString());

                        mViewCallback.onTenantChanged(tenantBean.name);

                    }

                    @Override
                    public void onResponseError(Call<ResponseBody> call, int res, Response<ResponseBody> response) {
                        // HTTP errors and transport failures both report code -1 with an empty
                        // message, so the view cannot tell them apart.
                        mViewCallback.onTenantChangeFailed(-1,"");
                    }

                    @Override
                    public void onFailure(Call<ResponseBody> call, Throwable t) {
                        mViewCallback.onTenantChangeFailed(-1,"");
                    }
                });
    }

}
