// Stand-in for the general library's OkHttpUtils: a singleton around one okhttp3 OkHttpClient.
package com.generallibrary.okhttp;

import com.generallibrary.okhttp.builder.GetBuilder;

import java.util.ArrayList;
import java.util.List;

import okhttp3.Call;
import okhttp3.Dispatcher;
import okhttp3.OkHttpClient;

/**
 * Requests made through get() run on the client given to initClient, so they share its cookie jar
 * and settings. Without initClient a plain OkHttpClient is made on first use.
 */
public class OkHttpUtils {
    private static OkHttpUtils sInstance;

    private final OkHttpClient mOkHttpClient;

    private OkHttpUtils(OkHttpClient client) {
        mOkHttpClient = client;
    }

    /**
     * Makes the given client the one every later request runs on.
     */
    public static synchronized void initClient(OkHttpClient client) {
        sInstance = new OkHttpUtils(client);
    }

    public static synchronized OkHttpUtils getInstance() {
        if (sInstance == null) {
            sInstance = new OkHttpUtils(new OkHttpClient());
        }
        return sInstance;
    }

    public static GetBuilder get() {
        return new GetBuilder();
    }

    public OkHttpClient getOkHttpClient() {
        return mOkHttpClient;
    }

    /**
     * Cancels every queued and running call of this client whose request tag equals the given tag.
     */
    public void cancelTag(Object tag) {
        Dispatcher dispatcher = mOkHttpClient.dispatcher();
        List<Call> calls = new ArrayList<>(dispatcher.queuedCalls());
        calls.addAll(dispatcher.runningCalls());
        for (Call call : calls) {
            if (tag.equals(call.request().tag())) {
                call.cancel();
            }
        }
    }
}
