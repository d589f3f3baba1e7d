package com.dravibex.iwop.net;

import android.app.Application;

/**
 * Sets up networking when the app starts.
 */
public class HttpHandler {

    /**
     * Builds the shared client with the saved cookies and hands it to OkHttpUtils before anything
     * sends a request, so every request of the app runs in the same session.
     */
    public static void initInstance(Application application) {
        RetrofitManager.getInstance();
    }
}
