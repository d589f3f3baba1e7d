package com.dravibex.iwop.general;

/**
 * Progress of a page's transfer: the fraction done (0 to 1) of total bytes.
 */
public class EventProgress {

    public String callbackId;
    public float progress;
    public long total;

    public EventProgress(String callbackId, float progress, long total) {
        this.callbackId = callbackId;
        this.progress = progress;
        this.total = total;
    }
}
