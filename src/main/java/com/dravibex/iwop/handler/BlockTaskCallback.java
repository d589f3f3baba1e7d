package com.dravibex.iwop.handler;

/**
 * Result of stopping or removing an upload task. isBlocked tells whether the task was stopped,
 * msg carries the error code when it was not, and isDataUploaded tells whether the task's data
 * had already gone up before it stopped. The task's row as JSON rides along in taskStr.
 */
public abstract class BlockTaskCallback {
    private String mTaskStr;

    public abstract void onBlocked(boolean isBlocked, String msg, boolean isDataUploaded);

    /**
     * Called when the task is neither pending nor running.
     */
    public void onNotContain() {
    }

    public void setTaskStr(String taskStr) {
        mTaskStr = taskStr;
    }

    public String getTaskStr() {
        return mTaskStr;
    }
}
