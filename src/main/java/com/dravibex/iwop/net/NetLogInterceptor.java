/*
 * An OkHttp interceptor that passes each request on unchanged and logs its method, status code and
 * URL once the response arrives. It also logs a warning with the status message when the code is
 * outside the 2xx range.
 */
package com.dravibex.iwop.net;

import com.generallibrary.utils.Logger;

import java.io.IOException;

import okhttp3.Interceptor;
import okhttp3.Request;
import okhttp3.Response;

public class NetLogInterceptor implements Interceptor {

    @Override
    public Response intercept(Chain chain) throws IOException {
        Request request = chain.request();
        String url = request.url().toString();
        String method = request.method();
        // Logging comes after proceed, so a request that throws an IOException is never logged
        // here.
        Response r = chain.proceed(request);
        Logger.d(1, "request :" + method + "--" + r.code() + "--" + url);
        if (!r.isSuccessful()) {
            Logger.w(1, "request error :" + r.code() + "--" + r.message() + "--" + url);
        }
        return r;
    }
}
