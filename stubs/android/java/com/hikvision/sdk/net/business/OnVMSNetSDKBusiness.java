// Stand-in for the Hikvision VMS SDK's business callback: answers of the video device server stand-in.
package com.hikvision.sdk.net.business;

/**
 * Callback of the VMSNetSDK calls; override the answers you need. The stand-in calls exactly one
 * of onSuccess / onFailure per call, on the main looper.
 */
public class OnVMSNetSDKBusiness {

    /** The call succeeded; data is what the call documents (null, or a List of SubResourceNodeBean). */
    public void onSuccess(Object data) {
    }

    /** The call failed (wrong account, not logged in, unknown or offline camera...). */
    public void onFailure() {
    }

    /** Stream status reports of a live view (the stand-in reports none besides success/failure). */
    public void onStatusCallback(int status) {
    }
}
