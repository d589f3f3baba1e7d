package com.dravibex.iwop.net;

import com.generallibrary.utils.Logger;

import java.io.IOException;

import io.reactivex.Observer;
import io.reactivex.disposables.Disposable;

import okhttp3.ResponseBody;

import retrofit2.HttpException;

/**
 * An Observer for request streams that sorts failures: an HTTP error status goes to
 * onError(status, error body, e), a network failure to onNetError, and any other failure to
 * onError with code 0.
 */
public abstract class SimpleWebObserver<T> implements Observer<T> {

    @Override
    public void onSubscribe(Disposable d) {
    }

    @Override
    public void onComplete() {
    }

    @Override
    public void onError(Throwable e) {
        if (e instanceof HttpException) {
            HttpException httpException = (HttpException) e;
            String body = null;
            ResponseBody errorBody = httpException.response() == null ? null : httpException.response().errorBody();
            if (errorBody != null) {
                try {
                    body = errorBody.string();
                } catch (IOException ioe) {
                    ioe.printStackTrace();
                }
            }
            onError(httpException.code(), body, e);
        } else if (e instanceof IOException) {
            Logger.w(1, "net error:" + e.toString());
            onNetError(-1, e);
        } else {
            onError(0, e.getMessage(), e);
        }
    }

    public abstract void onError(int code, String errorBody, Throwable e);

    protected abstract void onNetError(int code, Throwable throwable);
}
