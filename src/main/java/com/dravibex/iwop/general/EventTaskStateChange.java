package com.dravibex.iwop.general;

/**
 * The upload queue's state: 0 running, 1 stopped, 3 counts changed.
 */
public class EventTaskStateChange {

    public int state;

    public EventTaskStateChange(int state) {
        this.state = state;
    }
}
