/*
 * Stand-in for the Google Play Billing client: no Play Store on this machine. It connects at once,
 * answers product details from the catalog beside it (catalog.properties), owns no purchases and
 * answers every purchase flow unpaid (USER_CANCELED). Only a test in this package may set sPaid,
 * which makes the flow answer a paid, signed Purchase that stays owned until it is consumed.
 * Every answer reaches its listener on the main looper.
 */
package com.android.billingclient.api;

import android.app.Activity;
import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.util.Base64;

import org.json.JSONException;
import org.json.JSONObject;

import java.io.IOException;
import java.io.InputStream;
import java.security.GeneralSecurityException;
import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.security.Signature;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.UUID;

public class BillingClient {
    public @interface BillingResponseCode {
        int SERVICE_DISCONNECTED = -1;
        int OK = 0;
        int USER_CANCELED = 1;
        int ERROR = 6;
        int ITEM_NOT_OWNED = 8;
    }

    public @interface ProductType {
        String INAPP = "inapp";
    }

    /** Set only by tests in this package: the purchase flow then answers paid. */
    static boolean sPaid = false;

    /** Purchases owned and not yet consumed, by purchase token. */
    private static final Map<String, Purchase> sOwned = new LinkedHashMap<String, Purchase>();
    private static Properties sCatalog;
    private static KeyPair sSigningKey;

    private final PurchasesUpdatedListener mListener;
    private final Handler mHandler = new Handler(Looper.getMainLooper());
    private boolean mConnected = false;

    private BillingClient(PurchasesUpdatedListener listener) {
        mListener = listener;
    }

    /**
     * The context is ignored here. The Play Billing library uses it to reach the Play Store
     * service.
     */
    public static Builder newBuilder(Context context) {
        return new Builder();
    }

    public static final class Builder {
        private PurchasesUpdatedListener mListener;

        private Builder() {
        }

        public Builder setListener(PurchasesUpdatedListener listener) {
            mListener = listener;
            return this;
        }

        public Builder enablePendingPurchases() {
            return this;
        }

        /**
         * This build accepts a missing listener. The Play Billing library throws when no
         * purchases-updated listener is set.
         */
        public BillingClient build() {
            return new BillingClient(mListener);
        }
    }

    /**
     * Setup here always finishes with OK. The Play Billing library binds to the Play Store service
     * and can report an error, such as BILLING_UNAVAILABLE.
     */
    public void startConnection(final BillingClientStateListener listener) {
        mConnected = true;
        mHandler.post(new Runnable() {
            @Override
            public void run() {
                listener.onBillingSetupFinished(result(BillingResponseCode.OK, "connected"));
            }
        });
    }

    public void endConnection() {
        mConnected = false;
    }

    public void queryProductDetailsAsync(QueryProductDetailsParams params, final ProductDetailsResponseListener listener) {
        Properties catalog = catalog();
        final List<ProductDetails> details = new ArrayList<ProductDetails>();
        for (QueryProductDetailsParams.Product product : params.mProductList) {
            String price = catalog.getProperty(product.mProductId + ".price");
            if (price != null && ProductType.INAPP.equals(product.mProductType)) {
                details.add(new ProductDetails(product.mProductId, product.mProductType, price,
                        catalog.getProperty(product.mProductId + ".title"),
                        catalog.getProperty(product.mProductId + ".description")));
            }
        }
        mHandler.post(new Runnable() {
            @Override
            public void run() {
                listener.onProductDetailsResponse(result(BillingResponseCode.OK, "products: " + details.size()), details);
            }
        });
    }

    public void queryPurchasesAsync(QueryPurchasesParams params, final PurchasesResponseListener listener) {
        final List<Purchase> purchases = new ArrayList<Purchase>();
        if (ProductType.INAPP.equals(params.mProductType)) {
            synchronized (sOwned) {
                purchases.addAll(sOwned.values());
            }
        }
        mHandler.post(new Runnable() {
            @Override
            public void run() {
                listener.onQueryPurchasesResponse(result(BillingResponseCode.OK, "owned: " + purchases.size()), purchases);
            }
        });
    }

    /**
     * No purchase screen appears, unlike with Google Play. The result of the flow comes through
     * the listener: USER_CANCELED, or OK with new purchases when sPaid is set.
     */
    public BillingResult launchBillingFlow(Activity activity, BillingFlowParams params) {
        List<Purchase> purchases = null;
        BillingResult answer = result(BillingResponseCode.USER_CANCELED, "not paid: no Play Store on this machine");
        if (sPaid) {
            try {
                purchases = new ArrayList<Purchase>();
                for (BillingFlowParams.ProductDetailsParams p : params.mProductDetailsParamsList) {
                    purchases.add(buyPaid(activity.getPackageName(), p.mProductDetails.getProductId()));
                }
                answer = result(BillingResponseCode.OK, "paid");
            } catch (Exception e) {
                purchases = null;
                answer = result(BillingResponseCode.ERROR, e.toString());
            }
        }
        final List<Purchase> updated = purchases;
        final BillingResult updateResult = answer;
        mHandler.post(new Runnable() {
            @Override
            public void run() {
                mListener.onPurchasesUpdated(updateResult, updated);
            }
        });
        return result(BillingResponseCode.OK, "flow launched");
    }

    public void consumeAsync(ConsumeParams params, final ConsumeResponseListener listener) {
        final String token = params.mPurchaseToken;
        Purchase consumed;
        synchronized (sOwned) {
            consumed = sOwned.remove(token);
        }
        final BillingResult answer = consumed != null
                ? result(BillingResponseCode.OK, "consumed")
                : result(BillingResponseCode.ITEM_NOT_OWNED, "no owned purchase has this token");
        mHandler.post(new Runnable() {
            @Override
            public void run() {
                listener.onConsumeResponse(answer, token);
            }
        });
    }

    private BillingResult result(int code, String message) {
        if (!mConnected) {
            return new BillingResult(BillingResponseCode.SERVICE_DISCONNECTED, "not connected");
        }
        return new BillingResult(code, message);
    }

    /** Records a paid purchase of productId, signed with this store's own key, as owned. */
    private static Purchase buyPaid(String packageName, String productId) throws JSONException, GeneralSecurityException {
        String token = UUID.randomUUID().toString();
        JSONObject json = new JSONObject();
        json.put("orderId", "GPA." + UUID.randomUUID());
        json.put("packageName", packageName);
        json.put("productId", productId);
        json.put("purchaseTime", System.currentTimeMillis());
        json.put("purchaseState", 0);
        json.put("purchaseToken", token);
        json.put("quantity", 1);
        json.put("acknowledged", false);
        String original = json.toString();

        // Google Play signs with the key it holds for the app. This stub signs with a key pair it
        // generates on first use in the process.
        Signature signer = Signature.getInstance("SHA1withRSA");
        signer.initSign(signingKey().getPrivate());
        signer.update(original.getBytes());
        Purchase purchase = new Purchase(original, Base64.encodeToString(signer.sign(), Base64.NO_WRAP));
        synchronized (sOwned) {
            sOwned.put(token, purchase);
        }
        return purchase;
    }

    private static synchronized KeyPair signingKey() throws GeneralSecurityException {
        if (sSigningKey == null) {
            KeyPairGenerator generator = KeyPairGenerator.getInstance("RSA");
            generator.initialize(2048);
            sSigningKey = generator.generateKeyPair();
        }
        return sSigningKey;
    }

    private static synchronized Properties catalog() {
        if (sCatalog == null) {
            sCatalog = new Properties();
            try {
                InputStream in = BillingClient.class.getResourceAsStream("catalog.properties");
                try {
                    sCatalog.load(in);
                } finally {
                    in.close();
                }
            } catch (IOException e) {
                throw new IllegalStateException("catalog.properties unreadable", e);
            }
        }
        return sCatalog;
    }
}
