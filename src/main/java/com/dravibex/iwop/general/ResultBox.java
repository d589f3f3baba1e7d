package com.dravibex.iwop.general;

/**
 * The outcome of an operation: a status (1 is ok) and a message, such as a file path.
 */
public class ResultBox {

    public int status;
    public boolean isOk;
    public String msg;

    public ResultBox(int status, String msg) {
        this.status = status;
        this.isOk = status == 1;
        this.msg = msg;
    }

    public ResultBox(boolean isOk, String msg) {
        this.isOk = isOk;
        this.status = isOk ? 1 : -1;
        this.msg = msg;
    }
}
