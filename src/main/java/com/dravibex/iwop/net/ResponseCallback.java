/*
 * A Retrofit callback base that turns a status-200 body into a JSONObject for onResponseToJSON.
 * Other outcomes go to onDataError, or to onFailure, which subclasses must implement because it
 * comes from Callback. An array at the top level is wrapped under "data" so that subclasses always
 * receive an object.
 */
package com.dravibex.iwop.net;

import android.support.annotation.NonNull;

import java.io.IOException;

import okhttp3.ResponseBody;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;

public abstract class ResponseCallback implements Callback<ResponseBody> {

    public abstract void onResponseToJSON(Call<ResponseBody> call, JSONObject bodyJo);

    public abstract void onDataError(Call<ResponseBody> call, int code, String body);

    @Override
    public void onResponse(@NonNull Call<ResponseBody> call, @NonNull Response<ResponseBody> response) {
        int status = response.code();
        // Only exactly 200 counts as success. Another 2xx code such as 204 goes to the else
        // branch, where Retrofit gives no errorBody, so it ends in onFailure.
        if (status == 200) {//请求成功
            ResponseBody body;
            try {
                body = response.body();
                if (body != null) {
                    // string() reads and closes the body, so it can be read only once.
                    String res = body.string();
                    JSONObject bodyJo;
                    // For example, "[1,2]" is delivered as {"data":[1,2]}.
                    if (res.startsWith("[")) {
                        JSONArray array = new JSONArray(res);
                        bodyJo = new JSONObject();
                        bodyJo.put("data", array);
                    } else {
                        bodyJo = new JSONObject(res);
                    }
                    onResponseToJSON(call, bodyJo);
                } else {
                    onDataError(call, -1, null);
                }
            } catch (IOException | JSONException e) {
                e.printStackTrace();
                // Code -1 with a null body marks a local read or parse failure, not an HTTP
                // status.
                onDataError(call, -1, null);
            }
        } else {
            ResponseBody body = response.errorBody();
            if (body != null) {
                try {
                    onDataError(call, status, body.string());
                } catch (IOException e) {
                    e.printStackTrace();
                    onDataError(call, -1, null);
                }
            } else {
                // onFailure is called directly with a made-up Throwable, so subclasses see the
                // same path as a transport error.
                onFailure(call, new Throwable("请求失败"));
            }
        }
    }
}
