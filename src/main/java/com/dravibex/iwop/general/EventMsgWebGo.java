package com.dravibex.iwop.general;

/**
 * Parameters handed to an open page.
 */
public class EventMsgWebGo {

    public String params;

    public EventMsgWebGo(String params) {
        this.params = params;
    }

    @Override
    public String toString() {
        return params;
    }
}
