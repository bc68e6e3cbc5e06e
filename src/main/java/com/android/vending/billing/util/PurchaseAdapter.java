package com.android.vending.billing.util;

import org.json.JSONException;

/**
 * A Play Billing purchase seen as a Purchase.
 */
public class PurchaseAdapter extends Purchase {
    public PurchaseAdapter(String itemType, com.android.billingclient.api.Purchase purchase) throws JSONException {
        super(itemType, purchase.getOriginalJson(), purchase.getSignature());
    }
}
