// Stand-in for WCDB's SQLException: thrown by the stand-in database for any SQLite error.
package com.tencent.wcdb;

public class SQLException extends RuntimeException {
    public SQLException(String message, Throwable cause) {
        super(message, cause);
    }
}
