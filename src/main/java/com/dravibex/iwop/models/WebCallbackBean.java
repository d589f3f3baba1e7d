/*
 * Holds a result string with an error code and error details. The setters can be chained because
 * each returns the same instance, starting from create(), and the getters read the values back.
 * Any value that was never set reads back as null.
 */
package com.dravibex.iwop.models;

public class WebCallbackBean {

    private String mRes;
    private String mErrorCode;
    private String mErrorDetails;

    public static WebCallbackBean create() {
        return new WebCallbackBean();
    }

    public WebCallbackBean res(String res) {
        mRes = res;
        return this;
    }

    public WebCallbackBean errorCode(String errorCode) {
        mErrorCode = errorCode;
        return this;
    }

    public WebCallbackBean errorDetails(String errorDetails) {
        mErrorDetails = errorDetails;
        return this;
    }

    public String getRes() {
        return mRes;
    }

    public String getErrorCode() {
        return mErrorCode;
    }

    public String getErrorDetails() {
        return mErrorDetails;
    }
}
