/*
 * A tenant record built from an org.json object, with its products and apps, that can be turned
 * back into JSON through Gson. The JSON constructor reads the scalar fields and the products
 * array, handing each array element to the ProductsBean constructor through JsonArrayParser. Apps
 * are not read from JSON and are set only with setApps. toJSON serializes every field by
 * reflection, and toJSONObject reparses that text.
 */
package com.dravibex.iwop.models;

import com.google.gson.Gson;
import com.dravibex.iwop.general.JSONAble;
import com.dravibex.iwop.utils.JsonArrayParser;

import java.io.Serializable;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class TenantBean implements Serializable, JSONAble {


    public int id;
    public String type;
    public String name;
    public int managerId;
    public int operatorId;
    public boolean isDisabled;
    public boolean isDeleted;
    public String createdAt;
    public String updatedAt;
    public List<ProductsBean> products;
    public List<AppsBean> apps;


    public static class ProductsBean implements Serializable {

        public String productId;
        public String status;

        @Override
        public String toString() {
            // Used when the outer toString prints the products list; string values are wrapped in
            // single quotes.
            return "{" +
                    "\"productId\":" + '\'' + productId + '\'' +
                    ", \"status\":" + '\'' + status + '\'' +
                    '}';
        }

        public ProductsBean(JSONObject jsonObject) {
            this.productId = jsonObject.optString("productId");
            this.status = jsonObject.optString("status");
        }
    }

    @Override
    public String toString() {
        // Debug text in a JSON-like layout. Apps are left out, and products print through the
        // list's toString, which calls ProductsBean.toString for each element.
        return "{" +
                "\"id\":" + id +
                ", \"type\":" + '\'' + type + '\'' +
                ", \"name\":" + '\'' + name + '\'' +
                ", \"managerId\":" + managerId +
                ", \"operatorId\":" + operatorId +
                ", \"isDisabled\":" + isDisabled +
                ", \"isDeleted\":" + isDeleted +
                ", \"createdAt\":" + '\'' + createdAt + '\'' +
                ", \"updatedAt\":" + '\'' + updatedAt + '\'' +
                ", \"products\":"+products+
                '}';
    }

    public TenantBean(JSONObject jsonObject) {
        this.id = jsonObject.optInt("id");
        this.type = jsonObject.optString("type");
        this.name = jsonObject.optString("name");
        this.managerId = jsonObject.optInt("managerId");
        this.operatorId = jsonObject.optInt("operatorId");
        this.isDisabled = jsonObject.optBoolean("isDisabled");
        this.isDeleted = jsonObject.optBoolean("isDeleted");
        this.createdAt = jsonObject.optString("createdAt");
        this.updatedAt = jsonObject.optString("updatedAt");
        // optJSONArray yields null when the key is missing or is not an array, and the parser
        // below receives that value as it is.
        JSONArray jsonArray = jsonObject.optJSONArray("products");
        this.products = new JsonArrayParser<ProductsBean>(jsonArray).parseToObjects(new JsonArrayParser.JsonObjectParseIt<ProductsBean>() {
            @Override
            public ProductsBean parseJsonObject(JSONObject jb) {
                return new ProductsBean(jb);
            }
        });

    }

    public TenantBean() {

    }

    @Override
    public String toJSON() {
        Gson gson = new Gson();
        return gson.toJson(this);
    }

    @Override
    public JSONObject toJSONObject()  {
        // If the Gson text cannot be parsed, an empty object is returned instead of throwing.
        try {
            return new JSONObject(this.toJSON());
        } catch (JSONException e) {
            e.printStackTrace();
            return new JSONObject();
        }
    }

    public void setApps(List<AppsBean> apps) {
        this.apps = apps;
    }

    public List<AppsBean> getApps() {
        return apps;
    }
}
