/*
 * Stand-in for the Google Play Billing client's connection listener: no Play Store on this
 * machine (see BillingClient).
 */
package com.android.billingclient.api;

public interface BillingClientStateListener {
    void onBillingSetupFinished(BillingResult billingResult);

    void onBillingServiceDisconnected();
}
