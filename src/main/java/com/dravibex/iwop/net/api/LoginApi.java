/*
 * Declares login, account, file-signature and message endpoints as a Retrofit interface whose
 * implementation Retrofit builds; each method only describes a request, which goes out when the
 * returned Call is executed or enqueued. Relative paths resolve against the Retrofit base url: a
 * leading slash, as in /handshake, starts from the host root, and the rest start from the base
 * url's own path. Most methods return Call<ResponseBody> and leave parsing to the caller, while
 * the two Observable ones need an RxJava 2 call adapter.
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

public interface LoginApi {

    @POST("cas/m/login.do")
    @Headers({"content-type: application/json", "accept: application/json", "x-client-mobile:true"})
    Call<ResponseBody> login2(@Body RequestBody json);

    @POST("services/public/password")
    Call<ResponseBody> resetPwd(@Body RequestBody json);

    /**
     * Returns the parsed wrapper, so the Retrofit instance needs a converter able to build
     * WrapperRspEntity<UserBean> as well as an RxJava 2 call adapter.
     */
    @GET("cas/user/username.json")
    Observable<WrapperRspEntity<UserBean>> loginReq();

    /**
     * The ticket goes out as a ticket query parameter; Retrofit leaves a null ticket out of the
     * url.
     */
    @GET("validate")
    @Headers({"content-type: application/json", "accept: application/json", "x-client-mobile:true"})
    Call<ResponseBody> getCookie(@Query("ticket") String ticket);

    /**
     * Same request as getCookie, returned as an Observable for RxJava callers.
     */
    @GET("validate")
    @Headers({"content-type: application/json", "accept: application/json", "x-client-mobile:true"})
    Observable<ResponseBody> getCookie2(@Query("ticket") String ticket);

    @GET
    @Headers({"content-type: application/json", "accept: application/json", "x-client-mobile:true"})
    Call<ResponseBody> getSSOCookie(@Url String uri);

    /**
     * The leading slash makes this the handshake path under the host root, whatever path the base
     * url has.
     */
    @GET("/handshake")
    @Headers({"content-type: application/json", "accept: application/json", "x-client-mobile:true"})
    Call<ResponseBody> handShake();

    @GET("logout")
    @Headers({"content-type: application/json", "accept: application/json", "x-client-mobile:true"})
    Call<ResponseBody> logout();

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
    @POST("cas/third/private/validate")
    Call<ResponseBody> loginSSO(@Body RequestBody body);

    /**
     * loginWX and loginAuthWX send the same kind of body to the same path, so the server sees no
     * difference between them.
     */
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

    @Headers({"content-type: application/json", "accept: application/json", "x-client-mobile:true"})
    @POST("services/tenant")
    Call<ResponseBody> changeTenants2(@Body RequestBody body);

    /**
     * Posts to a url chosen at call time, either absolute or relative to the base url.
     */
    @Headers({"content-type: application/json", "accept: application/json", "x-client-mobile:true"})
    @POST
    Call<ResponseBody> uploadData(@Url String url,@Body RequestBody body);

    @DELETE("services/weChat-account")
    @Headers({"content-type: application/json", "accept: application/json", "x-client-mobile:true"})
    Call<ResponseBody> unbindWechatAccount();

    @GET("/services/user-apps")
    @Headers({"content-type: application/json", "accept: application/json", "x-client-mobile:true"})
    Call<ResponseBody> getApps();

    @GET("services/standalone-data")
    @Headers({"content-type: application/json", "accept: application/json", "x-client-mobile:true"})
    Call<ResponseBody> getStandaloneData(@Query("appId") String appId);

    @GET("services/user-tenants")
    @Headers({"content-type: application/json", "accept: application/json", "x-client-mobile:true"})
    Call<ResponseBody> getTenants();

    @GET("/fs/type")
    @Headers({"content-type: application/json", "accept: application/json", "x-client-mobile:true"})
    Call<ResponseBody> getFileType();

    @POST("/fs/form-signature")
    Call<ResponseBody> getSignatureForForm(@Body RequestBody json);

    @POST("/fs/put-signature")
    @Headers({"content-type: application/json", "accept: application/json", "x-client-mobile:true"})
    Call<ResponseBody> getSignatureForPut(@Body RequestBody json);

    /**
     * Overload of the fixed-path getSignatureForPut whose target url is passed in.
     */
    @POST
    @Headers({"content-type: application/json", "accept: application/json", "x-client-mobile:true"})
    Call<ResponseBody> getSignatureForPut(@Url String url, @Body RequestBody json);

    @PUT("{path}")
    Call<ResponseBody> updateExtras(@Path("path")String path, @Body RequestBody body);

    @POST("notify-message/messages-update-unread-count")
    @Headers({"content-type: application/json", "accept: application/json", "x-client-mobile:true"})
    Call<ResponseBody> updateHistoryMsgUnreadCount(@Body RequestBody body);

    @GET("notify-message/history-message")
    @Headers({"content-type: application/json", "accept: application/json", "x-client-mobile:true"})
    Call<ResponseBody> getHistoryMsg(@Query("msgId")String msgId);

    @GET("notify-message/history-message-group")
    @Headers({"content-type: application/json", "accept: application/json", "x-client-mobile:true"})
    Call<ResponseBody> getHistoryMsgGroup();

    /**
     * The int arguments go out as decimal text: group 2 and count 20 give group=2&count=20.
     */
    @GET("notify-message/history-messages")
    @Headers({"content-type: application/json", "accept: application/json", "x-client-mobile:true"})
    Call<ResponseBody> getHistoryMsgs(@Query("group") int group,@Query("count")int count,@Query("msgId")String msgId);

    @GET("services/public/maintenance")
    @Headers({"content-type: application/json", "accept: application/json", "x-client-mobile:true"})
    Call<ResponseBody> getMaintenance();

    @POST("ok")
    Call<ResponseBody> test1(@Query("platform")String platformApi ,
                             @Query("app_version") String ver,
                             @Query("time") String timeStr,
                             @Query("token") String token,
                             @Query("post_id")String postId,
                             @Query("auth")String auth,
                             @Query("post_type")String postType,
                             @Query("is_ok")String isOk);
}
