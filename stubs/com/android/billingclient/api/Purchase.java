/*
 * Stand-in for the Google Play Billing client's purchase: no Play Store on this machine;
 * BillingClient makes one only when a test has set the flow to paid.
 */
package com.android.billingclient.api;

public class Purchase {
    private final String mOriginalJson;
    private final String mSignature;

    public Purchase(String jsonPurchaseInfo, String signature) {
        mOriginalJson = jsonPurchaseInfo;
        mSignature = signature;
    }

    public String getOriginalJson() {
        return mOriginalJson;
    }

    public String getSignature() {
        return mSignature;
    }
}
