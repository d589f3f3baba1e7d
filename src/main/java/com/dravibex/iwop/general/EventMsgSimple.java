package com.dravibex.iwop.general;

/**
 * A plain status message on EventBus: 10 back online, 11 offline, 12 login needed, 13 the
 * notification dot should be checked again.
 */
public class EventMsgSimple {

    public int status;

    public EventMsgSimple(int status) {
        this.status = status;
    }
}
