/*
 * Stand-in for the Google Play Billing client's purchase flow listener: no Play Store on this
 * machine (see BillingClient). purchases is null unless the flow was paid.
 */
package com.android.billingclient.api;

import java.util.List;

public interface PurchasesUpdatedListener {
    void onPurchasesUpdated(BillingResult billingResult, List<Purchase> purchases);
}
