package com.dravibex.iwop.handler.error;

/**
 * A failed session check: the server could not be reached (isOffLine), or the session has to be
 * renewed by logging in again (isNeedLogin).
 */
public class ValidateException extends Exception {
    public final boolean isOffLine;
    public final boolean isNeedLogin;

    public ValidateException(boolean isOffLine, boolean isNeedLogin) {
        super("session check failed, offline:" + isOffLine + ", need login:" + isNeedLogin);
        this.isOffLine = isOffLine;
        this.isNeedLogin = isNeedLogin;
    }
}
