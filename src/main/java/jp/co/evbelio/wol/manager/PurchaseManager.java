/*
 * Runs in-app purchases with the Play Billing library, checking each step with a game server. init
 * fetches the purchase catalog and campaign data, connects a BillingClient, and caches product
 * details for every catalog item. It then queries purchases still owned and posts them to the
 * server. notifyRequestPurchase asks the server whether an item may be bought, then launches the
 * billing flow. Its result comes back through mPurchasesUpdatedListener and
 * mPurchaseFinishedListener to notifyPurchaseCompleted, which posts the signed purchase and
 * consumes it. mFinishedListener allows one pending request at a time, mPurchaseAsyncInternal one
 * server task, and mBillingClient exists only after init's server reply.
 */
package jp.co.evbelio.wol.manager;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.AsyncTask;
import android.util.Log;

import com.android.billingclient.api.BillingClient;
import com.android.billingclient.api.BillingClientStateListener;
import com.android.billingclient.api.BillingFlowParams;
import com.android.billingclient.api.BillingResult;
import com.android.billingclient.api.ConsumeParams;
import com.android.billingclient.api.ConsumeResponseListener;
import com.android.billingclient.api.ProductDetails;
import com.android.billingclient.api.ProductDetailsResponseListener;
import com.android.billingclient.api.PurchasesResponseListener;
import com.android.billingclient.api.PurchasesUpdatedListener;
import com.android.billingclient.api.QueryProductDetailsParams;
import com.android.billingclient.api.QueryPurchasesParams;
import com.android.vending.billing.util.IabHelper;
import com.android.vending.billing.util.IabResult;
import com.android.vending.billing.util.Purchase;
import com.android.vending.billing.util.PurchaseAdapter;
import com.android.vending.billing.util.SkuDetails;
import com.android.vending.billing.util.SkuDetailsAdapter;

import java.io.IOException;
import java.text.DecimalFormat;
import java.text.NumberFormat;
import java.text.ParseException;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

import jp.co.evbelio.wol.api.BladeApiClient;
import jp.co.evbelio.wol.api.BladeApiException;
import jp.co.evbelio.wol.common.BladeUtility;
import jp.co.evbelio.wol.crypto.CryptoException;
import jp.co.evbelio.wol.purchase.PurchaseItem;
import jp.co.tordalix.util.Trace;

import org.apache.http.HttpResponse;
import org.apache.http.NameValuePair;
import org.apache.http.message.BasicNameValuePair;
import org.apache.http.util.EntityUtils;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Process-wide singleton. All state lives in instance fields that init, the request methods and
 * the asynchronous callbacks share, and every callback runs on the main thread.
 */
public class PurchaseManager {
    /**
     * Callback for one request. Each of the three finish helpers clears mFinishedListener as it
     * delivers an outcome, so a listener hears at most one outcome through them.
     */
    public interface OnFinishedListener {
        /**
         * chargePoint is the "chargepoint" string from the server's purchase reply. It is null
         * when init finds no owned purchases, or when the reply array is empty.
         */
        void purchaseSuccess( String chargePoint );
        /**
         * errorCode is one of the negative RESULT_ constants below.
         */
        void purchaseFailed( int errorCode );
        void purchaseFailed( int errorCode, String message );
    }

    /**
     * Created lazily on the first getInstance call and kept for the life of the process.
     */
    static private PurchaseManager sSingleton = null;
    /**
     * mAppContext builds the BillingClient and every server task; mActivity hosts the billing flow
     * launched in notifyRequestPurchase, whichever activity that method receives.
     */
    private Context mAppContext;
    private Activity mActivity;
    /**
     * The four campaign fields are filled only from a non-null init reply. Until then they keep
     * false and null.
     */
    private boolean mIsCampaign;
    private String mCampaignInfo;
    private String mCampaignNotice;
    private String mCampaignUntil;

    public static final int RC_REQUEST = 10001;
    /**
     * Codes used in the shown flows: RESULT_ACCEPT when billing setup, product lookup or the
     * owned-purchase query fails; RESULT_FAILED for parse, state or null errors;
     * RESULT_OUT_OF_TERM when the server refuses a request.
     */
    public static final int RESULT_ACCEPT = -5;
    public static final int RESULT_FAILED = -1;
    public static final int RESULT_NOT_INITIALIZED = -2;
    public static final int RESULT_NOT_SUPPORTED = -3;
    public static final int RESULT_RUNNING = -4;
    public static final int RESULT_OUT_OF_TERM = -6;

    public static final String TAG = "PurchaseManaager";

    static final String BASE64_ENCODED_PUBLICKEY_EN =       "MIIBIjANBgkqhkiG9w0BAQEFAAOCAQ8AMIIBCgKCAQEAnrQ9VCf3jp5wh/IrMUTrv5rWy45e"
                                                        +   "1VfRO8sHf9jXYpAylh3DVxaqccMwjjfYwKavk0p1N7a16NGBGFB1eZjLzXDZqh5gZO8j2VVz"
                                                        +   "Ir2GG/NmGK1cwO8nxpQoR4oIjN12oairihdj99EPoKKojwphusaJ1slQxFM+ZwFnzHDoNyBT"
                                                        +   "N6WJHuVYIx1IgcA/VkX+SOuTegbIThuFsb6aB4aL4vz9KcRdxthcmaqVy1Q1/cHuWXFnt61K"
                                                        +   "FXxgvGU6CFPLrOQbMJy7JiDwgeA+BMD/SpqAOAGRVVPnXZZKSBqrxwzcQfv213Njowen/2eg"
                                                        +   "QL4DyV/dd90mBj6S4x5R0EClUwIDAQAB";

    static final String BASE64_ENCODED_PUBLICKEY_JA =       "MIIBIjANBgkqhkiG9w0BAQEFAAOCAQ8AMIIBCgKCAQEAllfLQGfQJjCO3DwuXzsfMKhWqYfv"
                                                        +   "1wWTiC+BFfRys5k5ZmSIyIf+RtJww3sFStZP6Vm6MpvDhAWSOjeo0V7xOBJ2ZM7TY4dOhRLj"
                                                        +   "/UolT6H4/1KWnkkPHdlHDOkIfG6NH8qHYAMD35EKEaxpRX0EUediPKXh+6LCZ/VrLXn8+GfR"
                                                        +   "u24nLqAH64j26US43in8n2iU3Gr6qYw0m05xgxK48RTMlgfVROPbaC2i85jHADvdI743MtKX"
                                                        +   "OUIVZgAh/5z4hqYD0W8BR1Z52Ic+cQF71A15Jn+lcnxzVg9RJwX7yZeA8aCGNKE7gC1F4D1/"
                                                        +   "vHfMI7FdGQdGr9tjvZdy4HdT6QIDAQAB";

    /**
     * Returns the same instance on every call, creating it on the first.
     */
    static public PurchaseManager getInstance() {
        if ( sSingleton == null )
            sSingleton = new PurchaseManager();
        return sSingleton;
    }

    private PurchaseManager() {
        mFinishedListener = null;
        mPurchaseAsyncInternal = null;
    }

    /**
     * Saves the context, activity and listener, then starts the catalog fetch and returns true at
     * once. Everything after that happens in callbacks. The listener given here ends init's
     * request: success when no owned purchases remain, or after owned ones are delivered.
     */
    public Boolean init(Activity activity, Context context, OnFinishedListener listener) {
        mAppContext = context;
        mActivity = activity;
        mFinishedListener = listener;

        Log.e("DEBUG", "PurchaseManager Init");
        // The decrypted variant fetches with getResources rather than a form post, so it needs no
        // params, only the "purchase_get_url" address.
        mPurchaseAsyncInternal = new PurchaseAsyncInternalDecrypted(mAppContext);
        String purchasesUrl = ResourceManager.getInstance().getUrl( "purchase_get_url" );
        mPurchaseAsyncInternal.setUrl(purchasesUrl);
        mPurchaseAsyncInternal.setListener(new PurchaseAsyncInternalListener() {
            @Override
            public void postExecute( String result ) {
                try {
                    // json
                    if ( result != null ) {
                        JSONObject jo = new JSONObject( result );
                        // getBoolean and getString throw JSONException when a key is absent. That
                        // jumps to the catch below, reports RESULT_FAILED and skips billing setup
                        // entirely.
                        mIsCampaign = jo.getBoolean( "is_campaign" );
                        mCampaignInfo = jo.getString( "campaign_info" );
                        mCampaignNotice = jo.getString( "campaign_notice" );
                        mCampaignUntil = jo.getString( "campaign_until" );
                        ResourceManager resourceManager = ResourceManager.getInstance();
                        // The catalog is handed to ResourceManager before billing setup starts,
                        // because the setup callback reads getPurchaseItems to build the product
                        // query.
                        resourceManager.setPurchases( jo.getJSONObject("purchases") );
                    }
                    // Clearing the task matters because notifyPurchaseCompleted refuses to start
                    // while one is referenced. Without this, the owned purchases found below could
                    // not be sent.
                    mPurchaseAsyncInternal = null;
                    // The client is built once and kept until dispose. A later init reuses it and
                    // goes straight to the owned-purchase query, without reconnecting or reloading
                    // product details.
                    if (mBillingClient == null) {
                        Log.e("DEBUG", "[DEBUG] init billing");
                        // The billing library requires enablePendingPurchases before build.
                        // mPurchasesUpdatedListener receives the outcome of every
                        // launchBillingFlow.
                        mBillingClient = BillingClient.newBuilder(mAppContext)
                            .setListener(mPurchasesUpdatedListener)
                            .enablePendingPurchases()
                            .build();

                        mBillingClient.startConnection(new BillingClientStateListener() {
                            @Override
                            public void onBillingSetupFinished(BillingResult billingResult) {
                                Log.e("DEBUG", "[DEBUG] onBillingSetupFinished " + billingResult.getDebugMessage());
                                // Any setup code other than OK ends init's request with
                                // RESULT_ACCEPT.
                                if (billingResult.getResponseCode() == BillingClient.BillingResponseCode.OK) {

                                    List<QueryProductDetailsParams.Product> list = new ArrayList<QueryProductDetailsParams.Product>();
                                    /* get list itemsID des Purchase item depuis resourceManager */
                                    List<PurchaseItem> items = ResourceManager.getInstance().getPurchaseItems();
                                    Log.e("DEBUG", "QueryProduct: " + items.size());

                                    // Each catalog item becomes one INAPP product entry under its
                                    // product id, so three catalog items send three entries in one
                                    // query.
                                    for(PurchaseItem item: items)
                                    {
                                        QueryProductDetailsParams.Product.Builder builder = QueryProductDetailsParams.Product.newBuilder()
                                                .setProductType(BillingClient.ProductType.INAPP)
                                                .setProductId(item.getProductId());

                                        list.add(builder.build());
                                    }

                                    QueryProductDetailsParams.Builder paramsBuilder = QueryProductDetailsParams.newBuilder()
                                        .setProductList(list);

                                    QueryProductDetailsParams params = paramsBuilder.build();

                                    // The returned details are cached per product before any
                                    // purchase is handled. notifyPurchaseCompleted later looks
                                    // them up by SKU to attach them to the server post.
                                    mBillingClient.queryProductDetailsAsync(
                                        params,
                                        new ProductDetailsResponseListener() {

                                            @Override
                                            public void onProductDetailsResponse(BillingResult billingResult, List<ProductDetails> list) {
                                                Log.e("DEBUG", "onProductDetailsResponse#273");
                                                if(billingResult.getResponseCode() == BillingClient.BillingResponseCode.OK) {
                                                    Log.e("DEBUG", "onProductDetailsResponse#277: " + list.size());
                                                    for ( ProductDetails skud : list )
                                                    {
                                                        // Each detail is wrapped in its own try, so one
                                                        // product that fails to adapt is logged and skipped
                                                        // without losing the others.
                                                        try {
                                                            SkuDetailsAdapter sd = new SkuDetailsAdapter(skud);
                                                            ResourceManager.getInstance().setSkuDetails( sd );
                                                        } catch ( Exception ex ) {
                                                            Log.e("DEBUG","Error queryProductDetailsAsync" + ex.getMessage());
                                                        }
                                                    }
                                                    // The owned-purchase query runs only after the
                                                    // details are cached, because sending those
                                                    // purchases needs the cached SkuDetails.
                                                    billingClientQueryPurchaseAsync();
                                                } else {
                                                    callFinishedFailedListener(RESULT_ACCEPT);
                                                }
                                            }
                                        }
                                    );
                                } else {
                                    callFinishedFailedListener(RESULT_ACCEPT);
                                }
                            }

                            @Override
                            public void onBillingServiceDisconnected() {
                                Log.e("DEBUG", "[DEBUG] onBillingServiceDisconnected disconnected" );
                            }
                        });
                    } else {
                        billingClientQueryPurchaseAsync();
                    }
                } catch ( JSONException ex ) {
                    Trace.log( Log.ERROR, ex.toString() );
                    callFinishedFailedListener( PurchaseManager.RESULT_FAILED );
                }
            }
        });
        mPurchaseAsyncInternal.execute();
        return true;
    }

    /**
     * Asks Play for INAPP purchases still owned, meaning bought but not yet consumed, so an
     * interrupted purchase is delivered to the server at startup. An empty list ends init's
     * request as success with a null chargePoint.
     */
    private void billingClientQueryPurchaseAsync()
    {
        {
            /* query des achats effectuees pour la recuperation au demarrage  */
            mBillingClient.queryPurchasesAsync(
                QueryPurchasesParams.newBuilder()
                    .setProductType(BillingClient.ProductType.INAPP)
                    .build(),
                new PurchasesResponseListener() {
                    @Override
                    public void onQueryPurchasesResponse(BillingResult billingResult, List<com.android.billingclient.api.Purchase> list) {
                        Log.e("DEBUG","queryProductDetailsAsync#298");
                        try {
                            if(billingResult.getResponseCode() == BillingClient.BillingResponseCode.OK) {
                                if(list.size() > 0)
                                {
                                    Log.e("DEBUG", "QueryInventoryFinishedListener:" + list.size() );
                                    List<com.android.vending.billing.util.Purchase> purchases = new ArrayList<com.android.vending.billing.util.Purchase>();

                                    for( com.android.billingclient.api.Purchase ll : list ) {
                                        // PurchaseAdapter wraps each library Purchase into the
                                        // util Purchase type that notifyPurchaseCompleted and its
                                        // SkuDetails lookup work with.
                                        com.android.vending.billing.util.Purchase purchase = new PurchaseAdapter(BillingClient.ProductType.INAPP, ll);
                                        purchases.add(purchase);
                                        // send purchase to pf //
                                        notifyPurchaseCompleted(purchases);
                                    }
                                } else {
                                    callFinishedSuccessListener(null);
                                }
                            }
                        }catch(Exception ex){
                            Log.e("DEBUG","Error onQueryPurchasesResponse: " + ex.getMessage() );
                            callFinishedFailedListener( RESULT_ACCEPT );
                        }
                    }
                }
            );
        }
    }

    /**
     * Returns false without doing anything while another request's listener is still pending.
     * Otherwise it stores the listener, posts locale, product id and type to "purchase_req_url",
     * and returns true. The outcome arrives later through the listener.
     */
    public boolean notifyRequestPurchase(Activity activity, PurchaseItem item, OnFinishedListener listener ) {
        if (mFinishedListener != null) {
            return false;
        }
        mFinishedListener = listener;

        mPurchaseAsyncInternal = new PurchaseAsyncInternal(mAppContext);
        // Locale.toString gives a form such as "ja_JP", sent as "lc".
        String locale = Locale.getDefault().toString();
        // Lowercased with the default locale, so "Coin_100" is sent as "coin_100". The same
        // lowercased id is used below for the Play product query.
        String itemid = item.getProductId().toLowerCase(Locale.getDefault());// key is in lower case
        int type = item.getType();
        ArrayList<NameValuePair> params = new ArrayList<NameValuePair>();
        params.add(new BasicNameValuePair("lc", locale));
        params.add(new BasicNameValuePair("pdid", itemid));
        params.add(new BasicNameValuePair("pdtype", Integer.toString(type)));
        mPurchaseAsyncInternal.setParams(params);

        String purchasesUrl = ResourceManager.getInstance().getUrl( "purchase_req_url" );
        mPurchaseAsyncInternal.setUrl(purchasesUrl);
        mPurchaseAsyncInternal.setListener(new PurchaseAsyncInternalListener() {
            @Override
            public void postExecute( String result ) {
                Log.e("DEBUG", "notifyRequestPurchase result = " + result);
                try {
                    // json
                    JSONObject json = new JSONObject(result);
                    // A reply with "result": false refuses the item. It ends the request with
                    // RESULT_OUT_OF_TERM and the server's "message", read with getString, which
                    // throws JSONException when the key is absent.
                    if (json.has("result")) {
                        boolean resultB = json.getBoolean("result");
                        if (!resultB) {
                            // item rejected
                            String message = json.getString("message");
                            if ( message != null )
                                callFinishedFailedListener( RESULT_OUT_OF_TERM, message );
                            else
                                callFinishedFailedListener( RESULT_OUT_OF_TERM );
                            return;
                        }
                    }

                    // is avaliable
                    String is_available = null;
                    // "is_available" is read at the top level, or else from a nested "product"
                    // object. A missing key in both places throws JSONException.
                    if (json.has("is_available"))
                        is_available = json.getString("is_available");
                    else {
                        JSONObject product = json.getJSONObject("product");
                        is_available = product.getString("is_available");
                    }

                    // Only the value "1" lets the purchase continue. Any other value, such as "0",
                    // returns here without calling the listener.
                    if ( is_available == null || ! is_available.equals("1")) {
                        Trace.log(Log.DEBUG, "item unavailable: launchPurchaseFlow cancel!");
                        return;
                    }

                    // Looks up Play details for just this one product, so the billing flow can be
                    // launched from a fresh ProductDetails.
                    QueryProductDetailsParams.Builder paramsBuilder = QueryProductDetailsParams.newBuilder();
                    QueryProductDetailsParams.Product.Builder builder = QueryProductDetailsParams.Product.newBuilder()
                            .setProductId(itemid)
                            .setProductType(BillingClient.ProductType.INAPP);

                    paramsBuilder.setProductList(java.util.Collections.singletonList(builder.build()));
                    QueryProductDetailsParams params = paramsBuilder.build();
                    mBillingClient.queryProductDetailsAsync(
                        params,
                        new ProductDetailsResponseListener() {

                            @Override
                            public void onProductDetailsResponse(BillingResult billingResult, List<ProductDetails> list) {
                                // A billing flow is launched for each returned detail. The
                                // billingResult is not examined, so an empty list launches
                                // nothing. The purchase outcome arrives in
                                // mPurchasesUpdatedListener, not here.
                                for ( ProductDetails skud : list )
                                {
                                    Log.e("DEBUG", "onProductDetailsResponse: " + skud.getProductId() + ", desc: " + skud.getDescription());

                                    List<BillingFlowParams.ProductDetailsParams> _list = new ArrayList<BillingFlowParams.ProductDetailsParams>();
                                    BillingFlowParams.ProductDetailsParams.Builder ab = BillingFlowParams.ProductDetailsParams.newBuilder()
                                        .setProductDetails(skud);
                                    _list.add(ab.build());

                                    BillingFlowParams.Builder pa = BillingFlowParams.newBuilder()
                                            .setProductDetailsParamsList(_list);

                                    BillingFlowParams flowParams = pa.build();

                                    // Launches on the activity saved by init, not the activity
                                    // passed to notifyRequestPurchase.
                                    mBillingClient.launchBillingFlow( mActivity, flowParams );
                                }
                            }
                        }
                    );
                } catch (IllegalStateException ex) {
                    Trace.log( Log.ERROR, ex.toString() );
                    callFinishedFailedListener( RESULT_FAILED );
                } catch ( JSONException ex ) {
                    Trace.log( Log.ERROR, "", ex );
                    callFinishedFailedListener( RESULT_FAILED );
                } catch ( NullPointerException ex ) {

                    Trace.log( Log.ERROR, "", ex );
                    callFinishedFailedListener( RESULT_FAILED );
                }
                // Reached after the product query is issued or after a caught error. Clearing the
                // task lets notifyPurchaseCompleted start its own task when the billing result
                // arrives.
                mPurchaseAsyncInternal = null;
            }
        });
        mPurchaseAsyncInternal.execute();

        return true;
    }

    /**
     * Only logs its arguments. Billing-library purchases report through mPurchasesUpdatedListener
     * rather than an activity result, so there is nothing to continue here.
     */
    public void continuePurchaseFlow( int requestCode, int resultCode, Intent data ) {
        Trace.log(Log.DEBUG, TAG, "continuePurchaseFlow(" + requestCode + "," + resultCode + "," + data);
        if ( mBillingClient == null )
            return;
    }

    /**
     * The field is nulled after mBillingClient.endConnection(), so the next init builds and connects a new
     * client.
     */
    public void dispose() {
        // Safe to call repeatedly, because the null check makes a second call do nothing.
        // mFinishedListener and any running server task are left as they are.
        if (mBillingClient != null) {
            mBillingClient.endConnection();
            mBillingClient = null;
        }
    }

    /**
     * Adapts billing outcomes to the util helper's callback shape. A failure reports RESULT_FAILED
     * with no server call, and a success sends the single purchase to the server. After dispose,
     * results are dropped.
     */
    com.android.vending.billing.util.IabHelper.OnIabPurchaseFinishedListener mPurchaseFinishedListener = new com.android.vending.billing.util.IabHelper.OnIabPurchaseFinishedListener() {
        @Override
        public void onIabPurchaseFinished( IabResult result, com.android.vending.billing.util.Purchase info ) {
            if (mBillingClient == null) return;
            // Cancellation and errors arrive from mPurchasesUpdatedListener with a null purchase.
            // They must stop here, before the purchase is put in the list and posted.
            if (result.isFailure()) {
                Trace.log(Log.DEBUG, "Purchase failed. Result: " + result.getMessage());
                callFinishedFailedListener( RESULT_FAILED );
                return;
            }
            // send purchase to pf //
            List<com.android.vending.billing.util.Purchase> list = new ArrayList<com.android.vending.billing.util.Purchase>();
            list.add( info);
            notifyPurchaseCompleted( list );
        }
    };

    /**
     * Registered on the BillingClient in init. It maps an OK result to one success callback per
     * purchase, USER_CANCELED to code 1, and any other code to code 6. Each goes through
     * mPurchaseFinishedListener.
     */
    private PurchasesUpdatedListener mPurchasesUpdatedListener = new PurchasesUpdatedListener() {
        @Override
        public void onPurchasesUpdated(BillingResult billingResult, List<com.android.billingclient.api.Purchase> list) {
            Log.e("DEBUG", "onPurchasesUpdated " + billingResult.getResponseCode());
            try {
                // An OK code with a null list falls through to the last branch. It is reported as
                // error 6, not as success.
                if (billingResult.getResponseCode() == BillingClient.BillingResponseCode.OK && list != null) {
                    for (com.android.billingclient.api.Purchase purchase : list) {
                        if( mPurchaseFinishedListener != null ){
                            com.android.vending.billing.util.Purchase p = new PurchaseAdapter(BillingClient.ProductType.INAPP, purchase);

                            Log.e("DEBUG", "onPurchasesUpdated#180 " + p.getOriginalJson());
                            mPurchaseFinishedListener.onIabPurchaseFinished(
                                    new IabResult(0, "Success")
                                    , p
                            );
                        }
                    }
                } else if (billingResult.getResponseCode() == BillingClient.BillingResponseCode.USER_CANCELED) {
                    if( mPurchaseFinishedListener != null ){
                        mPurchaseFinishedListener.onIabPurchaseFinished(
                                new IabResult(1, "User canceled")
                                , null);
                    }
                } else {
                    if( mPurchaseFinishedListener != null ){
                        mPurchaseFinishedListener.onIabPurchaseFinished(
                                new IabResult(6, "Error"),
                                null
                        );
                    }
                }
            } catch(Exception e) {

            }
        }
    };

    // Call in main thread.
    private Boolean callFinishedSuccessListener( String chargePoint ) {
        // Clearing the listener before its one call makes each request finish exactly once and
        // keeps a request the listener starts (the shop shown again); a second call returns false.
        if ( mFinishedListener != null ) {
            OnFinishedListener listener = mFinishedListener;
            mFinishedListener = null;
            listener.purchaseSuccess(chargePoint);
            return true;
        } else {
            return false;
        }
    }

    // Call in main thread.
    private Boolean callFinishedFailedListener( int errorCode ) {
        // Returns false when no request is pending, for example when a success already ended it.
        if ( mFinishedListener != null ) {
            mFinishedListener.purchaseFailed(errorCode);
            mFinishedListener = null;
            return true;
        } else {
            return false;
        }
    }

    // Call in main thread.
    private Boolean callFinishedFailedListener( int errorCode, String message ) {
        // Same as the single-argument form, but it forwards the server's message text with the
        // code.
        if ( mFinishedListener != null ) {
            mFinishedListener.purchaseFailed(errorCode, message);
            mFinishedListener = null;
            return true;
        } else {
            return false;
        }
    }

    /**
     * These reflect the last init reply that parsed. Before that they return false and null.
     */
    public boolean getIsCampaign() { return mIsCampaign; }
    public String getCampaignInfo() { return mCampaignInfo; }
    public String getCampaignNotice() { return mCampaignNotice; }
    public String getCampaignUntil() { return mCampaignUntil; }

    /**
     * Non-null means a request is pending. notifyRequestPurchase refuses new requests until one of
     * the finish helpers clears it.
     */
    private OnFinishedListener mFinishedListener = null;
    /**
     * Non-null while a server task is in flight. notifyPurchaseCompleted returns false while it is
     * set.
     */
    private PurchaseAsyncInternal mPurchaseAsyncInternal = null;

    /**
     * Null before init's server reply builds it and after dispose. The request paths use it
     * directly.
     */
    private BillingClient mBillingClient;

    /**
     * Posts each purchase's cached details, signed JSON and signature to "purchase_iap_url". When
     * the server returns one entry per purchase, it consumes them so they can be bought again.
     * Returns false if a server task is already running or the post body cannot be built.
     */
    private boolean notifyPurchaseCompleted(final List<com.android.vending.billing.util.Purchase> purchases ) {
        if ( mPurchaseAsyncInternal != null ) {
            return false;
        }
        ResourceManager resourceManager = ResourceManager.getInstance();
        mPurchaseAsyncInternal = new PurchaseAsyncInternal(mAppContext);
        try {
            JSONObject purchases_object = new JSONObject();
            for(int i = 0 ; i < purchases.size(); i++)
            {
                com.android.vending.billing.util.Purchase purchase = purchases.get(i);
                // Uses the SkuDetails cached by init's product query, keyed by the purchase's SKU.
                SkuDetails skdt = resourceManager.getSkuDetails( purchase.getSku() );
                JSONObject json_purchase = new JSONObject();
                json_purchase.put( "json_skudetails", skdt.toString() );
                json_purchase.put( "inapp_signed_data", purchase.getOriginalJson() );
                json_purchase.put( "inapp_signature", purchase.getSignature() );
                // Entries are keyed by index. Two purchases become
                // {"purchase_0":{...},"purchase_1":{...}}, sent as the single form field
                // "purchases".
                purchases_object.put( "purchase_" + i, json_purchase );

                Log.e("DEBUG", "notifyPurchaseCompleted#631 " + purchase.getOriginalJson());
            }

            ArrayList<NameValuePair> params = new ArrayList<NameValuePair>();
            params.add(new BasicNameValuePair("purchases", purchases_object.toString()));
            mPurchaseAsyncInternal.setParams(params);
        } catch( JSONException e) {
            e.printStackTrace();
            return false;
        }

        String purchasesUrl = ResourceManager.getInstance().getUrl( "purchase_iap_url" );
        mPurchaseAsyncInternal.setUrl(purchasesUrl);
        mPurchaseAsyncInternal.setListener(new PurchaseAsyncInternalListener() {
            @Override
            public void postExecute( String result ) {
                Log.e("DEBUG", "notifyPurchaseCompleted#650: " + result);
                try {
                    String chargePoint = null;
                    // The reply must be a JSON array with one object per recorded purchase. Each
                    // object is read for product_id, transaction_id, purchase_at and chargepoint,
                    // and getString throws JSONException for any missing key.
                    JSONArray a = new JSONArray( result );
                    int length = a.length();
                    for ( int i = 0; i < length; ++i ) {

                        JSONObject jsonObject = a.getJSONObject( i );
                        String product_id = jsonObject.getString( "product_id" );

                        if ( product_id == null ) {
                            return;
                        }
                        BladeUtility.getISO( mAppContext );

                        DecimalFormat df = new DecimalFormat("#,###");

                        String price = ResourceManager.getInstance().getPriceHTTP(product_id);
                        ResourceManager.getInstance().getTitleHTTP(product_id);
                        // Strips every non-digit from the stored price and regroups it, so
                        // "¥1,200" becomes 1200 and formats as "1,200" in an English or Japanese
                        // default locale.
                        String sPrice = df.format(Integer.parseInt(price.replaceAll("[^0-9]", "")));
                        NumberFormat numberFormat = NumberFormat.getInstance();
                        try {
                            numberFormat.parse(sPrice).floatValue();
                        } catch (ParseException exception) {
                            Trace.log( Log.ERROR, "", exception );
                        }

                        String transactionId = jsonObject.getString( "transaction_id" );
                        if ( transactionId == null ) {
                            return;
                        }

                        // 購入処理完了
                        String purchaseAt = jsonObject.getString( "purchase_at" );
                        if ( purchaseAt == null ) {
                            return;
                        }

                        // Overwritten on each pass, so the chargepoint of the last array element
                        // is the one reported.
                        chargePoint = jsonObject.getString( "chargepoint" );
                        if ( chargePoint == null ) {
                            // 購入失敗した可能性
                            return;
                        }
                    }

                    // The length check decides whether to consume. With two purchases sent and two
                    // entries returned, both tokens are consumed. With two sent and one returned,
                    // nothing is consumed and success is reported at once. An empty array reports
                    // success with a null chargePoint.
                    if( length == purchases.size() )
                    {
                        for( int i = 0 ; i < purchases.size(); i++)
                        {
                            com.android.vending.billing.util.Purchase purchase = purchases.get(i);
                            ConsumeParams consumeParams = ConsumeParams.newBuilder()
                                .setPurchaseToken(purchase.getToken())
                                .build();

                            // chargePoint is reassigned in the loop above, so the anonymous
                            // listener cannot capture it. This copy is effectively final and can
                            // be captured.
                            String tmpResultPoint = chargePoint;
                            ConsumeResponseListener consumeListener = new ConsumeResponseListener() {
                                @Override
                                public void onConsumeResponse(BillingResult billingResult, String outToken) {
                                    Log.e("DEBUG", "onConsumeResponse#709: " + billingResult.getResponseCode());
                                    // Every consume that succeeds calls the success helper. Only
                                    // the first finds a listener, and the rest return false.
                                    if (billingResult.getResponseCode() == BillingClient.BillingResponseCode.OK) {
                                        // Handle the success of the consume operation.
                                        callFinishedSuccessListener( tmpResultPoint );
                                    } else {
                                        // A failed consume is only logged with the order id and
                                        // code. The purchase stays owned, so init's owned-purchase
                                        // query offers it again on a later start.
                                        Trace.log( Log.DEBUG, "Error while consuming item order #" + purchase.getOrderId() + ". Reason: " + billingResult.getResponseCode());
                                    }
                                }
                            };

                            mBillingClient.consumeAsync(consumeParams, consumeListener);
                        }
                    } else {
                        callFinishedSuccessListener( chargePoint );
                    }

                } catch ( IllegalStateException ex ) {
                    Trace.log( Log.ERROR, ex.toString() );
                    callFinishedFailedListener( RESULT_FAILED );
                    mFinishedListener = null;
                } catch( JSONException ex ) {
                    Trace.log( Log.ERROR, "", ex );
                    callFinishedFailedListener( RESULT_FAILED );
                    mFinishedListener = null;
                } catch( NullPointerException ex ) {
                    Trace.log( Log.ERROR, "", ex );
                    callFinishedFailedListener( RESULT_FAILED );
                    mFinishedListener = null;
                }
                // Clears the task so the next notifyPurchaseCompleted call can start. Early
                // returns inside the loop skip this line.
                mPurchaseAsyncInternal = null;
            }
        });
        mPurchaseAsyncInternal.execute();
        return true;
    }

    /**
     * Receives the response body, or null when the request failed. It is called from
     * onPostExecute, which runs on the main thread.
     */
    static private interface PurchaseAsyncInternalListener {
        void postExecute( String result );
    }

    /**
     * Posts mParams to mUrl on a background thread and returns the body as UTF-8 text, or null on
     * a null response or API or IO error. setUrl, setParams and setListener must run before
     * execute. An AsyncTask runs only once, so each server call creates a new instance.
     */
    private class PurchaseAsyncInternal extends AsyncTask<Void, Void, String> {
        Context mContext;
        String mUrl;
        ArrayList<NameValuePair> mParams;
        PurchaseAsyncInternalListener mListener;

        public PurchaseAsyncInternal(Context context) {
            mContext = context;
        }

        public void setListener( PurchaseAsyncInternalListener listener ) {
            mListener = listener;
        }

        public void setParams( ArrayList<NameValuePair> params ) {
            mParams = params;
        }

        public void setUrl( String url ) {
            mUrl = url;
        }

        @Override
        protected void onPreExecute() {
        }

        @Override
        protected String doInBackground(Void... params) {
            try {
                BladeApiClient client = new BladeApiClient(mContext);
                HttpResponse response = client.post(mUrl, mParams);
                if (response == null) {
                    return null;
                }
                // The entity is decoded explicitly as UTF-8 rather than with the charset the
                // response declares.
                String result = EntityUtils.toString(response.getEntity(), "UTF-8");
                Trace.log(Log.DEBUG, "result = " + result);
                client.shutdownHttpAPI();
                return result;
            } catch( BladeApiException ex ) {
                Trace.log(Log.ERROR, "", ex);
            } catch( IOException ex ) {
                Trace.log(Log.ERROR, "", ex);
            }
            return null;
        }

        @Override
        protected void onPostExecute(String result) {
            if ( mListener != null ) {
                mListener.postExecute( result );
            }
        }
    }

    /**
     * Fetches with getResources, which returns a JSON object or null and can throw
     * CryptoException. mParams is ignored. init uses it to load the catalog and campaign data.
     */
    private class PurchaseAsyncInternalDecrypted extends PurchaseAsyncInternal {

        public PurchaseAsyncInternalDecrypted(Context context) {
            super(context);
        }

        @Override
        protected String doInBackground(Void... params) {
            try {
                BladeApiClient client = new BladeApiClient(mContext);
                JSONObject json = client.getResources(mUrl);
                if (json == null) {
                    return null;
                }
                // Re-serialised so the shared listener sees a plain string, the same shape the
                // base task's post path delivers.
                String result = json.toString();
                Trace.log(Log.DEBUG, "result = " + result);
                client.shutdownHttpAPI();
                return result;
            } catch( CryptoException ex ) {
                Trace.log(Log.ERROR, "", ex);
            }catch( BladeApiException ex ) {
                Trace.log(Log.ERROR, "", ex);
            }
            return null;
        }
    }
}
