// Stand-in for the Play billing library (3.x API as Purchaser calls it): the store answers unpaid;
// its products and any purchase are set only by a test's own call on BillingClient.
package com.android.billingclient.api;

import java.util.List;

import org.json.JSONException;

public class Purchase extends PurchaseHistoryRecord {
    public static class PurchaseState {
        public static final int UNSPECIFIED_STATE = 0;
        public static final int PURCHASED = 1;
        public static final int PENDING = 2;
    }

    public static class PurchasesResult {
        private final BillingResult billingResult;
        private final List<Purchase> purchasesList;
        PurchasesResult(BillingResult billingResult, List<Purchase> purchasesList) {
            this.billingResult = billingResult;
            this.purchasesList = purchasesList;
        }
        public List<Purchase> getPurchasesList() { return purchasesList; }
    }

    boolean acknowledged;

    public Purchase(String originalJson, String signature) throws JSONException {
        super(originalJson, signature);
        acknowledged = json.optBoolean("acknowledged");
    }
    public String getOrderId() { return json.optString("orderId"); }
    public int getPurchaseState() { return json.optInt("purchaseState", PurchaseState.PURCHASED); }
    public boolean isAcknowledged() { return acknowledged; }
}
