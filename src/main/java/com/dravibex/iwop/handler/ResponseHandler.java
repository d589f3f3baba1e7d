/*
 * Pulls error text out of Retrofit responses and parses response bodies as JSON. Each method
 * returns null for a null or empty input instead of throwing. Read and parse failures are printed
 * and swallowed. getErrorDescription(Response) chains getErrorRes into the String overload, so a
 * successful response yields null.
 */
package com.dravibex.iwop.handler;

import android.text.TextUtils;

import java.io.IOException;

import okhttp3.ResponseBody;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import retrofit2.Response;

public class ResponseHandler {
    public static String getErrorRes(Response<ResponseBody> response) {

        if (response == null)
            return null;

        // A successful response has no error text, so null here means both "no error" and "no
        // readable error body".
        if (response.isSuccessful())
            return null;

        String result = null;
        ResponseBody responseBody = response.errorBody();
        if (responseBody != null) {
            try {
                // string() consumes the body, so it can be read only once per response.
                result = responseBody.string();
            } catch (IOException e) {
                e.printStackTrace();
            }
        }

        return result;
    }

    public static String getErrorDescription(Response<ResponseBody> response) {
        return getErrorDescription(getErrorRes(response));
    }

    public static String getErrorDescription(String res) {
        if (TextUtils.isEmpty(res))
            return null;
        // result starts as the raw text, so non-JSON input or a missing "desc" returns the body
        // unchanged. For example, {"desc":"bad"} gives "bad" and "oops" gives "oops".
        String result = res;

        try {
            JSONObject jo = new JSONObject(res);
            result = jo.getString("desc");
        } catch (JSONException e) {
            e.printStackTrace();
        }
        return result;
    }

    public static String getErrorCode(String res) {
        if (TextUtils.isEmpty(res))
            return null;

        // Unlike the description, the code falls back to null. A numeric code is returned as text,
        // so 401 becomes "401".
        String result = null;
        try {
            JSONObject jo = new JSONObject(res);
            result = jo.getString("code");
        } catch (JSONException e) {
            e.printStackTrace();
        }
        return result;
    }

    public static JSONObject getResponseJSON(ResponseBody resRaw) {
        if (resRaw==null)
            return null;
        JSONObject res = null;
        try {
            String resStr = resRaw.string();

            // A top-level array is wrapped as {"data":[...]}, so callers always get an object:
            // "[1,2]" becomes {"data":[1,2]}. Text that is neither array nor object gives null.
            if (resStr.startsWith("[")) {
                JSONArray resArr = new JSONArray(resStr);
                res = new JSONObject();
                res.put("data",resArr);
            }
            else
                res = new JSONObject(resStr);
        } catch (IOException | JSONException e) {
            e.printStackTrace();
        }

        return res;
    }
}
