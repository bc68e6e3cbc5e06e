/*
 * Stand-in for the Google Play Billing client's purchase flow parameters: no Play Store on this
 * machine (see BillingClient).
 */
package com.android.billingclient.api;

import java.util.List;

/**
 * The builders store whatever they are given, so build accepts a missing product list or missing
 * product details with no check, unlike the Play Billing library, which throws
 * IllegalArgumentException.
 */
public final class BillingFlowParams {
    final List<ProductDetailsParams> mProductDetailsParamsList;

    private BillingFlowParams(List<ProductDetailsParams> productDetailsParamsList) {
        mProductDetailsParamsList = productDetailsParamsList;
    }

    public static Builder newBuilder() {
        return new Builder();
    }

    public static final class Builder {
        private List<ProductDetailsParams> mProductDetailsParamsList;

        private Builder() {
        }

        public Builder setProductDetailsParamsList(List<ProductDetailsParams> productDetailsParamsList) {
            mProductDetailsParamsList = productDetailsParamsList;
            return this;
        }

        public BillingFlowParams build() {
            return new BillingFlowParams(mProductDetailsParamsList);
        }
    }

    public static final class ProductDetailsParams {
        final ProductDetails mProductDetails;

        private ProductDetailsParams(ProductDetails productDetails) {
            mProductDetails = productDetails;
        }

        public static Builder newBuilder() {
            return new Builder();
        }

        public static final class Builder {
            private ProductDetails mProductDetails;

            private Builder() {
            }

            public Builder setProductDetails(ProductDetails productDetails) {
                mProductDetails = productDetails;
                return this;
            }

            public ProductDetailsParams build() {
                return new ProductDetailsParams(mProductDetails);
            }
        }
    }
}
