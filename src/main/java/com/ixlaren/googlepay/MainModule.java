/*
 * Exposes Google Play in-app purchasing to uni-app JavaScript through the `purchase` and `consume`
 * methods. `purchase` stores the product id and JS callback in fields, then `connectGooglePlay`
 * builds the client once via `init`, connects if needed, re-reports owned purchases and calls
 * `getProductDetail`, which launches the billing flow for the stored product. Purchase results
 * from both the flow listener and the owned-purchase query go through `purchaseListener`. It
 * reports code 1 with productId and purchaseToken per purchased item, or code 0 with a message
 * through `fail`. The callback is kept alive so one `purchase` call can receive several results.
 */
package com.ixlaren.googlepay;

import android.app.Activity;
import android.util.Log;

import com.alibaba.fastjson.JSONObject;
import com.android.billingclient.api.BillingClient;
import com.android.billingclient.api.BillingClientStateListener;
import com.android.billingclient.api.BillingFlowParams;
import com.android.billingclient.api.BillingResult;
import com.android.billingclient.api.ConsumeParams;
import com.android.billingclient.api.ConsumeResponseListener;
import com.android.billingclient.api.ProductDetails;
import com.android.billingclient.api.Purchase;
import com.android.billingclient.api.QueryProductDetailsParams;
import com.android.billingclient.api.QueryPurchasesParams;

import io.dcloud.feature.uniapp.annotation.UniJSMethod;
import io.dcloud.feature.uniapp.bridge.UniJSCallback;
import io.dcloud.feature.uniapp.common.UniModule;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

public class MainModule extends UniModule {

    /**
     * Module name used as the log tag for every Log call in this class.
     */
    private String TAG = getModuleName();
    /**
     * Created lazily by init and then reused by purchase, consume and every reconnect.
     */
    private BillingClient billingClient;
    /**
     * Set by each purchase call and read later by getProductDetail, so a new call replaces the
     * product that a pending reconnect will launch.
     */
    private String productId;
    /**
     * Shared by all asynchronous results; a later purchase call overwrites it, so results still
     * pending from an earlier call go to the newest callback.
     */
    private UniJSCallback callback;

    /**
     * Builds the client at most once, wiring its purchases-updated listener to purchaseListener so
     * billing-flow outcomes take the same path as queried purchases.
     */
    private void init() {
        if (billingClient == null) {
            billingClient = BillingClient.newBuilder(mUniSDKInstance.getContext()).setListener((billingResult, list) -> {
                purchaseListener(billingResult, list);
            }).enablePendingPurchases().build();
            Log.d(TAG, "billingClient build end");
        }
    }

    /**
     * Handles both billing-flow updates and owned-purchase query results; an OK code with a null
     * or empty list reports nothing to JavaScript.
     */
    private void purchaseListener(BillingResult billingResult, List<Purchase> list) {
        int responseCode = billingResult.getResponseCode();
        if (responseCode == BillingClient.BillingResponseCode.OK && list != null) {
            for (Purchase purchase : list) {
                // Pending purchases, allowed by enablePendingPurchases, are skipped here, so they
                // produce no callback until they later arrive as PURCHASED.
                if (purchase.getPurchaseState() == Purchase.PurchaseState.PURCHASED) {
                    // Only the first product of a purchase is reported, so a multi-product
                    // purchase sends just index 0.
                    String productId = purchase.getProducts().get(0);
                    String purchaseToken = purchase.getPurchaseToken();

                    Log.d(TAG, "productId:" + productId + " purchaseToken:" + purchaseToken);

                    if (callback != null) {
                        JSONObject params = new JSONObject();
                        params.put("code", 1);
                        params.put("productId", productId);
                        params.put("purchaseToken", purchaseToken);
                        // Each purchased item triggers its own callback call; keep-alive lets the
                        // same JS callback be called again for the next item or a later failure.
                        callback.invokeAndKeepAlive(params);
                    }
                }
            }
        } else if (responseCode == BillingClient.BillingResponseCode.USER_CANCELED) {
            // Handle an error caused by a user cancelling the purchase flow.
            Log.d(TAG, "user canceled");
            // Cancellation is reported with code 0, the same code as any other failure,
            // distinguished only by the message text.
            fail("user canceled");
        } else {
            // Handle any other error codes.
            Log.d(TAG, "responseCode:" + responseCode);
            fail("fail responseCode:" + responseCode);
        }
    }

    /**
     * Sends code 0 with the message; with no stored callback, for example before any purchase
     * call, only the log line is written.
     */
    private void fail(String msg) {
        Log.d(TAG, "fail msg:" + msg);
        if (callback != null) {
            JSONObject params = new JSONObject();
            params.put("code", 0);
            params.put("msg", msg);
            callback.invokeAndKeepAlive(params);
        }
    }

    /**
     * Connects if the client is not ready; once connected, owned in-app purchases are queried and
     * the purchase flow for the stored productId is started.
     */
    private void connectGooglePlay() {
        init();
        Log.d(TAG, "connectGooglePlay state:" + billingClient.getConnectionState() + " ready:" + billingClient.isReady());
        if (billingClient.isReady()) {
            // Owned in-app purchases are reported as code 1 before the new flow starts, so an
            // earlier purchase that is still unconsumed reaches JavaScript again.
            billingClient.queryPurchasesAsync(QueryPurchasesParams.newBuilder().setProductType(BillingClient.ProductType.INAPP).build(), (purchasesResult, purchases) -> {
                Log.d(TAG, "queryPurchasesAsync 1 responseCode:" + purchasesResult.getResponseCode());
                purchaseListener(purchasesResult, purchases);
            });

            // Started right after the owned-purchase query without waiting for it, so the two
            // results can reach the callback in either order.
            getProductDetail();
        } else {
            // Connection is asynchronous; the query and the product lookup run only from the setup
            // callback once it reports OK.
            billingClient.startConnection(new BillingClientStateListener() {

                @Override
                public void onBillingSetupFinished(BillingResult billingResult) {
                    int responseCode = billingResult.getResponseCode();
                    Log.d(TAG, "connectGooglePlay responseCode:" + responseCode);
                    if (responseCode == BillingClient.BillingResponseCode.OK) {
                        billingClient.queryPurchasesAsync(QueryPurchasesParams.newBuilder().setProductType(BillingClient.ProductType.INAPP).build(), (purchasesResult, purchases) -> {
                            Log.d(TAG, "queryPurchasesAsync 2 responseCode:" + purchasesResult.getResponseCode());
                            purchaseListener(purchasesResult, purchases);
                        });

                        getProductDetail();
                    } else {
                        // Setup failures end the request here; no retry is made for a non-OK setup
                        // code.
                        fail("connectGooglePlay fail responseCode:" + responseCode);
                    }
                }

                @Override
                public void onBillingServiceDisconnected() {
                    // A dropped connection restarts the whole sequence, so the owned-purchase
                    // query and billing flow for the current productId run again after
                    // reconnecting.
                    connectGooglePlay();
                }
            });
        }
    }

    /**
     * Looks up the single in-app product named by the productId field and launches the purchase
     * screen for it; errors and empty results go to fail.
     */
    private void getProductDetail() {
        Log.d(TAG, "getProductDetail");
        List<QueryProductDetailsParams.Product> list = new ArrayList<>();
        list.add(QueryProductDetailsParams.Product.newBuilder().setProductId(productId).setProductType(BillingClient.ProductType.INAPP).build());
        QueryProductDetailsParams params = QueryProductDetailsParams.newBuilder().setProductList(list).build();
        // launchBillingFlow needs an Activity, so the cast throws ClassCastException if the
        // uni-app context is not one.
        Activity context = (Activity) mUniSDKInstance.getContext();
        billingClient.queryProductDetailsAsync(params, (billingResult, productDetailsList) -> {
            int responseCode = billingResult.getResponseCode();
            Log.d(TAG, "getProductDetail responseCode:" + responseCode);
            Log.d(TAG, "productList:" + productDetailsList);
            if (responseCode != BillingClient.BillingResponseCode.OK) {
                fail("queryProductDetails responseCode:" + responseCode);
            } else if (productDetailsList == null || productDetailsList.size() == 0) {
                fail("product list is empty.");
            } else {
                // One product was requested, so the first entry is the only one used.
                ProductDetails productDetails = productDetailsList.get(0);
                BillingFlowParams.ProductDetailsParams productDetailsParams = BillingFlowParams.ProductDetailsParams.newBuilder().setProductDetails(productDetails).build();
                // Marks the price shown in the billing flow as personalized.
                BillingFlowParams billingFlowParams = BillingFlowParams.newBuilder().setProductDetailsParamsList(Arrays.asList(productDetailsParams)).setIsOfferPersonalized(true).build();
                // The launch result is only logged; the purchase outcome arrives later through the
                // client listener and purchaseListener.
                BillingResult launchResult = billingClient.launchBillingFlow(context, billingFlowParams);
                Log.d(TAG, launchResult.toString());
            }
        });
    }

    /**
     * Runs on the UI thread; the callback is stored before validation so even the invalid-id
     * failure reaches it.
     */
    @UniJSMethod(uiThread = true)
    public void purchase(String productId, UniJSCallback callback) {
        Log.d(TAG, "purchase productId:" + productId);
        this.productId = productId;
        this.callback = callback;
        if (productId == null || productId.isEmpty()) {
            fail("need valid productId.");
        } else {
            connectGooglePlay();
        }
    }

    /**
     * Consumes a purchase token, normally one delivered with code 1, so the product can be bought
     * again; a null or empty token is ignored.
     */
    @UniJSMethod(uiThread = true)
    public void consume(String purchaseToken) {
        Log.d(TAG, "consume purchaseToken:" + purchaseToken);
        if (purchaseToken == null || purchaseToken.isEmpty()) {

        } else {
            // Ensures the client exists when consume is called before any purchase.
            init();
            ConsumeParams consumeParams = ConsumeParams.newBuilder().setPurchaseToken(purchaseToken).build();
            ConsumeResponseListener listener = new ConsumeResponseListener() {
                @Override
                public void onConsumeResponse(BillingResult billingResult, String purchaseToken) {
                    int responseCode = billingResult.getResponseCode();
                    Log.d(TAG, "consumePurchase responseCode:" + responseCode);
                }
            };
            // The consume outcome is only logged; nothing is sent back to JavaScript.
            billingClient.consumeAsync(consumeParams, listener);
        }
    }

    @UniJSMethod(uiThread = false)
    public boolean isSupport(String token) {
        return true;
    }
}
