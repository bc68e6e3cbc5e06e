package com.android.vending.billing.util;

import com.android.billingclient.api.ProductDetails;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Play Billing product details seen as SkuDetails; the price is the one-time offer's formatted
 * price.
 */
public class SkuDetailsAdapter extends SkuDetails {
    public SkuDetailsAdapter(ProductDetails details) throws JSONException {
        super(new JSONObject()
                .put("productId", details.getProductId())
                .put("type", details.getProductType())
                .put("price", details.getOneTimePurchaseOfferDetails().getFormattedPrice())
                .put("title", details.getTitle())
                .put("description", details.getDescription())
                .toString());
    }
}
