package com.dravibex.iwop.handler;

/**
 * A unit of work run by an UploadTaskExecutor. block asks a running task to stop and reports the
 * outcome to the callback.
 */
public interface ITask {
    void run();

    void block(BlockTaskCallback callback);
}
