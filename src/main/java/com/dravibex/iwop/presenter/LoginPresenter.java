/*
 * Drives the app's login flows and reports every outcome to the LoginViewCallback given to create.
 * Each login entry point first registers the push service. It then gets a request body, with a key
 * and iv, from LoginEntryScheduler and passes them to commonLoginGo. commonLoginGo picks the
 * LoginApi endpoint by a login flag and routes errors by that same flag. On success,
 * solveNormalLoginResult saves the user, decrypts the secures field with that key and iv, stores
 * the bind id and trades the ticket for a cookie in getCookie, which then calls getTenantList and,
 * through it, changeTenant. The SMS code request and the WeChat authorization fetch sit beside
 * this chain and report through the same callback.
 */
package com.dravibex.iwop.presenter;

import android.support.annotation.NonNull;
import android.text.TextUtils;

import cn.sharesdk.framework.Platform;
import cn.sharesdk.framework.PlatformActionListener;
import cn.sharesdk.wechat.friends.Wechat;

import com.generallibrary.utils.Logger;
import com.google.gson.Gson;
import com.dravibex.iwop.ApplicationIWOP;
import com.dravibex.iwop.general.AppSettingManager;
import com.dravibex.iwop.general.UserManager;
import com.dravibex.iwop.handler.DataEntryHandler;
import com.dravibex.iwop.handler.PlatformAuthHandler;
import com.dravibex.iwop.handler.ResponseHandler;
import com.dravibex.iwop.models.TenantBean;
import com.dravibex.iwop.models.UserBean;
import com.dravibex.iwop.net.ResHelper;
import com.dravibex.iwop.net.ResponseCallback;
import com.dravibex.iwop.net.RetrofitManager;
import com.dravibex.iwop.net.StatusCallback;
import com.dravibex.iwop.net.api.LoginApi;
import com.dravibex.iwop.utils.Base64Helper;
import com.dravibex.iwop.utils.CommonUtils;
import com.dravibex.iwop.utils.JsonArrayParser;
import com.umeng.message.IUmengRegisterCallback;

import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

import okhttp3.MediaType;
import okhttp3.RequestBody;
import okhttp3.ResponseBody;

import org.json.JSONException;
import org.json.JSONObject;

import retrofit2.Call;
import retrofit2.Response;

public class LoginPresenter {
    /**
     * Receives every result of this presenter; it is set once in the constructor and used without
     * null checks, so create must be given a non-null callback.
     */
    private LoginViewCallback mViewCallback;
    /**
     * Used only to AES-decrypt the secures field of a successful login response.
     */
    private DataEntryHandler mDataHandler;

    /**
     * Flags passed to commonLoginGo that choose the LoginApi endpoint and how data errors and
     * network failures are reported; AUTO and NORMAL share the login2 endpoint but differ in error
     * handling.
     */
    private static final int LOGIN_FLAG_AUTO = 101;
    private static final int LOGIN_FLAG_NORMAL = 102;
    private static final int LOGIN_FLAG_WX_AUTH = 103;
    private static final int LOGIN_FLAG_WX_CODE = 104;
    private static final int LOGIN_FLAG_SSO = 105;


    /**
     * Builds each request payload and pairs it with the key and iv that commonLoginGo later hands
     * to the response decryption.
     */
    private final LoginEntryScheduler mLoginEntryScheduler;

    /**
     * The constructor is private, so instances come only from this factory.
     */
    public static LoginPresenter create(LoginViewCallback viewCallback) {
        return new LoginPresenter(viewCallback);
    }

    private LoginPresenter(LoginViewCallback viewCallback){
        mViewCallback = viewCallback;
        mDataHandler = new DataEntryHandler();
        mLoginEntryScheduler = new LoginEntryScheduler();
    }

    public void checkAutoLoginState(){

    }

    /**
     * Logs in again from a stored bind id without user input. With no bind id the view is told to
     * show manual login and nothing is sent; otherwise onAutoLogin fires before push registration
     * and the request start.
     */
    public void autoLogin(){
        String bindId = UserManager.getInstance().getBindId();
        // Logs only whether a bind id exists, never its value.
        Logger.i(1, "get bind id:" + (bindId != null));
        if(bindId == null){
            mViewCallback.onShouldLogin();
            return;
        }
        mViewCallback.onAutoLogin();

        JSONObject loginJson;
        // If building the JSON throws, loginData stays null and that null is what the scheduler
        // receives.
        String loginData = null;
        try {
             loginJson = new JSONObject()
                .put("bindId", bindId);
            loginData = loginJson.toString();
        } catch (JSONException e) {
            e.printStackTrace();
        }

        // Copied into a final local so the anonymous push callback can capture it.
        final String finalLoginData = loginData;
        ApplicationIWOP.
                getInstance().
                registerPushService(new IUmengRegisterCallback() {
                    @Override
                    public void onSuccess(String deviceToken) {
                        LoginEntryScheduler.LoginDataEntryHolder data = mLoginEntryScheduler.getLoginDataEntry(finalLoginData);
                        commonLoginGo(data, LOGIN_FLAG_AUTO);
                    }

                    @Override
                    public void onFailure(String errorMsg, String errorDetail) {
                        // A failed push registration here reports -1 with no message, the same
                        // result as a non-binding auto-login data error.
                        mViewCallback.onLoginFailed(-1, null);
                    }
                });
    }

    /**
     * Password login; an empty username or password is rejected locally with status 0, before any
     * push registration or request.
     */
    public void login(final String username, final String pwd){
        if(TextUtils.isEmpty(username)){
            mViewCallback.onLoginFailed(0, "用户名为空");
            return;
        }
        if(TextUtils.isEmpty(pwd)){
            mViewCallback.onLoginFailed(0, "密码不能为空");
            return;
        }
        // Push registration runs first so its device token can go into the login payload; a
        // registration failure reports -2 with the registration error appended to the message.
        ApplicationIWOP.
                getInstance().
                registerPushService(new IUmengRegisterCallback() {
                    @Override
                    public void onSuccess(String deviceToken) {
                        LoginEntryScheduler.LoginDataEntryHolder loginData;
                        loginData = mLoginEntryScheduler.initLoginDataJson(username, pwd, LoginEntryScheduler.TYPE_PWD, deviceToken);
                        commonLoginGo(loginData, LOGIN_FLAG_NORMAL);
                    }

                    @Override
                    public void onFailure(String errorMsg, String errorDetail) {
                        mViewCallback.onLoginFailed(-2, "推送注册失败-"+ errorMsg);
                    }
                });
    }

    /**
     * Same flow as login but the code is packed as TYPE_VER and sent through the normal-login
     * endpoint with the normal-login error handling.
     */
    public void loginWithVerification(final String username, final String code){
        if(TextUtils.isEmpty(username)){
            mViewCallback.onLoginFailed(0, "用户名为空");
            return;
        }
        if(TextUtils.isEmpty(code)){
            mViewCallback.onLoginFailed(0, "验证码不能为空");
            return;
        }
        ApplicationIWOP.
                getInstance().
                registerPushService(new IUmengRegisterCallback() {
                    @Override
                    public void onSuccess(String deviceToken) {
                        LoginEntryScheduler.LoginDataEntryHolder loginData;
                        loginData = mLoginEntryScheduler.initLoginDataJson(username, code, LoginEntryScheduler.TYPE_VER, deviceToken);
                        commonLoginGo(loginData, LOGIN_FLAG_NORMAL);
                    }

                    @Override
                    public void onFailure(String errorMsg, String errorDetail) {
                        mViewCallback.onLoginFailed(-2, "推送注册失败-"+ errorMsg);
                    }
                });
    }

    /**
     * Single sign-on with a ticket and its source; nothing is validated locally, so empty values
     * reach the server. A network failure on this flag switches the app to offline mode instead of
     * reporting a login error.
     */
    public void loginWithSSO(String ticket, String from){
        ApplicationIWOP.
                getInstance().
                registerPushService(new IUmengRegisterCallback() {
                    @Override
                    public void onSuccess(String deviceToken) {
                        LoginEntryScheduler.LoginDataEntryHolder loginData;
                        loginData = mLoginEntryScheduler.initLoginDataJson(ticket, from, LoginEntryScheduler.TYPE_SSO, deviceToken);
                        commonLoginGo(loginData, LOGIN_FLAG_SSO);
                    }

                    @Override
                    public void onFailure(String errorMsg, String errorDetail) {
                        mViewCallback.onLoginFailed(-2, "推送注册失败-"+ errorMsg);
                    }
                });
    }

    /**
     * Logs in with a WeChat state and code pair through the loginWX endpoint; as with SSO, a
     * network failure switches the app to offline mode.
     */
    public void loginWithWxCode(String state, String code){
        ApplicationIWOP.
                getInstance().
                registerPushService(new IUmengRegisterCallback() {
                    @Override
                    public void onSuccess(String deviceToken) {
                        LoginEntryScheduler.LoginDataEntryHolder loginData;
                        loginData = mLoginEntryScheduler.initLoginDataJson(state, code, LoginEntryScheduler.TYPE_WX_CODE, deviceToken);
                        commonLoginGo(loginData, LOGIN_FLAG_WX_CODE);
                    }

                    @Override
                    public void onFailure(String errorMsg, String errorDetail) {
                        mViewCallback.onLoginFailed(-2, "推送注册失败-"+ errorMsg);
                    }
                });
    }

    /**
     * Logs in with the JSON of the WeChat account data from getWechatAuth. The same string is
     * passed to commonLoginGo as extra data so that a 408 answer can hand it back to the view for
     * binding.
     */
    public void loginAuthWx(final String wxData){
        ApplicationIWOP.
                getInstance().
                registerPushService(new IUmengRegisterCallback() {
                    @Override
                    public void onSuccess(String deviceToken) {
                        LoginEntryScheduler.LoginDataEntryHolder loginData;
                        loginData = mLoginEntryScheduler.initLoginDataJsonWxAuth(wxData, deviceToken);
                        commonLoginGo(loginData, LOGIN_FLAG_WX_AUTH, wxData);
                    }

                    @Override
                    public void onFailure(String errorMsg, String errorDetail) {
                        mViewCallback.onLoginFailed(-2, "推送注册失败-"+ errorMsg);
                    }
                });


    }

    /**
     * Sends one login request and routes its outcome by loginFlag. extData is read only for
     * LOGIN_FLAG_WX_AUTH on status 408, where its first element must exist; other flags may pass
     * none. The holder is captured so the response is decrypted with the key and iv made for this
     * very request.
     */
    private void commonLoginGo(final LoginEntryScheduler.LoginDataEntryHolder data, final int loginFlag, final String... extData){

        // The scheduler's payload string is sent as a JSON body in UTF-8.
        RequestBody body = RequestBody.create(MediaType.parse("application/json; charset=utf-8"), data.loginEntryData);
        Call<ResponseBody> call;
        switch (loginFlag) {
            case LOGIN_FLAG_AUTO:
            case LOGIN_FLAG_NORMAL:
                call = RetrofitManager.getInstance().createReq(LoginApi.class).login2(body);
                break;
            case LOGIN_FLAG_WX_CODE:
                call = RetrofitManager.getInstance().createReq(LoginApi.class).loginWX(body);
                break;
            case LOGIN_FLAG_WX_AUTH:
                call = RetrofitManager.getInstance().createReq(LoginApi.class).loginAuthWX(body);
                break;
            case LOGIN_FLAG_SSO:
                call = RetrofitManager.getInstance().createReq(LoginApi.class).loginSSO(body);
                break;
            // An unknown flag falls back to login2, like a normal login.
            default:
                call = RetrofitManager.getInstance().createReq(LoginApi.class).login2(body);
        }

        call.enqueue(new ResponseCallback() {
            @Override
            public void onResponseToJSON(Call<ResponseBody> call, JSONObject response) {
               // All flags share one success path; only error handling differs per flag.
               solveNormalLoginResult(response, data.key, data.iv);
            }

            @Override
            public void onDataError(Call<ResponseBody> call, int status, String response) {
                Logger.i(1, "login dataFail:" + status +","+response);
                // For auto-login, the error codes no_binding_info and password_changed clear the
                // stored bind id so the next start goes to manual login; any other code keeps the
                // id and reports -1. Example: a response with error code password_changed removes
                // the bind id, then onShouldLogin fires.
                switch (loginFlag){
                    case LOGIN_FLAG_AUTO:
                        String errorCode = ResponseHandler.getErrorCode(response);
                        if("no_binding_info".equals(errorCode) || "password_changed".equals(errorCode)){
                            UserManager.getInstance().removeBindId();
                            mViewCallback.onShouldLogin();
                        }else{
                            mViewCallback.onLoginFailed(-1, null);
                        }
                        break;
                    case LOGIN_FLAG_WX_AUTH:
                        // Status 408 is handled as a request to bind the WeChat account, passing
                        // the original wx data back to the view; any other status is a normal
                        // failure with the server's description.
                        if(status == 408){
                            mViewCallback.onAuthWxNeedBind(extData[0]);
                        }else{
                            mViewCallback.onLoginFailed(status, ResponseHandler.getErrorDescription(response));
                        }
                        break;
                    default:
                        mViewCallback.onLoginFailed(status, ResponseHandler.getErrorDescription(response));
                }
            }

            @Override
            public void onFailure(Call<ResponseBody> call, Throwable t) {
                Logger.i(1, "error:"+t.toString());
                // Network failures: auto, WeChat-code and SSO logins put the app in offline mode
                // with an empty message, while password, code and WeChat-auth logins report -5
                // through callbackLoginFailedNetError.
                switch (loginFlag){
                    case LOGIN_FLAG_AUTO:
                    case LOGIN_FLAG_WX_CODE:
                    case LOGIN_FLAG_SSO:
                        mViewCallback.onOffLine("");
                        ApplicationIWOP.getInstance().setIsOffLine(true);
                        break;
                    case LOGIN_FLAG_NORMAL:
                    case LOGIN_FLAG_WX_AUTH:
                        callbackLoginFailedNetError();
                        break;
                    default:
                        callbackLoginFailedNetError();
                }

            }
        });
    }



    /**
     * Handles a successful login body. The previous tenant id is read before the new user is
     * saved, the view sees the old and new user before that id is carried over, and only then is
     * the encrypted part decoded.
     */
    private void solveNormalLoginResult(JSONObject response, String key, String iv){
        Logger.i(1, "response:"+response.toString());

        JSONObject userJo = response.optJSONObject("user");
        //登陆后保留租户Id
        int lastTenantId = UserManager.getInstance().getUser().mTenantId;

        final UserBean userBean = new UserBean(userJo);
        // At this point newUser still holds the tenant id from the server response, and oldUser is
        // the stored user from the previous session.
        mViewCallback.onUserInfoGet(UserManager.getInstance().getUser(), userBean);

        // A tenant chosen in an earlier session wins over the response's value, so it survives
        // re-login; an id of 0 or below counts as no earlier choice.
        if(lastTenantId>0){
            userBean.mTenantId = lastTenantId;
        }
        UserManager.getInstance().saveUser(userBean);

        // optString gives an empty string when secures is absent; escaped slashes are restored
        // before Base64 decoding, so "ab\/cd" becomes "ab/cd".
        String secures = response.optString("secures");
        secures = secures.replace("\\/", "/");
        String result;
        try {
            // Decrypts with the key and iv of this request's holder. Any failure in Base64, AES or
            // JSON parsing reports -2 to the view, though the user has already been saved by then.
            result = mDataHandler.AESDecrypt(Base64Helper.decode(secures),key, iv).String();

            //第一步,获取bindid
            JSONObject resultJs = new JSONObject(result);
            String bindId = resultJs.optString("bindId");
            Logger.i(1, "bindId:" + !TextUtils.isEmpty(bindId));
            // An empty bind id leaves any bind id stored earlier untouched.
            if(!TextUtils.isEmpty(bindId)){
                UserManager.getInstance().saveBindId(bindId);
            }

            //第二步 使用ticket换cookie
            final String ticket = resultJs.optString("ticket");
            Logger.i(1, "ticket:" + !TextUtils.isEmpty(ticket));
            // Without a ticket no cookie is fetched, so no tenant list follows and the view
            // receives no further callback.
            if(!TextUtils.isEmpty(ticket)){
                getCookie(ticket);
            }
        } catch (Exception e) {
            e.printStackTrace();
            mViewCallback.onLoginFailed(-2, null);
        }
    }

    /**
     * Exchanges the ticket for a session cookie, then continues into the tenant list.
     */
    private void getCookie(final String ticket){
        RetrofitManager.
                getInstance().
                createReq(LoginApi.class).
                getCookie(ticket).
                enqueue(new StatusCallback() {
                    @Override
                    public void onResponseStatus200(Call<ResponseBody> call, Response<ResponseBody> response) {
                        // Cookies from this response's headers are copied for later HTTP calls
                        // before the tenant list is requested, so that request carries the new
                        // session; offline mode is cleared afterwards.
                        RetrofitManager.
                                getInstance().
                                syncCookieToHttpUtils(call.request().url(), response.headers());
                        getTenantList();
                        ApplicationIWOP.getInstance().setIsOffLine(false);
                    }

                    @Override
                    public void onResponseError(Call<ResponseBody> call, int status, Response<ResponseBody> response) {
                        Logger.i(1, "111登录失败:" + response);
                        // Falls back to the HTTP reason phrase when no error description can be
                        // read from the response.
                        String msg = ResponseHandler.getErrorDescription(response);
                        if(msg == null){
                            msg = response.message();
                        }
                        mViewCallback.onLoginFailed(-1, msg);
                    }

                    @Override
                    public void onFailure(Call<ResponseBody> call, Throwable t) {
                        Logger.i(1, "登录失败2");
                        callbackLoginFailedNetError();
                    }
                });
    }

    //=======================SMS part============================
    public void getVerification(String phoneNum) {
        // Requests an SMS verification code. Empty numbers and numbers rejected by
        // CommonUtils.isPhoneNumber go to onVerificationCheckFail without any request.
        if(TextUtils.isEmpty(phoneNum)){
            mViewCallback.onVerificationCheckFail("电话号码不可为空");
            return;
        }

        if(!CommonUtils.isPhoneNumber(phoneNum)){
            mViewCallback.onVerificationCheckFail("电话号码不符合规范");
            return;
        }

        // The holder's key and iv go unused here, because the reply is judged only by its status.
        LoginEntryScheduler.LoginDataEntryHolder data = mLoginEntryScheduler.initSMSDataJson(phoneNum);
        RequestBody body = RequestBody.create(MediaType.parse("application/json; charset=utf-8"), data.loginEntryData);
        RetrofitManager.getInstance().createReq(LoginApi.class).getVerification(body).
                enqueue(new StatusCallback() {
                    @Override
                    public void onResponseStatus200(Call<ResponseBody> call, Response<ResponseBody> response) {
                        Logger.i(1, "200");
                        mViewCallback.onVerificationGot();
                    }

                    @Override
                    public void onResponseError(Call<ResponseBody> call, int status, Response<ResponseBody> response) {
                        Logger.i(1, "url:" + call.request().url());
                        // Stays at this default when reading or parsing the error body throws.
                        String des = "未知错误";
                        try {
                            des = ResponseHandler.getErrorDescription(response.errorBody().string());
                            Logger.i(1, "error:"+ des);

                        } catch (IOException e) {
                            e.printStackTrace();
                        }
                        mViewCallback.onVerificationGotFailed(des);
                    }

                    @Override
                    public void onFailure(Call<ResponseBody> call, Throwable t) {
                        Logger.i(1, "ttt:"+t.toString());
                        // A network failure here is reported through onLoginFailed with -5, not
                        // through the verification callbacks.
                        callbackLoginFailedNetError();
                    }
                });
    }

    /**
     * Fetches the tenant list, saves it, and selects one: the current user's tenant if its id is
     * in the list, otherwise the first entry. Example: tenants with ids 3, 7 and 9 and a saved id
     * 7 select index 1, while a saved id 5 selects index 0. An empty list reports onTenantChanged
     * with two nulls.
     */
    public void getTenantList(){
        RetrofitManager.getInstance().createReq(LoginApi.class).getTenants().
                enqueue(new ResponseCallback() {
                    @Override
                    public void onResponseToJSON(Call<ResponseBody> call, JSONObject response) {
                        Logger.i(1, "onRes:"+response.toString());
                        final List<TenantBean> list = new JsonArrayParser<>(response.optJSONArray("data")).
                                    parseToObjects(new JsonArrayParser.JsonObjectParseIt<TenantBean>() {
                                        @Override
                                        public TenantBean parseJsonObject(JSONObject jb) {
                                            return new TenantBean(jb);
                                        }
                                    });

                        //保存租户列表信息
                        AppSettingManager.getInstance().saveTenantList(list);
                        if(!list.isEmpty()){

                            int currentTenant = UserManager.getInstance().getUser().mTenantId;
                            int indexToSelect = 0;
                            Logger.i(1, "currentTenant:"+currentTenant);
                            // The loop does not stop at a match, so with duplicate ids the last
                            // matching index is selected.
                            for (int i = 0; i < list.size(); i++) {
                                if(list.get(i).id == currentTenant){
                                    indexToSelect = i;
                                }
                            }
                            changeTenant(list.get(indexToSelect));
                        }else{
                            mViewCallback.onTenantChanged(null, null);
                        }


                        // One push tag is built per tenant, such as tenant-3 and tenant-7; an
                        // empty list still calls updateTenantTag, with an empty array.
                        List<String> tags = new ArrayList<>();
                        for (TenantBean tenantBean : list) {
                            tags.add("tenant-"+tenantBean.id);
                        }
                        ApplicationIWOP.getInstance().updateTenantTag(tags.toArray(new String[0]));
                    }

                    @Override
                    public void onDataError(Call<ResponseBody> call, int status, String response) {
                        // A data error on the tenant list is reported as a login failure with the
                        // server's status.
                        String msg = ResponseHandler.getErrorDescription(response);
                        mViewCallback.onLoginFailed(status, msg);
                    }

                    @Override
                    public void onFailure(Call<ResponseBody> call, Throwable t) {
                        callbackLoginFailedNetError();
                        Logger.i(1, "onFailure");
                    }
                });
    }

    /**
     * Asks the server to switch to this tenant. The local user's tenant id changes only after a
     * 200, and the view then gets the tenant's name and bean.
     */
    public void changeTenant(final TenantBean tenantBean){
        Logger.i(1, "tenant:"+tenantBean.toString());
        RequestBody body = ResHelper.
                create().
                put("tenantId", tenantBean.id).
                requestBody();

        RetrofitManager.getInstance().
                createReq(LoginApi.class).
                changeTenants2(body).
                enqueue(new StatusCallback() {
            @Override
            public void onResponseStatus200(Call<ResponseBody> call, Response<ResponseBody> response) {
                Logger.i(1, "更改成功:" + tenantBean.name);
                UserManager.getInstance().update().tenantId(tenantBean.id).apply();
                mViewCallback.onTenantChanged(tenantBean.name, tenantBean);

            }

            @Override
            public void onResponseError(Call<ResponseBody> call, int status, Response<ResponseBody> response) {
                Logger.i(1, "tenant error:"+status + "-->" + response.body());
                String msg = ResponseHandler.getErrorDescription(response);
                // Falls back to the HTTP reason phrase when no error description can be read.
                if(msg == null){
                    msg = response.message();
                }

                mViewCallback.onLoginFailed(status, msg);
            }

            @Override
            public void onFailure(@NonNull Call<ResponseBody> call, @NonNull Throwable t) {
                callbackLoginFailedNetError();
            }
        });

    }

    /**
     * Asks the WeChat platform for the account data. On completion the map is serialized with Gson
     * and passed to loginAuthWx, which continues the login chain.
     */
    public void getWechatAuth(){
        PlatformAuthHandler.getAccount(Wechat.NAME, new PlatformActionListener() {
            @Override
            public void onComplete(Platform platform, int action, HashMap<String, Object> hashMap) {
                String wxData = new Gson().toJson(hashMap);
                    Logger.i(1, "wx auth data received");
                    loginAuthWx(wxData);
            }

            @Override
            public void onError(Platform platform, int action, Throwable throwable) {
                Logger.i(throwable.toString());
                String msg = "获取微信授权失败:"+ throwable.toString();
                // When the WeChat client is not usable, a fixed message replaces the error text.
                if(!platform.isClientValid()){
                    msg = "微信登录失败:未检测到微信";
                }
                mViewCallback.onGetAuthFailed(msg);
            }

            @Override
            public void onCancel(Platform platform, int action) {
                // Cancellation goes through the same callback as an authorization error.
                mViewCallback.onGetAuthFailed("已取消");
            }
        });
    }

    /**
     * Shared report for network failures, always status -5.
     */
    private void callbackLoginFailedNetError(){
        mViewCallback.onLoginFailed(-5, "网络错误");
    }

    /**
     * Status values that this class sends to onLoginFailed: 0 for local validation, -1 for
     * auto-login or cookie errors, -2 for push registration or decryption failures, -5 for network
     * errors, and otherwise the HTTP status from the server.
     */
    public interface LoginViewCallback{
        void onShouldLogin();
        void onAutoLogin();
        void onOffLine(String msg);
        void onLoginFailed(int errorStatus, String errorMsg);
        void onUserInfoGet(UserBean oldUser, UserBean newUser);
        void onVerificationGot();
        void onVerificationGotFailed(String errorMsg);
        void onVerificationCheckFail(String errorMsg);
        void onGetAuthFailed(String errorMsg);
        void onAuthWxNeedBind(String wxData);
        void onTenantChanged(String tenantName, TenantBean tenant);
    }

}
