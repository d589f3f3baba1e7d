package com.dravibex.iwop.general;

/**
 * The numbers of upload tasks waiting, uploaded and stopped.
 */
public class EventTaskCountChange {

    public int mToUpCount;
    public int mUploadedCount;
    public int mTerminatedCount;

    public EventTaskCountChange(int toUpCount, int uploadedCount, int terminatedCount) {
        this.mToUpCount = toUpCount;
        this.mUploadedCount = uploadedCount;
        this.mTerminatedCount = terminatedCount;
    }
}
