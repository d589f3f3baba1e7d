/*
 * An upload task record read from an org.json object and written back through Gson. Attachments
 * are stored as a JSON array string and parsed only on demand: getAttrJar turns the string into a
 * JSONArray, and getAttrBeans wraps each element as an AttachmentBean. toString prints most fields
 * in a JSON-like layout but leaves out userId and serverId.
 */
package com.dravibex.iwop.models;

import com.google.gson.Gson;
import com.dravibex.iwop.general.JSONAble;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class UploadTaskBean implements JSONAble {

    public int taskId;
    public String url;
    public String ssoUrl;
    public String data;
    public String attachments;

    public int state;
    public long createDate;
    public String result;
    public String lastError;
    public long lastDate;
    public String userId;
    public String serverId;

    @Override
    public String toString() {
        // taskId is printed in quotes even though it is an int, while the other numbers are
        // unquoted.
        return "{" +
                "\"taskId\":" + "\"" + taskId + "\"" +
                ", \"url\":" + "\"" + url + "\"" +
                ", \"ssoUrl\":" + "\"" + ssoUrl + "\"" +
                ", \"data\":" + "\"" + data + "\"" +
                ", \"attachments\":" + "\"" + attachments + "\"" +
                ", \"state\":" + state +
                ", \"createDate\":" + createDate +
                ", \"result\":" + "\"" + result + "\"" +
                ", \"lastError\":" + "\"" + lastError + "\"" +
                ", \"lastDate\":" + lastDate +
                ", \"tenantId\":" + tenantId +
                '}';
    }

    public int tenantId;

    public UploadTaskBean(){}
    /**
     * Each missing key falls back to its opt default (0 for numbers), so a partial object still
     * builds.
     */
    public UploadTaskBean(JSONObject jsonObject) {
        this.taskId = jsonObject.optInt("taskId");
        this.url = jsonObject.optString("url");
        this.ssoUrl = jsonObject.optString("ssoUrl");
        this.data = jsonObject.optString("data");
        this.attachments = jsonObject.optString("attachments");
        this.state = jsonObject.optInt("state");
        this.createDate = jsonObject.optLong("createDate");
        this.result = jsonObject.optString("result");
        this.lastError = jsonObject.optString("lastError");
        this.lastDate = jsonObject.optLong("lastDate");
        this.userId = jsonObject.optString("userId");
        this.serverId = jsonObject.optString("serverId");
        this.tenantId = jsonObject.optInt("tenantId");
    }

    /**
     * Returns null when there is no parsable attachments array. Otherwise it returns one bean per
     * element in array order; for example, a two-element array gives a list of two.
     */
    public List<AttachmentBean> getAttrBeans() {
        JSONArray jar = this.getAttrJar();
        List<AttachmentBean> list = null;
        if (jar != null) {
            list = new ArrayList<>();
            for (int i = 0; i < jar.length(); i++) {
                list.add(new AttachmentBean(jar.optJSONObject(i)));
            }
        }
        return list;
    }

    public void setData(String data){
        this.data = data;
    }

    public JSONArray getAttrJar(){
        // A null string and an unparsable one both yield null, the second after the exception is
        // printed.
        if(this.attachments==null) return null;
        JSONArray attrJar = null;
        try {
            attrJar = new JSONArray(this.attachments);
        } catch (JSONException e) {
            e.printStackTrace();
        }
        return attrJar;
    }

    @Override
    public String toJSON() {
        return new Gson().toJson(this);
    }

    @Override
    public JSONObject toJSONObject() {
        // Falls back to an empty object if the Gson text cannot be reparsed.
        try {
            return new JSONObject(toJSON());
        } catch (JSONException e) {
            e.printStackTrace();
            return new JSONObject();
        }
    }
}
