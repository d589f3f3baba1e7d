/*
 * Groups several separate calls. Some fire asynchronous Retrofit requests against LoginApi and
 * mostly just log the replies; others compress or preview images through the Boxing library, build
 * a separate Retrofit instance, switch to another tenant, or log out. The methods do not depend on
 * one another and need no particular call order. The only state is the callback, plus the client
 * and Retrofit stored by initRetrofit. TestViewCallback declares no methods, so no result reaches
 * the caller.
 */
package com.dravibex.iwop.presenter;

import android.app.Activity;
import android.content.Context;
import android.support.annotation.NonNull;

import com.bilibili.boxing.Boxing;
import com.bilibili.boxing.model.entity.BaseMedia;
import com.bilibili.boxing.model.entity.impl.ImageMedia;
import com.bilibili.boxing.utils.ImageCompressor;
import com.bilibili.boxing_impl.ui.BoxingViewActivity;
import com.generallibrary.utils.Logger;
import com.dravibex.iwop.general.AppSettingManager;
import com.dravibex.iwop.general.UserManager;
import com.dravibex.iwop.handler.ResponseHandler;
import com.dravibex.iwop.models.TenantBean;
import com.dravibex.iwop.net.ResHelper;
import com.dravibex.iwop.net.RetrofitManager;
import com.dravibex.iwop.net.SSLSocketClient;
import com.dravibex.iwop.net.StatusCallback;
import com.dravibex.iwop.net.TagBox;
import com.dravibex.iwop.net.api.LoginApi;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.TimeUnit;

import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.RequestBody;
import okhttp3.ResponseBody;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;
import retrofit2.Retrofit;
import retrofit2.adapter.rxjava2.RxJava2CallAdapterFactory;

/**
 * 负责数据的请求工具类
 */

public class TestPresenter {

    private TestViewCallback mCallback;

    private Retrofit mRetrofit;

    private OkHttpClient mOkHttpClient;

    public static final String APPKEY = "YOUR_APP_KEY";

    public TestPresenter(TestViewCallback callback) {
        mCallback = callback;
    }

    public static TestPresenter create(TestViewCallback callback) {
        return new TestPresenter(callback);
    }

    /**
     * Logs the raw body of the file-type endpoint. ResponseBody.string() reads the whole stream
     * and closes it, so the body can be read only once.
     */
    public void getType() {
        Logger.i(1,"getType");
        RetrofitManager.getInstance().createReq(LoginApi.class).getFileType().enqueue(new Callback<ResponseBody>() {
            @Override
            public void onResponse(@NonNull Call<ResponseBody> call, @NonNull Response<ResponseBody> response) {
                try {
                    if (response.body() != null) {
                        Logger.i(1,"onResponse:" + response.body().string());
                    }
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }

            @Override
            public void onFailure(Call<ResponseBody> call, Throwable t) {
                Logger.i(1,"faile");
            }
        });
    }

    /**
     * Wraps a fixed file path in an ImageMedia with id "1" and passes a Boxing ImageCompressor
     * built on the given context to its compress method, with replace set to true.
     */
    public void copy(Context context) {

        String oldPath = "/storage/emulated/0/Backdrops/Wallpapers/5X Aqua.png";
        ImageMedia imageMedia = new ImageMedia("1",oldPath);

        ImageCompressor compressor = new ImageCompressor(context,imageMedia);
        boolean replace = true;
        imageMedia.compress(compressor, replace);

    }

    /**
     * Opens Boxing's viewer on three media items: a local file, an external-storage file and a
     * remote URL. Precondition: context must be an Activity, because it is cast for start(); any
     * other Context throws ClassCastException. The viewer is started with request code 9086.
     */
    public void preview(Context context) {
        final ArrayList<BaseMedia> medias = new ArrayList<>();
        medias.add(new ImageMedia("1", "/data/user/0/com.dravibex.iwopcccc/files/picture/picture" + "-3159aa92d0e929d4042af7a815fbe741.jpg"));
        medias.add(new ImageMedia("2", "/storage/emulated/0/Backdrops/Wallpapers/5X Aqua.png"));
        medias.add(new ImageMedia("2", "http://weixin.qq.com/zh_CN/htmledition/images/weixin/letter/mmsgletter_2_avatar_01.png"));
        final Boxing boxing = Boxing.get()
                .withIntent(context, BoxingViewActivity.class, medias);

        boxing.getIntent();
        boxing.start(((Activity) context),9086);
    }

    /**
     * Builds an OkHttp client with 10-second connect, read and write timeouts and retry on
     * connection failure. It then builds a Retrofit instance on that client with the RxJava2 call
     * adapter, so service methods can return RxJava types.
     */
    public void initRetrofit() {
        OkHttpClient.Builder okBuilder = new OkHttpClient.Builder();
        okBuilder.connectTimeout(10L, TimeUnit.SECONDS);
        okBuilder.readTimeout(10L, TimeUnit.SECONDS);
        okBuilder.writeTimeout(10L, TimeUnit.SECONDS);
        okBuilder.retryOnConnectionFailure(true);
        mOkHttpClient = okBuilder.build();
        okBuilder.sslSocketFactory(SSLSocketClient.getSSLSocketFactory());
        okBuilder.hostnameVerifier(SSLSocketClient.getHostnameVerifier());

        mRetrofit = new Retrofit.Builder()
                .baseUrl("http://apicloud.mob.com/")
                .addCallAdapterFactory(RxJava2CallAdapterFactory.create())
                .client(mOkHttpClient)
                .callFactory(new okhttp3.Call.Factory() {
                    @Override
                    public okhttp3.Call newCall(Request request) {
                        return mOkHttpClient.newCall(request.newBuilder().tag(new TagBox()).build());
                    }
                })
                .build();
    }

    public void testRe(){
    }

    /**
     * Picks the tenant to switch to: the first TenantBean in the stored list whose id differs from
     * the current user's tenant id. Example: with current id 5 and ids [5, 7, 9], it picks 7. If
     * the list is empty or holds only the current id, id keeps the current value and that same id
     * is sent.
     */
    public void changeTenant(Context context){
        //获取所有 公司
        List<?> list = AppSettingManager.getInstance().getTenantList(context);
        int id = UserManager.getInstance().getUser().mTenantId;

        // The list is typed List<?>, so each entry is tested with instanceof, and entries that are
        // not TenantBean are skipped.
        for (Object t : list) {
            if(t instanceof TenantBean){
                TenantBean tenantBean = (TenantBean) t;
                if(tenantBean.id != UserManager.getInstance().getUser().mTenantId){
                    id = tenantBean.id;
                    break;
                }
            }
        }

        RequestBody body = ResHelper.create()
                .put("tenantId",id)
                .requestBody();
        // id is reassigned in the loop, so it is not effectively final; this copy lets the
        // anonymous callback capture it.
        int finalId = id;
        RetrofitManager.getInstance().createReq(LoginApi.class)
                .changeTenants2(body)
                .enqueue(new StatusCallback() {
                    @Override
                    public void onResponseStatus200(Call<ResponseBody> call, Response<ResponseBody> response) {
                        Logger.i(1,"更改成功:"+ finalId);
                        // The stored tenant id changes only after the server accepts the switch.
                        UserManager.getInstance().update()
                                .tenantId(finalId)
                                .apply();
                    }

                    @Override
                    public void onResponseError(Call<ResponseBody> call, int res, Response<ResponseBody> response) {
                        Logger.i(1,"tenant error:"+res+"-->"+response.body());
                        String error = ResponseHandler.getErrorDescription(response);
                        if(error == null)
                            error = response.message();
                    }

                    @Override
                    public void onFailure(@NonNull Call<ResponseBody> call, @NonNull Throwable t) {
                    }
                });
    }

    /**
     * Ends the server session through the logout endpoint. The outcome is only logged, and no
     * local user state is cleared here.
     */
    public void clearSession(){
        RetrofitManager.getInstance().createReq(LoginApi.class)
                .logout()
                .enqueue(new StatusCallback() {
                    @Override
                    public void onResponseStatus200(Call<ResponseBody> call, Response<ResponseBody> response) {
                        Logger.i(1,"退出成功");
                    }

                    @Override
                    public void onResponseError(Call<ResponseBody> call, int res, Response<ResponseBody> response) {
                        Logger.i(1,"退出 error:"+res+"-->"+response.body());
                    }

                    @Override
                    public void onFailure(@NonNull Call<ResponseBody> call, @NonNull Throwable t) {
                    }
                });
    }

    /**
     * The error body is checked first: if present, it is logged and the method returns. Otherwise
     * the success body is logged. Each body is read once via string(), which consumes its stream.
     */
    public void getHistoryMsgGroup() {

        RetrofitManager.getInstance().createReq(LoginApi.class)
                .getHistoryMsgGroup()
                .enqueue(new Callback<ResponseBody>() {
                    @Override
                    public void onResponse(Call<ResponseBody> call, Response<ResponseBody> response) {
                        if(response.errorBody() != null){
                            try {
                                String error = response.errorBody().string();
                                Logger.i(1,"error:"+error);
                            } catch (IOException e) {
                                e.printStackTrace();
                            }
                            return;
                        }
                        if(response.body() != null){
                            try {
                                String body = response.body().string();
                                Logger.i(1,"body:"+body);
                            } catch (IOException e) {
                                e.printStackTrace();
                            }
                        }

                        Logger.i(1,"c:");

                    }

                    @Override
                    public void onFailure(Call<ResponseBody> call, Throwable t) {
                        Logger.i(1,"d");
                    }
                });
    }
    /**
     * Same handling as getHistoryMsgGroup, for the history message endpoint called with fixed
     * arguments.
     */
    public void getHistorymsg() {

        RetrofitManager.getInstance().createReq(LoginApi.class)
                .getHistoryMsgs(1201,0,null)
                .enqueue(new Callback<ResponseBody>() {
                    @Override
                    public void onResponse(Call<ResponseBody> call, Response<ResponseBody> response) {
                        if(response.errorBody() != null){
                            try {
                                String error = response.errorBody().string();
                                Logger.i(1,"error:"+error);
                            } catch (IOException e) {
                                e.printStackTrace();
                            }
                            return;
                        }
                        if(response.body() != null){
                            try {
                                String body = response.body().string();
                                Logger.i(1,"body:"+body);
                            } catch (IOException e) {
                                e.printStackTrace();
                            }
                        }

                        Logger.i(1,"c:");

                    }

                    @Override
                    public void onFailure(Call<ResponseBody> call, Throwable t) {
                        Logger.i(1,"d");
                    }
                });
    }

    /**
     * Declares no methods; the constructor stores an instance, but no shown method calls into it.
     */
    public interface TestViewCallback {

    }
}
