package com.android.vending.billing.util;

/**
 * Holds the purchase-finished listener that PurchaseManager bridges Play Billing results to.
 */
public class IabHelper {
    public interface OnIabPurchaseFinishedListener {
        /**
         * info is the purchase made, or null when result is a failure.
         */
        void onIabPurchaseFinished(IabResult result, Purchase info);
    }
}
