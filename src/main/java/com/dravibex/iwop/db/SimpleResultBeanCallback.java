package com.dravibex.iwop.db;

import com.dravibex.iwop.models.WebCallbackBean;

/**
 * Delivers a bridge call's result as a WebCallbackBean, with the callback id it answers and the
 * outcome flag.
 */
public interface SimpleResultBeanCallback {
    void onResult(String callbackId, WebCallbackBean result, boolean isSuccess);
}
