package com.dravibex.iwop.net.api;

import java.util.Map;

import okhttp3.RequestBody;
import okhttp3.ResponseBody;

import retrofit2.Call;
import retrofit2.http.Body;
import retrofit2.http.DELETE;
import retrofit2.http.GET;
import retrofit2.http.HEAD;
import retrofit2.http.HeaderMap;
import retrofit2.http.PATCH;
import retrofit2.http.POST;
import retrofit2.http.PUT;
import retrofit2.http.QueryMap;
import retrofit2.http.Tag;
import retrofit2.http.Url;

/**
 * Requests a page asks for, to any url with the page's own headers. A relative url resolves against
 * the base url.
 */
public interface CommonApi {

    @GET
    Call<ResponseBody> get(@Url String url, @QueryMap Map<String, String> params, @HeaderMap Map<String, String> headers);

    @POST
    Call<ResponseBody> post(@Url String url, @Body RequestBody body, @HeaderMap Map<String, String> headers);

    @PUT
    Call<ResponseBody> put(@Url String url, @Body RequestBody body, @HeaderMap Map<String, String> headers);

    @PATCH
    Call<ResponseBody> patch(@Url String url, @Body RequestBody body, @HeaderMap Map<String, String> headers);

    @DELETE
    Call<ResponseBody> delete(@Url String url, @HeaderMap Map<String, String> headers);

    /**
     * A HEAD request carries no body, so the body only rides along as a request tag. The answer
     * has no body either: RetrofitManager runs this as a Call<Void>, so body() is always null.
     */
    @HEAD
    Call<ResponseBody> head(@Url String url, @Tag RequestBody body, @HeaderMap Map<String, String> headers);
}
