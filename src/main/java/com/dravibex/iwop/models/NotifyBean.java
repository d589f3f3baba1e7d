/*
 * A notification record mapped from JSON by Gson field names, with its list of articles. It can be
 * serialized and sorted. Sorting uses only the message id, while equality and hashing use six
 * identity fields.
 */
package com.dravibex.iwop.models;

import android.support.annotation.NonNull;

import com.google.gson.annotations.SerializedName;

import java.io.Serializable;
import java.util.List;
import java.util.Objects;

public class NotifyBean implements Serializable,Comparable<NotifyBean> {

    @SerializedName("alert")
    public String mAlert;

    @SerializedName("tenantId")
    public int mTenantId;

    @SerializedName("product")
    public String mProduct;

    @SerializedName("group")
    public int mGroup;

    @SerializedName("createTime")
    public long mCreateTime;

    @SerializedName("articles")
    public List<ArticlesBean> mArticles;

    @SerializedName("uuid")
    public String mUuid;

    @SerializedName("msgId")
    public String mMsgId;

    @SerializedName("groupName")
    public String mGroupName;

    public static class ArticlesBean implements Serializable {
        @SerializedName("image")
        public String mImage;

        @SerializedName("title")
        public String mTitle;

        @SerializedName("content")
        public String mContent;

        @SerializedName("url")
        public String mUrl;
    }

    @Override
    public int compareTo(@NonNull NotifyBean o) {
        long thisId = 0;
        if(mMsgId!=null){
            thisId = Long.parseLong(mMsgId);
        }
        // The other id is compared first, so larger ids sort first: with this 5 and other 9 the
        // result is positive, and this goes after. A null own id counts as 0; ids that are not
        // valid longs make parseLong throw.
        return Long.compare(Long.parseLong(o.mMsgId), thisId);
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if (o == null || getClass() != o.getClass()) return false;
        NotifyBean that = (NotifyBean) o;
        // Alert, articles and group name are left out, so records differing only in those are
        // equal; hashCode uses the same six fields to stay consistent.
        return mTenantId == that.mTenantId &&
                mGroup == that.mGroup &&
                mCreateTime == that.mCreateTime &&
                Objects.equals(mMsgId, that.mMsgId) &&
                Objects.equals(mProduct, that.mProduct)&&
                Objects.equals(mUuid, that.mUuid);
    }

    @Override
    public int hashCode() {
        return Objects.hash(mMsgId, mTenantId, mProduct, mUuid, mGroup, mCreateTime);
    }
}
