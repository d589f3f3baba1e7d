/*
 * Builds a JSON request body step by step through a fluent builder around one JSONObject. Every
 * put method changes that object and returns the builder, so calls can be chained. A put that
 * throws JSONException prints the stack trace and is otherwise skipped, and most puts also log a
 * warning. The result can be taken as an OkHttp RequestBody, the JSONObject itself, a one-key
 * wrapper, or a string.
 */
package com.dravibex.iwop.net;

import com.generallibrary.utils.Logger;
import com.dravibex.iwop.general.JSONAble;

import java.util.List;

import okhttp3.MediaType;
import okhttp3.RequestBody;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class ResHelper {

    public static JSONBodyCreator create() {
        return new JSONBodyCreator();
    }

    public static class JSONBodyCreator {

        /**
         * Every put changes this one object, so a JSONObject taken from JSON() still shows puts
         * made later.
         */
        JSONObject internalJSON;

        JSONBodyCreator() {
            internalJSON = new JSONObject();
        }

        /**
         * In org.json a null key makes put throw JSONException, and the builder then continues
         * without that entry.
         */
        public JSONBodyCreator put(String key, String value) {
            try {
                internalJSON.put(key, value);
            } catch (JSONException e) {
                Logger.w(1, "创建JSON时出现错误");
                e.printStackTrace();
            }
            return this;
        }

        public JSONBodyCreator put(String key, int value) {
            try {
                internalJSON.put(key, value);
            } catch (JSONException e) {
                Logger.w(1, "创建JSON时出现错误");
                e.printStackTrace();
            }
            return this;
        }

        public JSONBodyCreator put(String key, long value) {
            try {
                internalJSON.put(key, value);
            } catch (JSONException e) {
                Logger.w(1, "创建JSON时出现错误");
                e.printStackTrace();
            }
            return this;
        }

        public JSONBodyCreator put(String key, boolean value) {
            try {
                internalJSON.put(key, value);
            } catch (JSONException e) {
                Logger.w(1, "创建JSON时出现错误");
                e.printStackTrace();
            }
            return this;
        }

        public JSONBodyCreator put(String key, JSONObject value) {
            try {
                internalJSON.put(key, value);
            } catch (JSONException e) {
                Logger.w(1, "创建JSON时出现错误");
                e.printStackTrace();
            }
            return this;
        }

        public JSONBodyCreator put(String key, JSONArray value) {
            try {
                internalJSON.put(key, value);
            } catch (JSONException e) {
                Logger.w(1, "创建JSON时出现错误");
                e.printStackTrace();
            }
            return this;
        }

        /**
         * A value starting with "[" is parsed as an array and anything else as an object. For
         * example, "[1,2]" stores an array and "{\"a\":1}" stores an object. A parse failure
         * leaves the key absent without a warning, and a null value throws from startsWith.
         */
        public JSONBodyCreator putJSON(String key, String value) {
            try {
                if (value.startsWith("[")) {
                    JSONArray array = new JSONArray(value);
                    internalJSON.put(key, array);
                } else {
                    JSONObject js = new JSONObject(value);
                    internalJSON.put(key, js);
                }
            } catch (JSONException e) {
                e.printStackTrace();
            }
            return this;
        }

        /**
         * Only JSONAble elements are converted; any other element is skipped. An empty list still
         * stores an empty array.
         */
        public JSONBodyCreator putList(String key, List<?> list) {
            JSONArray jsonArray = new JSONArray();
            for (Object o : list) {
                if (o instanceof JSONAble) {
                    JSONObject beanJo = ((JSONAble) o).toJSONObject();
                    jsonArray.put(beanJo);
                }
            }
            try {
                internalJSON.put(key, jsonArray);
            } catch (JSONException e) {
                e.printStackTrace();
            }
            return this;
        }

        /**
         * Called with no values after the key, this stores an empty array.
         */
        public JSONBodyCreator putStringArray(String key, String... values) {
            JSONArray jsonArray = new JSONArray();
            for (String s : values) {
                jsonArray.put(s);
            }
            try {
                internalJSON.put(key, jsonArray);
            } catch (JSONException e) {
                Logger.w(1, "创建JSON时出现错误");
                e.printStackTrace();
            }
            return this;
        }

        public JSONBodyCreator putStringArray(String key, List<String> values) {
            JSONArray jsonArray = new JSONArray();
            for (String s : values) {
                jsonArray.put(s);
            }
            try {
                internalJSON.put(key, jsonArray);
            } catch (JSONException e) {
                Logger.w(1, "创建JSON时出现错误");
                e.printStackTrace();
            }
            return this;
        }

        /**
         * The body is serialized when this is called, so later puts do not reach a body that was
         * already built.
         */
        public RequestBody requestBody() {
            return RequestBody.create(MediaType.parse("application/json; charset=utf-8"), internalJSON.toString());
        }

        public JSONObject JSON() {
            return internalJSON;
        }

        /**
         * Nests the whole object under one key, so wrapJSON("data") on {"a":1} gives
         * {"data":{"a":1}}.
         */
        public JSONObject wrapJSON(String key) {
            JSONObject wrapper = new JSONObject();
            try {
                wrapper.put(key, internalJSON);
            } catch (JSONException e) {
                e.printStackTrace();
            }
            return wrapper;
        }

        public String JsonStr() {
            return internalJSON.toString();
        }
    }
}
