/*
 * Holds one billing product's details parsed from a JSON string. The constructor parses the string
 * once and copies the fields out with optString, so a missing key yields an empty string. Only
 * malformed JSON makes it throw JSONException. The raw JSON is kept for toString, and type is
 * parsed but has no getter.
 */
package com.lorrafen.apps.agave.billing;

import org.json.JSONException;
import org.json.JSONObject;

public class SkuDetails {

    private final String sku;
    private final String json;
    private String productId;
    private String type;
    private String price;
    private String title;
    private String description;

    public SkuDetails(String sku, String json) throws JSONException {
        this.sku = sku;
        this.json = json;
        JSONObject object = new JSONObject(this.json);
        productId = object.optString("productId");
        type = object.optString("type");
        price = object.optString("price");
        title = object.optString("title");
        description = object.optString("description");
    }

    public String getSku() {
        return sku;
    }

    public String getProductId() {
        return productId;
    }

    public String getPrice() { return price; }

    public String getTitle() { return title; }

    public String getDescription() { return description;}



    @Override
    public String toString() {
        return "SkuDetails:" + json;
    }
}
