/*
 * Declares a second Retrofit interface over mostly the same endpoints as LoginApi, with eleven
 * methods returning Observable rather than Call. With Retrofit's RxJava 2 adapter, each
 * subscription sends the request, and a non-2xx reply arrives as an HttpException error rather
 * than as an item. The methods that return Call behave like their LoginApi counterparts, and the
 * path rules are the same: a leading slash starts from the host root.
 */
package com.dravibex.iwop.net.api;

import com.dravibex.iwop.models.UserBean;
import com.dravibex.iwop.models.WrapperRspEntity;

import io.reactivex.Observable;

import okhttp3.RequestBody;
import okhttp3.ResponseBody;

import retrofit2.Call;
import retrofit2.http.Body;
import retrofit2.http.DELETE;
import retrofit2.http.GET;
import retrofit2.http.Headers;
import retrofit2.http.POST;
import retrofit2.http.PUT;
import retrofit2.http.Path;
import retrofit2.http.Query;
import retrofit2.http.Url;

public interface LoginApiObser {

    /**
     * Observable counterpart of LoginApi.login2, with the same path and headers.
     */
    @POST("cas/m/login.do")
    @Headers({"content-type: application/json", "accept: application/json", "x-client-mobile:true"})
    Observable<ResponseBody> login2(@Body RequestBody json);

    @POST("services/public/password")
    Call<ResponseBody> resetPwd(@Body RequestBody json);

    /**
     * Needs a converter for WrapperRspEntity<UserBean>, since the body is parsed rather than
     * returned raw.
     */
    @GET("cas/user/username.json")
    Observable<WrapperRspEntity<UserBean>> loginReq();

    /**
     * Matches LoginApi.getCookie2 rather than LoginApi.getCookie: the same ticket query, returned
     * as an Observable.
     */
    @GET("validate")
    @Headers({"content-type: application/json", "accept: application/json", "x-client-mobile:true"})
    Observable<ResponseBody> getCookie(@Query("ticket") String ticket);

    @GET
    @Headers({"content-type: application/json", "accept: application/json", "x-client-mobile:true"})
    Call<ResponseBody> getSSOCookie(@Url String uri);

    /**
     * The leading slash resolves this from the host root, not from the base url's path.
     */
    @GET("/handshake")
    @Headers({"content-type: application/json", "accept: application/json", "x-client-mobile:true"})
    Call<ResponseBody> handShake();

    @Headers({"content-type: application/json", "accept: application/json", "x-client-mobile:true"})
    @POST("cas/m/send-sms.do")
    Call<ResponseBody> getVerification(@Body RequestBody body);

    @GET("services/public/sms-code")
    @Headers({"content-type: application/json", "accept: application/json", "x-client-mobile:true"})
    Call<ResponseBody> getVerificationLogin(@Query("phoneNumber") String phoneNumber);

    @GET("services/public/sms-code")
    @Headers({"content-type: application/json", "accept: application/json", "x-client-mobile:true"})
    Call<ResponseBody> getVerificationReset(@Query("phoneNumber") String phoneNumber,@Query("type") String type);

    @GET("services/public/sms-code")
    Call<ResponseBody> getVerificationId(@Query("loginId")String loginId,@Query("type")String type);

    @GET("services/public/phone")
    Call<ResponseBody> getPhone(@Query("loginId") String loginId);

    @Headers({"content-type: application/json", "accept: application/json", "x-client-mobile:true"})
    @POST("cas/third/private/weChat/login.do")
    Call<ResponseBody> loginWX(@Body RequestBody body);

    @Headers({"content-type: application/json", "accept: application/json", "x-client-mobile:true"})
    @POST("cas/third/private/weChat/login.do")
    Call<ResponseBody> loginAuthWX(@Body RequestBody body);

    @Headers({"content-type: application/json", "accept: application/json", "x-client-mobile:true"})
    @POST("services/phone")
    Call<ResponseBody> setPhone(@Body RequestBody body);

    @Headers({"content-type: application/json", "accept: application/json", "x-client-mobile:true"})
    @POST("services/weChat-account")
    Call<ResponseBody> bindWechatAccount(@Body RequestBody body);

    /**
     * Observable form of LoginApi.changeTenants2, with the same path and headers.
     */
    @Headers({"content-type: application/json", "accept: application/json", "x-client-mobile:true"})
    @POST("services/tenant")
    Observable<ResponseBody> changeTenants2(@Body RequestBody body);

    @Headers({"content-type: application/json", "accept: application/json", "x-client-mobile:true"})
    @POST
    Call<ResponseBody> uploadData(@Url String url,@Body RequestBody body);

    @DELETE("services/weChat-account")
    @Headers({"content-type: application/json", "accept: application/json", "x-client-mobile:true"})
    Call<ResponseBody> unbindWechatAccount();

    /**
     * Resolved from the host root, while getStandaloneData and getTenants below use the base url's
     * path.
     */
    @GET("/services/user-apps")
    @Headers({"content-type: application/json", "accept: application/json", "x-client-mobile:true"})
    Observable<ResponseBody> getApps();

    @GET("services/standalone-data")
    @Headers({"content-type: application/json", "accept: application/json", "x-client-mobile:true"})
    Observable<ResponseBody> getStandaloneData(@Query("appId") String appId);

    @GET("services/user-tenants")
    @Headers({"content-type: application/json", "accept: application/json", "x-client-mobile:true"})
    Observable<ResponseBody> getTenants();

    @GET("/fs/type")
    @Headers({"content-type: application/json", "accept: application/json", "x-client-mobile:true"})
    Call<ResponseBody> getFileType();

    @POST("/fs/form-signature")
    Call<ResponseBody> getSignatureForForm(@Body RequestBody json);

    @POST("/fs/put-signature")
    @Headers({"content-type: application/json", "accept: application/json", "x-client-mobile:true"})
    Call<ResponseBody> getSignatureForPut(@Body RequestBody json);

    @POST
    @Headers({"content-type: application/json", "accept: application/json", "x-client-mobile:true"})
    Call<ResponseBody> getSignatureForPut(@Url String url,@Body RequestBody json);

    /**
     * {path} is filled from the argument, so the PUT target changes per call.
     */
    @PUT("{path}")
    Call<ResponseBody> updateExtras(@Path("path")String path, @Body RequestBody body);

    @GET("notify-message/history-message")
    @Headers({"content-type: application/json", "accept: application/json", "x-client-mobile:true"})
    Observable<ResponseBody> getHistoryMsg(@Query("msgId")String msgId);

    @GET("notify-message/history-message-group")
    @Headers({"content-type: application/json", "accept: application/json", "x-client-mobile:true"})
    Observable<ResponseBody> getHistoryMsgGroup();

    /**
     * Differs from LoginApi.getHistoryMsgs: it adds groupType and sends lastId instead of msgId;
     * int values go out as decimal text, and null strings are left out of the url.
     */
    @GET("notify-message/history-messages")
    @Headers({"content-type: application/json", "accept: application/json", "x-client-mobile:true"})
    Observable<ResponseBody> getHistoryMsgs(@Query("group")int group,@Query("groupType")String groupType, @Query("count")int count, @Query("lastId") String lastId);

    /**
     * Observable form of the maintenance query; the reply stays a raw ResponseBody for the caller
     * to parse.
     */
    @GET("services/public/maintenance")
    @Headers({"content-type: application/json", "accept: application/json", "x-client-mobile:true"})
    Observable<ResponseBody> getMaintenance();

}
