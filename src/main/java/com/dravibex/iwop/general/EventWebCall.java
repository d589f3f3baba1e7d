package com.dravibex.iwop.general;

/**
 * A result for a page callback: the page's callback id, the result text and whether it succeeded.
 */
public class EventWebCall {

    public String callbackId;
    public String msg;
    public boolean isSuccess;

    public EventWebCall(String callbackId, String msg, boolean isSuccess) {
        this.callbackId = callbackId;
        this.msg = msg;
        this.isSuccess = isSuccess;
    }
}
