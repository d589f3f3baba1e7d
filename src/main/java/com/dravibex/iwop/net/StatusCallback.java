/*
 * A Retrofit callback base that sends a response with status exactly 200 to onResponseStatus200
 * and any other status to onResponseError, passing the raw Response on. Reading the body and
 * handling onFailure are left to subclasses.
 */
package com.dravibex.iwop.net;

import android.support.annotation.NonNull;

import okhttp3.ResponseBody;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;

public abstract class StatusCallback implements Callback<ResponseBody> {

    public abstract void onResponseStatus200(Call<ResponseBody> call, Response<ResponseBody> response);

    public abstract void onResponseError(Call<ResponseBody> call, int statusCode, Response<ResponseBody> response);

    @Override
    public void onResponse(@NonNull Call<ResponseBody> call, @NonNull Response<ResponseBody> response) {
        int status = response.code();
        // Only exactly 200 counts, so 201 or 204 reach onResponseError.
        if (status == 200) {//请求成功
            onResponseStatus200(call, response);
        } else {
            onResponseError(call, status, response);
        }
    }
}
