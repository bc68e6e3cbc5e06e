/*
 * Stand-in for the Google Play Billing client's owned-purchases listener: no Play Store on this
 * machine (see BillingClient).
 */
package com.android.billingclient.api;

import java.util.List;

public interface PurchasesResponseListener {
    void onQueryPurchasesResponse(BillingResult billingResult, List<Purchase> purchases);
}
