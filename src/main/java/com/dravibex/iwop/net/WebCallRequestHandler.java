/*
 * Sends one generic HTTP request built from a url, a method name, header JSON and body JSON, and
 * reports the outcome to a SimpleResultBeanCallback under the caller's id. request builds the call
 * from CommonApi and hands it to goCall, which enqueues it and turns the status and body into a
 * WebCallbackBean. A 417 or 418 on the first attempt goes to getSSOAndRetry instead, which fetches
 * the SSO url and then reruns goCall on a clone with retry off, so each request gets at most one
 * refresh.
 */
package com.dravibex.iwop.net;

import android.text.TextUtils;

import com.generallibrary.utils.Logger;
import com.google.gson.Gson;
import com.google.gson.JsonParser;
import com.google.gson.JsonSyntaxException;
import com.google.gson.reflect.TypeToken;
import com.dravibex.iwop.db.SimpleResultBeanCallback;
import com.dravibex.iwop.general.AppSettingManager;
import com.dravibex.iwop.models.AppsBean;
import com.dravibex.iwop.models.WebCallbackBean;
import com.dravibex.iwop.net.api.CommonApi;
import com.dravibex.iwop.net.api.LoginApi;

import java.io.IOException;
import java.util.HashMap;
import java.util.Map;

import okhttp3.MediaType;
import okhttp3.RequestBody;
import okhttp3.ResponseBody;

import org.json.JSONObject;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;

public class WebCallRequestHandler {
    private final static String PUT="PUT";
    private final static String POST="POST";
    private final static String GET="GET";
    private final static String DELETE="DELETE";
    private final static String HEAD="HEAD";
    private final static String PATCH="PATCH";
    /**
     * Shared by every request sent through this handler; outcomes are told apart only by the id
     * given to onResult.
     */
    private SimpleResultBeanCallback mCallback;

    public WebCallRequestHandler(SimpleResultBeanCallback callback) {
        this.mCallback = callback;
    }

    /**
     * url and method must be non-null. headerJson maps header names to values. bodyJson is sent as a
     * JSON body for POST, HEAD, PUT and PATCH, is ignored for DELETE, and becomes query parameters
     * for GET or any other method.
     */
    public void request(String id,String url, String method, JSONObject headerJson,String bodyJson){
        Logger.i(1,"requestRe!");
        // A url not starting with http, such as api/list, is prefixed with the main url from
        // AppSettingManager; https urls also pass this test and stay as given.
        if (!url.startsWith("http")){
            url= AppSettingManager.getInstance().getValidUrlMain()+url;
        }
        CommonApi req = RetrofitManager.getInstance().createReq(CommonApi.class);
        Map<String,String > params=new HashMap<>();
        // Stays null when bodyJson is null, and the body-carrying branches then pass null on to
        // CommonApi.
        RequestBody requestBody=null;
        if (bodyJson!=null){
            // The text is sent as it is under a JSON media type; only the GET branch checks that
            // it parses.
            requestBody=RequestBody.create(MediaType.parse("application/json; charset=utf-8"),
                    bodyJson);
        }
        Map<String,String> header = new HashMap<>();
        if (headerJson != null){
            // Gson reads the header object as a string map and turns numbers and booleans into
            // text, so {"X-Page":2} sends X-Page with value 2.
            Map<String,String> headerParams =
                    new Gson().fromJson(headerJson.toString(), new TypeToken<Map<String, String>>() {}.getType());
            if (headerParams != null){
                header.putAll(headerParams);
            }
        }

        Call<ResponseBody> call;
        // A method outside the six constants, such as OPTIONS, falls to default and goes out as a
        // GET with bodyJson as query parameters.
        switch (method.toUpperCase()){
            case POST:
                call = req.post(url, requestBody, header);
                break;
            case HEAD:
                call = req.head(url, requestBody, header);
                break;
            case PUT:
                call = req.put(url, requestBody, header);
                break;
            case DELETE:
                call = req.delete(url, header);
                break;
            case PATCH:
                call = req.patch(url, requestBody, header);
                break;
            case GET:
            default:
                // Only a flat JSON object yields parameters: {"page":"1","size":"20"} becomes the
                // query parameters page=1 and size=20, in HashMap order.
                if (bodyJson!=null){
                    if (isJson(bodyJson)){
                        Map<String,String> paramsTemp;
                        try {
                            paramsTemp = new Gson().fromJson(bodyJson, new TypeToken<Map<String, String>>() {}.getType());
                        } catch (JsonSyntaxException e) {
                            // an array, a bare word or a nested value is JSON but no query parameters
                            mCallback.onResult(id,WebCallbackBean.create().errorCode("ERR_MSG_REQUEST_METHOD")
                                    .errorDetails(""),false);
                            return;
                        }
                        // The text null parses as JSON but Gson returns null for it, so the GET
                        // goes out with no parameters.
                        if (paramsTemp!=null){
                            params.putAll(paramsTemp);
                        }
                    }else {
                        mCallback.onResult(id,WebCallbackBean.create().errorCode("ERR_MSG_REQUEST_METHOD")
                                .errorDetails(""),false);
                        return;
                    }
                }
                call=req.get(url, params, header);
                break;
        }
        goCall(id,call,true);
    }

    /**
     * Only the first attempt passes true; the clone sent after a refresh passes false, so a second
     * 417 or 418 is reported as an error.
     */
    private void goCall(String id, Call<ResponseBody> call, boolean isNeedSSORetry) {
        call.enqueue(new Callback<ResponseBody>() {
            @Override
            public void onResponse(Call<ResponseBody> callback, Response<ResponseBody> response) {
                Logger.i(1,"call url:"+ callback.request().url());
                Logger.i(1,"res code:"+response.code());
                // 417/418 mean the SSO session has to be refreshed before retrying
                if (isNeedSSORetry && (response.code()==417
                        || response.code()==418)){
                    Logger.i(1,"getSSO!");
                    // When the SSO request was sent, this reply is not reported: the outcome comes
                    // later from the SSO callback or the retried clone.
                    if (getSSOAndRetry(id,callback)) return;
                }
                ResponseBody body=null;
                boolean isSuccess=false;
                if (response.isSuccessful()){
                    body = response.body();
                    isSuccess=true;
                }else {
                    body = response.errorBody();
                }
                WebCallbackBean bean = WebCallbackBean.create();
                String bodyStr=null;
                // Retrofit gives a null body for 204 and 205 replies, so the bean goes out empty
                // while isSuccess stays true.
                if (body != null){
                    try {
                        // string() reads the whole body and closes it, so the body can be read
                        // only once.
                        bodyStr = body.string();

                    } catch (IOException e) {
                        // A read failure turns even a 2xx reply into an error: a 200 whose body
                        // breaks mid-read is reported with statusCode 200 and the exception text
                        // as resBody.
                        isSuccess=false;
                        bodyStr=e.toString();
                        e.printStackTrace();
                    }

                    if (isSuccess){
                        String res;
                        // putJSON takes an object or an array; any other body (a bare word, a number) goes as text
                        String trimmed = bodyStr.trim();
                        if (isJson(bodyStr) && (trimmed.startsWith("{") || trimmed.startsWith("["))){
                            res= ResHelper.create().putJSON("data", bodyStr).JsonStr();

                        }else {
                            res= ResHelper.create().put("data", bodyStr).JsonStr();
                        }
                        bean.res(res);
                    }else {
                        bean.res(getFailRes(response,bodyStr).toString()).errorDetails(response.message())
                                .errorCode("ERR_MSG_REQUEST");
                    }
                }
                Logger.i(1,"re:"+response.code()+","+bodyStr);
                mCallback.onResult(id,bean,isSuccess);
            }

            @Override
            public void onFailure(Call<ResponseBody> callback, Throwable t) {
                // Reached with no status code, for transport errors such as a timeout or no
                // connection, and for a cancelled call.
                Logger.i(1,"call",t.toString());
                mCallback.onResult(id,WebCallbackBean.create().errorCode("ERR_MSG_NETWORK_ERROR")
                        .errorDetails(t.toString()),false);
            }

        });
        // Runs after enqueue and writes id into the request's TagBox tag; requests with any other
        // tag, or none, are left alone.
        setTag(call,id);
    }

    /**
     * On a 2xx SSO reply, this re-sends a clone of the original call with retry off. A failed SSO
     * request is reported under the original id. With no SSO url it sends nothing and returns
     * false, so the caller reports the refusal as any other.
     */
    private boolean getSSOAndRetry(String id,Call<ResponseBody> call) {
        AppsBean appsBean = AppSettingManager.getInstance().getCurrentApp();
        // A url starting with http is used in full; a leading slash is removed so Retrofit
        // resolves the path against the base url's path rather than the host root, so /sso/check
        // becomes sso/check.
        String ssoUrl = appsBean.mSsoUrl;
        if (TextUtils.isEmpty(ssoUrl)){
            return false;
        }else if (ssoUrl.startsWith("http")){

        }else if (ssoUrl.startsWith("/")){
            ssoUrl=ssoUrl.replaceFirst("/","");
        }
        Call<ResponseBody> ssoCall = RetrofitManager.getInstance().createReq(LoginApi.class)
                .getSSOCookie(ssoUrl);
        setTag(ssoCall,id);
        ssoCall.enqueue(new Callback<ResponseBody>() {
            @Override
            public void onResponse(Call<ResponseBody> callback, Response<ResponseBody> response) {
                if (response.isSuccessful()){
                    // The original call has already run and cannot be enqueued again, so a clone
                    // with the same request is sent.
                    goCall(id,call.clone(),false);
                }else {
                    WebCallbackBean bean = WebCallbackBean.create();
                    ResponseBody body = response.errorBody();
                    if (body != null){
                        String bodyStr=null;
                        try {
                            bodyStr = body.string();
                        } catch (IOException e) {
                            bodyStr=e.toString();
                            e.printStackTrace();
                        }
                        bean.res(getFailRes(response,bodyStr).toString()).errorDetails(response.message())
                                .errorCode("ERR_MSG_REQUEST");
                    }else {
                        bean.errorDetails(response.message()).errorCode("ERR_MSG_REQUEST");
                    }
                    mCallback.onResult(id,bean,false);
                }
            }

            @Override
            public void onFailure(Call<ResponseBody> callback, Throwable t) {
                mCallback.onResult(id,WebCallbackBean.create().errorCode("ERR_MSG_NETWORK_ERROR")
                        .errorDetails(t.toString()),false);
            }
        });
        return true;
    }

    /**
     * Packs a failed reply as JSON with statusCode, statusMessage and resBody, for example 500,
     * Internal Server Error and the raw error text.
     */
    private JSONObject getFailRes(Response<ResponseBody> response, String bodyStr) {
        int code = response.code();
        String msg = response.message();
        return ResHelper.create().put("statusCode",code).put("statusMessage",msg).put("resBody",bodyStr).JSON();

    }

    private void setTag(Call call, String id) {
        Object tag = call.request().tag();
        if (tag instanceof TagBox){
            ((TagBox) tag).tag=id;
        }
    }

    /**
     * Gson's JsonParser reads leniently, so a bare word such as abc or a number counts as JSON,
     * while text with content left after the first value, such as abc def, does not.
     */
    private boolean isJson(String str){
        try {
            JsonParser parser = new JsonParser();
            parser.parse(str);
            // 是json格式
            return true;
        } catch (JsonSyntaxException e) {
            // 不是json格式
            return false;
        }
    }
}
