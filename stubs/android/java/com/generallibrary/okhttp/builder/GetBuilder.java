// Stand-in for the general library's GET request builder (OkHttpUtils.get()).
package com.generallibrary.okhttp.builder;

import com.generallibrary.okhttp.request.RequestCall;

import okhttp3.Request;

public class GetBuilder {
    private String mUrl;
    private Object mTag;

    public GetBuilder url(String url) {
        mUrl = url;
        return this;
    }

    /**
     * The request's tag, which OkHttpUtils.cancelTag matches.
     */
    public GetBuilder tag(Object tag) {
        mTag = tag;
        return this;
    }

    public RequestCall build() {
        return new RequestCall(new Request.Builder().url(mUrl).tag(mTag).get().build());
    }
}
