package com.android.vending.billing.util;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * A store purchase: its signed JSON ("orderId", "productId", "purchaseToken" read from it) and
 * the store's signature of that JSON. itemType is the product type; only in-app items are bought.
 */
public class Purchase {
    private String mOrderId;
    private String mSku;
    private String mToken;
    private String mOriginalJson;
    private String mSignature;

    public Purchase(String itemType, String jsonPurchaseInfo, String signature) throws JSONException {
        mOriginalJson = jsonPurchaseInfo;
        JSONObject json = new JSONObject(jsonPurchaseInfo);
        mOrderId = json.optString("orderId");
        mSku = json.optString("productId");
        mToken = json.optString("purchaseToken");
        mSignature = signature;
    }

    public String getOrderId() {
        return mOrderId;
    }

    public String getSku() {
        return mSku;
    }

    public String getToken() {
        return mToken;
    }

    public String getOriginalJson() {
        return mOriginalJson;
    }

    public String getSignature() {
        return mSignature;
    }
}
