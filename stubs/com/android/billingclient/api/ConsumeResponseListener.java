/*
 * Stand-in for the Google Play Billing client's consume listener: no Play Store on this machine
 * (see BillingClient).
 */
package com.android.billingclient.api;

public interface ConsumeResponseListener {
    void onConsumeResponse(BillingResult billingResult, String purchaseToken);
}
