package com.dravibex.iwop.models;

import com.google.gson.annotations.SerializedName;

/**
 * The portal's response envelope as the Gson converter reads it: a code, its description and the
 * payload.
 */
public class WrapperRspEntity<T> {

    @SerializedName("code")
    public String code;

    @SerializedName("desc")
    public String desc;

    @SerializedName("data")
    public T data;
}
