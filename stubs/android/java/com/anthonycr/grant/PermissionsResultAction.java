// Stand-in for the grant library's PermissionsResultAction: the answer to a permission request.
package com.anthonycr.grant;

public abstract class PermissionsResultAction {
    /** Every requested permission is granted. */
    public abstract void onGranted();

    /** permission was denied; the request ends here. */
    public abstract void onDenied(String permission);
}
