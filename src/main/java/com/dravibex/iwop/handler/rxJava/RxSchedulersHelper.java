package com.dravibex.iwop.handler.rxJava;

import io.reactivex.Observable;
import io.reactivex.ObservableSource;
import io.reactivex.ObservableTransformer;
import io.reactivex.android.schedulers.AndroidSchedulers;
import io.reactivex.schedulers.Schedulers;

/**
 * Thread switches for request streams: the work subscribes on the io pool and its results are
 * observed on the main thread.
 */
public class RxSchedulersHelper {

    public static <T> ObservableTransformer<T, T> io_main() {
        return new ObservableTransformer<T, T>() {
            @Override
            public ObservableSource<T> apply(Observable<T> upstream) {
                return upstream.subscribeOn(Schedulers.io())
                        .observeOn(AndroidSchedulers.mainThread());
            }
        };
    }

    /**
     * Used on Retrofit responses, so a response is read and handled on the main thread.
     */
    public static <T> ObservableTransformer<T, T> responseThread() {
        return io_main();
    }
}
