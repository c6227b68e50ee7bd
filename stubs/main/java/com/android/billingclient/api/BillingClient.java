// Stand-in for the Play billing library (3.x API as Purchaser calls it): the store answers unpaid;
// its products and any purchase are set only by a test's own call on BillingClient.
package com.android.billingclient.api;

import android.app.Activity;
import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class BillingClient {
    public static class BillingResponseCode {
        public static final int OK = 0;
        public static final int USER_CANCELED = 1;
        public static final int ITEM_UNAVAILABLE = 4;
        public static final int ITEM_NOT_OWNED = 8;
    }

    public static class SkuType {
        public static final String INAPP = "inapp";
        public static final String SUBS = "subs";
    }

    /** The store's products, by SKU: empty unless a test puts some in. */
    public static final Map<String, SkuDetails> storeProducts = new HashMap<>();
    /** The purchase the store holds, or the next billing flow for its SKU ends in: none unless a test sets one. */
    public static Purchase storePurchase;

    private final PurchasesUpdatedListener listener;

    private BillingClient(PurchasesUpdatedListener listener) { this.listener = listener; }

    public static Builder newBuilder(Context context) { return new Builder(); }

    public static class Builder {
        private PurchasesUpdatedListener listener;
        public Builder setListener(PurchasesUpdatedListener listener) { this.listener = listener; return this; }
        public Builder enablePendingPurchases() { return this; }
        public BillingClient build() { return new BillingClient(listener); }
    }

    /** Answers later on the main thread, as the library does once it reaches the store. */
    public void startConnection(BillingClientStateListener stateListener) {
        new Handler(Looper.getMainLooper()).post(() -> stateListener.onBillingSetupFinished(new BillingResult(BillingResponseCode.OK)));
    }

    public void querySkuDetailsAsync(SkuDetailsParams params, SkuDetailsResponseListener responseListener) {
        List<SkuDetails> found = new ArrayList<>();
        for (String sku : params.skus) {
            if (storeProducts.containsKey(sku)) found.add(storeProducts.get(sku));
        }
        responseListener.onSkuDetailsResponse(new BillingResult(BillingResponseCode.OK), found);
    }

    public BillingResult launchBillingFlow(Activity activity, BillingFlowParams params) {
        Purchase purchase = storePurchase;
        if (purchase != null && purchase.getSku().equals(params.skuDetails.getSku())) {
            List<Purchase> purchases = new ArrayList<>();
            purchases.add(purchase);
            listener.onPurchasesUpdated(new BillingResult(BillingResponseCode.OK), purchases);
            return new BillingResult(BillingResponseCode.OK);
        }
        listener.onPurchasesUpdated(new BillingResult(BillingResponseCode.ITEM_UNAVAILABLE), null);
        return new BillingResult(BillingResponseCode.ITEM_UNAVAILABLE);
    }

    private boolean holds(String purchaseToken) {
        return storePurchase != null && storePurchase.getPurchaseToken().equals(purchaseToken);
    }

    public void acknowledgePurchase(AcknowledgePurchaseParams params, AcknowledgePurchaseResponseListener responseListener) {
        boolean held = holds(params.purchaseToken);
        if (held) storePurchase.acknowledged = true;
        responseListener.onAcknowledgePurchaseResponse(new BillingResult(held ? BillingResponseCode.OK : BillingResponseCode.ITEM_NOT_OWNED));
    }

    public void consumeAsync(ConsumeParams params, ConsumeResponseListener responseListener) {
        boolean held = holds(params.purchaseToken);
        responseListener.onConsumeResponse(new BillingResult(held ? BillingResponseCode.OK : BillingResponseCode.ITEM_NOT_OWNED), params.purchaseToken);
    }

    /** The purchase a test set, which the store then holds and has in its history; none otherwise. */
    private List<Purchase> held() {
        List<Purchase> held = new ArrayList<>();
        if (storePurchase != null) held.add(storePurchase);
        return held;
    }

    public Purchase.PurchasesResult queryPurchases(String skuType) {
        return new Purchase.PurchasesResult(new BillingResult(BillingResponseCode.OK), held());
    }

    public void queryPurchaseHistoryAsync(String skuType, PurchaseHistoryResponseListener responseListener) {
        responseListener.onPurchaseHistoryResponse(new BillingResult(BillingResponseCode.OK), new ArrayList<PurchaseHistoryRecord>(held()));
    }
}
