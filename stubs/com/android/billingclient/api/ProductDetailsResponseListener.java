/*
 * Stand-in for the Google Play Billing client's product details listener: no Play Store on this
 * machine (see BillingClient).
 */
package com.android.billingclient.api;

import java.util.List;

public interface ProductDetailsResponseListener {
    void onProductDetailsResponse(BillingResult billingResult, List<ProductDetails> productDetailsList);
}
