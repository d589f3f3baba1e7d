// Stand-in for the general library's DifWorker: runs tasks on one background worker thread.
package com.generallibrary.utils;

import android.os.Looper;

import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.ThreadFactory;

/**
 * Tasks run one after another, in the order they were handed in.
 */
public class DifWorker {
    private static DifWorker sInstance;

    private final ExecutorService mExecutor = Executors.newSingleThreadExecutor(new ThreadFactory() {
        @Override
        public Thread newThread(Runnable r) {
            Thread t = new Thread(r, "DifWorker");
            t.setDaemon(true);
            return t;
        }
    });

    public static synchronized DifWorker getInstance() {
        if (sInstance == null) {
            sInstance = new DifWorker();
        }
        return sInstance;
    }

    public void executeTask(Runnable task) {
        mExecutor.execute(task);
    }

    public static boolean isInMainThread() {
        return Looper.myLooper() == Looper.getMainLooper();
    }
}
