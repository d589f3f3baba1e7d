// Stand-in for the general library's okhttp Callback: base of StringCallback and FileCallBack.
package com.generallibrary.okhttp.callback;

import okhttp3.Call;
import okhttp3.Response;

/**
 * parseNetworkResponse runs on the HTTP thread; the other methods are called on the main thread.
 */
public abstract class Callback<T> {

    /**
     * Reads the successful response into the result handed to onResponse.
     */
    public abstract T parseNetworkResponse(Response response, int id) throws Exception;

    /**
     * Download progress: progress is the fraction 0..1 of total bytes.
     */
    public void inProgress(float progress, long total, int id) {
    }

    /**
     * response is null when no HTTP response arrived (connection error, cancel before the reply);
     * otherwise it is the failed or unreadable response. Hands on to onError(call, e, id).
     */
    public void onError(Call call, Exception e, int id, Response response) {
        onError(call, e, id);
    }

    public abstract void onError(Call call, Exception e, int id);

    public abstract void onResponse(T response, int id);
}
