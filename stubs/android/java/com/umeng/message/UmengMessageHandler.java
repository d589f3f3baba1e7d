// Stand-in for the Umeng push SDK's message handler: what the app does with an arriving push message.
package com.umeng.message;

import android.content.Context;

public abstract class UmengMessageHandler {
    /** Called on the main thread for each notification message that arrives. */
    public abstract void dealWithNotificationMessage(Context context, UMessage msg);
}
