/*
 * Holds the pieces of the server base address. initUrl chooses them from the global preference: a
 * private-cloud address with its http or https choice, or fixed defaults otherwise.
 */
package com.dravibex.iwop.models;

import com.dravibex.iwop.utils.CommonUtils;

public class UrlBean {

    public String prefix;
    public String domain;
    public String baseURL_SERPARATOR;
    public String baseURL;


    public void initUrl() {
        boolean isPrivateCloud = CommonUtils.getGlobalPreference().isPrivateCloud;
        if (isPrivateCloud) {
            updateUrls(CommonUtils.getGlobalPreference().privateCloudAddress, CommonUtils.getGlobalPreference().isHttps);
        } else {
            setToDefault();
        }
    }

    public void setToDefault() {
        this.prefix = "http://";
        this.domain = "portal.example";
        this.baseURL_SERPARATOR = "http://portal.example/";
        this.baseURL = "http://portal.example";

    }

    public void updateUrls(String domain, boolean isHttps) {
        if (isHttps) {
            this.prefix = "https://";
        } else {
            this.prefix = "http://";
        }

        this.domain = domain;
        this.baseURL = this.prefix + this.domain;

        this.baseURL_SERPARATOR = this.prefix + this.domain + "/";

    }


    @Override
    public String toString() {
        return "{" +
                "\"prefix\":" + "\"" + prefix + "\"" +
                ", \"domain\":" + "\"" + domain + "\"" +
                ", \"baseURL_SERPARATOR\":" + "\"" + baseURL_SERPARATOR + "\"" +
                ", \"baseURL\":" + "\"" + baseURL + "\"" +
                '}';
    }
}
