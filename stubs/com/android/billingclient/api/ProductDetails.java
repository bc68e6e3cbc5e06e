/*
 * Stand-in for the Google Play Billing client's product details: no Play Store on this machine;
 * BillingClient makes them from its catalog (catalog.properties).
 */
package com.android.billingclient.api;

/**
 * Every product gets a one-time offer, whatever its type, unlike the Play Billing library, where a
 * subscription's getOneTimePurchaseOfferDetails gives null.
 */
public final class ProductDetails {
    private final String mProductId;
    private final String mProductType;
    private final String mTitle;
    private final String mDescription;
    private final OneTimePurchaseOfferDetails mOneTimePurchaseOfferDetails;

    ProductDetails(String productId, String productType, String formattedPrice, String title, String description) {
        mProductId = productId;
        mProductType = productType;
        mTitle = title;
        mDescription = description;
        mOneTimePurchaseOfferDetails = new OneTimePurchaseOfferDetails(formattedPrice);
    }

    public String getProductId() {
        return mProductId;
    }

    public String getProductType() {
        return mProductType;
    }

    public String getTitle() {
        return mTitle;
    }

    public String getDescription() {
        return mDescription;
    }

    public OneTimePurchaseOfferDetails getOneTimePurchaseOfferDetails() {
        return mOneTimePurchaseOfferDetails;
    }

    public static final class OneTimePurchaseOfferDetails {
        private final String mFormattedPrice;

        OneTimePurchaseOfferDetails(String formattedPrice) {
            mFormattedPrice = formattedPrice;
        }

        public String getFormattedPrice() {
            return mFormattedPrice;
        }
    }
}
