/*
 * Parses one purchase record from the store's JSON, once, in the constructor, into read-only
 * fields, and keeps the raw text for toString.
 */
package com.lorrafen.apps.agave.billing;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * A purchase as the store reports it: the record's JSON with its product id, time, state
 * (0 = purchased) and token.
 */
public class FeatureInfo {

    /**
     * The record exactly as it was given, before parsing.
     */
    private final String json;
    private final String sku;
    private final String orderId;
    private final long purchaseTime;
    private final int purchaseState;
    private final String token;
    private final String developerPayload;
    private final String value;

    public FeatureInfo(String json) throws JSONException {
        this.json = json;
        // Only malformed JSON throws JSONException; every field is read with an opt getter, so a
        // missing key gives "" for strings and 0 for numbers, and a record without purchaseState
        // reads as 0.
        JSONObject object = new JSONObject(this.json);
        sku = object.optString("productId");
        orderId = object.optString("orderId");
        purchaseTime = object.optLong("purchaseTime");
        purchaseState = object.optInt("purchaseState");
        token = object.optString("purchaseToken");
        developerPayload = object.optString("developerPayload");
        value = object.optString("value");
    }

    public String getSku() { return sku; }

    public String getOrderId() { return orderId; }

    public long getPurchaseTime() { return purchaseTime; }

    public int getPurchaseState() { return purchaseState; }

    public String getToken() { return token; }

    public String getDeveloperPayload() { return developerPayload; }

    /** The value the record carries, "" when it has none. */
    public String getValue() { return value; }

    @Override
    public String toString() {
        return "FeatureInfo:" + json;
    }
}
