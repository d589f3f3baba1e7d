/*
 * A notification group summary: unread count, name, last title and time, group id and type. It can
 * be filled by Gson through the annotated names, or from an org.json object by the constructor,
 * which reads the same keys.
 */
package com.dravibex.iwop.models;

import com.google.gson.annotations.SerializedName;
import com.dravibex.iwop.general.JSONAble;

import java.io.Serializable;

import org.json.JSONObject;

public class NotifyGroupBean implements JSONAble, Serializable {

    @SerializedName("unreadCount")
    public int mUnreadCount;

    @SerializedName("groupName")
    public String mGroupName;

    @SerializedName("lastTitle")
    public String mLastTitle;

    @SerializedName("group")
    public int mGroup;

    @SerializedName("lastTime")
    public long mLastTime;

    @SerializedName("groupType")
    public String mGroupType;

    @Override
    public String toJSON() {
        return null;
    }

    @Override
    public JSONObject toJSONObject() {
        return null;
    }

    /**
     * Missing keys take the opt defaults, such as 0 for the numeric fields, instead of throwing.
     */
    public NotifyGroupBean(JSONObject jsonObject) {
        this.mGroup = jsonObject.optInt("group");
        this.mGroupName = jsonObject.optString("groupName");
        this.mLastTitle = jsonObject.optString("lastTitle");
        this.mLastTime = jsonObject.optLong("lastTime");
        this.mUnreadCount = jsonObject.optInt("unreadCount");
        this.mGroupType = jsonObject.optString("groupType");
    }

    public NotifyGroupBean() {
    }

}
