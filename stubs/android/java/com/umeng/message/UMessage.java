// Stand-in for the Umeng push SDK's UMessage: one push message parsed from its JSON.
package com.umeng.message;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * A push message: {"msg_id": "...", "body": {"title": "...", "text": "...", "custom": {...}}}.
 */
public class UMessage {
    public final String msg_id;
    public final String title;
    public final String text;
    private final JSONObject mRaw;

    public UMessage(JSONObject raw) {
        mRaw = raw;
        msg_id = raw.optString("msg_id");
        JSONObject body = raw.optJSONObject("body");
        if (body == null) {
            body = new JSONObject();
        }
        title = body.optString("title");
        text = body.optString("text");
    }

    public UMessage(String json) throws JSONException {
        this(new JSONObject(json));
    }

    /** The whole message as received. */
    public JSONObject getRaw() {
        return mRaw;
    }
}
