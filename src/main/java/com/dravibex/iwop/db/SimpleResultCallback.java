/*
 * Callback receiving a group JSON string, a message list string and a login flag.
 */
package com.dravibex.iwop.db;

public interface SimpleResultCallback {
    void onResult(String groupJson,String messageList,boolean isLogin);
}
