package com.dravibex.iwop.handler.error;

/**
 * A failed single sign-on to an app. isOffLine tells a network failure from a refusal by the
 * server; the message is the text for the user.
 */
public class SsoException extends Exception {
    public final boolean isOffLine;

    public SsoException(String msg, boolean isOffLine) {
        super(msg);
        this.isOffLine = isOffLine;
    }
}
