package com.dravibex.iwop.handler;

import com.generallibrary.utils.Logger;

import java.util.Arrays;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;

public class UploadTaskQueue {

    private BlockingQueue<ITask> mTaskQueue;
    private UploadTaskExecutor[] mTaskExecutors;

    /**
     * executorCount is the number of executor threads sharing one pending queue.
     */
    public UploadTaskQueue(int executorCount) {
        mTaskQueue = new LinkedBlockingQueue<>();
        mTaskExecutors = new UploadTaskExecutor[executorCount];
    }

    //start if not running
    //break:if the thread not running
    public void startIfNotRunning() {
        for (int i = 0; i < mTaskExecutors.length; ++i) {
            if (mTaskExecutors[i] == null) {
                Logger.i(1, "task" + i + " null");
                mTaskExecutors[i] = new UploadTaskExecutor(mTaskQueue);
                mTaskExecutors[i].start();
            }

            // A thread whose flag is off is replaced unless it is still RUNNABLE, which happens
            // while it finishes its last task after quit().
            if (!mTaskExecutors[i].isRunning()) {
                Logger.i(1, "state:" + mTaskExecutors[i].getState());
                if (mTaskExecutors[i].getState() != Thread.State.RUNNABLE) {
                    mTaskExecutors[i] = new UploadTaskExecutor(mTaskQueue);
                    mTaskExecutors[i].start();
                }
            }
        }
    }

    //start(stop then start)
    public void start() {
        // Threads that were told to quit may still finish their current task while the new ones
        // start.
        this.stop();
        for (int i = 0; i < mTaskExecutors.length; ++i) {
            mTaskExecutors[i] = new UploadTaskExecutor(mTaskQueue);
            mTaskExecutors[i].start();
        }
    }

    //pause
    public void pause() {
        //移除等待队列中全部的task
        mTaskQueue.clear();

        if (mTaskExecutors == null) {
            return;
        }

        for (UploadTaskExecutor taskExecutor : mTaskExecutors) {
            if (taskExecutor == null) {
                continue;
            }
            taskExecutor.blockTask();
        }
    }

    //stop
    public void stop() {
        if (mTaskExecutors == null) {
            return;
        }

        for (UploadTaskExecutor taskExecutor : mTaskExecutors) {
            if (taskExecutor == null) {
                continue;
            }
            taskExecutor.quit();
        }
    }

    //ensure current thread-safe
    public synchronized <T extends ITask> int add(T t) {
        // t must be an UploadTask, because it is cast for logging. A task already pending or
        // running on any executor is not added again. Returns the pending count.
        Logger.i(1, "add,ext:" + Arrays.toString(mTaskExecutors));

        if (!mTaskQueue.contains(t)) {
            boolean isExisted = false;
            for (UploadTaskExecutor taskExecutor : mTaskExecutors) {
                if (taskExecutor == null) {
                    continue;
                }
                if (taskExecutor.isContainsCurrentTask(t)) {
                    isExisted = true;
                }
            }
            if (!isExisted) {
                Logger.i(1, ((UploadTask) t).taskId + "正在执行");
                mTaskQueue.add(t);
            }
        }
        return mTaskQueue.size();
    }

    //1.找到并从任务队列中移除
    //2.找到并中断进程
    //note;任务可能始终存在任务队列，未运行，那么只能等待被执行
    public synchronized void remove(int id, BlockTaskCallback bt) {
        // The probe carries only the id, so matching relies on equals. A pending task is removed
        // and reported blocked at once. A running task is blocked through its executor. Otherwise,
        // or when the running task ended before it could be blocked, onNotContain is called.
        ITask t = new UploadTask(id, null);
        if (mTaskQueue.contains(t)) {
            mTaskQueue.remove(t);
            if (bt != null) {
                bt.onBlocked(true, null, false);
            }
            return;
        }

        //verify  the task if is conteined
        //if contain: block it untill complete
        //if not: return
        if (isContains(t)) {
            boolean isBlocked = false;
            for (UploadTaskExecutor taskExecutor : mTaskExecutors) {
                isBlocked |= taskExecutor.blockTask(t, bt);
            }
            if (isBlocked) {
                return;
            }
        }
        if (bt != null) {
            bt.onNotContain();
        }
    }

    private boolean isContains(ITask t) {
        for (UploadTaskExecutor taskExecutor : mTaskExecutors) {
            if (taskExecutor == null) {
                continue;
            }
            if (taskExecutor.isContainsCurrentTask(t)) {
                return true;
            }
        }
        return false;
    }

    public void clear() {
        mTaskQueue.clear();
    }




    public boolean isRunning() {
        Logger.i(1, "isRunning,ext:" + Arrays.toString(mTaskExecutors));
        // True only if every executor exists and is flagged running and tasks are still pending or
        // one is being uploaded, so the last task can be paused too.
        boolean running = true;
        boolean isBusy = false;
        for (UploadTaskExecutor taskExecutor : mTaskExecutors) {
            if (taskExecutor == null) {
                running = false;
            } else if (!taskExecutor.isRunning()) {
                running = false;
            } else if (taskExecutor.isBusy()) {
                isBusy = true;
            }
        }
        if (mTaskQueue.size() == 0 && !isBusy) {
            running = false;
        }
        return running;
    }
}
