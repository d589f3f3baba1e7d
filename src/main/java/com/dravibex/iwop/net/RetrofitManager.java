package com.dravibex.iwop.net;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.Handler;
import android.os.Looper;

import com.generallibrary.okhttp.OkHttpUtils;
import com.generallibrary.utils.Logger;
import com.google.gson.reflect.TypeToken;
import com.dravibex.iwop.ApplicationIWOP;
import com.dravibex.iwop.general.AppSettingManager;

import java.lang.annotation.Annotation;
import java.lang.reflect.Type;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.concurrent.Executor;
import java.util.concurrent.TimeUnit;

import okhttp3.Cookie;
import okhttp3.CookieJar;
import okhttp3.Headers;
import okhttp3.HttpUrl;
import okhttp3.OkHttpClient;
import okhttp3.Request;

import retrofit2.Call;
import retrofit2.CallAdapter;
import retrofit2.Retrofit;
import retrofit2.adapter.rxjava2.RxJava2CallAdapterFactory;
import retrofit2.converter.gson.GsonConverterFactory;
import retrofit2.http.HEAD;

/**
 * The one HTTP client of the app and the Retrofit built on it. Its cookies are kept in
 * SharedPreferences, so the session survives a restart, and the same client serves OkHttpUtils,
 * so downloads and the WebView cookie sync see the same session. Every request is tagged with a
 * new TagBox.
 */
public class RetrofitManager {
    private static RetrofitManager mInstance;

    private OkHttpClient mClient;
    private Retrofit mRetrofit;

    public static synchronized RetrofitManager getInstance() {
        if (mInstance == null) {
            mInstance = new RetrofitManager(ApplicationIWOP.getContext());
        }
        return mInstance;
    }

    private RetrofitManager(Context context) {
        mClient = new OkHttpClient.Builder()
                .connectTimeout(15L, TimeUnit.SECONDS)
                .readTimeout(30L, TimeUnit.SECONDS)
                .writeTimeout(30L, TimeUnit.SECONDS)
                .cookieJar(new SpCookieJar(context))
                .addInterceptor(new NetLogInterceptor())
                .build();
        OkHttpUtils.initClient(mClient);
        mRetrofit = buildRetrofit(AppSettingManager.getInstance().getUrlInfo().baseURL_SERPARATOR);
    }

    /**
     * Points later requests at a new base url (ending with "/"); the client and its cookies stay.
     */
    public void updateBaseUrl(String baseUrl) {
        Logger.i(1, "baseUrl:" + baseUrl);
        mRetrofit = buildRetrofit(baseUrl);
    }

    private Retrofit buildRetrofit(String baseUrl) {
        return new Retrofit.Builder()
                .baseUrl(baseUrl)
                .callFactory(new okhttp3.Call.Factory() {
                    @Override
                    public okhttp3.Call newCall(Request request) {
                        return mClient.newCall(request.newBuilder().tag(new TagBox()).build());
                    }
                })
                .callbackExecutor(new Executor() {
                    // Callbacks run on the main thread, as Retrofit runs them on Android.
                    private final Handler mMainHandler = new Handler(Looper.getMainLooper());

                    @Override
                    public void execute(Runnable command) {
                        mMainHandler.post(command);
                    }
                })
                .addCallAdapterFactory(new HeadCallAdapterFactory())
                .addCallAdapterFactory(RxJava2CallAdapterFactory.create())
                .addConverterFactory(GsonConverterFactory.create())
                .build();
    }

    public <T> T createReq(Class<T> service) {
        return mRetrofit.create(service);
    }

    public OkHttpClient getClient() {
        return mClient;
    }

    /**
     * Saves the Set-Cookie cookies of a response into the shared cookie jar.
     */
    public void syncCookieToHttpUtils(HttpUrl url, Headers headers) {
        mClient.cookieJar().saveFromResponse(url, Cookie.parseAll(url, headers));
    }

    /**
     * Retrofit accepts a HEAD method only with a Void response. The app declares HEAD as
     * Call<ResponseBody> like its other methods; this hands such a method to the next adapter as a
     * Call<Void>, whose body is always null.
     */
    private static class HeadCallAdapterFactory extends CallAdapter.Factory {
        private static final Type CALL_OF_VOID = new TypeToken<Call<Void>>() {
        }.getType();

        @Override
        public CallAdapter<?, ?> get(Type returnType, Annotation[] annotations, Retrofit retrofit) {
            if (getRawType(returnType) != Call.class || !isHead(annotations)) {
                return null;
            }
            @SuppressWarnings("unchecked")
            final CallAdapter<Object, Object> delegate =
                    (CallAdapter<Object, Object>) retrofit.nextCallAdapter(this, CALL_OF_VOID, annotations);
            return new CallAdapter<Object, Object>() {
                @Override
                public Type responseType() {
                    return Void.class;
                }

                @Override
                public Object adapt(Call<Object> call) {
                    return delegate.adapt(call);
                }
            };
        }

        private static boolean isHead(Annotation[] annotations) {
            for (Annotation annotation : annotations) {
                if (annotation instanceof HEAD) {
                    return true;
                }
            }
            return false;
        }
    }

    /**
     * Cookies by name, domain and path, each also saved as its Set-Cookie text. Session cookies
     * are kept too; expired ones are dropped.
     */
    private static class SpCookieJar implements CookieJar {
        private static final String SP_COOKIES = "cookies";

        private final SharedPreferences mSp;
        private final Map<String, Cookie> mCookies = new HashMap<>();

        SpCookieJar(Context context) {
            mSp = context.getSharedPreferences(SP_COOKIES, Context.MODE_PRIVATE);
            for (Map.Entry<String, ?> entry : mSp.getAll().entrySet()) {
                Cookie cookie = decode((String) entry.getValue());
                if (cookie != null) {
                    mCookies.put(entry.getKey(), cookie);
                }
            }
        }

        @Override
        public synchronized void saveFromResponse(HttpUrl url, List<Cookie> cookies) {
            SharedPreferences.Editor editor = mSp.edit();
            for (Cookie cookie : cookies) {
                String key = cookie.name() + "|" + cookie.domain() + "|" + cookie.path();
                if (cookie.expiresAt() < System.currentTimeMillis()) {
                    mCookies.remove(key);
                    editor.remove(key);
                } else {
                    mCookies.put(key, cookie);
                    editor.putString(key, encode(cookie));
                }
            }
            editor.apply();
        }

        @Override
        public synchronized List<Cookie> loadForRequest(HttpUrl url) {
            List<Cookie> result = new ArrayList<>();
            SharedPreferences.Editor editor = mSp.edit();
            Iterator<Map.Entry<String, Cookie>> iterator = mCookies.entrySet().iterator();
            while (iterator.hasNext()) {
                Map.Entry<String, Cookie> entry = iterator.next();
                Cookie cookie = entry.getValue();
                if (cookie.expiresAt() < System.currentTimeMillis()) {
                    iterator.remove();
                    editor.remove(entry.getKey());
                } else if (cookie.matches(url)) {
                    result.add(cookie);
                }
            }
            editor.apply();
            return result;
        }

        /**
         * Saved as the url the cookie belongs to and its Set-Cookie text, on two lines. A host-only
         * cookie's text names no domain, so the url's host gives it back.
         */
        private static String encode(Cookie cookie) {
            return "http://" + cookie.domain() + cookie.path() + "\n" + cookie.toString();
        }

        private static Cookie decode(String saved) {
            int i = saved.indexOf('\n');
            return Cookie.parse(HttpUrl.parse(saved.substring(0, i)), saved.substring(i + 1));
        }
    }
}
