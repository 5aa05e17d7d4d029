/*
 * Stand-in for Google Play Billing (com.android.billingclient), which no registry here serves:
 * only the members that IapHandler and UpgradeActivity call.
 */
package com.android.billingclient.api;

import android.app.Activity;
import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/**
 * A store where this user has paid nothing. It holds no purchase and no product, and its billing
 * flow ends with the user cancelling, unless a test's own call fills the fields below. It answers
 * on the main thread, later, as the store does.
 */
public class BillingClient {
    /** Purchases the store holds for this user. */
    public static final List<Purchase> purchases = new ArrayList<>();
    /** Products the store sells. */
    public static final List<ProductDetails> products = new ArrayList<>();
    /** The purchase that the next billing flow ends in; with none, the user cancels. */
    public static Purchase flowPurchase;
    /** How the store answers a query for purchases: OK, or an error that a test sets. */
    public static int purchasesResponseCode = BillingResponseCode.OK;

    public interface ProductType {
        String INAPP = "inapp";
    }

    public interface BillingResponseCode {
        int OK = 0;
        int USER_CANCELED = 1;
        int ITEM_UNAVAILABLE = 4;
        int ERROR = 6;
    }

    private final PurchasesUpdatedListener listener;

    private BillingClient(PurchasesUpdatedListener listener) {
        this.listener = listener;
    }

    public static Builder newBuilder(Context context) {
        return new Builder();
    }

    public static class Builder {
        private PurchasesUpdatedListener listener;

        public Builder setListener(PurchasesUpdatedListener listener) {
            this.listener = listener;
            return this;
        }

        public Builder enablePendingPurchases() {
            return this;
        }

        public BillingClient build() {
            return new BillingClient(listener);
        }
    }

    private static void answer(Runnable runnable) {
        new Handler(Looper.getMainLooper()).post(runnable);
    }

    public void startConnection(BillingClientStateListener stateListener) {
        answer(() -> stateListener.onBillingSetupFinished(new BillingResult(BillingResponseCode.OK)));
    }

    public void queryPurchasesAsync(QueryPurchasesParams params, PurchasesResponseListener responseListener) {
        List<Purchase> held = new ArrayList<>(purchases);
        answer(() -> responseListener.onQueryPurchasesResponse(new BillingResult(purchasesResponseCode), held));
    }

    public void queryProductDetailsAsync(QueryProductDetailsParams params, ProductDetailsResponseListener responseListener) {
        List<ProductDetails> found = new ArrayList<>();
        for (QueryProductDetailsParams.Product asked : params.productList) {
            ProductDetails details = null;
            for (ProductDetails product : products) {
                if (product.getProductId().equals(asked.productId)) {
                    details = product;
                }
            }
            if (details == null) {
                answer(() -> responseListener.onProductDetailsResponse(new BillingResult(BillingResponseCode.ITEM_UNAVAILABLE), Collections.emptyList()));
                return;
            }
            found.add(details);
        }
        answer(() -> responseListener.onProductDetailsResponse(new BillingResult(BillingResponseCode.OK), found));
    }

    public BillingResult launchBillingFlow(Activity activity, BillingFlowParams params) {
        Purchase bought = flowPurchase;
        flowPurchase = null;
        if (bought == null) {
            answer(() -> listener.onPurchasesUpdated(new BillingResult(BillingResponseCode.USER_CANCELED), null));
        } else {
            purchases.add(bought);
            answer(() -> listener.onPurchasesUpdated(new BillingResult(BillingResponseCode.OK), Collections.singletonList(bought)));
        }
        return new BillingResult(BillingResponseCode.OK);
    }

    public void acknowledgePurchase(AcknowledgePurchaseParams params, AcknowledgePurchaseResponseListener responseListener) {
        for (Purchase purchase : purchases) {
            if (purchase.getPurchaseToken().equals(params.purchaseToken)) {
                purchase.acknowledged = true;
            }
        }
        answer(() -> responseListener.onAcknowledgePurchaseResponse(new BillingResult(BillingResponseCode.OK)));
    }
}
