/*
 * Holds one app entry and converts it between JSON (the JSONObject constructor and toJSONObject),
 * a Parcel (the protected constructor, writeToParcel and CREATOR) and Java serialization of its
 * public fields. toString gives the JSON text, so a logged bean shows every field.
 */
package com.dravibex.iwop.models;

import android.os.Parcel;
import android.os.Parcelable;

import com.dravibex.iwop.general.JSONAble;

import java.io.Serializable;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * One app of a tenant, as the portal lists it. runMode "module" means a downloaded bundle opened
 * from local files; other modes open the url on the server.
 */
public class AppsBean implements Parcelable, Serializable, JSONAble {

    public String mId;
    public String name;
    public String icon;
    public String url;
    public String mRunMode;
    /**
     * Stored under "local" in JSON and as a single byte in a Parcel.
     */
    public boolean mLocal;
    public String mVersion;
    public String mPackageUrl;
    public String mSsoUrl;
    public String mRequestRoot;

    public AppsBean() {
    }

    /**
     * Missing keys leave their fields null (false for "local").
     */
    public AppsBean(JSONObject jsonObject) {
        this.mId = optString(jsonObject, "id");
        this.name = optString(jsonObject, "name");
        this.icon = optString(jsonObject, "icon");
        this.url = optString(jsonObject, "url");
        this.mRunMode = optString(jsonObject, "runMode");
        this.mLocal = jsonObject.optBoolean("local");
        this.mVersion = optString(jsonObject, "version");
        this.mPackageUrl = optString(jsonObject, "packageUrl");
        this.mSsoUrl = optString(jsonObject, "ssoUrl");
        this.mRequestRoot = optString(jsonObject, "requestRoot");
    }

    private static String optString(JSONObject jsonObject, String key) {
        // isNull is true both for a missing key and for an explicit JSON null. Neither case
        // reaches optString, which would otherwise turn it into a string.
        return jsonObject.isNull(key) ? null : jsonObject.optString(key);
    }

    @Override
    public String toJSON() {
        return toJSONObject().toString();
    }

    /**
     * Uses the keys the constructor reads, so new AppsBean(bean.toJSONObject()) gives the same
     * bean. Null fields are left out.
     */
    @Override
    public JSONObject toJSONObject() {
        JSONObject jo = new JSONObject();
        try {
            jo.put("id", mId);
            jo.put("name", name);
            jo.put("icon", icon);
            jo.put("url", url);
            jo.put("runMode", mRunMode);
            // A boolean can never be null, so "local" is always written, even when every text
            // field is left out.
            jo.put("local", mLocal);
            jo.put("version", mVersion);
            jo.put("packageUrl", mPackageUrl);
            jo.put("ssoUrl", mSsoUrl);
            jo.put("requestRoot", mRequestRoot);
        } catch (JSONException e) {
            e.printStackTrace();
        }
        return jo;
    }

    @Override
    public String toString() {
        return toJSON();
    }

    /**
     * Parcel values carry no names, so this read order must match writeToParcel exactly. If a
     * field is added to one side without the other, every later field shifts.
     */
    protected AppsBean(Parcel in) {
        mId = in.readString();
        name = in.readString();
        icon = in.readString();
        url = in.readString();
        mRunMode = in.readString();
        // Any nonzero byte reads as true. writeToParcel only writes 0 or 1.
        mLocal = in.readByte() != 0;
        mVersion = in.readString();
        mPackageUrl = in.readString();
        mSsoUrl = in.readString();
        mRequestRoot = in.readString();
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeString(mId);
        dest.writeString(name);
        dest.writeString(icon);
        dest.writeString(url);
        dest.writeString(mRunMode);
        dest.writeByte((byte) (mLocal ? 1 : 0));
        dest.writeString(mVersion);
        dest.writeString(mPackageUrl);
        dest.writeString(mSsoUrl);
        dest.writeString(mRequestRoot);
    }

    @Override
    public int describeContents() {
        // Zero means the parcel holds no file descriptors.
        return 0;
    }

    /**
     * Parcelable requires a static field named exactly CREATOR. The framework looks it up to
     * rebuild beans, including arrays of them through newArray.
     */
    public static final Creator<AppsBean> CREATOR = new Creator<AppsBean>() {
        @Override
        public AppsBean createFromParcel(Parcel in) {
            return new AppsBean(in);
        }

        @Override
        public AppsBean[] newArray(int size) {
            return new AppsBean[size];
        }
    };
}
