/*
 * Runs queued upload tasks one at a time on its own thread, taking each from a queue it shares
 * with its owner. The task in progress is kept in mCurrentTask so the owner can match it by equals
 * and block it. When a task finishes and nothing is waiting, an EventTaskStateChange with state 1
 * is posted. quit clears the loop flag and interrupts a blocked take.
 */
package com.dravibex.iwop.handler;

import com.generallibrary.utils.Logger;
import com.dravibex.iwop.general.EventTaskStateChange;

import java.util.concurrent.BlockingQueue;

import org.greenrobot.eventbus.EventBus;

public class UploadTaskExecutor extends Thread {
    /**
     * Cleared only by quit; the loop checks it before each take.
     */
    private volatile boolean isRunning = true;
    private BlockingQueue<ITask> taskQueue;
    /**
     * Volatile because other threads read and block it while the run loop sets and clears it; null
     * means idle.
     */
    private volatile ITask mCurrentTask;

    public UploadTaskExecutor(BlockingQueue<ITask> taskQueue) {
        this.taskQueue = taskQueue;
        Logger.i(1, "new thread not running:" + this);
    }

    /**
     * Acts only when the given task is the one running now, and returns whether it did; otherwise
     * the callback is not called here.
     */
    public boolean blockTask(ITask task, BlockTaskCallback callback) {
        ITask current = mCurrentTask;
        if (current == null) {
            return false;
        }
        if (task.equals(current)) {
            current.block(callback);
            return true;
        }
        return false;
    }

    /**
     * Blocks the running task with a callback that ignores the result, as when the queue pauses
     * everything.
     */
    public void blockTask() {
        ITask current = mCurrentTask;
        if (current == null) {
            return;
        }
        current.block(new BlockTaskCallback() {
            @Override
            public void onBlocked(boolean isBlocked, String msg, boolean isDataUploaded) {

            }

            @Override
            public void onNotContain() {
            }
        });
    }

    public boolean isBusy() {
        return mCurrentTask != null;
    }

    public boolean isContainsCurrentTask(ITask task) {
        return mCurrentTask != null && task.equals(mCurrentTask);
    }


    public void quit() {
        Logger.i(1, "thread quit");
        isRunning = false;
        interrupt();
    }

    public boolean isRunning() {
        return isRunning;
    }

    @Override
    public void run() {
        Logger.i(1, "running:" + this);
        Logger.i(1, "method run");
        while (isRunning) {
            Logger.i(1, "running");
            ITask t;
            try {
                t = taskQueue.take();
                mCurrentTask = t;
            } catch (InterruptedException e) {
                // An interrupt after quit ends the thread with its interrupt flag set again; any
                // other interrupt just waits for the next task.
                if (!isRunning) {
                    interrupt();
                    return;
                }
                continue;
            }
            t.run();
            mCurrentTask = null;
            // Work still waiting: go straight to the next take without posting.
            if (taskQueue.size() != 0) {
                continue;
            }

            EventBus.getDefault().post(new EventTaskStateChange(1));
            Logger.i(1, "post end");
        }
    }
}
