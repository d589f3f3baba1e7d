/*
 * Binds and unbinds a WeChat account for the user and reports each outcome to an AuthViewCallback.
 * Binding runs in two steps: the platform authorization is fetched through PlatformAuthHandler,
 * its result map is serialized to JSON, and that JSON is posted to the bind endpoint, whose reply
 * is parsed into a user id, head image url and bind list. Unbinding calls the unbind endpoint and,
 * on a status-200 reply with a body, reports success and drops the locally held WeChat
 * authorization. Network failures report a fixed network-error message.
 */
package com.dravibex.iwop.presenter;

import cn.sharesdk.framework.Platform;
import cn.sharesdk.framework.PlatformActionListener;
import cn.sharesdk.wechat.friends.Wechat;

import com.generallibrary.utils.Logger;
import com.google.gson.Gson;
import com.dravibex.iwop.handler.PlatformAuthHandler;
import com.dravibex.iwop.handler.ResponseHandler;
import com.dravibex.iwop.models.UserBean;
import com.dravibex.iwop.net.ResponseCallback;
import com.dravibex.iwop.net.RetrofitManager;
import com.dravibex.iwop.net.StatusCallback;
import com.dravibex.iwop.net.api.LoginApi;

import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

import okhttp3.MediaType;
import okhttp3.RequestBody;
import okhttp3.ResponseBody;

import org.json.JSONArray;
import org.json.JSONObject;

import retrofit2.Call;
import retrofit2.Response;

public class AuthPresenter {
    /**
     * View-side receiver; each bind or unbind attempt ends in at most one of these calls, and a
     * cancelled authorization ends in none.
     */
    public interface AuthViewCallback {
        void onBindSuccess(String provider, String id, String imgUrl, List<UserBean.BindInfo> bindInfos);

        void onBindFail(String err);

        void onUnBindSuccess(String provider, String data);

        void onUnBindFail(String err);
    }

    private final AuthViewCallback mViewCallback;

    /**
     * The only way to get an instance, since the constructor is private.
     */
    public static AuthPresenter create(AuthViewCallback callback) {
        return new AuthPresenter(callback);
    }

    private AuthPresenter(AuthViewCallback callback) {
        mViewCallback = callback;
    }


    /**
     * Step one of binding: a successful authorization is serialized with Gson and handed to
     * bindWxAccount(String), while a cancel only logs and tells the view nothing.
     */
    public void bindWxAccount() {
        PlatformAuthHandler.getAccount(Wechat.NAME, new PlatformActionListener() {
            @Override
            public void onComplete(Platform platform, int i, HashMap<String, Object> hashMap) {
                String wxData = new Gson().toJson(hashMap);
                bindWxAccount(wxData);
            }

            @Override
            public void onError(Platform platform, int i, Throwable throwable) {
                String err = "获取微信授权失败:" + throwable.toString();
                // When the WeChat client is not valid, an install prompt replaces the raw error
                // text.
                if (!platform.isClientValid()) {
                    err = "请先安装微信";
                }
                mViewCallback.onBindFail(err);
            }

            @Override
            public void onCancel(Platform platform, int i) {
                Logger.i(3331);
            }
        });
    }

    public void bindWxAccount(String wxData) {
        // wxData is posted unchanged as a UTF-8 JSON body.
        RequestBody body = RequestBody.create(MediaType.parse("application/json; charset=utf-8"), wxData);
        RetrofitManager.getInstance().createReq(LoginApi.class).bindWechatAccount(body).enqueue(new ResponseCallback() {
            @Override
            public void onResponseToJSON(Call<ResponseBody> call, JSONObject jsonObject) {
                Logger.i(1, "res:" + jsonObject.toString());
                String id = jsonObject.optString("userId");
                String imgUrl = jsonObject.optString("headImageUrl");
                JSONArray bindInfosJA = jsonObject.optJSONArray("bindInfos");
                // bindInfos stays null when the reply has no bindInfos array, and is an empty list
                // for an empty array.
                List<UserBean.BindInfo> bindInfos = null;
                if (bindInfosJA != null) {
                    bindInfos = new ArrayList<>();
                    for (int i = 0; i < bindInfosJA.length(); i++) {
                        bindInfos.add(new UserBean.BindInfo(bindInfosJA.optJSONObject(i)));
                    }
                }
                // The provider is reported as the fixed string wechat.
                mViewCallback.onBindSuccess("wechat", id, imgUrl, bindInfos);
            }

            @Override
            public void onDataError(Call<ResponseBody> call, int code, String body) {
                // The failure text comes from the error body rather than the status code.
                mViewCallback.onBindFail(ResponseHandler.getErrorDescription(body));
            }

            @Override
            public void onFailure(Call<ResponseBody> call, Throwable throwable) {
                mViewCallback.onBindFail("网络错误");
            }
        });
    }

    public void invalidateUserInfo(String id, boolean isWxBind) {

    }

    public void unBindWx() {
        // Success requires a status-200 reply; other statuses go to onResponseError and transport
        // failures to onFailure.
        RetrofitManager.getInstance().createReq(LoginApi.class).unbindWechatAccount().enqueue(new StatusCallback() {
            @Override
            public void onResponseStatus200(Call<ResponseBody> call, Response<ResponseBody> response) {
                Logger.i(1, "res:" + response.toString());
                ResponseBody responseBody = response.body();
                if (responseBody != null) {
                    String res = null;
                    try {
                        // If reading the body fails, the error is printed and success is still
                        // reported with res null.
                        res = responseBody.string();
                    } catch (IOException e) {
                        e.printStackTrace();
                    }
                    // The view is told before the local WeChat authorization is removed.
                    mViewCallback.onUnBindSuccess("wechat", res);
                    PlatformAuthHandler.removeAccount(Wechat.NAME);
                }
            }

            @Override
            public void onResponseError(Call<ResponseBody> call, int code, Response<ResponseBody> response) {
                mViewCallback.onUnBindFail(ResponseHandler.getErrorDescription(response));
            }

            @Override
            public void onFailure(Call<ResponseBody> call, Throwable throwable) {
                mViewCallback.onUnBindFail("网络错误");
            }
        });
    }
}
