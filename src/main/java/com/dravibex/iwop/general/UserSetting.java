package com.dravibex.iwop.general;

import java.io.Serializable;

/**
 * The user's upload settings, kept serialized by UserManager.
 */
public class UserSetting implements Serializable {

    /**
     * Upload queued tasks without being asked.
     */
    public boolean isAutoUpload;

    /**
     * Upload on mobile networks too, not only on wifi.
     */
    public boolean isUploadOn3G;
}
