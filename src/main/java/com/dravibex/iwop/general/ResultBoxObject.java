package com.dravibex.iwop.general;

/**
 * The outcome of an operation together with the value it produced.
 */
public class ResultBoxObject<T> {

    public boolean isOk;
    public T value;

    public ResultBoxObject(boolean isOk, T value) {
        this.isOk = isOk;
        this.value = value;
    }
}
