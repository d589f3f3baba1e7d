package com.dravibex.iwop.models;

import org.json.JSONObject;

/**
 * Where a tapped notification leads: the message group, the page url (none means the notice
 * details screen), the message id and the tenant the page belongs to.
 */
public class NotifyExtraBean {

    public int mGroup;
    public String mGroupType;
    public String mUrl;
    public String mMsgId;
    public int mTenantId;

    public NotifyExtraBean(int group, String groupType, String url, String msgId, int tenantId) {
        this.mGroup = group;
        this.mGroupType = groupType;
        this.mUrl = url;
        this.mMsgId = msgId;
        this.mTenantId = tenantId;
    }

    /**
     * From the "custom" object of a push payload: "group", "groupType", "url", "msgId",
     * "tenantId". Missing texts stay null, missing numbers 0.
     */
    public NotifyExtraBean(JSONObject custom) {
        this.mGroup = custom.optInt("group");
        this.mGroupType = custom.isNull("groupType") ? null : custom.optString("groupType");
        this.mUrl = custom.isNull("url") ? null : custom.optString("url");
        this.mMsgId = custom.isNull("msgId") ? null : custom.optString("msgId");
        this.mTenantId = custom.optInt("tenantId");
    }

    @Override
    public String toString() {
        return "{" +
                "\"group\":" + mGroup +
                ", \"groupType\":\"" + mGroupType + "\"" +
                ", \"url\":\"" + mUrl + "\"" +
                ", \"msgId\":\"" + mMsgId + "\"" +
                ", \"tenantId\":" + mTenantId +
                '}';
    }
}
