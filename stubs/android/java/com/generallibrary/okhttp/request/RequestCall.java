// Stand-in for the general library's RequestCall: runs one built request asynchronously.
package com.generallibrary.okhttp.request;

import android.os.Handler;
import android.os.Looper;

import com.generallibrary.okhttp.OkHttpUtils;
import com.generallibrary.okhttp.callback.Callback;

import java.io.IOException;

import okhttp3.Call;
import okhttp3.Request;
import okhttp3.Response;

/**
 * The request runs on the shared client's dispatcher; the response is read there (parseNetworkResponse)
 * and the result goes to the callback on the main thread. No HTTP response, a cancel, a non-2xx
 * code or a failure while reading all end in onError.
 */
public class RequestCall {
    /** The app never numbers its requests, so every callback gets this id. */
    private static final int ID = 0;

    private final Request mRequest;

    public RequestCall(Request request) {
        mRequest = request;
    }

    @SuppressWarnings("unchecked")
    public void execute(final Callback callback) {
        final Handler main = new Handler(Looper.getMainLooper());
        OkHttpUtils.getInstance().getOkHttpClient().newCall(mRequest).enqueue(new okhttp3.Callback() {
            @Override
            public void onFailure(Call call, IOException e) {
                sendError(main, callback, call, e, null);
            }

            @Override
            public void onResponse(final Call call, final Response response) {
                try {
                    if (call.isCanceled()) {
                        sendError(main, callback, call, new IOException("Canceled"), response);
                        return;
                    }
                    if (!response.isSuccessful()) {
                        sendError(main, callback, call,
                                new IOException("request failed, response code is " + response.code()), response);
                        return;
                    }
                    final Object result = callback.parseNetworkResponse(response, ID);
                    main.post(new Runnable() {
                        @Override
                        public void run() {
                            callback.onResponse(result, ID);
                        }
                    });
                } catch (Exception e) {
                    sendError(main, callback, call, e, response);
                } finally {
                    response.close();
                }
            }
        });
    }

    private static void sendError(Handler main, final Callback callback, final Call call, final Exception e,
                                  final Response response) {
        main.post(new Runnable() {
            @Override
            public void run() {
                callback.onError(call, e, ID, response);
            }
        });
    }
}
