/*
 * A user account model that can be filled from a server JSON object, passed between Android
 * components as a Parcelable, or stored through Java serialization. The JSON constructor and
 * setBindInfo both turn a "bindInfos" array into BindInfo entries. removeBindInfo,
 * isContainsPlatform and addBindInfo then work on that same mBindInfoList, which can stay null.
 * getPhoneWithX gives a masked phone number for display.
 */
package com.dravibex.iwop.models;

import android.os.Parcel;
import android.os.Parcelable;
import android.text.TextUtils;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

public class UserBean implements Serializable, Parcelable {

    /**
     * Fixed stream version for Java serialization, so changing the field layout can stop older
     * serialized data from loading.
     */
    private static final long serialVersionUID = 545L;

    public String mId;
    public String userName;
    public String mPhone;
    public String mLoginId;
    public int mTenantId;
    public boolean mIsReset;
    public String mHeadImgUrl;
    public List<BindInfo> mBindInfoList;

    /**
     * optString gives an empty string for a missing key, so text fields are never null here, while
     * tenantId falls back to -1. mBindInfoList stays null when "bindInfos" is missing or empty,
     * and entries that are not objects are skipped.
     */
    public UserBean(JSONObject userJo) {
        mId = userJo.optString("id");
        userName = userJo.optString("name");
        mPhone = userJo.optString("phone");
        mTenantId = userJo.optInt("tenantId", -1);
        mIsReset = userJo.optBoolean("isReset");
        mLoginId = userJo.optString("loginId");
        mHeadImgUrl = userJo.optString("headImageUrl");
        JSONArray bindInfoJarr = userJo.optJSONArray("bindInfos");
        if (bindInfoJarr != null && bindInfoJarr.length() > 0) {
            mBindInfoList = new ArrayList<>();
            for (int i = 0; i < bindInfoJarr.length(); i++) {
                if (bindInfoJarr.optJSONObject(i) != null) {
                    mBindInfoList.add(new BindInfo(bindInfoJarr.optJSONObject(i)));
                }
            }
        }
    }

    public UserBean() {
    }

    /**
     * Fields must be read in exactly the order writeToParcel writes them, because a Parcel has no
     * field names; adding a field means changing both methods in step.
     */
    protected UserBean(Parcel in) {
        mId = in.readString();
        userName = in.readString();
        mPhone = in.readString();
        mLoginId = in.readString();
        mTenantId = in.readInt();
        // The boolean is stored as a single byte, so any value other than 0 reads back as true.
        mIsReset = in.readByte() != 0;
        mHeadImgUrl = in.readString();
        // A null list written by writeTypedList comes back as null here, not as an empty list.
        mBindInfoList = in.createTypedArrayList(BindInfo.CREATOR);
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeString(mId);
        dest.writeString(userName);
        dest.writeString(mPhone);
        dest.writeString(mLoginId);
        dest.writeInt(mTenantId);
        dest.writeByte((byte) (mIsReset ? 1 : 0));
        dest.writeString(mHeadImgUrl);
        dest.writeTypedList(mBindInfoList);
    }

    @Override
    public int describeContents() {
        return 0;
    }

    public static final Creator<UserBean> CREATOR = new Creator<UserBean>() {
        @Override
        public UserBean createFromParcel(Parcel in) {
            return new UserBean(in);
        }

        @Override
        public UserBean[] newArray(int size) {
            return new UserBean[size];
        }
    };

    /**
     * A linked platform and its nickname, read from the "platform" and "nickName" keys;
     * removeBindInfo and isContainsPlatform compare only platform.
     */
    public static class BindInfo implements Serializable, Parcelable {
        public BindInfo(JSONObject jsonObject) {
            platform = jsonObject.optString("platform");
            nickname = jsonObject.optString("nickName");
        }

        String platform;
        String nickname;

        private static final long serialVersionUID = 546L;

        protected BindInfo(Parcel in) {
            platform = in.readString();
            nickname = in.readString();
        }

        @Override
        public void writeToParcel(Parcel dest, int flags) {
            dest.writeString(platform);
            dest.writeString(nickname);
        }

        @Override
        public int describeContents() {
            return 0;
        }

        public static final Creator<BindInfo> CREATOR = new Creator<BindInfo>() {
            @Override
            public BindInfo createFromParcel(Parcel in) {
                return new BindInfo(in);
            }

            @Override
            public BindInfo[] newArray(int size) {
                return new BindInfo[size];
            }
        };
    }

    public String getPhoneWithX() {
        // Returns null both for a null phone and for an empty phone.
        if (TextUtils.isEmpty(mPhone))
            return null;
        // Keeps the first three and last four of eleven digits and masks the middle four, so
        // "12345678901" becomes "123****8901"; a number without such a run of digits comes back
        // unchanged.
        return mPhone.replaceAll("(\\d{3})\\d{4}(\\d{4})", "$1****$2");
    }

    /**
     * A null or empty array leaves the current list untouched instead of clearing it; otherwise
     * the list is replaced, not appended to.
     */
    public void setBindInfo(JSONArray infoArray) {
        if (infoArray != null && infoArray.length() > 0) {
            mBindInfoList = new ArrayList<>();
            for (int i = 0; i < infoArray.length(); i++) {
                if (infoArray.optJSONObject(i) != null) {
                    mBindInfoList.add(new BindInfo(infoArray.optJSONObject(i)));
                }
            }
        }
    }

    public void removeBindInfo(String platform) {
        if (platform == null) {
            return;
        }
        if (mBindInfoList == null) {
            return;
        }
        // Walks from the end so that removing an index never shifts elements not yet visited, and
        // every entry with that platform is removed.
        for (int i = mBindInfoList.size() - 1; i >= 0; i--) {
            if (platform.equals(mBindInfoList.get(i).platform)) {
                mBindInfoList.remove(i);
            }
        }
    }

    public boolean isContainsPlatform(String platform) {
        if (platform == null) {
            return false;
        }
        if (mBindInfoList == null || mBindInfoList.isEmpty()) {
            return false;
        }
        for (BindInfo bindInfo : mBindInfoList) {
            if (platform.equals(bindInfo.platform))
                return true;
        }
        return false;
    }

    /**
     * Only creates an empty list when none exists; an existing list is kept as is.
     */
    public void addBindInfo() {
        if (mBindInfoList == null) {
            mBindInfoList = new ArrayList<>();
        }
    }

    @Override
    public String toString() {
        // Leaves out mHeadImgUrl and the bind list.
        return "UserBean{" +
                "mId='" + mId + '\'' +
                ", userName='" + userName + '\'' +
                ", mPhone='" + mPhone + '\'' +
                ", mLoginId='" + mLoginId + '\'' +
                ", mTenantId=" + mTenantId +
                ", mIsReset=" + mIsReset +
                '}';
    }
}
