package com.dravibex.iwop.models;

import com.google.gson.annotations.SerializedName;
import com.dravibex.iwop.general.JSONAble;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * One file of an upload task: the file the page chose, the key to upload it under and the copy in
 * the upload folder that is actually sent. Gson (through the serialized names) and the JSON
 * constructor use the same keys.
 */
public class AttachmentBean implements JSONAble {

    @SerializedName("filePath")
    public String mFilePath;

    @SerializedName("key")
    public String mKey;

    @SerializedName("uploadPath")
    public String mUploadPath;

    /**
     * Missing keys leave their fields null.
     */
    public AttachmentBean(JSONObject jsonObject) {
        this.mFilePath = optString(jsonObject, "filePath");
        this.mKey = optString(jsonObject, "key");
        this.mUploadPath = optString(jsonObject, "uploadPath");
    }

    private static String optString(JSONObject jsonObject, String key) {
        return jsonObject.isNull(key) ? null : jsonObject.optString(key);
    }

    @Override
    public String toJSON() {
        return toJSONObject().toString();
    }

    @Override
    public JSONObject toJSONObject() {
        JSONObject jo = new JSONObject();
        try {
            jo.put("filePath", mFilePath);
            jo.put("key", mKey);
            jo.put("uploadPath", mUploadPath);
        } catch (JSONException e) {
            e.printStackTrace();
        }
        return jo;
    }

    @Override
    public String toString() {
        return toJSON();
    }
}
