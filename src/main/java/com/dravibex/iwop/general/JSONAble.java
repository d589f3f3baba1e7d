package com.dravibex.iwop.general;

import org.json.JSONObject;

/**
 * A bean that can be written out as JSON, as text or as an object.
 */
public interface JSONAble {

    String toJSON();

    JSONObject toJSONObject();
}
