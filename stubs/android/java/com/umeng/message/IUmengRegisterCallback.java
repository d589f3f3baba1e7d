// Stand-in for the Umeng push SDK's register callback.
package com.umeng.message;

public interface IUmengRegisterCallback {
    /** Registered; deviceToken addresses this device's pushes. */
    void onSuccess(String deviceToken);

    /** Registration failed. */
    void onFailure(String errorMsg, String errorDetail);
}
