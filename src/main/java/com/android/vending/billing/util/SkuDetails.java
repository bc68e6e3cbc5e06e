package com.android.vending.billing.util;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * A store product's details as JSON ("productId" and "price" read from it); toString gives that
 * JSON, as sent to the server.
 */
public class SkuDetails {
    private String mSku;
    private String mPrice;
    private String mJson;

    public SkuDetails(String jsonSkuDetails) throws JSONException {
        mJson = jsonSkuDetails;
        JSONObject json = new JSONObject(jsonSkuDetails);
        mSku = json.optString("productId");
        mPrice = json.optString("price");
    }

    public String getSku() {
        return mSku;
    }

    public String getPrice() {
        return mPrice;
    }

    @Override
    public String toString() {
        return mJson;
    }
}
